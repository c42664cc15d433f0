/*
 * Lists the current user's exercise records in a pull-to-refresh list. It fetches them through
 * myExercises into the same MyExamListResult type used for exams. A tap opens a report screen with
 * a visible title bar. onCreate starts the first request. Responses merge into the shared result
 * field read by the inner adapter, and layoutView draws only while createView is true. page is
 * converted to a row offset, advanced after each response with msg.type 0, and reset to 1 by
 * pull-down so the next response replaces the list. Pull-up stays available while resultCount
 * exceeds the rows held.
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

public class MyExerciseFragment extends ProgressFragment implements OnItemClickListener, OnRefreshListener2 {

	private PullToRefreshListView pullToRefreshListView;
	private MyAdapter mAdapter;
	private ClientApi service;
	private MyExamListResult result;
	private boolean createView = false;
	private int page = 1;
	/**
	 * Root of list_view2; the list is looked up inside it, and the root is later given to
	 * setContentView.
	 */
	private View mContentView;
	private final int DEFAULT_PAGE_SIZE = 10;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		service = ClientApiProvider.getInstance().getClientApi();
		mAdapter = new MyAdapter();
		// No view exists yet, so refresh only issues the request here.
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
		// mContentView is not returned here; onActivityCreated passes it to setContentView.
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
		// Shows the loading state only when the view is up and no rows are stored; later refreshes
		// keep the current list shown.
		if(createView && !hasData()){
			setContentEmpty(true);
			setContentShown(false);
		}
		// Offset from the page number: page 1 starts at row 0, and page 2 starts at row 10.
		service.myExercises((page-1) * DEFAULT_PAGE_SIZE, HelperUtils.getUserId())
		.subscribeOn(Schedulers.io())
		.observeOn(AndroidSchedulers.mainThread())
		.subscribe(new Observer<MyExamListResult>() {
			
			@Override
			public void onNext(MyExamListResult data) {
				if(data!=null && data.msg!=null && data.msg.type == 0){
					// The first accepted response is stored as is. After that, rows merge only
					// when data.pager is non-null: page 1 replaces the list, and other pages
					// append their rows and copy currentPage and pageCount.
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
					// Increments even when data.pager was null. A response with msg.type other
					// than 0 changes neither page nor result.
					page++;
				}
			}
			
			@Override
			public void onError(Throwable e) {
				// After logging, the spinner still stops, and the screen falls back to the empty
				// and network-error state if nothing is stored.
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
			// Ends the refresh animation for both outcomes.
			pullToRefreshListView.onRefreshComplete();			
			if(hasData()) {
				// Pull-up is added while more rows remain and removed once everything is loaded.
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
		// Set false before teardown so later callbacks leave the destroyed views alone.
		createView = false;
		super.onDestroyView();
	}
	
	private boolean hasData() {
		return result != null;
	}
	
	private boolean hasMore() {
		// For example, resultCount 12 with 10 rows loaded keeps pull-up on, and the next page
		// brings the list to 12.
		return result != null && result.pager != null && result.pager.resultList != null  && result.pager.resultCount  >  result.pager.resultList.size();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The click position is one higher than the adapter index, so position 1 maps to item 0.
		Data data = mAdapter.getItem(position - 1);
		// Without appScope there is no id for the report arguments, so the tap is ignored.
		if (data.appScope == null) {
			return;
		}

		Intent intent = new Intent(getActivity(), ContainerActivity.class);
		intent.putExtra("showTitleBar", true);
		// The title bar is shown, with the exercise-detail string resource as its title.
		intent.putExtra("title", getString(R.string.exercise_detail));
		intent.putExtra("className", MyExerciseDetailFragment.ExamReportFragment.class.getName());
		// Report arguments: a fixed first value of 1, the appScope id, and the record's own id.
		intent.putExtra("bundleExtra1", MyExerciseDetailFragment.ExamReportFragment.getBundle(1, data.appScope.id, data.id));
		startActivity(intent);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		// Restarting at page 1 makes the next response replace the list.
		page = 1;
		refresh();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// Reuses page as advanced by the last accepted response, which is the next offset.
		refresh();
	}
	
	private class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Returns 0 while the result or any part of its pager chain is missing.
			return result!=null && result.pager!=null && result.pager.resultList!=null ? result.pager.resultList.size(): 0;
		}

		@Override
		public Data getItem(int position) {
			// Relies on result and its pager being set, which holds for any position below
			// getCount.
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
			// Status 1 shows the score formatted by FloatFormat with a unit suffix. Every other
			// status shows a fixed in-review label.
			if(data.reviewStatus == 1){//已批阅
				h.tv_score.setText(HelperUtils.FloatFormat(data.score) + "分");
			}else{
				h.tv_score.setText("批阅中");
			}
			// A missing appScope leaves the course name empty after the label.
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
