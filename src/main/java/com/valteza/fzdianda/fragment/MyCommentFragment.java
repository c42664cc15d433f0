/*
 * Shows the current user's comments as a pull-to-refresh list, fetched page by page from the
 * client API. onCreate starts the first request before any view exists. Responses land in the
 * shared result field, which the inner adapter reads, and layoutView draws them only while the
 * createView flag is set. The page counter is the request cursor: each response with msg.type 0
 * advances it, pull-down resets it to 1 so the next response replaces the list, and pull-up
 * fetches the next page to append. Pull-up is offered only while the pager reports more pages than
 * the current one.
 */
package com.valteza.fzdianda.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.fzdianda.R;
import com.valteza.fzdianda.api.ClientApi;
import com.valteza.fzdianda.api.ClientApiProvider;
import com.valteza.fzdianda.bean.user.MyCommentListResult;
import com.valteza.fzdianda.bean.user.MyCommentListResult.Data;
import com.valteza.fzdianda.db.MySQLiteManager;
import com.valteza.fzdianda.db.User;
import com.valteza.fzdianda.utils.HelperUtils;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MyCommentFragment extends ProgressFragment implements OnItemClickListener, OnRefreshListener2 {

	private PullToRefreshListView pullToRefreshListView;
	private MyAdapter mAdapter;
	private ClientApi service;
	private MyCommentListResult result;
	/**
	 * Next page to request, counted from 1. After the first accepted response it is 2, so a
	 * pull-up asks for page 2.
	 */
	private int page = 1;
	/**
	 * True only between onActivityCreated and onDestroyView. It guards every view update, so a
	 * response arriving without a view only stores data.
	 */
	private boolean createView = false;
	private final int DEFAULT_PAGE_SIZE = 10;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = new MyAdapter();
		service = ClientApiProvider.getInstance().getClientApi();
		// At this point createView is false, so refresh skips the loading-state switch and only
		// starts the request.
		refresh();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		pullToRefreshListView = (PullToRefreshListView) inflater.inflate(R.layout.list_view, container, false);
		final ListView listView = pullToRefreshListView.getRefreshableView();
		pullToRefreshListView.setEmptyView(inflater.inflate(R.layout.layout_null_list, null));
		listView.setFooterDividersEnabled(true);
		// Color 0 is fully transparent, so pressed rows get no highlight.
		listView.setSelector(new ColorDrawable(0));
		pullToRefreshListView.setMode(Mode.PULL_FROM_START);
		pullToRefreshListView.setOnItemClickListener(this);
		pullToRefreshListView.setOnRefreshListener(this);
		pullToRefreshListView.setAdapter(mAdapter);
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setContentView(pullToRefreshListView);
		createView = true;
		// Covers a response that arrived before the view was ready, when layoutView returned
		// without drawing.
		if(hasData()){
			layoutView();
		}
	}
	
	public void refresh() {
		super.refresh();
		// The loading state is shown only when a view exists and nothing is loaded yet; later
		// refreshes keep the current rows visible.
		if(createView && !hasData()){
			setContentEmpty(true);
			setContentShown(false);
		}
		service.myComments(HelperUtils.getUserId(User.getCurrentUser(MySQLiteManager.getInstance().getBriteDatabase())), page, DEFAULT_PAGE_SIZE)
		.subscribeOn(Schedulers.io())
		.observeOn(AndroidSchedulers.mainThread())
		.subscribe(new Observer<MyCommentListResult>() {
			
			@Override
			public void onNext(MyCommentListResult data) {
				if(data!=null && data.msg!=null && data.msg.type == 0){
					// The first accepted response is stored whole. Later ones merge only if
					// data.pager is non-null: page 1 replaces the list, and any other page appends
					// its rows and copies the pager counters. For example, page 2 adds up to 10
					// rows after the first 10.
					if(result!=null && result.pager!=null && result.pager.resultList!=null){
						if(data!=null && data.pager!=null)
						if(1 == page){
							result = data;
						}else{
							result.pager.resultList.addAll(data.pager.resultList);
							result.pager.currentPage = data.pager.currentPage;
							result.pager.pageCount = data.pager.pageCount;
						}
					}else{
						result  = data;
					}
					// Advances even when data.pager was null and nothing merged. A response whose
					// msg.type is not 0 leaves both page and result unchanged.
					page++;
				}
			}
			
			@Override
			public void onError(Throwable e) {
				// A failure still runs layoutView; with no stored result, it shows the empty and
				// network-error state.
				layoutView();
				
			}
			
			@Override
			public void onCompleted() {
				layoutView();
				
			}
		});
	}
	private void layoutView(){
		if(createView){
			// Stops the pull spinner whether the request succeeded or failed.
			pullToRefreshListView.onRefreshComplete();			
			if(hasData()) {
				// BOTH adds pull-up for the next page; the mode drops back to pull-down only once
				// the last page is merged.
				if(hasMore()) {
					pullToRefreshListView.setMode(Mode.BOTH);
				} else {
					pullToRefreshListView.setMode(Mode.PULL_FROM_START);
				}
				mAdapter.notifyDataSetChanged();
				setContentEmpty(false);
				setContentShown(true);
			}else{
				setContentEmpty(true);
				setNetworkError(true);
			}
		}
	}
	@Override
	public void onDestroyView() {
		// Cleared before the base teardown so later callbacks skip layoutView's view access.
		createView = false;
		super.onDestroyView();
	}
	
	private boolean hasData() {
		return result != null;
	}
	
	private boolean hasMore() {
		// For example, pageCount 3 with currentPage 2 is true, and currentPage 3 is false.
		return result != null && result.pager != null && result.pager.pageCount > result.pager.currentPage;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		// Resetting to 1 makes onNext replace the list instead of appending to it.
		page = 1;
		refresh();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// The last accepted response already advanced page to the next one, so no change is needed
		// here.
		refresh();
	}
	
	private class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Zero while nothing is loaded or any link of the pager chain is null, which lets the
			// empty view show.
			return result!=null && result.pager!=null && result.pager.resultList!=null ? result.pager.resultList.size(): 0;
		}

		@Override
		public Data getItem(int position) {
			// Assumes the chain is non-null; the list only asks for positions below getCount.
			return result.pager.resultList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder h;
			if(convertView==null){
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.mycomment_list_item, null);
				h = new ViewHolder();
				h.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				h.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
				convertView.setTag(h);
			}else{
				h = (ViewHolder) convertView.getTag();
			}
			Data data = getItem(position);
			h.tv_title.setText(data.content);
			// Second line: creation time, a label, and the reviewed object's name, or just the
			// label when reviewObject is null.
			h.tv_content.setText(data.createTime + "  来自教材："+(data.reviewObject == null? "" :data.reviewObject.name));
			return convertView;
		}
		
		class ViewHolder{
			TextView tv_title;
			TextView tv_content;
		}
	}
}
