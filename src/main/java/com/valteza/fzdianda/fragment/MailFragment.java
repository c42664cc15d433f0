/*
 * Shows the signed-in user's messages as a paged pull-to-refresh list and lets the user open one,
 * write a new one, or select several and delete them. Each getMails response is merged into the
 * shared result field, which MyAdapter reads directly, and the page counter moves forward after
 * each accepted response. The edit button switches the list between plain mode and multiple-choice
 * mode, and the title-bar right button either opens the composer or deletes depending on the tag
 * both buttons share. Other screens can set the static isShouldRefresh flag so the list reloads
 * from page 1 on the next onResume.
 */
package com.valteza.fzdianda.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.comm.util.BitmapUtils;
import com.valteza.comm.util.StringUtils;
import com.valteza.fzdianda.R;
import com.valteza.fzdianda.activity.ContainerActivity;
import com.valteza.fzdianda.activity.MyDialog;
import com.valteza.fzdianda.api.ClientApi;
import com.valteza.fzdianda.api.ClientApiProvider;
import com.valteza.fzdianda.bean.Result;
import com.valteza.fzdianda.bean.user.MailListResult;
import com.valteza.fzdianda.utils.HelperUtils;
import com.valteza.fzdianda.utils.Platform;
import com.valteza.fzdianda.utils.ValtezaConfig;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 站内信列表
 *
 */
public class MailFragment extends ProgressFragment implements AdapterView.OnItemClickListener,PullToRefreshBase.OnRefreshListener2, 
		View.OnClickListener {
	private View mContentView;
	private ListView mListView;
	private MyAdapter mAdapter;
	private TextView tv_edit;
	private ImageView iv_rightButton;
	private MailListResult result;
	private int platformType;
	private boolean createView = false;
	
	private PullToRefreshListView pullToRefreshListView;
	private ClientApi service;
	private ProgressDialog progressDialog;
	private MyDialog myDialog;
	private Subscription subscription;
	
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Avatar options: empty or failed URLs fall back to the face drawable, and loaded bitmaps are
	 * rounded, padded by 2 px on each side and combined with the face_border drawable before
	 * display.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
	.showImageForEmptyUri(R.drawable.face)
	.showImageOnFail(R.drawable.face)
	.displayer(new BitmapDisplayer() {
		
		@Override
		public void display(Bitmap bitmap, ImageAware imageAware,
				LoadedFrom loadedFrom) {
			View view = imageAware.getWrappedView();
			// The border bitmap is decoded from the wrapped view's resources, so nothing is drawn
			// when that view is no longer available.
			if(view != null){
				imageAware.setImageBitmap(BitmapUtils.createBitmap(BitmapUtils.addPadding(BitmapUtils.toRoundBitmap(bitmap), new int[]{2,2,2,2}), BitmapFactory.decodeResource(view.getResources(), R.drawable.face_border)));
			}
		}
	})
	.build();
	
	/**
	 * Static, so it is shared by all instances and can be set before this fragment exists;
	 * onResume reads it and a successful load clears it.
	 */
	public static boolean isShouldRefresh = false;
	public static void setIsShouldRefresh(boolean flag){
		isShouldRefresh = flag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.platformType = Platform.getPlatformType();
		setIsShouldRefresh(false);
        myDialog = new MyDialog();
        // show() is overridden so the dialog is made non-cancelable on every show, not just once.
        progressDialog = new ProgressDialog(getActivity()) {
			@Override
			public void show() {
				this.setCancelable(false);
				super.show();
			}
		};
		
		mAdapter = new MyAdapter();
		
		service = ClientApiProvider.getInstance().getClientApi();
		
		// Runs before the view exists, so createView is still false and refresh skips the
		// empty-state toggling; layoutView skips the view update for the same reason.
		refresh();
		isShouldRefresh = false;
	}

	/**
	 * Tag values kept on both tv_edit and iv_rightButton; the two are always set together, and the
	 * right-button branch reads only iv_rightButton's tag.
	 */
	public final int TAG_EDIT = 0;
	public final int TAG_DELETE = 1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.fragment_mail, container, false);
		
		mContentView.findViewById(R.id.titlebar_back).setOnClickListener(this);
		mContentView.findViewById(R.id.tv_back).setOnClickListener(this);
		mContentView.findViewById(R.id.tv_rightbutton).setOnClickListener(this);
		
		tv_edit = (TextView) mContentView.findViewById(R.id.tv_edit);
		tv_edit.setOnClickListener(this);
		
		iv_rightButton = (ImageView) mContentView.findViewById(R.id.titlebar_rightbutton);
		iv_rightButton.setOnClickListener(this);
		
		tv_edit.setTag(TAG_EDIT);
		iv_rightButton.setTag(TAG_EDIT);
		
		pullToRefreshListView = (PullToRefreshListView) mContentView.findViewById(R.id.listView);
		
		mListView = pullToRefreshListView.getRefreshableView();
		pullToRefreshListView.setEmptyView(inflater.inflate(R.layout.layout_null_list, null));
		mListView.setFooterDividersEnabled(true);
		
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullToRefreshListView.setOnItemClickListener(this);
		pullToRefreshListView.setOnRefreshListener(this);
		pullToRefreshListView.setAdapter(mAdapter);
		
		mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		
		// The inflated layout is not returned here; it is handed to the progress container in
		// onActivityCreated.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads from page 1 only when the flag was set elsewhere since the last successful load.
		if(isShouldRefresh ){
			page = 1;
			refresh();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back:
		case R.id.tv_back:
			getActivity().finish();
			break;
		case R.id.titlebar_rightbutton:
		case R.id.tv_rightbutton:
			// In edit state the right button opens the composer; in delete state it asks for
			// confirmation and deletes the checked rows.
			if(TAG_EDIT == ((Integer)iv_rightButton.getTag()).intValue()){
				//跳转到编辑信息界面
				Intent intent=new Intent(getActivity(),ContainerActivity.class);
				intent.putExtra("className", SendMessageFragment.class.getName());
				intent.putExtra("title", getString(R.string.edit_message));
				startActivity(intent);
			}else if(TAG_DELETE == ((Integer)iv_rightButton.getTag()).intValue()){
				
				myDialog.setContent("你确定删除所选站内信？")
				.setPositive("删除", new MyDialog.OnClickPositiveListener() {
					
					@Override
					public void onClickPositive() {
						int headCounts = mListView.getHeaderViewsCount();
						String ids = "";
						SparseBooleanArray sparseBooleanArray = mListView.getCheckedItemPositions();
						for(int i = 0 ; i < sparseBooleanArray.size() ; i++){
							if(sparseBooleanArray.valueAt(i)){
								// Checked positions include header rows, so the header count is
								// subtracted and clamped at 0; with one header, checked position 3
								// maps to adapter position 2.
								int dataPosition = sparseBooleanArray.keyAt(i) - headCounts < 0 ? 0 : sparseBooleanArray.keyAt(i) - headCounts;
								// Uses getItemId, which yields the item's authUser id or -1, not
								// the message id.
								ids += mAdapter.getItemId(dataPosition) + ",";
							}
						}
						
						// Drops the trailing separator, turning "5,7," into "5,7".
						if(ids.endsWith(",")){
							ids = ids.substring(0, ids.lastIndexOf(','));
						}
						
						progressDialog.setMessage("删除中...");
						progressDialog.show();
						
						subscription = service.deleteMessages(HelperUtils.getUserId(), ids)
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new Observer<Result>() {
							
							@Override
							public void onNext(Result t) {
								progressDialog.dismiss();
								// A null result, missing msg or non-zero msg.type all count as
								// failure and leave the list untouched.
								if(t == null ||t.msg == null || t.msg.type != 0){
									Toast.makeText(getActivity(), "删除失败", Toast.LENGTH_SHORT).show();
									return;
								}
								
								page = 1;
								refresh();
								
								Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT).show();
								
								// Clicking tv_edit while its tag is TAG_DELETE leaves selection
								// mode and clears the choices.
								tv_edit.performClick();
							}
							
							@Override
							public void onError(Throwable e) {
								progressDialog.dismiss();
								Toast.makeText(getActivity(), "删除失败", Toast.LENGTH_SHORT).show();
							}
							
							@Override
							public void onCompleted() {
								progressDialog.dismiss();
							}
						});
					}
				})
				.setNegative("取消", null)
				.show(getChildFragmentManager(), "");
			}
			break;
		case R.id.tv_edit:
			if(TAG_EDIT == ((Integer)tv_edit.getTag()).intValue()){
				// Selection mode hides both right buttons until onItemClick sees at least one
				// checked row; notifyDataSetChanged makes getView show the checkboxes.
				mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				mAdapter.notifyDataSetChanged();
				tv_edit.setTag(TAG_DELETE);
				iv_rightButton.setTag(TAG_DELETE);
				mContentView.findViewById(R.id.tv_rightbutton).setVisibility(View.GONE);
				iv_rightButton.setVisibility(View.GONE);
				tv_edit.setText("完成");
			}else if(TAG_DELETE == ((Integer)tv_edit.getTag()).intValue()){
				mListView.clearChoices();
				mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
				mAdapter.notifyDataSetChanged();
				tv_edit.setTag(TAG_EDIT);
				iv_rightButton.setTag(TAG_EDIT);
				mContentView.findViewById(R.id.tv_rightbutton).setVisibility(View.VISIBLE);
				iv_rightButton.setVisibility(View.VISIBLE);
				// Restores the edit icon, which onItemClick may have replaced with the delete
				// icon.
				iv_rightButton.setImageResource(platformType == Platform.PLATFORM_PAD ? R.drawable.edit_message : R.drawable.phone_edit_message);
				tv_edit.setText(getString(R.string.edit));
			}
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,int position,
			long id) {
		// In plain mode a tap opens the detail screen. In selection mode the list has already
		// toggled the row, so this only updates the delete button's visibility.
		if(mListView.getChoiceMode() == ListView.CHOICE_MODE_NONE){
			int headCounts = mListView.getHeaderViewsCount();
			position = position - headCounts < 0 ? 0 : position - headCounts;
			Intent intent = new Intent(getActivity(), ContainerActivity.class);
			// The title falls back to a fixed label when there is no author or the author's name
			// is empty.
			intent.putExtra("title", mAdapter.getItem(position).authUser != null && !StringUtils.isEmpty(mAdapter.getItem(position).authUser.name) ? mAdapter.getItem(position).authUser.name : "站内信详情");
			intent.putExtra("className", MailDetailFragment.class.getName());
			intent.putExtra("bundleExtra1", MailDetailFragment.getBundle((int)mAdapter.getItemId(position)));
			startActivity(intent);
		}else{
			// indexOfValue(true) is -1 when no position is currently checked, including rows that
			// were checked and then unchecked.
			if(mListView.getCheckedItemPositions().indexOfValue(true) != -1){
				mContentView.findViewById(R.id.tv_rightbutton).setVisibility(View.VISIBLE);
				iv_rightButton.setVisibility(View.VISIBLE);
				iv_rightButton.setImageResource(platformType == Platform.PLATFORM_PAD ? R.drawable.delete_message : R.drawable.phone_delete_message);
			}else{
				mContentView.findViewById(R.id.tv_rightbutton).setVisibility(View.GONE);
				iv_rightButton.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// createView is set only after the content view is installed, so layoutView and refresh
		// never touch views before then.
		setContentView(mContentView);
		createView = true;
	}
	
	private class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Returns 0 until a response with a non-null pager and list has been stored, so the
			// empty view shows before the first load.
			return (MailFragment.this.result != null 
					&& MailFragment.this.result.pager != null 
					&& MailFragment.this.result.pager.resultList != null) ? MailFragment.this.result.pager.resultList.size() : 0;
		}

		@Override
		public MailListResult.Data getItem(int position) {
			// Assumes getCount() > 0; it reads through result.pager without null checks.
			return MailFragment.this.result.pager.resultList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).authUser != null ? getItem(position).authUser.id : -1;
		}
		
		public int getMessageId(int position){
			return getItem(position).message.id;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder =  null;
			if(view == null){
				view = LayoutInflater.from(MailFragment.this.getActivity()).inflate(R.layout.mail_list_item, null);
				holder = new ViewHolder();
				holder.tv_title = (TextView) view.findViewById(R.id.tv_title);
				holder.tv_date = (TextView) view.findViewById(R.id.tv_date);
				holder.tv_content = (TextView) view.findViewById(R.id.tv_content);
				holder.iv_face = (ImageView) view.findViewById(R.id.iv_face);
				holder.checkBox = (CheckBox) view.findViewById(R.id.checkBox);
				view.setTag(holder);
			}else{
				holder = (ViewHolder) view.getTag();
			}
			
			// Checkbox visibility follows the list's choice mode on every bind, which is why each
			// mode switch calls notifyDataSetChanged.
			if(parent instanceof ListView){
				if(((ListView)parent).getChoiceMode() == ListView.CHOICE_MODE_NONE){
					holder.checkBox.setVisibility(View.GONE);
				}else{
					holder.checkBox.setVisibility(View.VISIBLE);
				}
			}
			MailListResult.Data data = getItem(position);
			imageLoader.displayImage((data.authUser != null && data.authUser.photo != null) ? ValtezaConfig.getInstance().getHost() + data.authUser.photo.fileUrl : "", holder.iv_face,options);
			// Rows the current user sent get an HTML title with the recipient's name HTML-escaped
			// inside an orange font tag; other rows show the author's name as plain text.
			if(data.message != null && data.message.sendBy != null && HelperUtils.getUserId() == data.message.sendBy.id){
				holder.tv_title.setText(Html.fromHtml("我发送给<font color='#FF9B1A'>" + ( data.authUser != null && !StringUtils.isEmpty(data.authUser.name) ? TextUtils.htmlEncode(data.authUser.name) : "") + "</font>"));
			}else{
				holder.tv_title.setText(data.authUser != null ? data.authUser.name : "");
			}
			holder.tv_content.setText(Html.fromHtml(data.message != null && data.message.body != null ? data.message.body : ""));
			holder.tv_date.setText(data.message == null ? "" : data.message.sendTime);
			
			return view;
		}
		
		class ViewHolder{
			ImageView iv_face;
			TextView tv_title;
			TextView tv_date;
			TextView tv_content;
			CheckBox checkBox;
		}

	}
	
	@Override
	public void refresh() {
		super.refresh();
		// On a reload with no stored result yet, switches the container to its empty, not-shown
		// state while the request runs.
		if(createView && !hasData()){
			setContentEmpty(true);
    		setContentShown(false);
		}
		
		service.getMails(HelperUtils.getUserId(),page, DEFAULT_PAGE_SIZE).subscribeOn(Schedulers.io())
		.observeOn(AndroidSchedulers.mainThread())
		.subscribe(new Observer<MailListResult>() {
			
			@Override
			public void onNext(MailListResult t) {
				// Rejected responses return before page++, so the same page is requested again
				// next time.
				if(t == null ||t.msg == null || t.msg.type != 0)
					return;
				setIsShouldRefresh(false);
				// The first usable response replaces result. Later, page 1 replaces it (pull-down
				// or reload) and other pages append rows and copy the pager counters. For example,
				// after page 1 loads, page becomes 2; a pull-up fetches page 2 and appends its
				// rows.
				if(MailFragment.this.result == null 
	        			|| MailFragment.this.result.pager == null 
	        			|| MailFragment.this.result.pager.resultList == null ){
					MailFragment.this.result = t;
				}else{
					if(t != null && t.pager != null){
						if(1 == page){
							MailFragment.this.result = t;
						}else{
							MailFragment.this.result.pager.resultList.addAll(t.pager.resultList);
							MailFragment.this.result.pager.currentPage = t.pager.currentPage;
							MailFragment.this.result.pager.pageCount = t.pager.pageCount;
						}
					}
				}
				page++;
			}
			
			@Override
			public void onError(Throwable e) {
				// Errors and completion both end in layoutView, so the refresh indicator stops
				// either way.
				layoutView();
			}
			
			@Override
			public void onCompleted() {
				layoutView();
			}
		});
		
	}
	
	private void layoutView() {
		if (createView) {
			// Stops the pull indicator before deciding the mode.
			pullToRefreshListView.onRefreshComplete();
			if (hasData()) {
				// Pull-up stays enabled only while pageCount > currentPage; with pageCount 3 and
				// currentPage 1 both directions work, and at 3 of 3 only pull-down remains.
				if(hasMore()){
					pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
				}else{
					pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				}
				mAdapter.notifyDataSetChanged();
				
				setContentEmpty(false);
				setContentShown(true);
			} else {
				// hasData is false only when no response has ever been stored, so this shows the
				// network-error state.
				setContentEmpty(true);
				setNetworkError(true);
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		// Cleared before the view is torn down, so late callbacks skip layoutView's view updates.
		createView = false;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Only the delete request's subscription is kept in a field and cancelled here.
		if (subscription != null) {
			subscription.unsubscribe();
		}
		super.onDestroy();
	}
	
	private boolean hasData() {
		// True even when the stored list is empty; it only means some response was accepted.
		return result != null;
	}
	
	private boolean hasMore(){
		return (result != null 
			&& result.pager != null 
			&& result.pager.resultList != null 
			&& result.pager.pageCount > result.pager.currentPage);
	}
	
	private final int DEFAULT_PAGE_SIZE = 10;
	private int page = 1;
	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		// Pull-down restarts at page 1 so onNext replaces the list; pull-up keeps the current page
		// value so the next page is appended.
		page = 1;
		refresh();
	}
	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		refresh();
	}

}
