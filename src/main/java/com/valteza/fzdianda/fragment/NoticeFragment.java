/*
 * Shows a paged, pull-to-refresh list of notices and opens NoticeDetailFragment for a tapped row.
 * refresh requests page `page` with 10 items. onNext keeps the first valid response, replaces the
 * list when page is 1 or appends to it otherwise, then advances page. onCompleted and onError both
 * call layoutView, which stops the pull animation, turns pull-up paging on or off by comparing
 * pageCount with currentPage, and notifies the adapter. Pulling down resets page to 1; pulling up
 * fetches whatever page is next. MyAdapter reads rows straight from the shared result field. The
 * createView flag keeps responses that arrive outside the view's lifetime from touching views.
 */
package com.valteza.fzdianda.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.comm.util.StringUtils;
import com.valteza.fzdianda.AppSetting;
import com.valteza.fzdianda.R;
import com.valteza.fzdianda.activity.ContainerActivity;
import com.valteza.fzdianda.api.ClientApi;
import com.valteza.fzdianda.api.ClientApiProvider;
import com.valteza.fzdianda.bean.user.NoticeListResult;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NoticeFragment extends ProgressFragment implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2{
    /**
     * Has no list of its own; every call reads NoticeFragment.result.
     */
    private MyAdapter mAdapter;
    private PullToRefreshListView pullToRefreshListView;
    private ClientApi service;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new MyAdapter();
        service = ClientApiProvider.getInstance().getClientApi();
        refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The list is kept rather than returned; onActivityCreated passes it to setContentView,
        // while the base class builds the returned view.
        pullToRefreshListView = (PullToRefreshListView)inflater.inflate(R.layout.list_view,container,false);
        ListView listView = this.pullToRefreshListView.getRefreshableView();
        // Shown by the list whenever the adapter count is 0.
        this.pullToRefreshListView.setEmptyView(inflater.inflate(R.layout.layout_null_list, null));
        listView.setFooterDividersEnabled(true);
        // Only pull-down is allowed at first; layoutView switches to BOTH once a response reports
        // more pages.
        this.pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        this.pullToRefreshListView.setOnItemClickListener(this);
        this.pullToRefreshListView.setOnRefreshListener(this);
        pullToRefreshListView.setAdapter(mAdapter);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * True only between onActivityCreated and onDestroyView; layoutView returns early while it is
     * false.
     */
    private boolean createView = false;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setContentView(pullToRefreshListView);
        this.createView = true;
    }

    private NoticeListResult result;
    /**
     * 1-based number of the next page to request. It advances after each accepted response and is
     * reset to 1 by pull-down.
     */
    private int page = 1;
    private final int DEFAULT_PAGE_SIZE = 10;
    @Override
    public void refresh() {
        super.refresh();
        // The placeholder is set only before the first data arrives, so a refresh over existing
        // rows keeps them on screen.
        if(this.createView && !hasData()){
            setContentEmpty(true);
            setContentShown(false);
        }
        service.getNotices(this.page,DEFAULT_PAGE_SIZE).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<NoticeListResult>() {
                    @Override
                    public void onCompleted() {
                        layoutView();
                    }

                    @Override
                    public void onError(Throwable e) {
                        layoutView();
                    }

                    @Override
                    public void onNext(NoticeListResult noticeListResult) {
                        // Null responses and any msg.type other than 0 are dropped without
                        // advancing page.
                        if(noticeListResult == null || noticeListResult.msg == null || noticeListResult.msg.type != 0)
                            return;
                        // No usable list is held yet, so the response is taken whole.
                        if(NoticeFragment.this.result == null || NoticeFragment.this.result.pager == null || NoticeFragment.this.result.pager.resultList == null){
                            NoticeFragment.this.result = noticeListResult;
                        }else{
                            if(noticeListResult != null && noticeListResult.pager != null) {
                                // page is still 1 only after a pull-down reset, or when a first
                                // load has not yet been accepted, so the list is replaced rather
                                // than grown.
                                if(1 == NoticeFragment.this.page) {
                                    NoticeFragment.this.result = noticeListResult;
                                }else{
                                    // Appends the new rows and copies the paging counters. For
                                    // example, with 10 rows held and page 2 returning 10, the list
                                    // reaches 20 with currentPage 2.
                                    NoticeFragment.this.result.pager.resultList.addAll(noticeListResult.pager.resultList);
                                    NoticeFragment.this.result.pager.currentPage = noticeListResult.pager.currentPage;
                                    NoticeFragment.this.result.pager.pageCount = noticeListResult.pager.pageCount;
                                }
                            }
                        }
                        // After page 1 is accepted, page becomes 2, so the next pull-up asks for
                        // page 2.
                        NoticeFragment.this.page++;
                    }
                });
    }

    private void layoutView() {
        if(!createView)
            return;
        // Ends the pull animation whether the request succeeded or failed.
        this.pullToRefreshListView.onRefreshComplete();
        if(hasData()){
            // Resets the stored new-push count to 0 once notices are on screen.
            if(AppSetting.getNewPushCounts(getActivity()) > 0)
                AppSetting.saveNewPushCounts(getActivity(), 0);
            // With pageCount 3 and currentPage 2, pull-up is enabled; at 3 of 3 only pull-down
            // remains.
            if(hasMore()){
                this.pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
            }else{
                this.pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }
            mAdapter.notifyDataSetChanged();
            setContentEmpty(false);
            setContentShown(true);
        }else {
            setContentEmpty(true);
            setNetworkError(true);
        }
    }

    @Override
    public void onDestroyView() {
        this.createView = false;
        super.onDestroyView();
    }

    private boolean hasData() {
        return this.result != null;
    }

    private boolean hasMore(){
        // True only when a list exists and the server reports pages beyond the current one.
        return result != null && result.pager != null && result.pager.resultList != null && result.pager.pageCount > result.pager.currentPage;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Click positions count header views, so they are subtracted and clamped at 0. For
        // example, with one header, position 3 maps to row 2.
        int headCounts = pullToRefreshListView.getRefreshableView().getHeaderViewsCount();
        if(position - headCounts < 0)
            position = 0;
        else
            position = position - headCounts;
        NoticeListResult.Data data = mAdapter.getItem(position);
        Intent intent = new Intent(getActivity(), ContainerActivity.class);
        // Falls back to the notice_detail string when the row has no title.
        intent.putExtra("title",data != null && !StringUtils.isEmpty(data.title)?data.title:getString(R.string.notice_detail));
        intent.putExtra("className", NoticeDetailFragment.class.getName());
        // The row id is narrowed to int and sent under NOTICE_ID.
        intent.putExtra("bundleExtra1", NoticeDetailFragment.getBundle((int)mAdapter.getItemId(position)));
        startActivity(intent);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Resetting page makes onNext replace the list instead of appending.
        page = 1;
        refresh();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // page already points at the page after the last one accepted.
        refresh();
    }

    private class MyAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            // 0 whenever result, its pager or the list is missing, which lets the empty view show.
            return NoticeFragment.this.result != null && NoticeFragment.this.result.pager != null && NoticeFragment.this.result.pager.resultList != null ? NoticeFragment.this.result.pager.resultList.size() : 0 ;
        }

        @Override
        public NoticeListResult.Data getItem(int position) {
            return NoticeFragment.this.result.pager.resultList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).id;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // A recycled row reuses its ViewHolder tag instead of looking its views up again.
            if(null == view){
                view = LayoutInflater.from(NoticeFragment.this.getActivity()).inflate(R.layout.notice_list_item,null);
                holder = new ViewHolder();
                holder.tv_title = (TextView)view.findViewById(R.id.tv_title);
                holder.tv_date = (TextView)view.findViewById(R.id.tv_date);
                holder.tv_content = (TextView)view.findViewById(R.id.tv_content);
                view.setTag(holder);
            }else{
                holder = (ViewHolder)view.getTag();
            }
            NoticeListResult.Data data = getItem(position);

            holder.tv_title.setText(data.title);
            // The body is rendered as HTML, and a null body becomes empty text.
            holder.tv_content.setText(Html.fromHtml(data.body == null ? "":data.body));
            holder.tv_date.setText(data.createTime);
            return view;
        }

        class ViewHolder{
            TextView tv_title;
            TextView tv_date;
            TextView tv_content;
        }
    }

}
