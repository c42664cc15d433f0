/*
 * Shows book search results for the key passed in the arguments as a pull-to-refresh grid,
 * fetching pages from the client API and showing each book's download state. Each emission of the
 * current-user query resets to page 1 and reloads; pulling down also reloads page 1, and pulling
 * up fetches the next page. Responses are merged into the shared result field, which the adapter
 * reads directly. A download observer registered with the sync-task service rebuilds the per-item
 * SyncTaskInfo map and redraws the rows, whose buttons start, pause, resume, open or re-download
 * books.
 */
package com.valteza.fzdianda.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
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

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Extends ProgressFragment, so the grid layout is inflated in onCreateView but only handed to the
 * base class in onActivityCreated. The refresh listener methods below drive paging.
 */
public class BookSearchResultFragment extends ProgressFragment implements PullToRefreshBase.OnRefreshListener2<GridView> {
    private static final String KEY = "key";
    private PullToRefreshGridView gridView;
    private MyAdapter mAdapter;
    private ResourceListResult result;
    /**
     * True only between onActivityCreated and onDestroyView. refresh and layoutView touch views
     * only while it is set, because network and user-query callbacks can arrive when no view
     * exists.
     */
    private boolean createView = false;
    String TAG = BookSearchResultFragment.class.getName();
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Empty URIs and failed loads both fall back to the book_show drawable. Images are cached in
     * memory and on disk, and the custom displayer sets the bitmap directly, with no transition.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.book_show)
            .showImageOnFail(R.drawable.book_show)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .displayer(new BitmapDisplayer() {
                @Override
                public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
                    imageAware.setImageBitmap(bitmap);
                }
            })
            .build();
    private int platformType;
    private SyncTaskHelper syncTaskHelper;
    private View mContentView;
    private User mUser;
    private Subscription QueryCurrentUserSubscription;
    ClientApi service;
    /**
     * The sync-task helper calls this when downloads change. It rebuilds the map for the current
     * item ids on every call, but redraws only while the fragment is added.
     */
    DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mAdapter.setSyncTaskInfos(HelperUtils.getSyncTaskInfo(mUser, syncTaskHelper, mAdapter.getItemIds()));
            if (isAdded()) {
                mAdapter.notifyDataSetChanged();
            }
        }
    };
    private SearchResultSize mSearchResultSize;
    /**
     * The 1-based page that the next request asks for. It advances only after a successful
     * response, so after page 1 loads it is 2, and a pull-up requests page 2.
     */
    private int page = 1;
    /**
     * Each refresh captures the incremented value. onNext drops any response whose captured number
     * no longer equals this field, so an older, slower request cannot overwrite newer data.
     */
    private int requestSeq = 0;
    private final int DEFAULT_PAGE_SIZE = 10;

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // Looks first at the parent fragment, then at the fragment tagged with ContainerActivity's
        // class name. If neither implements SearchResultSize, result counts are simply not
        // reported.
        Fragment fragment = getParentFragment();
        if (fragment == null) {
            fragment = getActivity().getSupportFragmentManager().findFragmentByTag(ContainerActivity.class.getName());
        }
        if (fragment != null && fragment instanceof SearchResultSize) {
            mSearchResultSize = (SearchResultSize) fragment;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper is obtained through the activity under the "synctask_service" name and cast.
        // The observer registered here must be unregistered in onDestroy.
        syncTaskHelper = (SyncTaskHelper) getActivity().getSystemService("synctask_service");
        syncTaskHelper.registerDownloadObserver(dataSetObserver);
        service = ClientApiProvider.getInstance().getClientApi();
        result = new ResourceListResult();
        mAdapter = new MyAdapter();
        platformType = Platform.getPlatformType();
        BriteDatabase db = MySQLiteManager.getInstance().getBriteDatabase();
        // Each user emission resets paging and reloads, so the first load starts here rather than
        // in the view callbacks. If it arrives before the view exists, refresh and layoutView skip
        // the view work, and the data is shown later by the adapter.
        QueryCurrentUserSubscription = User.createQueryCurrentUser(db).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<User>() {
            @Override
            public void call(User integer) {
                mUser = integer;
                page = 1;
                refresh();
            }
        });
    }

    /**
     * Builds the same argument bundle that newInstance sets, for callers that pass the bundle
     * instead of creating the fragment.
     */
    public static Bundle getBundle(String key) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY, key);
        return bundle;
    }

    private String getKey() {
        // Returns an empty string when the fragment has no arguments.
        return getArguments() == null ? "" : getArguments().getString(KEY);
    }


    public static BookSearchResultFragment newInstance(String key) {

        BookSearchResultFragment fragment = new BookSearchResultFragment();
        Bundle args = new Bundle();
        args.putString(KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_book_choice, container, false);
        gridView = (PullToRefreshGridView) mContentView.findViewById(R.id.grid);
        // Uses two columns in landscape and one otherwise. getView reads the column count to
        // decide which divider lines to show.
        gridView.getRefreshableView().setNumColumns(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1);
        gridView.setOnRefreshListener(this);
        // Starts with pull-down only. layoutView switches to BOTH when the server reports more
        // pages.
        gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ContainerActivity.class);
                intent.putExtra("title", getString(R.string.detail));
                intent.putExtra("className", BookDetailsFragment.class.getName());
                // The extras name the detail fragment class and its argument bundle, built from
                // the tapped item's resource id.
                intent.putExtra("bundleExtra1", BookDetailsFragment.getBundle(mAdapter.getItem(position).id));
                startActivity(intent);
            }
        });
        // Returns ProgressFragment's own container view. The inflated grid is installed later
        // through setContentView.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The content must be set before createView becomes true, since layoutView then toggles
        // content states on it.
        setContentView(mContentView);
        createView = true;
    }


    @Override
    public void refresh() {
        // On a first load with a view present, the content is hidden until the response arrives.
        // Later loads keep the existing grid visible.
        if (createView && !hasData()) {
            setContentEmpty(true);
            setContentShown(false);
        }
        final int seq = ++requestSeq;
        // Passes a null user id when no user is signed in, casting the long id to int. The key and
        // the current page are sent with a fixed page size of 10.
        service.searchBook(mUser == null ? null : (int) mUser.userId(), getKey(), page, DEFAULT_PAGE_SIZE)
                .subscribeOn(Schedulers.io()).doOnNext(new Action1<ResourceListResult>() {
            public void call(ResourceListResult resourceListResult) {
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<ResourceListResult>() {
            @Override
            public void onCompleted() {
                Log.d(TAG, "onCompleted");
                // Both terminal callbacks lay out the view from whatever result now holds, whether
                // or not this response was the latest one.
                layoutView();
            }

            @Override
            public void onError(Throwable e) {
                Log.d(TAG, "onError");
                e.printStackTrace();
                if (getActivity() != null) {
                    // The toast is shown only while the fragment is attached to an activity.
                    Toast.makeText(getActivity(), R.string.networkErr, Toast.LENGTH_LONG).show();
                }
                layoutView();
            }

            @Override
            public void onNext(ResourceListResult resourceListResult) {
                // Only the response to the most recent request is applied.
                if (seq != requestSeq)
                    return;
                // A msg.type of 0 marks success. Page 1 replaces the result. Later pages append
                // their items and take the new currentPage and pageCount; for example, 10 loaded
                // items plus a page-2 response of 10 gives 20 items with currentPage 2. If the
                // held result has no list yet, the response replaces it.
                if (resourceListResult != null && resourceListResult.msg != null && resourceListResult.msg.type == 0) {
                    if (result != null && result.pager != null && result.pager.resultList != null) {
                        if (resourceListResult != null && resourceListResult.pager != null) {
                            if (1 == page)
                                result = resourceListResult;
                            else {
                                result.pager.resultList.addAll(resourceListResult.pager.resultList);
                                result.pager.currentPage = resourceListResult.pager.currentPage;
                                result.pager.pageCount = resourceListResult.pager.pageCount;
                            }
                        }
                    } else {
                        result = resourceListResult;
                    }
                    // Reached only on success, so a failed page is requested again on the next
                    // pull-up.
                    page ++;
                }
                Log.d(TAG, "onNext");
            }
        });
    }

    private boolean hasData() {
        return result != null && result.pager != null && result.pager.resultList != null;
    }

    private boolean isHasMore(){
        // For example, pageCount 3 with currentPage 2 returns true, which enables pull-up loading.
        return result.pager.pageCount > result.pager.currentPage;
    }

    /**
     * With data, it reports the loaded item count (not the server total), ends the refresh
     * animation, rebuilds the download map and picks the pull mode. Without data, it shows the
     * empty and network-error states.
     */
    private void layoutView() {
        if (createView) {
            if (hasData()) {
                if (mSearchResultSize != null) {
                    mSearchResultSize.setSearchResultSize(result.pager.resultList.size());
                }
                gridView.onRefreshComplete();
                mAdapter.setSyncTaskInfos(HelperUtils.getSyncTaskInfo(mUser, syncTaskHelper, mAdapter.getItemIds()));
                mAdapter.notifyDataSetChanged();
                if (isHasMore()){
                    gridView.setMode(PullToRefreshBase.Mode.BOTH);
                }else {
                    gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }
                setContentEmpty(false);
                setContentShown(true);
            } else {
                setContentEmpty(true);
                setNetworkError(true);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Cleared before the base teardown so that late callbacks stop touching views.
        createView = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Stops user-change reloads and download-change redraws once the fragment is destroyed.
        if (!QueryCurrentUserSubscription.isUnsubscribed()) {
            QueryCurrentUserSubscription.unsubscribe();
        }
        syncTaskHelper.unregisterDownloadObserver(dataSetObserver);
        super.onDestroy();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
        // Pull-down restarts at page 1. Pull-up keeps page, which already points to the next
        // unloaded page.
        page = 1;
        refresh();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
        refresh();
    }

    public void download(int position, int userId) {
        // Deletes any local book file for this resource before queueing the task. The destination
        // template keeps the {resId} and {resName} placeholders, puts the file md5 (or an empty
        // string) between '#' separators, and ends with the book suffix. The course name, or an
        // empty string, is passed as the last argument.
        ResourceItemBean resourceItemBean = result.pager.resultList.get(position);
        MyResources.getInstance().deleteBookFileByResId(resourceItemBean.id);
        HelperUtils.download(syncTaskHelper, userId, resourceItemBean.id, 2, (ValtezaConfig.getInstance().getBookDownloadPath() + "{resId}#" + (resourceItemBean.resourceFile == null ? "" : resourceItemBean.resourceFile.md5) + "#{resName}." + getString(R.string.BookSuffix)), resourceItemBean.resourceDownPath, resourceItemBean.course == null ? "" : resourceItemBean.course.name);
    }

    public void openBook(SyncTaskInfo syncTaskInfo, int position) {
        // The book path comes from the task's stored resource parameters, not from the list item.
        HelperUtils.openBook(syncTaskHelper, mUser, HelperUtils.getResParamBean(syncTaskInfo).getDestPath(), getActivity());
    }

    class MyAdapter extends BaseAdapter implements View.OnClickListener {
        /**
         * Keyed by resource id cast to int. It is null until the first setSyncTaskInfos call, and
         * getSyncTaskInfo then returns null, which rows treat as not downloaded.
         */
        private SparseArray<SyncTaskInfo> syncTaskInfos;

        public SyncTaskInfo getSyncTaskInfo(int position) {
            return syncTaskInfos == null ? null : syncTaskInfos.get((int) getItemId(position));
        }

        public void setSyncTaskInfos(SparseArray<SyncTaskInfo> syncTaskInfos) {
            this.syncTaskInfos = syncTaskInfos;
        }

        @Override
        public int getCount() {
            // Returns 0 until a response with a result list has been stored, so the grid stays
            // empty before the first load.
            return result != null && result.pager != null && result.pager.resultList != null ? result.pager.resultList.size() : 0;
        }

        @Override
        public ResourceItemBean getItem(int position) {
            return result.pager.resultList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The resource id serves as the row id and as the key for syncTaskInfos and
            // isStartUpdates.
            return getItem(position).id;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates each row once and caches its child views in a ViewHolder stored as the tag,
            // so recycled rows skip findViewById for those views.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.book_choice_item, null);
                holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.iv_update = (ImageView) convertView.findViewById(R.id.iv_update);
                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tv_author = (TextView) convertView.findViewById(R.id.tv_author);
                holder.tv_size = (TextView) convertView.findViewById(R.id.tv_size);
                holder.tv_state = (TextView) convertView.findViewById(R.id.tv_download_counts);
                holder.tv_about = (TextView) convertView.findViewById(R.id.tv_about);
                holder.btn_download = (Button) convertView.findViewById(R.id.btn_download);
                // Search rows never show the download-count icon.
                convertView.findViewById(R.id.iv_download_counts_icon).setVisibility(View.GONE);
                holder.progressbar = (FloatTextProgressBar) convertView.findViewById(R.id.floatTextProgressBar);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The divider is hidden in single-column mode and after the last column of each row.
            // With two columns, position 1 gives (1+1)%2 == 0 and is hidden, while position 0
            // stays visible. It is set on every bind because rows are recycled.
            if (gridView.getRefreshableView().getNumColumns() == 1) {
                convertView.findViewById(R.id.line).setVisibility(View.GONE);
            } else if ((position + 1) % gridView.getRefreshableView().getNumColumns() == 0) {
                convertView.findViewById(R.id.line).setVisibility(View.GONE);
            } else {
                convertView.findViewById(R.id.line).setVisibility(View.VISIBLE);
            }
            ResourceItemBean item = getItem(position);

            // The cover URL is the configured host plus the course photo path. An empty string
            // selects the placeholder drawable from options.
            imageLoader.displayImage(item.course == null || item.course.photo == null ? "" : ValtezaConfig.getInstance().getHost() + item.course.photo.fileUrl, holder.iv_icon, options);
            // 搜索词加红显示
            String name = item != null && item.course != null && !StringUtils.isEmpty(item.course.name) ? item.course.name : "";
            String key = getKey();
            // Only the first occurrence of the key is coloured. For name "Algebra Basics" and key
            // "Basics", indexPre is 8 and indexpst is 14, giving prefix "Algebra " and an empty
            // suffix. An empty key matches at 0, so the visible text is unchanged.
            int indexPre = name.indexOf(key);
            if (indexPre >= 0) {
                int indexpst = indexPre + key.length();
                String namePre = name.substring(0, indexPre);
                String namePst = name.substring(indexpst, name.length());
                holder.tv_name.setText(Html.fromHtml(namePre + "<font color='#db2827'>" + key + "</font>" + namePst));
            } else {
                // 名称中不含搜索词时不加红
                holder.tv_name.setText(name);
            }
            holder.tv_author.setText(item != null && item.ebookAuthor != null && !StringUtils.isEmpty(item.ebookAuthor.name) ? item.ebookAuthor.name : getString(R.string.default_author));
            // Shows "0B" when the file info is missing or reports a size of 0.
            holder.tv_size.setText(item != null && item.resourceFile != null && 0 != item.resourceFile.fileSize ? HelperUtils.getFileSize(item.resourceFile.fileSize) : "0B");
            holder.tv_about.setText(Html.fromHtml(item != null && item.course != null && !StringUtils.isEmpty(item.course.details) ? item.course.details : getString(R.string.temporary_no)));

            // Rows with no task are drawn with progress and state -1, which selects the
            // not-downloaded branch of setProgress.
            SyncTaskInfo syncTaskInfo = getSyncTaskInfo(position);
            if (syncTaskInfo != null) {
                setProgress(syncTaskInfo, position, holder.btn_download, holder.progressbar, holder.tv_state, syncTaskInfo.progress, syncTaskInfo.state);
            } else {
                setProgress(syncTaskInfo, position, holder.btn_download, holder.progressbar, holder.tv_state, -1, -1);
            }

            // The position is stored as the tag. onClick parses it back to find the item and its
            // task.
            holder.btn_download.setTag(position);
            holder.btn_download.setOnClickListener(this);// 下载按钮点击事件

            // This reads isUpdate after setProgress has just recomputed it, so the badge follows
            // the local md5 check and the isStartUpdates override.
            holder.iv_update.setVisibility(item != null && item.isUpdate ? View.VISIBLE : View.GONE);
            holder.iv_update.setTag(position);
            holder.iv_update.setOnClickListener(this);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // Both the update badge and the download button share this handler. They are told
            // apart by view id below.
            int position = Integer.parseInt(v.getTag().toString());
            SyncTaskInfo syncTaskInfo = getSyncTaskInfo(position);
            int progress = syncTaskInfo == null ? -1 : syncTaskInfo.progress;
            ResourceItemBean itemBean = getItem(position);
            switch (v.getId()) {
                case R.id.iv_update:
                    clickUpdateButton(position, syncTaskInfo, itemBean);
                    break;
                case R.id.btn_download:
                    clickDownloadButton(v, position, syncTaskInfo, progress, itemBean);
                    break;
            }
        }

        private void clickDownloadButton(View v, int position, SyncTaskInfo syncTaskInfo, int progress, ResourceItemBean itemBean) {
            // The button's current label picks the action. The update label starts the update
            // flow. The read and try-read labels skip the network check, while any other label
            // needs it. After that, progress below 0 starts a download, 100 or more opens the
            // book, the resume label restarts the task, and any other label pauses it.
            if (HelperUtils.checkIsCanDownload(getActivity(), mUser, itemBean)){
                String btn = "";
                if (v instanceof Button){
                    btn = ((Button) v).getText().toString();
                }
                if (btn.equals(getString(R.string.update))) {
                    clickUpdateButton(position, syncTaskInfo, itemBean);
                } else if (btn.equals(getString(R.string.read)) || btn.equals(getString(R.string.try_read)) || HelperUtils.isCanDownloadResourceCheckNetwork(getActivity())) {
                    if (progress < 0) {
                        download(position, HelperUtils.getUserId(mUser));
                    } else if (progress >= 100) {
                        openBook(syncTaskInfo, position);
                    } else if ("继续".equals(btn)) {
                        // This branch is reached only with a progress of 0 or more, which exists
                        // only when a task was found, so syncTaskInfo is present here.
                        syncTaskHelper.startTask(syncTaskInfo);
                    } else {
                        // At exactly 99 percent the task is not paused, and a toast is shown
                        // instead.
                        if (syncTaskInfo.progress == 99) {
                            Toast.makeText(getActivity(), "正在优化教材打开速度，不能暂停", Toast.LENGTH_LONG).show();
                        } else {
                            syncTaskHelper.stopTask(syncTaskInfo);
                        }
                    }
                }
            }
        }

        /**
         * Runs the md5 check again before asking. If the book is already current, a toast is shown
         * and the rows redraw. Otherwise a confirmation dialog is shown, and confirming it stops
         * and deletes the old task, queues a fresh download and marks the resource in
         * isStartUpdates.
         */
        private void clickUpdateButton(final int position, final SyncTaskInfo syncTaskInfo, ResourceItemBean item) {
            if (HelperUtils.checkIsCanDownload(getActivity(), mUser, item))
                if (HelperUtils.isCanDownloadResourceCheckNetwork(getActivity())) {
                    ResourceItemBean resourceItemBean = result.pager.resultList.get(position);
                    resourceItemBean.isUpdate = MyResources.getInstance().isUpdateResource(resourceItemBean.id, resourceItemBean.resourceFile.md5);
                    if (!resourceItemBean.isUpdate) {
                        Toast.makeText(getActivity(), getString(R.string.book_updated), Toast.LENGTH_SHORT).show();
                        mAdapter.notifyDataSetChanged();
                    } else {
                        MyDialog myDialog = new MyDialog();
                        String dialogContent = "<b>更新本书？</b><br/><br/> 将删除本书，并重新下载";
                        myDialog.setContent(dialogContent).setPositive("更新", new MyDialog.OnClickPositiveListener() {
                            @Override
                            public void onClickPositive() {
                                syncTaskHelper.stopTask(syncTaskInfo);
                                syncTaskHelper.deleteTask(syncTaskInfo);
                                // Passes -1 when no user is signed in.
                                download(position, mUser == null ? -1 : (int) mUser.userId());
                                isStartUpdates.put(resourceItemBean.id, true);
                            }
                        }).setNegative("取消", null).show(getChildFragmentManager(), "");
                    }
                }
        }


        /**
         * Keyed by resource id. Entries are cleared in setProgress once the resource no longer
         * reports an update.
         */
        SparseBooleanArray isStartUpdates = new SparseBooleanArray();// 是更新时下载，然后标记为true

        // 设置下载进度
        private void setProgress(SyncTaskInfo syncTaskInfo, int position, Button btn_download, FloatTextProgressBar pb_progress, TextView tv_state, int progress, int state) {
            // isUpdate is recomputed on every bind from the local md5 comparison and is false when
            // there is no file info. After an update is confirmed, the flag forces isUpdate false
            // so the button shows download progress rather than the update label. The flag is
            // cleared once the new file no longer reports an update.
            ResourceItemBean resourceItemBean = result.pager.resultList.get(position);
            resourceItemBean.isUpdate = resourceItemBean.resourceFile == null ? false : MyResources.getInstance().isUpdateResource(resourceItemBean.id, resourceItemBean.resourceFile.md5);
            if (isStartUpdates.get(resourceItemBean.id) && !resourceItemBean.isUpdate) { // 已无更新时清除更新标记
                isStartUpdates.put(resourceItemBean.id, false);
            }
            if (isStartUpdates.get(resourceItemBean.id)){ // 更新时开始下载，不能拦截更新按钮，所以这里将更新显示状态去掉
                resourceItemBean.isUpdate = false;
            }
            // There are three display states: -1 is not downloaded, 100 or more is downloaded, and
            // any other value is in progress.
            if (progress == -1) {// 未下载
                btn_download.setTextColor(getActivity().getResources().getColor(R.color.text_white2));
                if (resourceItemBean != null && resourceItemBean.isUpdate) {
                    btn_download.setText(getActivity().getString(R.string.update));
                } else {
                    btn_download.setText(getActivity().getString(R.string.download));
                }
                btn_download.setBackgroundResource(Platform.PLATFORM_PHONE == Platform.getPlatformType() ? R.drawable.phone_download_button_bg2 : R.drawable.download_button_bg2);
                tv_state.setText("未下载");
                pb_progress.setProgress(0);
                pb_progress.setVisibility(View.INVISIBLE);
            } else if (progress >= 100) {// 已下载

                btn_download.setTextColor(getActivity().getResources().getColor(R.color.text_white));
                String read = getActivity().getString(R.string.try_read);
                // Members get the read label, and everyone else gets try-read. clickDownloadButton
                // lets both labels skip the network check.
                if (mUser != null && mUser.memberFlag())
                    read = getActivity().getString(R.string.read);
                btn_download.setText(read);
                btn_download.setBackgroundResource(R.drawable.downloading_button_bg2);
                tv_state.setText("已下载");
                pb_progress.setProgress(100);
                pb_progress.setVisibility(View.INVISIBLE);
            } else {// 下载中
                btn_download.setTextColor(getActivity().getResources().getColor(R.color.text_white));
                if (resourceItemBean != null && resourceItemBean.isUpdate) {
                    btn_download.setText(getActivity().getString(R.string.update));// 有更新时显示更新
                    btn_download.setBackgroundResource(Platform.PLATFORM_PHONE == Platform.getPlatformType() ? R.drawable.phone_download_button_bg2 : R.drawable.download_button_bg2);
                } else {
                    // A running task shows the pause label, and any other state shows the resume
                    // label. clickDownloadButton compares against the same resume literal, so the
                    // two strings must stay identical.
                    String pause = SyncTask.State.START.getValue() != state ? "继续" : "暂停";
                    btn_download.setText(pause);
                    btn_download.setBackgroundResource(Platform.PLATFORM_PHONE == Platform.getPlatformType() ? R.drawable.phone_downloading_button_bg2 : R.drawable.downloading_button_bg2);
                }
                tv_state.setText("未下载");
                pb_progress.setProgress(progress);
                pb_progress.setVisibility(View.VISIBLE);
            }
        }

        class ViewHolder {
            ImageView iv_icon;
            TextView tv_name;
            TextView tv_author;
            TextView tv_size;
            TextView tv_state;
            TextView tv_about;
            Button btn_download;
            FloatTextProgressBar progressbar;
            ImageView iv_update;
        }

        /**
         * Returns the resource ids of all loaded rows, index-aligned with the adapter positions.
         * The host uses them to fetch the matching download tasks.
         */
        public int[] getItemIds() {
            int[] ids = new int[getCount()];
            for (int j = getCount() - 1; j >= 0; j--) {
                ids[j] = (int) getItemId(j);
            }
            return ids;
        }
    }

    /**
     * Implemented by the host fragment. layoutView calls it with the number of items loaded so far
     * after each response that carries data.
     */
    interface SearchResultSize{
        void setSearchResultSize(int size);
    }
}
