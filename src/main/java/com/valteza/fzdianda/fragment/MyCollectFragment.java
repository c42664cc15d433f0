/*
 * Shows the current user's collected books as a pull-to-refresh grid, pages them in from the
 * server and drives per-book download, resume, pause, update and open actions. Each emission of
 * the current-user database query, each pull-down and each OK result from the detail screen reset
 * the page to 1 and call refresh. A pull-up calls refresh without resetting the page. Responses
 * are merged into the shared result field, and then layoutView redraws. The inner adapter renders
 * rows straight from that field. It pairs each row with download state from the sync task helper,
 * which is rebuilt whenever the helper reports a change.
 */
package com.valteza.fzdianda.fragment;

import android.app.Activity;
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
import com.valteza.fzdianda.bean.user.MyCollectListResult;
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
 * 我的书籍收藏
 */
public class MyCollectFragment extends ProgressFragment implements PullToRefreshBase.OnRefreshListener2<GridView> {

    /**
     * Inflated content layout, held from onCreateView until onActivityCreated hands it to the
     * progress container.
     */
    private View mContentView;
    /**
     * Pull-to-refresh wrapper; the actual GridView is reached through getRefreshableView().
     */
    private PullToRefreshGridView gridView;   // 书籍展示
    private MyAdapter mAdapter;  // 适配器
    /**
     * Latest user from the database query; may be null until the first emission and is passed to
     * the download and open helpers.
     */
    private User mUser;
    /**
     * Kept so onDestroy can stop listening to current-user changes.
     */
    private Subscription QueryCurrentUserSubscription;
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_book_choice, container, false);
        gridView = (PullToRefreshGridView) mContentView.findViewById(R.id.grid);
        gridView.setEmptyView(inflater.inflate(R.layout.layout_null_list, null));
        // One column in portrait or any non-landscape orientation, two columns in landscape.
        gridView.getRefreshableView().setNumColumns(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ? 1 : 2);
        gridView.setOnRefreshListener(this);
        gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // The adapter already exists here because onCreate, which creates it, runs before
        // onCreateView.
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent in = new Intent(getActivity(), ContainerActivity.class);
                in.putExtra("title", getString(R.string.detail));
                in.putExtra("className", BookDetailsFragment.class.getName());
                // The tapped book's id opens the detail screen, and the request code lets
                // onActivityResult reload the list when the screen returns OK.
                in.putExtra("bundleExtra1", BookDetailsFragment.getBundle(mAdapter.getItem(position).id));
                startActivityForResult(in, MY_COLLECT_REQUEST_CODE);
            }
        });
        // The superclass builds the progress/empty container; the grid layout is attached later in
        // onActivityCreated.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setContentView(mContentView);
        // From here on refresh and layoutView may touch the views; before this they skip all UI
        // work.
        createView = true;
    }

    /**
     * Guards view access, because network responses and user emissions can arrive before the view
     * exists or after it is destroyed.
     */
    private boolean createView = false;

    ClientApi service;
    String TAG = MyCollectFragment.class.getName();


    private ImageLoader imageLoader = ImageLoader.getInstance(); // 异步加载图片

    /**
     * Missing or failed cover URLs fall back to the same placeholder drawable; images are cached
     * in memory and on disk.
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

    /**
     * Accumulated list across all loaded pages; replaced on a page-1 load and appended to on later
     * pages.
     */
    private MyCollectListResult result;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity must supply the sync task helper under this service name, or the
        // cast fails.
        syncTaskHelper = (SyncTaskHelper) getActivity().getSystemService("synctask_service");
        // Download changes now call dataSetObserver; onDestroy unregisters it.
        syncTaskHelper.registerDownloadObserver(dataSetObserver);
        service = ClientApiProvider.getInstance().getClientApi();
        mAdapter = new MyAdapter();
        platformType = Platform.getPlatformType();

        BriteDatabase db = MySQLiteManager.getInstance().getBriteDatabase();
        // Each emission of the current user resets to page 1 and reloads the list. The
        // subscription is released in onDestroy.
        QueryCurrentUserSubscription = User.createQueryCurrentUser(db)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<User>() {
                    @Override
                    public void call(User user) {
                        mUser = user;
                        page = 1;
                        refresh();
                    }
                });
    }

    @Override
    public void refresh() {
        // The empty/progress state shows only once the view exists and nothing has been loaded
        // yet, so a reload over existing data keeps the list visible.
        if (createView && !hasData()) {
            setContentEmpty(true);
            setContentShown(false);
        }

        // Captures the page this request is for. If page changes before the reply, for example a
        // pull-down resets page 3 to 1, the stale page-3 reply is dropped in onNext.
        final int requestPage = page;
        service.myCollects(HelperUtils.getUserId(), page, DEFAULT_PAGE_SIZE)
                .subscribeOn(Schedulers.io())
                .doOnNext(new Action1<MyCollectListResult>() {
                    @Override
                    public void call(MyCollectListResult resourceListResult) {
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<MyCollectListResult>() {
                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "onCompleted");
                        // Completion and error both end in layoutView, so the refresh spinner
                        // always stops and either the data or the error state is shown.
                        layoutView();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, "onError");
                        e.printStackTrace();
                        layoutView();
                    }

                    @Override
                    public void onNext(MyCollectListResult resourceListResult) {
                        // Ignores replies whose page no longer matches the one currently wanted.
                        if (requestPage != page) {
                            return;
                        }
                        // Only a reply whose msg.type is 0 counts as success; any other reply
                        // leaves result and page untouched.
                        if (null != resourceListResult
                                && null != resourceListResult.msg
                                && 0 == resourceListResult.msg.type) {
                            // With no usable list yet, the reply becomes the whole result whatever
                            // its page.
                            if (null == result || null == result.pager
                                    || null == result.pager.resultList) {
                                result = resourceListResult;
                            } else if (null != resourceListResult
                                    && null != resourceListResult.pager) {
                                // Page 1 replaces the list; later pages append and copy the new
                                // paging counters. Example: 10 items with currentPage 1 and
                                // pageCount 3, plus a page-2 reply of 10 items, gives 20 items
                                // with currentPage 2, and page becomes 3.
                                if (1 == page) {
                                    result = resourceListResult;
                                } else {
                                    result.pager.resultList.addAll(resourceListResult.pager.resultList);
                                    result.pager.currentPage = resourceListResult.pager.currentPage;
                                    result.pager.pageCount = resourceListResult.pager.pageCount;
                                }
                            }
                            // page always holds the next page to request after a successful reply.
                            page += 1;
                        }
                        Log.d(TAG, "onNext");
                    }
                });

    }

    private boolean hasData() {
        // True only when the whole chain down to the item list is non-null; layoutView and
        // getCount rely on the same check.
        return null != result && null != result.pager && null != result.pager.resultList;
    }

    private boolean isHasMore() {
        // More pages remain while the server's pageCount exceeds currentPage, e.g. 3 > 2 means
        // more and 3 > 3 means none. Callers check hasData first.
        return result.pager.pageCount > result.pager.currentPage;
    }

    private void layoutView() {
        if (createView) {
            if (hasData()) {
                gridView.onRefreshComplete();
                // Rebuilds the download-state map for the current item ids before redrawing, so
                // new rows pick up their tasks.
                mAdapter.setSyncTaskInfos(HelperUtils.getSyncTaskInfo(mUser, syncTaskHelper, mAdapter.getItemIds()));
                mAdapter.notifyDataSetChanged();
                if (isHasMore()) {
                    // BOTH enables pull-up, which loads the next page through onPullUpToRefresh.
                    gridView.setMode(PullToRefreshBase.Mode.BOTH);
                } else {
                    gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }
                setContentEmpty(false);
                setContentShown(true);
            } else {
                // With no list at all, an empty content area and the network-error state are shown
                // instead.
                setContentEmpty(true);
                setNetworkError(true);
            }
        }
    }


    private int page = 1;
    /**
     * Requested page size; the server's pager decides how many pages exist.
     */
    private final int DEFAULT_PAGE_SIZE = 10;

    private SyncTaskHelper syncTaskHelper;

    /**
     * Called by the sync task helper when downloads change. The map is always refreshed, but the
     * redraw runs only while the fragment is attached.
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
    /**
     * Request code for the book detail screen; only an OK result with it triggers a reload.
     */
    final int MY_COLLECT_REQUEST_CODE = 21000;   //打开书籍详情的请求码

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Resetting to page 1 makes the reply replace the list rather than append to it.
        if (MY_COLLECT_REQUEST_CODE == requestCode && Activity.RESULT_OK == resultCode) {
            page = 1;
            refresh();
        }
    }

    @Override
    public void onDestroyView() {
        // Cleared before the views go away so late network replies stop touching them.
        createView = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Releases the two listeners set up in onCreate, in the reverse of the order they were
        // registered.
        if(!QueryCurrentUserSubscription.isUnsubscribed()){
            QueryCurrentUserSubscription.unsubscribe();
        }
        syncTaskHelper.unregisterDownloadObserver(dataSetObserver);
        super.onDestroy();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
        // Pull-down reloads from the first page, which replaces the list.
        page = 1;
        refresh();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
        // Pull-up asks for page, which already points past the last loaded page.
        refresh();
    }

    /**
     * Starts a download for the row at position, deleting any existing file for that resource id
     * first.
     */
    public void download(int position, int userId) {
        ResourceItemBean resourceItemBean = result.pager.resultList.get(position);
        // 开始下载
        MyResources.getInstance().deleteBookFileByResId(resourceItemBean.id);   //在下载前先删除旧 的文件
        HelperUtils.download(syncTaskHelper, userId, resourceItemBean.id,
                2, ValtezaConfig.getInstance().getBookDownloadPath()
                        + "{resId}#" + (resourceItemBean.resourceFile == null ? "" : resourceItemBean.resourceFile.md5) + "#{resName}." + getString(R.string.BookSuffix)
                , resourceItemBean.resourceDownPath, resourceItemBean.course == null ? "" : resourceItemBean.course.name);
    }

    public void openBook(SyncTaskInfo syncTaskInfo, int position) {
        // Opens the book at the destination path stored in the task's parameters.
        HelperUtils.openBook(syncTaskHelper, mUser, HelperUtils.getResParamBean(syncTaskInfo).getDestPath(), getActivity());
    }


    /**
     * Reads items straight from the fragment's result, so it must be notified after result
     * changes.
     */
    class MyAdapter extends BaseAdapter implements View.OnClickListener {

        /**
         * Download task state keyed by resource id, set from layoutView and the download observer.
         */
        private SparseArray<SyncTaskInfo> syncTaskInfos;

        public SyncTaskInfo getSyncTaskInfo(int position) {
            // Looks a task up by the row's resource id; null when no map is set or the id has no
            // task.
            return syncTaskInfos == null ? null : syncTaskInfos.get((int) getItemId(position));
        }

        public void setSyncTaskInfos(SparseArray<SyncTaskInfo> syncTaskInfos) {
            this.syncTaskInfos = syncTaskInfos;
        }

        @Override
        public int getCount() {
            // Zero whenever any link of result.pager.resultList is null, so an empty grid shows
            // before the first load.
            return null != result
                    && null != result.pager
                    && null != result.pager.resultList
                    ? result.pager.resultList.size() : 0;
        }

        @Override
        public ResourceItemBean getItem(int position) {
            // No null check: callers must stay within 0..getCount()-1 with a loaded list.
            return result.pager.resultList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // View holder pattern: views are looked up once per inflated row and reused through
            // the tag.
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

                convertView.findViewById(R.id.iv_download_counts_icon).setVisibility(View.GONE);

                holder.progressbar = (FloatTextProgressBar) convertView.findViewById(R.id.floatTextProgressBar);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The separator line is hidden in one-column mode and on the last column of each row.
            // With 2 columns, position 1 gives (1+1)%2 == 0 and is hidden; position 0 keeps it.
            if (gridView.getRefreshableView().getNumColumns() == 1) {
                convertView.findViewById(R.id.line).setVisibility(View.GONE);
            } else {
                if ((position + 1) % gridView.getRefreshableView().getNumColumns() == 0) {
                    convertView.findViewById(R.id.line).setVisibility(View.GONE);
                } else {
                    convertView.findViewById(R.id.line).setVisibility(View.VISIBLE);
                }
            }

            ResourceItemBean item = getItem(position);

            holder.iv_update.setVisibility(item != null && item.isUpdate ? View.VISIBLE : View.GONE);

            // An empty URI makes the loader show the placeholder set in options.
            imageLoader.displayImage(item.course != null && item.course.photo != null
                    ? (ValtezaConfig.getInstance().getHost() + item.course.photo.fileUrl) : "", holder.iv_icon, options);

            holder.tv_name.setText(item != null && item.course != null && !StringUtils.isEmpty(item.course.name) ? item.course.name : "");
            holder.tv_author.setText(item != null && item.ebookAuthor != null && !StringUtils.isEmpty(item.ebookAuthor.name) ? item.ebookAuthor.name : getString(R.string.default_author));
            // A zero or missing file size shows "0B" instead of a formatted size.
            holder.tv_size.setText(item != null && item.resourceFile != null && (0 != item.resourceFile.fileSize) ? HelperUtils.getFileSize(item.resourceFile.fileSize) : "0B");
            // Course details are rendered as HTML, with a default text when empty.
            holder.tv_about.setText(Html.fromHtml(item != null && item.course != null && !StringUtils.isEmpty(item.course.details) ? item.course.details : getString(R.string.temporary_no)));

            SyncTaskInfo syncTaskInfo = getSyncTaskInfo(position);

            // No task means progress and state -1, which setProgress draws as not downloaded.
            if (syncTaskInfo != null) {
                setProgress(syncTaskInfo, position, holder.btn_download, holder.progressbar, holder.tv_state, syncTaskInfo.progress, syncTaskInfo.state);
            } else {
                setProgress(syncTaskInfo, position, holder.btn_download, holder.progressbar, holder.tv_state, -1, -1);
            }

            // The position is stored in the tag so onClick can find the row, since one listener
            // serves every row.
            holder.btn_download.setTag(position);
            holder.btn_download.setOnClickListener(this);
            holder.iv_update.setVisibility(item != null && item.isUpdate ? View.VISIBLE : View.GONE);
            holder.iv_update.setTag(position);
            holder.iv_update.setOnClickListener(this);

            return convertView;
        }

        @Override
        public void onClick(View v) {

            // Reads back the position stored in the tag by getView.
            int position = Integer.parseInt(v.getTag().toString());

            SyncTaskInfo syncTaskInfo = getSyncTaskInfo(position);

            // -1 stands for "no task", matching what getView passes to setProgress.
            int progress = syncTaskInfo == null ? -1 : syncTaskInfo.progress;
            ResourceItemBean itemBean = getItem(position);

            switch (v.getId()) {
                case R.id.iv_update:
                    clickUpdateButton(position, syncTaskInfo, itemBean);
                    break;
                case R.id.btn_download:
                    clickDownloadButton(v, position, syncTaskInfo, progress, itemBean);
                    break;
                default:
                    break;
            }
        }

        private void clickDownloadButton(View v, final int position, final SyncTaskInfo syncTaskInfo, int progress, ResourceItemBean itemBean) {
            // Does nothing unless the helper allows this user to download this item.
            if (HelperUtils.checkIsCanDownload(getActivity(), mUser, itemBean)) {
                String btn = "";
                if (v instanceof Button) {
                    btn = ((Button) v).getText().toString();
                }

                // The button's current label, set by setProgress, decides the action; the update
                // label goes to the update flow.
                if (btn.equals(getString(R.string.update))) {
                    clickUpdateButton(position, syncTaskInfo, itemBean);
                } else if (btn.equals(getString(R.string.read)) || btn.equals(getString(R.string.try_read)) || HelperUtils.isCanDownloadResourceCheckNetwork(getActivity())) {
                    // No task means start a fresh download.
                    if (progress < 0) {
                        download(position, HelperUtils.getUserId(mUser));
                    } else if (progress >= 100) {
                        openBook(syncTaskInfo, position);
                    } else if ("继续".equals(btn)) {
                        syncTaskHelper.startTask(syncTaskInfo);
                    } else {
                        // Otherwise the task is paused, except at exactly 99 percent, where a
                        // toast refuses the pause.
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
         * Rechecks with the md5 whether the file is outdated. If it is current, a toast is shown
         * and the row redrawn; otherwise the user confirms before re-downloading.
         */
        private void clickUpdateButton(final int position, final SyncTaskInfo syncTaskInfo, ResourceItemBean item) {
            if (HelperUtils.checkIsCanDownload(getActivity(), mUser, item)
                    && HelperUtils.isCanDownloadResourceCheckNetwork(getActivity())) {
                final ResourceItemBean resourceItemBean = result.pager.resultList.get(position);
                resourceItemBean.isUpdate = MyResources.getInstance().isUpdateResource(resourceItemBean.id, resourceItemBean.resourceFile.md5);
                if (resourceItemBean.isUpdate == false) {
                    Toast.makeText(getActivity(), getString(R.string.book_updated), Toast.LENGTH_SHORT).show();
                    mAdapter.notifyDataSetChanged();
                } else {
                    MyDialog myDialog = new MyDialog();
                    String dialogContent = "<b>更新本书？</b><br/><br/> 将删除本书，并重新下载";
                    myDialog.setContent(dialogContent)
                            .setPositive("更新", new MyDialog.OnClickPositiveListener() {
                                @Override
                                public void onClickPositive() {
                                    // Stops and deletes the old task before starting a new
                                    // download for the same row, then flags the resource id as
                                    // updating.
                                    syncTaskHelper.stopTask(syncTaskInfo);
                                    syncTaskHelper.deleteTask(syncTaskInfo);
                                    // Falls back to user id -1 when no user has been loaded.
                                    download(position, mUser == null ? -1 : (int) mUser.userId());
                                    isStartUpdates.put(resourceItemBean.id, true);
                                }
                            })
                            .setNegative("取消", null)
                            .show(getChildFragmentManager(), "");
                }
            }
        }

        /**
         * Recomputes the update flag from the md5 and styles the button, progress bar and status
         * text. progress -1 is not downloaded, 100 or more is finished, and anything between is in
         * progress.
         */
        private void setProgress(SyncTaskInfo syncTaskInfo, int position, Button btn_download, FloatTextProgressBar pb_progress, TextView tv_state, int progress, int state) {
            ResourceItemBean resourceItemBean = result.pager.resultList.get(position);
            // Items without a resource file are never treated as needing an update.
            resourceItemBean.isUpdate = resourceItemBean.resourceFile == null ? false : MyResources.getInstance().isUpdateResource(resourceItemBean.id, resourceItemBean.resourceFile.md5);
            // isStartUpdates is keyed by resource id, and a missing key reads as false. Once the
            // md5 check reports no pending update, the flag is cleared. While the flag is set, the
            // row is drawn as not needing an update, so the update label stays hidden during the
            // re-download.
            if (isStartUpdates.get(resourceItemBean.id) && resourceItemBean.isUpdate == false) {
                isStartUpdates.put(resourceItemBean.id, false);
            }
            if (isStartUpdates.get(resourceItemBean.id)) {
                resourceItemBean.isUpdate = false;
            }
            // Not downloaded: the label is update or download depending on the flag, and the bar
            // is hidden at 0.
            if (progress == -1) {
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
            } else if (progress >= 100) {
                btn_download.setTextColor(getActivity().getResources().getColor(R.color.text_white));
                String read = getActivity().getString(R.string.try_read);
                if (mUser != null && mUser.memberFlag()) {
                    read = getActivity().getString(R.string.read);
                }
                btn_download.setText(read);
                btn_download.setBackgroundResource(Platform.PLATFORM_PHONE == Platform.getPlatformType() ? R.drawable.phone_downloading_button_bg2 : R.drawable.downloading_button_bg2);
                tv_state.setText("已下载");
                pb_progress.setProgress(100);
                pb_progress.setVisibility(View.INVISIBLE);
            } else {
                btn_download.setTextColor(getActivity().getResources().getColor(R.color.text_white));
                if (resourceItemBean != null && resourceItemBean.isUpdate) {
                    btn_download.setText(getActivity().getString(R.string.update));
                    btn_download.setBackgroundResource(Platform.PLATFORM_PHONE == Platform.getPlatformType() ? R.drawable.phone_download_button_bg2 : R.drawable.download_button_bg2);
                } else {
                    if (state != SyncTask.State.START.getValue()) {
                        btn_download.setText("继续");
                    } else {
                        btn_download.setText("暂停");

                    }
                    btn_download.setBackgroundResource(Platform.PLATFORM_PHONE == Platform.getPlatformType() ? R.drawable.phone_downloading_button_bg2 : R.drawable.downloading_button_bg2);
                }
                tv_state.setText("未下载");
                // The bar is only visible while progress is between 0 and 99.
                pb_progress.setProgress(progress);
                pb_progress.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Cached child views of one row, stored in the row's tag.
         */
        class ViewHolder {
            ImageView iv_icon, iv_update;
            TextView tv_name, tv_author, tv_size, tv_state, tv_about;
            Button btn_download;
            FloatTextProgressBar progressbar;
        }

        /**
         * Returns resource ids in list order, cast to int, for building the download-state map;
         * empty when nothing is loaded.
         */
        public int[] getItemIds() {
            int[] ids = new int[getCount()];
            for (int i = getCount() - 1; i >= 0; i--) {
                ids[i] = (int) getItemId(i);
            }
            return ids;
        }
    }

    /**
     * Resource ids whose update re-download has started; setProgress clears an entry once the md5
     * check no longer reports an update.
     */
    SparseBooleanArray isStartUpdates = new SparseBooleanArray();

}
