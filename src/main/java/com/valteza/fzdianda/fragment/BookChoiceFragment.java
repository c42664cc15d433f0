/*
 * Shows a paged, pull-to-refresh grid of book resources for the current user and lets each row
 * start, pause, resume, update or open a book download. Pages come from the client API on the io
 * thread, are merged into one shared result, and the adapter reads rows straight from that result.
 * Download state is held in a sparse array keyed by resource id, filled by HelperUtils from the
 * sync task helper. Every change the helper reports reruns that lookup and repaints only the
 * visible rows. A new user emission, or a pull from the top, resets paging to page 1 and reloads
 * the list.
 */
package com.valteza.fzdianda.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.squareup.sqlbrite.BriteDatabase;
import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.comm.util.StringUtils;
import com.valteza.fzdianda.MyResources;
import com.valteza.fzdianda.R;
import com.valteza.fzdianda.activity.ContainerActivity;
import com.valteza.fzdianda.activity.MyDialog;
import com.valteza.fzdianda.api.ClientApi;
import com.valteza.fzdianda.api.ClientApiProvider;
import com.valteza.fzdianda.bean.resource.ResourceItemBean;
import com.valteza.fzdianda.bean.resource.ResourceListResult;
import com.valteza.fzdianda.db.MySQLiteManager;
import com.valteza.fzdianda.db.User;
import com.valteza.fzdianda.utils.HelperUtils;
import com.valteza.fzdianda.utils.Platform;
import com.valteza.fzdianda.utils.ValtezaConfig;
import com.valteza.fzdianda.view.FloatTextProgressBar;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * List fragment that also handles both pull directions of the refreshable grid, forwarding them to
 * refresh with different paging.
 */
public class BookChoiceFragment extends ProgressFragment implements PullToRefreshBase.OnRefreshListener2<GridView> {

    /**
     * Client API used by refresh for each page request.
     */
    ClientApi service;

    /**
     * True from onActivityCreated until onDestroyView; refresh and layoutView touch views only
     * while it is set, because a user emission can arrive before the view exists.
     */
    private boolean createView = false;

    private PullToRefreshGridView gridView;

    /**
     * Accumulated list shown by the adapter; page 1 replaces it and later pages append to its
     * resultList.
     */
    private ResourceListResult result;

    private MyAdapter mAdapter;

    /**
     * Download task manager from the host activity; registered with dataSetObserver while the view
     * exists.
     */
    private SyncTaskHelper syncTaskHelper;
    private int platformType;
    private User mUser;
    /**
     * Subscription to the current-user query, opened in onCreate and closed in onDestroy.
     */
    private Subscription QueryCurrentUserSubscription;

    String TAG = BookChoiceFragment.class.getName();
    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Empty or failing image URIs fall back to the book placeholder drawable; the custom displayer
     * sets the bitmap directly on the view.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder().
                            showImageForEmptyUri(R.drawable.book_show).
                            showImageOnFail(R.drawable.book_show).
                            cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                            .displayer(new BitmapDisplayer() {
                                @Override
                                public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
                                    imageAware.setImageBitmap(bitmap);
                                }
                            }).build();

    /**
     * Registered with the sync helper so that each download change recomputes per-item task info
     * and repaints visible rows.
     */
    DataSetObserver dataSetObserver = new DataSetObserver() {
        // Built once; each subscribe in onChanged runs the whole chain again with the adapter's
        // current item ids.
        Observable<SparseArray<SyncTaskInfo>> observable = Observable.create(new Observable.OnSubscribe<int[]>() {
            @Override
            public void call(Subscriber<? super int[]> subscriber) {
                // Item ids are read from the adapter on the main thread, then the query runs on
                // the io thread.
                subscriber.onNext(mAdapter.getItemIds());
                subscriber.onCompleted();
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(Schedulers.io()).map(new Func1<int[], SparseArray<SyncTaskInfo>>() {
            @Override
            public SparseArray<SyncTaskInfo> call(int[] itemIds) {
                return HelperUtils.getSyncTaskInfo(mUser,syncTaskHelper,itemIds);
            }
        }).observeOn(AndroidSchedulers.mainThread());//把任务丢出取然后在主线程中反馈

        Observer<SparseArray<SyncTaskInfo>> observer = new Observer<SparseArray<SyncTaskInfo>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(SparseArray<SyncTaskInfo> syncTaskInfoSparseArray) {
                // The new map is stored even when the fragment is detached, so the next getView
                // still sees current state.
                mAdapter.setSyncTaskInfos(syncTaskInfoSparseArray);
                // Views are touched only while the fragment is added, since gridView belongs to
                // the fragment's view.
                if (isAdded()) {
                    GridView listView = gridView.getRefreshableView();
                    int childCount = listView.getChildCount();
                    int firstVisiblePosition = listView.getFirstVisiblePosition();
                    // Rebinds only the on-screen children instead of calling notifyDataSetChanged;
                    // child i maps to adapter position firstVisiblePosition + i, e.g. first
                    // visible 4 and child 2 gives position 6.
                    for (int i = 0; i < childCount; i++) {
                        View view = listView.getChildAt(i);
                        int position = firstVisiblePosition + i;
                        MyAdapter.ViewHolder holder = (MyAdapter.ViewHolder) view.getTag();
                        mAdapter.setProgress(position, holder.btn_download, holder.progressbar, holder.tv_state);
                    }
                }
            }
        };

        @Override
        public void onChanged() {
            observable.subscribe(observer);
        }
    };
    private View mContentView;
    /**
     * One-based page number of the next request; advanced only when a successful response is
     * applied.
     */
    private int page = 1;
    /**
     * Increments on each refresh so that onNext can drop responses that arrive for an older
     * request.
     */
    private int requestSeq = 0;
    private final int DEFAULT_PAGE_SIZE = 10;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the host activity to answer this service name with a SyncTaskHelper; a
        // different object fails the cast.
        syncTaskHelper = (SyncTaskHelper) getActivity().getSystemService("synctask_service");
        service = ClientApiProvider.getInstance().getClientApi();
        result = new ResourceListResult();
        mAdapter = new MyAdapter();
        platformType = Platform.getPlatformType();
        BriteDatabase db = MySQLiteManager.getInstance().getBriteDatabase();
        // Every user emission, including the first one, resets paging to page 1 and reloads the
        // list for that user.
        QueryCurrentUserSubscription= User.createQueryCurrentUser(db).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<User>() {
            @Override
            public void call(User user) {
                mUser = user;
                page = 1;
                refresh();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Matches the subscription made in onCreate so the user query stops when the fragment is
        // destroyed.
        if (!QueryCurrentUserSubscription.isUnsubscribed()) {
            QueryCurrentUserSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Undoes the registration made in onActivityCreated and clears createView before the views
        // go away.
        syncTaskHelper.unregisterDownloadObserver(dataSetObserver);
        createView = false;
        super.onDestroyView();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_book_choice, container, false);
        gridView = (PullToRefreshGridView) mContentView.findViewById(R.id.grid);
        gridView.setEmptyView(inflater.inflate(R.layout.layout_null_list, null));
        // Landscape uses two columns and portrait uses one; getView reads this count to decide
        // which divider lines to hide.
        gridView.getRefreshableView().setNumColumns(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1);//横屏显示两列
        gridView.setOnRefreshListener(this);
        // Only pull-down is enabled at first; layoutView turns on pull-up when more pages exist.
        gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ContainerActivity.class);
                intent.putExtra("title", getString(R.string.detail));
                intent.putExtra("className", BookDetailsFragment.class.getName());
                // Opens the details screen in ContainerActivity, passing the clicked item's
                // resource id.
                intent.putExtra("bundleExtra1", BookDetailsFragment.getBundle(mAdapter.getItem(position).id));
                startActivity(intent);
            }
        });
        // Returns the progress fragment's container; the inflated content is attached later in
        // onActivityCreated.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hands the inflated grid to the progress container, then starts listening for download
        // changes.
        setContentView(mContentView);
        syncTaskHelper.registerDownloadObserver(dataSetObserver);
        createView = true;
    }

    @Override
    public void refresh() {
        // The loading state is shown only when nothing is listed yet, so a refresh over existing
        // data keeps the grid visible.
        if (createView&&!hasData()) {
            setContentEmpty(true);
            setContentShown(false);
        }
        // Captured per request; a later refresh raises requestSeq, so when two requests overlap
        // only the response to the newer one is merged.
        final int seq = ++requestSeq;
        // Sends the current page and page size; the user id is null when no user is known.
        service.getChoiceResources(mUser == null ? null : (int) mUser.userId(), page, DEFAULT_PAGE_SIZE)
                .subscribeOn(Schedulers.io())
                .doOnNext(new Action1<ResourceListResult>() {
                    @Override
                    public void call(ResourceListResult resourceListResult) {
                        // Runs off the main thread before delivery and flags each item whose
                        // stored file differs by md5, so rows already carry isUpdate when bound;
                        // items without a resource file are never flagged.
                        if (resourceListResult != null && resourceListResult.msg != null && resourceListResult.msg.type == 0 && resourceListResult.pager != null && resourceListResult.pager.resultList != null) {
                            for (ResourceItemBean resourceItemBean : resourceListResult.pager.resultList) {
                                resourceItemBean.isUpdate = resourceItemBean.resourceFile == null ? false : MyResources.getInstance().isUpdateResource(resourceItemBean.id, resourceItemBean.resourceFile.md5);
                            }
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ResourceListResult>() {
                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "onCompleted");
                        // layoutView runs on both completion and error, so the pull indicator is
                        // released and either the list or the error state is shown.
                        layoutView();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, "onError");
                        e.printStackTrace();
                        layoutView();
                    }

                    @Override
                    public void onNext(ResourceListResult resourceListResult) {
                        // Only the response to the most recent request is applied.
                        if (seq != requestSeq)
                            return;
                        // A message type of 0 is treated as success; any other response leaves
                        // result and page unchanged.
                        if (resourceListResult != null && resourceListResult.msg != null && resourceListResult.msg.type == 0) {
                            // When a list already exists, page 1 replaces it and later pages
                            // append and take the new page counters. For example, page 1 with 10
                            // items sets page to 2, and a pull-up then appends page 2 and sets
                            // page to 3.
                            if (result != null&&result.pager != null&&result.pager.resultList != null) {
                                if (resourceListResult != null && resourceListResult.pager != null) {
                                    if (1 == page) {
                                        result = resourceListResult;
                                    } else {
                                        result.pager.resultList.addAll(resourceListResult.pager.resultList);
                                        result.pager.currentPage = resourceListResult.pager.currentPage;
                                        result.pager.pageCount = resourceListResult.pager.pageCount;
                                    }
                                }
                            } else {
                                // With no existing list, the response is taken whole whatever the
                                // page.
                                result=resourceListResult;
                            }
                            page++;
                        }
                        Log.d(TAG, "onNext");
                    }
                });
    }

    private boolean hasData() {
        // True when the adapter has a list to show, even if that list is empty.
        return result != null && result.pager != null && result.pager.resultList != null;
    }

    /**
     * Assumes hasData; for example pageCount 3 and currentPage 2 gives true and enables pull-up.
     */
    private boolean isHasMore() {
        return (result.pager.pageCount > result.pager.currentPage);
    }


    private void layoutView() {
        if (createView) {
            if (hasData()) {
                gridView.onRefreshComplete();
                // Download state is fetched before notifying, so the rebuilt rows show the current
                // task progress.
                mAdapter.setSyncTaskInfos(HelperUtils.getSyncTaskInfo(mUser, syncTaskHelper, mAdapter.getItemIds()));
                mAdapter.notifyDataSetChanged();
                if (isHasMore()) {
                    gridView.setMode(PullToRefreshBase.Mode.BOTH);
                } else {
                    gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }
                setContentEmpty(false);
                setContentShown(true);
            } else {
                // Once a request ends with nothing to show, the empty and network error states are
                // shown together.
                setContentEmpty(true);
                setNetworkError(true);
            }
        }
    }


    /**
     * 下拉刷新
     *
     * @param refreshView
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
        // Page 1 makes onNext replace the list instead of appending to it.
        page = 1;
        refresh();
    }

    /**
     * 上拉加载
     *
     * @param refreshView
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
        // Requests the page left by the last successful response, which onNext appends.
        refresh();
    }

    class MyAdapter extends BaseAdapter implements View.OnClickListener {

        /**
         * Keyed by resource id cast to int, matching getItemIds; null until the first lookup is
         * delivered.
         */
        private SparseArray<SyncTaskInfo> syncTaskInfos;

        public SyncTaskInfo getSyncTaskInfo(int position) {
            // Returns null when no lookup has been delivered yet or when the item has no download
            // task.
            return syncTaskInfos == null ? null : syncTaskInfos.get((int) getItemId(position));
        }

        public void setSyncTaskInfos(SparseArray<SyncTaskInfo> syncTaskInfos) {
            this.syncTaskInfos = syncTaskInfos;
        }

        /**
         * Gains one entry for each row view inflated in getView.
         */
        List<FloatTextProgressBar> progressBarList = new ArrayList<>();

        public List<FloatTextProgressBar> getProgressBarList() {
            return progressBarList;
        }

        @Override
        public int getCount() {
            return result != null && result.pager != null && result.pager.resultList != null ? result.pager.resultList.size() : 0;
        }

        @Override
        public ResourceItemBean getItem(int i) {
            // Reads the shared result directly, so callers must stay within getCount.
            return result.pager.resultList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return getItem(i).id;
        }

        /**
         * The first background goes with the download and update states; the second goes with the
         * in-progress and finished states.
         */
        int btn_download_bg1 = Platform.PLATFORM_PHONE == Platform.getPlatformType() ? R.drawable.phone_download_button_bg2 : R.drawable.download_button_bg2;
        int btn_download_bg2 = Platform.PLATFORM_PHONE == Platform.getPlatformType() ? R.drawable.phone_downloading_button_bg2 : R.drawable.downloading_button_bg2;

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Click listeners are attached only when a row is first inflated; recycled rows keep
            // theirs and only have their tags refreshed.
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(getActivity()).inflate(R.layout.book_choice_item, null);
                holder.iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
                holder.iv_update = (ImageView) view.findViewById(R.id.iv_update);
                holder.iv_update.setOnClickListener(this);
                holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
                holder.tv_author = (TextView) view.findViewById(R.id.tv_author);
                holder.tv_size = (TextView) view.findViewById(R.id.tv_size);
                holder.tv_state = (TextView) view.findViewById(R.id.tv_download_counts);
                holder.tv_about = (TextView) view.findViewById(R.id.tv_about);
                holder.btn_download = (Button) view.findViewById(R.id.btn_download);
                holder.btn_download.setOnClickListener(this);
                view.findViewById(R.id.iv_download_counts_icon).setVisibility(View.GONE);
                holder.progressbar = (FloatTextProgressBar) view.findViewById(R.id.floatTextProgressBar);
                progressBarList.add(holder.progressbar);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // The divider is hidden in one-column mode and in the last column of each row; with
            // two columns, position 1 gives (1+1)%2 == 0 and hides it, while position 0 shows it.
            if (gridView.getRefreshableView().getNumColumns() == 1) {
                view.findViewById(R.id.line).setVisibility(View.GONE);
            } else {
                if ((i + 1) % gridView.getRefreshableView().getNumColumns() == 0) {
                    view.findViewById(R.id.line).setVisibility(View.GONE);
                } else {
                    view.findViewById(R.id.line).setVisibility(View.VISIBLE);
                }
            }

            ResourceItemBean item = getItem(i);
            if (item != null) {
                // 加载图片
                imageLoader.displayImage(item.course != null && item.course.photo != null ? ValtezaConfig.getInstance().getHost() + item.course.photo.fileUrl : "", holder.iv_icon, options);
                holder.tv_name.setText(item.course == null || StringUtils.isEmpty(item.course.name) ? "" : item.course.name);
                holder.tv_author.setText(item.ebookAuthor == null || StringUtils.isEmpty(item.ebookAuthor.name) ? getString(R.string.default_author) : item.ebookAuthor.name);
                // A missing file or a size of zero is shown as 0KB.
                holder.tv_size.setText(item.resourceFile == null || 0 == item.resourceFile.fileSize? "0KB" : HelperUtils.getFileSize(item.resourceFile.fileSize));
                // Course details are rendered as HTML, with a fallback string when they are
                // missing.
                holder.tv_about.setText(Html.fromHtml(item.course == null || StringUtils.isEmpty(item.course.details) ? getString(R.string.temporary_no) : item.course.details));
                holder.iv_update.setVisibility(item.isUpdate ? View.VISIBLE : View.GONE);
                setProgress(i, holder.btn_download, holder.progressbar, holder.tv_state);
            } else {
                imageLoader.displayImage("", holder.iv_icon, options);
                holder.tv_name.setText("");
                holder.tv_author.setText("");
                holder.tv_size.setText("");
                holder.tv_about.setText("");
                holder.iv_update.setVisibility(View.GONE);
                holder.btn_download.setText("");
                holder.tv_state.setText("");
                holder.progressbar.setProgress(0);
                holder.progressbar.setVisibility(View.INVISIBLE);
            }
            // Tags carry the current position so onClick can find the item; they are reset on
            // every bind because recycled rows change position.
            holder.btn_download.setTag(i);
            holder.iv_update.setTag(i);
            holder.progressbar.setTag(i);

            return view;
        }

        @Override
        public void onClick(View v) {
            int position=Integer.parseInt(v.getTag().toString());
            SyncTaskInfo syncTaskInfo=getSyncTaskInfo(position);
            // A progress of -1 marks an item that has no download task.
            int progress = syncTaskInfo == null ? -1 : syncTaskInfo.progress;
            ResourceItemBean itemBean = getItem(position);
            switch (v.getId()){
                case R.id.iv_update://更新
                    clickUpdateButton(position,syncTaskInfo,itemBean);
                    break;
                case R.id.btn_download://下载
                    clickDownloadButton(v,position,syncTaskInfo,progress,itemBean);
                    break;
            }
        }

        /**
         * 下载 暂停 打开 按钮点击事件
         */
        private void clickDownloadButton(View v,int position,SyncTaskInfo syncTaskInfo,int progress,ResourceItemBean itemBean){
            // Chooses the action from the button text and the progress. No task starts a download,
            // 100 or more opens the book, the resume label resumes the task, 99 refuses to pause,
            // and any other progress stops the task. The read labels skip the network check.
            if (HelperUtils.checkIsCanDownload(getActivity(),mUser,itemBean)) {
                String btnText = ((TextView) v).getText().toString();
                if (btnText.equals(getString(R.string.update))) {
                    clickUpdateButton(position,syncTaskInfo,itemBean);
                } else if (btnText.equals(getString(R.string.read)) || btnText.equals(getString(R.string.try_read)) ||
                        HelperUtils.isCanDownloadResourceCheckNetwork(getActivity())) {
                    if (progress < 0) {
                        download(position, HelperUtils.getUserId(mUser));
                    } else if (progress >= 100) {
                        openBook(syncTaskInfo,position);
                    } else if ("继续".equals(btnText)) {
                        syncTaskHelper.startTask(syncTaskInfo);
                    }else if(syncTaskInfo.progress == 99){
                        Toast.makeText(getActivity(), "正在优化教材打开速度，不能暂停", Toast.LENGTH_LONG).show();
                    } else {
                        syncTaskHelper.stopTask(syncTaskInfo);
                    }
                }
            }
        }

        /**
         * 更新按钮点击事件
         */
        private void clickUpdateButton(final int position, final SyncTaskInfo syncTaskInfo, final ResourceItemBean item){
            // The md5 comparison is repeated at click time because the stored file may have
            // changed since the list was loaded.
            if (HelperUtils.checkIsCanDownload(getActivity(),mUser,item) && HelperUtils.isCanDownloadResourceCheckNetwork(getActivity())) {
                item.isUpdate = MyResources.getInstance().isUpdateResource(item.id, item.resourceFile.md5);
                if (!item.isUpdate) {
                    Toast.makeText(getActivity(), getString(R.string.book_updated), Toast.LENGTH_SHORT).show();
                    // Rebinds the rows so the now stale update icon is hidden.
                    mAdapter.notifyDataSetChanged();
                } else {
                    MyDialog myDialog = new MyDialog();
                    String dialogContent = "<b>更新本书？</b><br/><br/> 将删除本书，并重新下载";
                    myDialog.setContent(dialogContent)
                            .setPositive("更新", new MyDialog.OnClickPositiveListener() {
                                // Copies of the final parameters kept for the dialog callback.
                                SyncTaskInfo syncTaskInfo2 = syncTaskInfo;
                                ResourceItemBean item2 = item;

                                @Override
                                public void onClickPositive() {
                                    // The old task is stopped and deleted before the new download
                                    // is queued; the item's flag is then cleared so its row no
                                    // longer offers an update.
                                    syncTaskHelper.stopTask(syncTaskInfo2);
                                    syncTaskHelper.deleteTask(syncTaskInfo2);
                                    download(position, mUser == null?-1:(int)mUser.userId());
                                    item2.isUpdate = false;
                                }
                            })
                            .setNegative("取消", null).show(getChildFragmentManager(), "");
                }
            }
        }

        /**
         * 设置进度
         */
        private void setProgress(final int position, Button btn_download,
                                 FloatTextProgressBar pb_progress, TextView tv_state) {
            // Maps task state onto the row: no task shows download or update with the bar hidden,
            // and 100 or more shows read or try-read. Progress in between shows the bar, with
            // pause while the task runs and resume otherwise; e.g. progress 45 in START shows
            // pause with the bar at 45.
            SyncTaskInfo syncTaskInfo = getSyncTaskInfo(position);
            ResourceItemBean resourceItemBean = getItem(position);
            int progress = syncTaskInfo == null ? -1 : syncTaskInfo.progress;
            // Without a task the state counts as STOP, which only matters in the in-progress
            // branch.
            int state = syncTaskInfo == null ? SyncTask.State.STOP.getValue() : syncTaskInfo.state;
            if (progress == -1) {
                btn_download.setTextColor(getActivity().getResources().getColor(R.color.text_white2));
                btn_download.setText(resourceItemBean.isUpdate ? R.string.update : R.string.download);
                btn_download.setBackgroundResource(btn_download_bg1);
                tv_state.setText("未下载");
                pb_progress.setProgress(0);
                pb_progress.setVisibility(View.INVISIBLE);
            } else if (progress >= 100) {
                btn_download.setTextColor(getActivity().getResources().getColor(R.color.text_white));
                // Members get the read label and everyone else gets try-read.
                btn_download.setText(mUser != null && mUser.memberFlag() ? R.string.read : R.string.try_read);
                btn_download.setBackgroundResource(btn_download_bg2);
                tv_state.setText("已下载");
                pb_progress.setProgress(100);
                pb_progress.setVisibility(View.INVISIBLE);
            } else {
                //说明：在下载中，如果任务处于暂停的状态，则会出现继续，如果处于开始文件队列的状态文字改为暂停
                btn_download.setTextColor(getActivity().getResources().getColor(R.color.text_white));
                // A pending update replaces the pause and resume labels even while a download is
                // in progress.
                if (resourceItemBean.isUpdate) {
                    btn_download.setText(getActivity().getString(R.string.update));
                    btn_download.setBackgroundResource(btn_download_bg1);
                } else {
                    if (state != SyncTask.State.START.getValue()) {
                        btn_download.setText("继续");
                    } else {
                        btn_download.setText("暂停");
                    }
                    btn_download.setBackgroundResource(btn_download_bg2);
                }
                tv_state.setText("未下载");
                pb_progress.setProgress(progress);
                pb_progress.setVisibility(View.VISIBLE);
            }

        }

        public int[] getItemIds() {
            // Ids are in adapter order, so index i matches position i; an empty list gives an
            // empty array.
            int[] itemIds = new int[getCount()];
            for (int i = getCount() - 1; i >= 0; i--) {
                itemIds[i] = (int) getItemId(i);
            }
            return itemIds;
        }

        class ViewHolder {
            ImageView iv_icon;
            ImageView iv_update;
            TextView tv_name;
            TextView tv_author;
            TextView tv_size;
            TextView tv_state;
            TextView tv_about;
            Button btn_download;
            FloatTextProgressBar progressbar;
        }
    }

    public void download(int position, int userId) {
        // Deletes any stored file for this resource before queuing a fresh download.
        final ResourceItemBean resourceItemBean = result.pager.resultList.get(position);
        MyResources.getInstance().deleteBookFileByResId(resourceItemBean.id);
        int resId = resourceItemBean.id;
        int itemId = 2;
        // The path joins the literal {resId} and {resName} tokens with the file's md5 and the book
        // suffix, and is passed to HelperUtils.download as it is.
        String filename = ValtezaConfig.getInstance().getBookDownloadPath() + "{resId}#" + (resourceItemBean.resourceFile == null ? "" : resourceItemBean.resourceFile.md5) + "#{resName}." + getString(R.string.BookSuffix);
        HelperUtils.download(syncTaskHelper, userId, resId, itemId, filename, resourceItemBean.resourceDownPath, resourceItemBean.course == null ? "" : resourceItemBean.course.name);
    }

    public void openBook(SyncTaskInfo syncTaskInfo, int position) {
        // Opens the book at the destination path recorded in the task's parameters.
        HelperUtils.openBook(syncTaskHelper, mUser, HelperUtils.getResParamBean(syncTaskInfo).getDestPath(), getActivity());
    }

}
