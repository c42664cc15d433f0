/*
 * Lists the current user's exam records from the client API in a pull-to-refresh list and opens a
 * detail screen when a row is tapped. onCreate fires the first request. Each response is merged
 * into the shared result field, which the inner adapter reads. layoutView redraws only while
 * createView is set, between onActivityCreated and onDestroyView. The page counter is turned into
 * a row offset for the request and grows after each response with msg.type 0. Pull-down resets it
 * to 1 so the next response replaces the list. Pull-up is offered only while the server's
 * resultCount exceeds the rows already loaded.
 */
package com.valteza.fzdianda.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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
import com.valteza.fzdianda.activity.ContainerActivity;
import com.valteza.fzdianda.api.ClientApi;
import com.valteza.fzdianda.api.ClientApiProvider;
import com.valteza.fzdianda.bean.user.MyExamListResult;
import com.valteza.fzdianda.bean.user.MyExamListResult.Data;
import com.valteza.fzdianda.utils.HelperUtils;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MyExamFragment extends ProgressFragment implements OnItemClickListener, OnRefreshListener2 {

	private PullToRefreshListView pullToRefreshListView;
	private MyAdapter mAdapter;
	private ClientApi service;
	private MyExamListResult result;
	private boolean createView = false;
	private int page = 1;
	/**
	 * Root of the list_view2 layout, which holds the list; the whole root is passed to
	 * setContentView.
	 */
	private View mContentView;
	private final int DEFAULT_PAGE_SIZE = 10;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		service = ClientApiProvider.getInstance().getClientApi();
		mAdapter = new MyAdapter();
		// Runs before any view exists, so only the request starts; layoutView does nothing until
		// createView is set.
		refresh();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.list_view2, container, false);
		pullToRefreshListView = (PullToRefreshListView) mContentView.findViewById(R.id.listView);
		final ListView listView = pullToRefreshListView.getRefreshableView();
		pullToRefreshListView.setEmptyView(inflater.inflate(R.layout.layout_null_list, null));
		listView.setFooterDividersEnabled(true);
		pullToRefreshListView.setOnItemClickListener(this);
		pullToRefreshListView.setOnRefreshListener(this);
		pullToRefreshListView.setMode(Mode.PULL_FROM_START);
		pullToRefreshListView.setAdapter(mAdapter);
		// The base view is returned here, and mContentView is handed to setContentView later, in
		// onActivityCreated.
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setContentView(mContentView);
		createView = true;
	}
	
	public void refresh() {
		super.refresh();
		// The loading state appears only when a view exists and nothing is loaded yet; later
		// refreshes keep the current rows visible.
		if(createView && !hasData()){
			setContentEmpty(true);
			setContentShown(false);
		}
		
		// Turns the page number into a row offset: page 1 asks from 0, and page 3 asks from 20.
		service.myExams((page - 1) * DEFAULT_PAGE_SIZE, HelperUtils.getUserId())
		.subscribeOn(Schedulers.io())
		.observeOn(AndroidSchedulers.mainThread())
		.subscribe(new Observer<MyExamListResult>() {
			
			@Override
			public void onNext(MyExamListResult data) {
				if(data!=null && data.msg!=null && data.msg.type == 0){
					// The first accepted response is stored whole. Later ones merge only if
					// data.pager is non-null: page 1 replaces the list, and other pages append
					// their rows and copy the pager counters.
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
					// Moves to the next offset even if nothing merged. A response whose msg.type
					// is not 0 leaves page and result as they were.
					page++;
				}
			}
			
			@Override
			public void onError(Throwable e) {
				// Logs the error, then still ends the spinner and shows either the stored rows or
				// the empty and network-error state.
				Log.d("onError", e.toString());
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
			// Ends the pull animation on both success and failure.
			pullToRefreshListView.onRefreshComplete();			
			if(hasData()) {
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
		// Cleared first so callbacks arriving after teardown skip every view update in layoutView.
		createView = false;
		super.onDestroyView();
	}
	
	private boolean hasData() {
		return result != null;
	}
	
	private boolean hasMore() {
		// Compares the server's total against rows held. With resultCount 25 and 20 rows loaded,
		// pull-up stays on; at 25 rows it turns off.
		return result != null && result.pager != null && result.pager.resultList != null && result.pager.resultCount  >  result.pager.resultList.size();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The click position runs one ahead of the adapter index, so position 1 reads item 0.
		Data data = mAdapter.getItem(position - 1);
		// Rows without appScope open nothing, since the detail arguments need appScope.id.
		if (data.appScope == null) {
			return;
		}

		Intent intent = new Intent(getActivity(), ContainerActivity.class);
		intent.putExtra("showTitleBar", false);
		intent.putExtra("className", MyExamDetailFragment.class.getName());
		// The detail arguments are the appScope id followed by the record's own id.
		intent.putExtra("bundleExtra1", MyExamDetailFragment.getBundle(data.appScope.id, data.id));
		startActivity(intent);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		// Back to offset 0, so onNext replaces the list rather than appending.
		page = 1;
		refresh();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// page already points past the loaded rows, so this fetches the next 10.
		refresh();
	}
	
	private class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Zero until a response with a full pager chain is stored.
			return result!=null && result.pager!=null && result.pager.resultList!=null ? result.pager.resultList.size(): 0;
		}

		@Override
		public Data getItem(int position) {
			// Assumes result and its pager are set, which holds for any position below getCount.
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
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.myexam_list_item, null);
				h = new ViewHolder();
				h.tv_name = (TextView) convertView.findViewById(R.id.tv_title);
				h.tv_score = (TextView) convertView.findViewById(R.id.tv_score);
				h.tv_courseName = (TextView) convertView.findViewById(R.id.tv_content);
				h.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
				convertView.setTag(h);
			}else{
				h = (ViewHolder) convertView.getTag();
			}
			Data data = getItem(position);
			h.tv_name.setText(data.appScope == null ? "" : data.appScope.name);
			// Status 1 shows the score formatted by FloatFormat plus a unit. Any other value shows
			// a fixed in-review label instead.
			if(data.reviewStatus == 1){//已批阅
				h.tv_score.setText(HelperUtils.FloatFormat(data.score) + "分");
			}else{
				h.tv_score.setText("批阅中");
			}
			// A null appScope leaves the course name blank after the label instead of failing.
			h.tv_courseName.setText("来自教材：" + (data.appScope == null ? "" : data.appScope.courseName));
			h.tv_date.setText("作业时间：" + data.updateDate);
			return convertView;
		}
		
		class ViewHolder{
			TextView tv_name;
			TextView tv_score;
			TextView tv_courseName;
			TextView tv_date;
		}
	}
}
