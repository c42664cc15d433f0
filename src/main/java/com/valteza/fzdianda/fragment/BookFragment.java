/*
 * Shows a category's book resources in a pull-to-refresh grid, pages them in from the client API
 * and lets the user download, pause, resume, update or open each book. A database query supplies
 * the current user; each user it emits resets paging and reloads the first page. Loaded pages
 * accumulate in `result`, which the inner adapter reads directly for every row. Download state
 * comes from the sync task helper as a SparseArray keyed by resource id. It is refreshed whenever
 * the helper reports a change and again after each load, and it decides each row's button label,
 * colour and progress bar.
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

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class BookFragment extends ProgressFragment implements PullToRefreshBase.OnRefreshListener2<GridView> {
    /**
     * Log tag built from the fully qualified class name.
     */
    String TAG = BookFragment.class.getName();
    ClientApi service;

    private PullToRefreshGridView gridView;
    private MyAdapter mAdapter;
    /**
     * Holds every loaded page merged into one list; the adapter, download and update code all
     * index into result.pager.resultList by adapter position.
     */
    private ResourceListResult result; //数据


    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    private int platformType;

    private SyncTaskHelper syncTaskHelper;

    private View mContentView;


    /**
     * Registered with the sync task helper while the view exists; each change notification
     * triggers a fresh lookup of download state for the items currently shown.
     */
    DataSetObserver dataSetObserver = new DataSetObserver() {
        // Cold observable: every subscribe reads the adapter's ids on the main thread, looks up
        // their task info on the io scheduler, then delivers the SparseArray back on the main
        // thread, where the adapter can be touched.
        Observable<SparseArray<SyncTaskInfo>> observable = Observable.create(new Observable.OnSubscribe<int[]>() {
            @Override
            public void call(Subscriber<? super int[]> subscriber) {
                subscriber.onNext(mAdapter.getItemIds());
                subscriber.onCompleted();
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(Schedulers.io()).map(new Func1<int[], SparseArray<SyncTaskInfo>>() {
            @Override
            public SparseArray<SyncTaskInfo> call(int[] ids) {
                return HelperUtils.getSyncTaskInfo(mUser, syncTaskHelper, ids);
            }
        }).observeOn(AndroidSchedulers.mainThread());

        Observer<SparseArray<SyncTaskInfo>> observer = new Observer<SparseArray<SyncTaskInfo>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(SparseArray<SyncTaskInfo> syncTaskInfoSparseArray) {
                mAdapter.setSyncTaskInfos(syncTaskInfoSparseArray);
                if (isAdded()) mAdapter.notifyDataSetChanged();
            }
        };

        @Override
        public void onChanged() {
            // Subscribes afresh on each notification, so every change re-reads the current ids
            // instead of reusing an older list.
            observable.subscribe(observer);
        }
    };

    /**
     * True from onActivityCreated until onDestroyView; refresh and layoutView touch the grid and
     * the progress/empty states only while it is set.
     */
    private boolean createView = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Looks up the helper as a custom system service by name; every download, pause and open
        // action below goes through this object.
        syncTaskHelper = (com.valteza.comm.test.activity.i.SyncTaskHelper) getActivity().getSystemService("synctask_service");

        this.service = ClientApiProvider.getInstance().getClientApi();
        imageLoader = ImageLoader.getInstance();

        // Both an empty URI and a failed load fall back to the same placeholder drawable; the
        // custom displayer sets the bitmap straight onto the view, with no display animation.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.book_show)
                .showImageOnFail(R.drawable.book_show)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new BitmapDisplayer() {
                    @Override
                    public void display(Bitmap bmp, ImageAware imageAware,
                                        LoadedFrom loadedFrom) {
                        imageAware.setImageBitmap(bmp);
                    }
                })
                .build();
        result = new ResourceListResult();
        mAdapter = new MyAdapter();
        // Read once here; the adapter reads the platform type again on its own to pick its button
        // backgrounds.
        platformType = Platform.getPlatformType();


        BriteDatabase db = MySQLiteManager.getInstance().getBriteDatabase();

        // Every User the query emits replaces mUser and restarts from page 1, so a change of user
        // reloads the list with that user's id.
        QueryCurrentUserSubscription = User.createQueryCurrentUser(db).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<User>() {
            @Override
            public void call(User user) {

                mUser = user;

                page = 1;
                refresh();
            }
        });
    }

    private User mUser;
    private Subscription QueryCurrentUserSubscription;

    public static final String CATEGORY_ID = "category_id";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept until onActivityCreated, where it is handed to the ProgressFragment as the content
        // view; the super call below returns the progress container itself.
        mContentView = inflater.inflate(R.layout.fragment_book_choice, container, false);

        gridView = (PullToRefreshGridView) mContentView.findViewById(R.id.grid);
        gridView.setEmptyView(inflater.inflate(R.layout.layout_null_list, null));

        // Landscape gets two columns and portrait one; getView uses this count to decide which
        // rows draw the divider line.
        int numColumns = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1;
        gridView.getRefreshableView().setNumColumns(numColumns);
        gridView.setOnRefreshListener(this);
        // Starts with pull-down only; layoutView switches to BOTH once a loaded page reports that
        // more pages follow.
        gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), com.valteza.fzdianda.activity.ContainerActivity.class);
                intent.putExtra("title", getString(R.string.detail));
                intent.putExtra("className", BookDetailsFragment.class.getName());
                // Opens the detail screen inside the container activity; the detail fragment's
                // class name and a bundle holding the clicked item's resource id travel as extras.
                intent.putExtra("bundleExtra1", BookDetailsFragment.getBundle(mAdapter.getItem(position).id));
                startActivity(intent);
            }
        });
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setContentView(mContentView);

        // Paired with the unregister in onDestroyView so the observer never outlives the view it
        // redraws.
        syncTaskHelper.registerDownloadObserver(dataSetObserver);

        createView = true;
    }

    /**
     * Index of the next page to request; it starts at 1 and only rises after a successful
     * response.
     */
    private int page = 1; // 页索引
    /**
     * Incremented on every request; each response compares its captured value with the current one
     * to detect that a newer request was issued.
     */
    private int requestSeq = 0;
    private final int DEFAULT_PAGE_SIZE = 10;
    /**
     * Resource ids whose update download was started from the update dialog; setProgress reads and
     * clears these flags.
     */
    SparseBooleanArray isStartUpdates = new SparseBooleanArray();

    @Override
    public void refresh() {
        // Only the very first load, before any list exists, switches to the empty/progress state;
        // later refreshes leave the current list on screen.
        if (createView && !hasData()) {
            setContentEmpty(true);
            setContentShown(false);
        }
        // With no arguments, or no CATEGORY_ID key, the request is sent with category -1.
        int categoryId = -1;
        if (getArguments() != null) {
            categoryId = getArguments().getInt(CATEGORY_ID, -1);
        }
        final int seq = ++requestSeq;
        // A missing user is sent as a null user id; otherwise the long id is narrowed to int.
        // Pages hold DEFAULT_PAGE_SIZE (10) items.
        service.getResourcesByCategory(mUser == null ? null : (int) mUser.userId(), categoryId, page, DEFAULT_PAGE_SIZE)
                .subscribeOn(Schedulers.io())
                .doOnNext(new Action1<ResourceListResult>() {
                    @Override
                    public void call(ResourceListResult resourceListResult) {
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ResourceListResult>() {
                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "onCompleted");
                        // Both completion and error end in layoutView, which clears the pull
                        // indicator and shows either the list or the network-error state.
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
                        // A response counts as successful only when its msg.type is 0; anything
                        // else leaves result and page unchanged, so the next pull retries the same
                        // page.
                        if (resourceListResult != null && resourceListResult.msg != null &&
                                resourceListResult.msg.type == 0) {
                            // With no list yet, the response replaces result whatever page was
                            // requested.
                            if (result == null || result.pager == null || result.pager.resultList == null) {
                                result = resourceListResult;
                            } else {
                                if (resourceListResult != null && resourceListResult.pager != null) {
                                    // Page 1 replaces the list, which is how pull-down discards
                                    // older pages; other pages append their items and copy the
                                    // server's paging counters. Example: with page 2 loaded and
                                    // pageCount 3, currentPage becomes 2 and the next pull-up asks
                                    // for page 3.
                                    if (1 == page) {
                                        result = resourceListResult;
                                    } else {
                                        result.pager.resultList.addAll(resourceListResult.pager.resultList);
                                        result.pager.currentPage = resourceListResult.pager.currentPage;
                                        result.pager.pageCount = resourceListResult.pager.pageCount;
                                    }
                                }
                            }
                            // Advances only after a successful response, so page always names the
                            // next page to fetch.
                            page++;
                        }
                        Log.d(TAG, "onNext");
                    }
                });
    }

    /**
     * True once some response has supplied a pager with a list, even an empty one.
     */
    private boolean hasData() {
        return result != null && result.pager != null && result.pager.resultList != null;
    }

    /**
     * @return true的时候能够加载更多，false的时候不能加载
     */
    private boolean isHasMore() {
        // Example: pageCount 3 with currentPage 2 gives true, so pull-up stays enabled; at
        // currentPage 3 it gives false. Callers only reach this after hasData() is true.
        return result.pager.pageCount > result.pager.currentPage;
    }

    private void layoutView() {
        if (createView) {
            if (!hasData()) {
                setContentEmpty(true);
                // No list at all is shown as the empty state with the network-error flag set.
                setNetworkError(true);
            } else {
                /* 设置是否有下一页刷新 */
                gridView.onRefreshComplete();
                // Reloads task info synchronously on the main thread here, unlike the observer
                // path, so the rows drawn next already have current download state.
                mAdapter.setSyncTaskInfos(HelperUtils.getSyncTaskInfo(mUser, syncTaskHelper, mAdapter.getItemIds()));
                mAdapter.notifyDataSetChanged();
                if (isHasMore()) {
                    gridView.setMode(PullToRefreshBase.Mode.BOTH);
                } else {
                    gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }
                setContentEmpty(false);
                setContentShown(true);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Undoes the registration from onActivityCreated and stops later view updates before the
        // view is torn down.
        syncTaskHelper.unregisterDownloadObserver(dataSetObserver);
        createView = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Ends the current-user query started in onCreate so it no longer resets paging or calls
        // refresh.
        if (!QueryCurrentUserSubscription.isUnsubscribed()) {
            QueryCurrentUserSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
        // Pull-down restarts at page 1, so the response replaces the whole list.
        page = 1;
        refresh();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
        // Pull-up leaves page as set by the last successful load, which is already the next page,
        // so the response appends.
        refresh();
    }

    /**
     * Adapter over result.pager.resultList; it also acts as the click listener for each row's
     * download button and update icon and keeps the latest download-state map.
     */
    class MyAdapter extends BaseAdapter implements View.OnClickListener {

        /**
         * bg1 is the idle background used for the download and update labels; bg2 marks paused,
         * running and downloaded states. Phones get their own pair of drawables.
         */
        int btn_download_bg1 = Platform.PLATFORM_PHONE == Platform.getPlatformType() ? R.drawable.phone_download_button_bg2 : R.drawable.download_button_bg2;
        int btn_download_bg2 = Platform.PLATFORM_PHONE == Platform.getPlatformType() ? R.drawable.phone_downloading_button_bg2 : R.drawable.downloading_button_bg2;

        private SparseArray<SyncTaskInfo> syncTaskInfos;

        /**
         * Looks up by resource id, not by position; returns null before any map is set or when the
         * item has no task.
         */
        public SyncTaskInfo getSyncTaskInfo(int position) {
            return syncTaskInfos == null ? null : syncTaskInfos.get((int) getItemId(position));
        }

        public void setSyncTaskInfos(SparseArray<SyncTaskInfo> syncTaskInfos) {
            this.syncTaskInfos = syncTaskInfos;
        }

        @Override
        public int getCount() {
            // Zero until a pager with a list has arrived, so the grid stays empty before the first
            // successful load.
            return result != null && result.pager != null && result.pager.resultList != null ? result.pager.resultList.size() : 0;
        }

        @Override
        public ResourceItemBean getItem(int position) {
            return result.pager.resultList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The resource id doubles as the row id and as the key into the task map and
            // isStartUpdates.
            return getItem(position).id;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Inflates the row and caches its child views once; recycled rows reuse the holder
            // stored in the tag.
            if (view == null) {
                holder = new ViewHolder();

                view = LayoutInflater.from(getActivity()).inflate(R.layout.book_choice_item, null);

                holder.iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
                holder.iv_update = (ImageView) view.findViewById(R.id.iv_update);
                holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
                holder.tv_author = (TextView) view.findViewById(R.id.tv_author);
                holder.tv_size = (TextView) view.findViewById(R.id.tv_size);
                holder.tv_state = (TextView) view.findViewById(R.id.tv_download_counts);
                holder.tv_about = (TextView) view.findViewById(R.id.tv_about);
                holder.btn_download = (Button) view.findViewById(R.id.btn_download);
                // The download-count icon is hidden on every newly inflated row, and that text
                // view is used for a local downloaded/not-downloaded label instead.
                view.findViewById(R.id.iv_download_counts_icon).setVisibility(View.GONE);
                holder.progressbar = (FloatTextProgressBar) view.findViewById(R.id.floatTextProgressBar);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Hides the divider on the last cell of each grid row. Example with two columns:
            // position 0 gives (0+1)%2 = 1, so the line shows; position 1 gives 0, so it is
            // hidden. With one column it is always hidden.
            if (gridView.getRefreshableView().getNumColumns() == 1) {
                view.findViewById(R.id.line).setVisibility(View.GONE);
            } else if ((position + 1) % gridView.getRefreshableView().getNumColumns() == 0) {
                view.findViewById(R.id.line).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.line).setVisibility(View.VISIBLE);
            }

            ResourceItemBean item = getItem(position);
            //加载图标
            String PhotoURL = item.course == null || item.course.photo == null ? ("") : ValtezaConfig.getInstance().getHost() + (item.course.photo.fileUrl);
            imageLoader.displayImage(PhotoURL, holder.iv_icon, options);
            //设置名称
            holder.tv_name.setText(item != null && item.course != null && !StringUtils.isEmpty(item.course.name) ? item.course.name : "");
            //设置作者
            holder.tv_author.setText(item != null && item.ebookAuthor != null && !StringUtils.isEmpty(item.ebookAuthor.name) ? item.ebookAuthor.name : getString(R.string.default_author));
            //设置大小
            holder.tv_size.setText(item != null && item.resourceFile != null && 0 != item.resourceFile.fileSize ? HelperUtils.getFileSize(item.resourceFile.fileSize) : "0B");
            //设置简介
            holder.tv_about.setText(Html.fromHtml(item != null && item.course != null && !StringUtils.isEmpty(item.course.details) ? item.course.details : getString(R.string.temporary_no)));

            /* 设置按钮的状态 */
            SyncTaskInfo syncTaskInfo = getSyncTaskInfo(position);
            // With no task for this item, progress and state are passed as -1, which setProgress
            // shows as not downloaded.
            if (syncTaskInfo != null) {
                setProgress(syncTaskInfo, position, holder.btn_download, holder.progressbar, holder.tv_state, syncTaskInfo.progress, syncTaskInfo.state);
            } else {
                setProgress(syncTaskInfo, position, holder.btn_download, holder.progressbar, holder.tv_state, -1, -1);
            }
            //下载按钮
            holder.btn_download.setTag(position);
            holder.btn_download.setOnClickListener(this);

            //更新按钮
            holder.iv_update.setVisibility(item != null && item.isUpdate ? View.VISIBLE : View.GONE);
            holder.iv_update.setTag(position);
            holder.iv_update.setOnClickListener(this);

            return view;
        }

        @Override
        public void onClick(View v) {
            // The tag is the Integer set in getView, read back by parsing its string form.
            int position = Integer.parseInt(v.getTag().toString());
            SyncTaskInfo syncTaskInfo = getSyncTaskInfo(position);
            // -1 means the item has no task; clickDownloadButton uses it to decide between
            // starting a download, opening the book and pausing or resuming.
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
            // Every action is gated by the download-permission check; when it fails nothing
            // happens here.
            if (HelperUtils.checkIsCanDownload(getActivity(), mUser, itemBean)) {
                // The branch taken depends on the button's current label, which setProgress set
                // from the task state.
                String btn = "";
                if (v instanceof Button) {
                    btn = ((Button) v).getText().toString();
                }
                //如果是更新按钮
                if (btn.equals(getString(R.string.update))) {
                    clickUpdateButton(position, syncTaskInfo, itemBean);
                } else if (btn.equals(getString(R.string.read)) || btn.equals(getString(R.string.try_read)) || HelperUtils.isCanDownloadResourceCheckNetwork(getActivity())) {
                    // Example: with no task (progress -1) a new download is queued; at 100 or more
                    // the book is opened; at 45 with the "暂停" label the task is stopped, and with
                    // the "继续" label it is restarted.
                    if (progress < 0) {
                        download(position, HelperUtils.getUserId(mUser));
                    } else if (progress >= 100) {
                        openBook(syncTaskInfo, position);
                    } else {
                        if ("继续".equals(btn)) {
                            syncTaskHelper.startTask(syncTaskInfo);
                        } else {
                            // At progress 99 a pause request is refused with a toast instead of
                            // stopping the task.
                            if (syncTaskInfo.progress == 99) {
                                Toast.makeText(getActivity(), "正在优化教材打开速度，不能暂停", Toast.LENGTH_LONG).show();
                            } else {
                                syncTaskHelper.stopTask(syncTaskInfo);
                            }
                        }
                    }
                }
            }
        }

        /**
         * The position must still index the same item in result, since the dialog's download
         * callback uses it later.
         */
        private void clickUpdateButton(int position, final SyncTaskInfo syncTaskInfo, ResourceItemBean item) {
            //检测更新
            if (HelperUtils.checkIsCanDownload(getActivity(), mUser, item)) {
                if (HelperUtils.isCanDownloadResourceCheckNetwork(getActivity())) {
                    final ResourceItemBean resourceItemBean = result.pager.resultList.get(position);
                    // Recomputes the update flag from the stored md5 before asking, so a stale
                    // flag just shows the up-to-date toast and redraws the row.
                    resourceItemBean.isUpdate = MyResources.getInstance().isUpdateResource(resourceItemBean.id, resourceItemBean.resourceFile.md5);
                    if (!resourceItemBean.isUpdate) {
                        Toast.makeText(getActivity(), getString(R.string.book_updated), Toast.LENGTH_SHORT).show();
                        mAdapter.notifyDataSetChanged();
                    } else {
                        MyDialog myDialog = new MyDialog();
                        String s = "<b>更新本书？</b><br/><br/> 将删除本书，并重新下载";
                        myDialog.setContent(s).
                                setPositive("更新", new MyDialog.OnClickPositiveListener() {
                                    @Override
                                    public void onClickPositive() {
                                        // Stops and deletes the old task before queuing a new one;
                                        // a missing user is passed as -1. The id is then flagged
                                        // so the row shows progress, not the update label.
                                        syncTaskHelper.stopTask(syncTaskInfo);
                                        syncTaskHelper.deleteTask(syncTaskInfo);
                                        download(position, BookFragment.this.mUser == null ? -1 : (int) BookFragment.this.mUser.userId());
                                        isStartUpdates.put(resourceItemBean.id, true);
                                    }
                                }).
                                setNegative("取消", null).
                                show(getChildFragmentManager(), "");
                    }
                }
            }
        }

        /**
         * Sets the button's text, colour and background, the state label and the progress bar from
         * progress: -1 for no task, 100 or more for finished, anything else for in progress. Also
         * keeps the item's isUpdate flag current.
         */
        private void setProgress(SyncTaskInfo syncTaskInfo, int position, Button btn_download, FloatTextProgressBar pb_progress, TextView tv_state, int progress, int state) {
            final ResourceItemBean resourceItemBean = result.pager.resultList.get(position);
            //是否更新资源
            resourceItemBean.isUpdate = resourceItemBean.resourceFile == null ? false : MyResources.getInstance().isUpdateResource(resourceItemBean.id, resourceItemBean.resourceFile.md5);

            // isStartUpdates marks resource ids where an update download was started. The mark is
            // cleared once the md5 check stops reporting an update. While the mark is set,
            // isUpdate is forced false so the button shows download progress instead of the update
            // label.
            if (isStartUpdates.get(resourceItemBean.id) && !resourceItemBean.isUpdate) {
                isStartUpdates.put(resourceItemBean.id, false);
            }
            if (isStartUpdates.get(resourceItemBean.id)) resourceItemBean.isUpdate = false;

            if (progress == -1) {
                btn_download.setTextColor(getActivity().getResources().getColor(R.color.text_white2));
                // A pending update takes priority over the plain download label in the idle state.
                if (resourceItemBean != null && resourceItemBean.isUpdate) {
                    btn_download.setText(getActivity().getString(R.string.update));
                } else {
                    btn_download.setText(getActivity().getString(R.string.download));
                }
                btn_download.setBackgroundResource(btn_download_bg1);
                tv_state.setText("未下载");
                pb_progress.setProgress(0);
                pb_progress.setVisibility(View.INVISIBLE);
            } else if (progress >= 100) {
                btn_download.setTextColor(getActivity().getResources().getColor(R.color.text_white));
                String read = getActivity().getString(R.string.try_read);
                // Members see the read label on finished books; everyone else, including when
                // there is no user, sees try-read.
                if (mUser != null && mUser.memberFlag()) {
                    read = getActivity().getString(R.string.read);
                }
                btn_download.setText(read);
                btn_download.setBackgroundResource(btn_download_bg2);
                tv_state.setText("已下载");
                pb_progress.setProgress(100);
                pb_progress.setVisibility(View.INVISIBLE);
            } else {
                btn_download.setTextColor(getActivity().getResources().getColor(R.color.text_white));
                if (resourceItemBean != null && resourceItemBean.isUpdate) {
                    btn_download.setText(getActivity().getString(R.string.update));
                    btn_download.setBackgroundResource(btn_download_bg1);
                } else {
                    // Any state other than START counts as stopped, so the button offers "继续"; a
                    // running task offers "暂停".
                    if (state != SyncTask.State.START.getValue()) {
                        btn_download.setText("继续");
                    } else {
                        btn_download.setText("暂停");
                    }
                    btn_download.setBackgroundResource(btn_download_bg2);
                }

                // In-progress rows keep the not-downloaded text label and show the bar at the
                // current percentage.
                tv_state.setText("未下载");
                pb_progress.setProgress(progress);
                pb_progress.setVisibility(View.VISIBLE);
            }
        }

        /**
         * 获取当前数据源的itemIds
         */
        public int[] getItemIds() {
            // The array is index-aligned with adapter positions; it is empty when there is no
            // list, and the observer and layoutView both pass it to the task-info lookup.
            int[] ids = new int[getCount()];
            for (int i = getCount() - 1; i >= 0; i--) {
                ids[i] = (int) getItemId(i);
            }
            return ids;
        }

        class ViewHolder {
            ImageView iv_icon;
            ImageView iv_update;
            TextView tv_name;
            TextView tv_author;
            TextView tv_size;
            TextView tv_about;
            TextView tv_state;
            FloatTextProgressBar progressbar;
            Button btn_download;
        }
    }

    public void download(int position, int usrId) {
        // Deletes any local file for this resource id before queuing, so an update always
        // downloads fresh.
        ResourceItemBean resourceItemBean = result.pager.resultList.get(position);
        //删除之前下载的资源
        MyResources.getInstance().deleteBookFileByResId(resourceItemBean.id);
        // The destination template is the book download path, then "{resId}#", the file's md5
        // (empty when there is no resourceFile), "#{resName}." and the book suffix; the brace
        // placeholders are passed through as literal text. The course name, or "" without a
        // course, goes as the display name.
        HelperUtils.download(syncTaskHelper, usrId, resourceItemBean.id, 2, ValtezaConfig.getInstance().getBookDownloadPath() + "{resId}#" + (resourceItemBean.resourceFile == null ? "" : resourceItemBean.resourceFile.md5) + "#{resName}." + getString(R.string.BookSuffix), resourceItemBean.resourceDownPath, resourceItemBean.course == null ? "" : resourceItemBean.course.name);
    }

    public void openBook(SyncTaskInfo syncTaskInfo, int position) {
        // Opens the file at the destination path stored in the task's parameters; the position
        // argument is not read.
        HelperUtils.openBook(syncTaskHelper, mUser,HelperUtils.getResParamBean(syncTaskInfo).getDestPath(), getActivity());
    }
}
