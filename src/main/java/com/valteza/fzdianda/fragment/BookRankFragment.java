/*
 * Shows a paged list of book resources from the client API in a pull-to-refresh grid, with one
 * column in portrait and two in landscape, and runs each row's download, pause, resume, update and
 * open actions. Every emission of the current-user query resets to page 1 and calls refresh(),
 * which requests the next page and, on success, replaces or extends the shared result. The adapter
 * reads that result directly and pairs each row with a SyncTaskInfo keyed by resource id. That map
 * is rebuilt in layoutView() and again whenever the SyncTaskHelper reports a download change. The
 * progress and state of that task decide the row's button text, and clicks are later dispatched by
 * matching that text.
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

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class BookRankFragment extends ProgressFragment implements PullToRefreshBase.OnRefreshListener2<GridView> {

    /**
     * True only between onActivityCreated and onDestroyView; refresh() and layoutView() check it
     * before touching the grid or the progress views, because network replies can arrive while no
     * view exists.
     */
    private boolean createView = false;

    private View mContentView;

    /**
     * Accumulated list of every page loaded so far; it is replaced on page 1 and extended on later
     * pages, and MyAdapter reads it directly as its data.
     */
    private ResourceListResult result;

    private PullToRefreshGridView gridView;

    String TAG = BookRankFragment.class.getName();

    private int platformType;

    private MyAdapter mAdapter;

    /**
     * Kept so onDestroy can stop the current-user query that onCreate starts.
     */
    private Subscription QueryCurrentUserSubscription;

    private User mUser;

    ClientApi service;

    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Items with an empty or failing image URI show the book_show placeholder; the custom
     * displayer sets the bitmap directly, so no display animation is applied.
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

    private SyncTaskHelper syncTaskHelper;

    /**
     * Rebuilds the download-state map for the ids now listed and redraws only while the fragment
     * is attached; the map itself is refreshed even when detached.
     */
    DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mAdapter.setSyncTaskInfos(HelperUtils.getSyncTaskInfo(mUser, syncTaskHelper, mAdapter.getItemIds()));
            if (isAdded())
                mAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the host activity returning a SyncTaskHelper under this service name; anything
        // else fails here with a cast error.
        syncTaskHelper = (SyncTaskHelper) getActivity().getSystemService("synctask_service");
        syncTaskHelper.registerDownloadObserver(dataSetObserver);
        service = ClientApiProvider.getInstance().getClientApi();
        result = new ResourceListResult();
        mAdapter = new MyAdapter();
        platformType = Platform.getPlatformType();

        BriteDatabase db = com.valteza.fzdianda.db.MySQLiteManager.getInstance().getBriteDatabase();
        // Each emission, including the first and any later login change, resets to page 1 and
        // reloads. This can run before the view exists, in which case refresh() shows no loading
        // state and layoutView() does nothing.
        QueryCurrentUserSubscription = com.valteza.fzdianda.db.User.createQueryCurrentUser(db).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<com.valteza.fzdianda.db.User>() {
            @Override
            public void call(com.valteza.fzdianda.db.User user) {
                mUser = user;
                page = 1;
                refresh();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_book_choice, container, false);
        gridView = (PullToRefreshGridView) mContentView.findViewById(R.id.grid);
        // 竖屏一列，横屏两列
        gridView.getRefreshableView().setNumColumns(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ? 1 : 2);
        gridView.setOnRefreshListener(this);
        // Starts with pull-down only; layoutView() switches to BOTH once the server reports more
        // pages.
        gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ContainerActivity.class);
                intent.putExtra("title", getString(R.string.detail));
                intent.putExtra("className", BookDetailsFragment.class.getName());
                // Passes only the tapped row's resource id; the details screen loads the rest
                // itself.
                intent.putExtra("bundleExtra1", BookDetailsFragment.getBundle(mAdapter.getItem(position).id));
                startActivity(intent);
            }
        });
        // Returns the ProgressFragment container; the inflated content is attached later in
        // onActivityCreated through setContentView.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setContentView(mContentView);
        createView = true;
    }

    /**
     * Number of the next page to request, not of the last one loaded. It starts at 1 and rises
     * only after an accepted reply, so after the first load it is 2 and a pull-up asks for page 2.
     */
    private int page = 1;

    /**
     * Incremented by every refresh() call; each request captures its own value so that a
     * superseded reply is ignored.
     */
    private int requestSeq = 0;

    private final int DEFAULT_PAGE_SIZE = 10;

    /**
     * Keyed by resource id. Marks rows whose update download was started from the confirm dialog.
     */
    SparseBooleanArray isStartUpdates = new SparseBooleanArray();

    @Override
    public void refresh() {

        // The loading state is shown only for a first load; when rows already exist they stay
        // visible while the next request runs.
        if(createView && !hasData()) {
            setContentEmpty(true);
            setContentShown(false);
        }
        final int seq = ++requestSeq;
        // Sends a null user id when nobody is signed in, and always asks for DEFAULT_PAGE_SIZE
        // items of the current page.
        service.getChoiceResources(
                mUser == null ? null : Integer.valueOf((int) mUser.userId()), page,
                DEFAULT_PAGE_SIZE)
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
                        // The view is laid out on completion or on error rather than in onNext, so
                        // a failed request still ends the pull animation when data exists, or
                        // shows the network-error state when it does not.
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
                        // Only replies whose msg.type is 0 change result or page; any other reply
                        // leaves both as they were, so the next pull asks for the same page again.
                        if(resourceListResult != null && resourceListResult.msg != null && resourceListResult.msg.type == 0)
                        {
                            // When a list is already held, page 1 replaces it (a pull-down) and
                            // later pages append and copy the paging counters; otherwise the reply
                            // becomes the first result.
                            if (result != null && result.pager != null
                                    && result.pager.resultList != null)
                            {
                                if(resourceListResult != null && resourceListResult.pager != null)
                                {
                                    if(1 == page)
                                    {
                                        result = resourceListResult;
                                    }
                                    else
                                    {
                                        result.pager.resultList.addAll(resourceListResult.pager.resultList);
                                        result.pager.currentPage = resourceListResult.pager.currentPage;
                                        result.pager.pageCount = resourceListResult.pager.pageCount;
                                    }
                                }
                            }
                            else
                                result = resourceListResult;
                            // Advances only after an accepted reply. For example, page 1 loads,
                            // then page becomes 2, and a later pull-up loads page 2 and moves it
                            // on to 3.
                            page++;
                        }
                        Log.d(TAG, "onNext");
                    }
                });
    }

    /**
     * Uses the same null chain as getCount(), so when this is true the adapter has a list to show,
     * even if it is empty.
     */
    private boolean hasData()
    {
        return result != null && result.pager != null && result.pager.resultList != null;
    }

    /**
     * Call only after hasData(). With pageCount 3 and currentPage 2 it returns true and pull-up
     * stays enabled; with 3 and 3 it returns false.
     */
    private boolean isHasMore()
    {
        return result.pager.pageCount > result.pager.currentPage;
    }

    /**
     * Does nothing without a view. With data, it ends the pull, rebinds the download states, sets
     * the pull mode from the paging counters and shows the list; without data, it shows the empty
     * and network-error state.
     */
    private void layoutView()
    {
        if(createView)
        {
            if(hasData()) {
                gridView.onRefreshComplete();
                mAdapter.setSyncTaskInfos(HelperUtils.getSyncTaskInfo(mUser, syncTaskHelper, mAdapter.getItemIds()));
                mAdapter.notifyDataSetChanged();
                if(isHasMore())
                    gridView.setMode(PullToRefreshBase.Mode.BOTH);
                else
                    gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                setContentEmpty(false);
                setContentShown(true);
            }
            else
            {
                setContentEmpty(true);
                setNetworkError(true);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Cleared before the parent tears the view down, so replies that arrive later skip all
        // view work.
        createView = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Undoes both registrations made in onCreate, so no user or download callbacks reach a
        // destroyed fragment.
        if(!QueryCurrentUserSubscription.isUnsubscribed()) {
            QueryCurrentUserSubscription.unsubscribe();
        }
        syncTaskHelper.unregisterDownloadObserver(dataSetObserver);
        super.onDestroy();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
        // Pull-down restarts paging; the page-1 branch in onNext then replaces the list instead of
        // appending to it.
        page = 1;
        refresh();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
        // Uses page as it stands, which already points at the next unloaded page.
        refresh();
    }

    /**
     * The stored book file is deleted before the new download starts. The destination keeps the
     * literal {resId} and {resName} tokens; only the md5 and the suffix are filled in here.
     */
    public void download(int position, int userId) {

        // Deletes any stored book file for this resource before queuing the new download, so a
        // re-download or an update starts from nothing.
        ResourceItemBean resourceItemBean = result.pager.resultList.get(position);
        com.valteza.fzdianda.MyResources.getInstance().deleteBookFileByResId(resourceItemBean.id);
        // The destination is the download path plus "{resId}#", the md5, "#{resName}." and the
        // book suffix; with no resourceFile the md5 part is empty, giving "{resId}##{resName}."
        // followed by the suffix.
        HelperUtils.download(syncTaskHelper, userId, result.pager.resultList.get(position).id,
                2,
                ValtezaConfig.getInstance().getBookDownloadPath() + "{resId}#" + (resourceItemBean.resourceFile == null ? "" : resourceItemBean.resourceFile.md5) +
                "#{resName}." + getString(R.string.BookSuffix)
                ,
                resourceItemBean.resourceDownPath
                ,
                resourceItemBean.course == null ? "" : resourceItemBean.course.name);
    }

    public void openBook(SyncTaskInfo syncTaskInfo, int position) {
        // Takes the destination path from the finished task's parameters, not from the list item.
        HelperUtils.openBook(syncTaskHelper, mUser, HelperUtils.getResParamBean(syncTaskInfo).getDestPath(), getActivity());
    }

    /**
     * Has no data of its own: count and items come from the fragment's result, and syncTaskInfos
     * is keyed by resource id, not by position.
     */
    class MyAdapter extends BaseAdapter implements View.OnClickListener {

        /**
         * The phone platform uses its own drawables; bg1 is the download or update look, and bg2
         * the read and in-progress look.
         */
        int btn_download_bg1 = Platform.PLATFORM_PHONE == Platform.getPlatformType() ? R.drawable.phone_download_button_bg2
                : R.drawable.download_button_bg2;

        int btn_download_bg2 = Platform.PLATFORM_PHONE == Platform.getPlatformType() ? R.drawable.phone_downloading_button_bg2
                : R.drawable.downloading_button_bg2;

        private SparseArray<SyncTaskInfo> syncTaskInfos;

        /**
         * Returns null when the map has not been built yet or when no task exists for this row's
         * resource id.
         */
        public SyncTaskInfo getSyncTaskInfo(int position) {
            return syncTaskInfos == null ? null : syncTaskInfos.get((int) getItemId(position));
        }

        public void setSyncTaskInfos(SparseArray<SyncTaskInfo> syncTaskInfos) {
            this.syncTaskInfos = syncTaskInfos;
        }

        @Override
        public int getCount() {
            return result != null && result.pager != null && result.pager.resultList != null
                    ? result.pager.resultList.size() : 0;
        }

        @Override
        public ResourceItemBean getItem(int position) {
            return result.pager.resultList.get(position);
        }

        /**
         * The row id is the resource id, which getSyncTaskInfo and getItemIds use as the key.
         */
        @Override
        public long getItemId(int i) {
            return getItem(i).id;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // Looks up child views once per inflated row and stores them in the tag, so recycled
            // rows skip findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.book_choice_item, null);
                holder.iv_icon = (ImageView) convertView
                        .findViewById(R.id.iv_icon);
                holder.iv_update = (ImageView) convertView
                        .findViewById(R.id.iv_update);
                holder.tv_name = (TextView) convertView
                        .findViewById(R.id.tv_name);
                holder.tv_author = (TextView) convertView
                        .findViewById(R.id.tv_author);
                holder.tv_size = (TextView) convertView
                        .findViewById(R.id.tv_size);
                holder.tv_counts = (TextView) convertView
                        .findViewById(R.id.tv_download_counts);

                holder.tv_about = (TextView) convertView
                        .findViewById(R.id.tv_about);
                holder.btn_download = (Button) convertView
                        .findViewById(R.id.btn_download);
                holder.progressbar = (FloatTextProgressBar) convertView
                        .findViewById(R.id.floatTextProgressBar);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // 单列或每行最后一项不显示分隔线
            if (gridView.getRefreshableView().getNumColumns() == 1)
                convertView.findViewById(R.id.line).setVisibility(View.GONE);
            else {
                // In a two-column grid, position 1 gives (1+1)%2 == 0, so the last cell of the row
                // hides its line, while position 0 keeps it.
                if ((position + 1)
                        % gridView.getRefreshableView().getNumColumns() == 0) {
                    convertView.findViewById(R.id.line).setVisibility(
                            View.GONE);
                } else {
                    convertView.findViewById(R.id.line).setVisibility(
                            View.VISIBLE);
                }
            }

            ResourceItemBean item = getItem(position);

            // The course photo path is appended to the host; a missing course or photo passes an
            // empty URI, which shows the placeholder.
            imageLoader.displayImage(
                    item.course != null && item.course.photo != null ? ValtezaConfig.getInstance().getHost() + item.course.photo.fileUrl : ""
                    , holder.iv_icon, options);

            holder.tv_name.setText(item != null && item.course != null && !StringUtils.isEmpty(item.course.name) ? item.course.name : "");
            holder.tv_author.setText(item != null && item.ebookAuthor != null && !StringUtils.isEmpty(item.ebookAuthor.name)
                    ? item.ebookAuthor.name : getString(R.string.default_author));
            holder.tv_size.setText(item != null && item.resourceFile != null && 0 != item.resourceFile.fileSize
                            ? HelperUtils.getFileSize(item.resourceFile.fileSize) : "0B"
            );

            holder.tv_about
                    .setText(Html.fromHtml(item != null && item.course != null && !StringUtils.isEmpty(item.course.details) ?
                            item.course.details : getString(R.string.temporary_no)));
            holder.tv_counts.setText(item != null && item.views != 0 ? HelperUtils.getDonwloadCounts(item.views) : "0次");
            // A row with no download task is drawn with progress and state of -1, which
            // setProgress treats as never downloaded.
            SyncTaskInfo syncTaskInfo = getSyncTaskInfo(position);
            if (syncTaskInfo != null) {
                setProgress(syncTaskInfo, position, holder.btn_download,
                        holder.progressbar, syncTaskInfo.progress,
                        syncTaskInfo.state);
            } else {
                setProgress(syncTaskInfo, position, holder.btn_download,
                        holder.progressbar, -1, -1);
            }
            // The row position is stored as the tag, because one shared listener serves every row
            // and reads the position back in onClick.
            holder.btn_download.setTag(position);
            holder.btn_download.setOnClickListener(this);


            holder.iv_update.setVisibility(item != null && item.isUpdate ? View.VISIBLE : View.GONE);
            // The update icon goes through the same onClick, and its view id sends it to the
            // update flow.
            holder.iv_update.setTag(position);
            holder.iv_update.setOnClickListener(this);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // Reads back the position set in getView; the task and progress are looked up again at
            // click time, so the current download state is used.
            final int position = Integer.parseInt(v.getTag().toString());
            final SyncTaskInfo syncTaskInfo = getSyncTaskInfo(position);
            final int progress = syncTaskInfo == null ? -1 : syncTaskInfo.progress;
            final ResourceItemBean itemBean = getItem(position);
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

        private void clickDownloadButton(View v, int position, SyncTaskInfo syncTaskInfo, int progress, ResourceItemBean itemBean) {
            // Every action on the button first passes the shared permission check.
            if (!HelperUtils.checkIsCanDownload(getActivity(), mUser, itemBean))
                return;
            String btn = "";
            if (v instanceof Button) {
                btn = ((Button) v).getText().toString();
            }

            // The action follows the label setProgress chose, so any change to those labels must
            // also be made here.
            if (btn.equals(getString(R.string.update))) {
                clickUpdateButton(position, syncTaskInfo, itemBean);
            } else if (btn.equals(getString(R.string.read)) || btn.equals(getString(R.string.try_read)) || HelperUtils.isCanDownloadResourceCheckNetwork(getActivity())) {
                // Progress below 0 means no task, so a new download starts; 100 or more means
                // finished, so the book opens.
                if (progress < 0) {
                    download(position, HelperUtils.getUserId(mUser));
                } else if (progress >= 100) {
                    openBook(syncTaskInfo, position);
                } else {
                    // For a partial download, the "继续" label means the task is not running, so it
                    // is restarted; any other label means it is running, so it is paused.
                    if ("继续".equals(btn)) {
                        syncTaskHelper.startTask(syncTaskInfo);
                    } else {
                        // At 99 percent the task cannot be paused, and a toast explains this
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

        private void clickUpdateButton(final int position, final SyncTaskInfo syncTaskInfo, final ResourceItemBean itemBean) {
            // Exits quietly unless both the download check and the network check pass.
            if (!HelperUtils.checkIsCanDownload(getActivity(), mUser, itemBean) || !HelperUtils.isCanDownloadResourceCheckNetwork(getActivity()))
                return;

            ResourceItemBean resourceItemBean = result.pager.resultList.get(position);
            // Checks again, against the item's md5, whether the stored file is out of date,
            // because the flag set while binding may be stale.
            resourceItemBean.isUpdate = com.valteza.fzdianda.MyResources.getInstance().isUpdateResource(resourceItemBean.id, resourceItemBean.resourceFile.md5);

            // Already current: a toast says so and a redraw hides the update icon and label.
            if (!resourceItemBean.isUpdate) {
                Toast.makeText(getActivity(), getString(R.string.book_updated), Toast.LENGTH_SHORT).show();
                BookRankFragment.this.mAdapter.notifyDataSetChanged();
            } else {
                MyDialog myDialog = new MyDialog();
                String dialogContent = "<b>更新本书？</b><br/><br/> 将删除本书，并重新下载";
                myDialog.setContent(dialogContent)
                        .setPositive("更新", new MyDialog.OnClickPositiveListener() {
                            @Override
                            public void onClickPositive() {
                                // Stops and removes the old task before download() deletes the
                                // file and queues a new one; the isStartUpdates mark then hides
                                // the update state while the new copy downloads.
                                syncTaskHelper.stopTask(syncTaskInfo);
                                syncTaskHelper.deleteTask(syncTaskInfo);
                                download(position, mUser == null ? -1 : (int) mUser.userId());
                                isStartUpdates.put(resourceItemBean.id, true);
                            }
                        }).setNegative("取消", null).show(getChildFragmentManager(), "");
            }
        }

        /**
         * Chooses the button and progress bar look from progress: -1 for no task, 100 or more for
         * finished, anything else for in progress. It also recomputes the row's isUpdate flag on
         * every bind.
         */
        private void setProgress(SyncTaskInfo syncTaskInfo, int position, Button btn_download,
                                 FloatTextProgressBar pb_progress, int progress, int state) {
            ResourceItemBean resourceItemBean = result.pager.resultList.get(position);
            // Items without a resourceFile are never marked for update.
            resourceItemBean.isUpdate = resourceItemBean.resourceFile == null ? false : com.valteza.fzdianda.MyResources.getInstance().isUpdateResource(resourceItemBean.id, resourceItemBean.resourceFile.md5);
            // Once the stored file matches the current md5 again, the update is done and its mark
            // is cleared.
            if(isStartUpdates.get(resourceItemBean.id) && !resourceItemBean.isUpdate)
                isStartUpdates.put(resourceItemBean.id, false);

            // While an update download that started from the dialog is still running, the update
            // label and icon stay hidden.
            if(isStartUpdates.get(resourceItemBean.id))
                resourceItemBean.isUpdate = false;

            if (progress == -1) { // 从未下载的
                btn_download.setTextColor(getActivity().getResources().getColor(R.color.text_white2));
                // A row with no task offers "update" when an out-of-date local copy exists, and
                // "download" otherwise.
                if(resourceItemBean != null && resourceItemBean.isUpdate){
                    btn_download.setText(getActivity().getString(R.string.update));
                }else {
                    btn_download.setText(getActivity().getString(R.string.download));
                }
                btn_download.setBackgroundResource(btn_download_bg1);
                pb_progress.setProgress(0);
                pb_progress.setVisibility(View.INVISIBLE);
            } else if (progress >= 100) {
                btn_download.setTextColor(getActivity().getResources().getColor(R.color.text_white));
                String read = getActivity().getString(R.string.try_read);
                // Members see the "read" label and others see "try read"; clickDownloadButton
                // treats both labels as an open action.
                if(mUser != null && mUser.memberFlag()) {
                    read = getActivity().getString(R.string.read);
                }
                btn_download.setText(read);
                btn_download.setBackgroundResource(btn_download_bg2);
                pb_progress.setProgress(100);
                pb_progress.setVisibility(View.INVISIBLE);
            } else {
                btn_download.setTextColor(getActivity().getResources().getColor(R.color.text_white));
                // A partial task for an out-of-date book shows the update label, which routes the
                // click to the update flow instead of pause or resume.
                if(resourceItemBean != null && resourceItemBean.isUpdate){
                    btn_download.setText(getActivity().getString(R.string.update));
                    btn_download.setBackgroundResource(btn_download_bg1);
                }else {
                    // Any state other than START shows "继续", which clickDownloadButton reads as a
                    // resume request; START shows "暂停", which it reads as a pause.
                    if (state != SyncTask.State.START.getValue()) {
                        btn_download.setText("继续");
                    } else {
                        btn_download.setText("暂停");
                    }
                    btn_download.setBackgroundResource(btn_download_bg2);
                }
                pb_progress.setProgress(progress);
                pb_progress.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Returns the resource ids in list order, cast to int as the sync map expects; the array
         * is empty when no data is loaded.
         */
        public int[] getItemIds() {
            int[] ids = new int[getCount()];
            for (int i = getCount() - 1; i >= 0; i--) {
                ids[i] = (int) getItemId(i);
            }
            return ids;
        }

        /**
         * Holds the child views of one row, stored as the row view's tag when the row is first
         * inflated.
         */
        class ViewHolder {

            ImageView iv_icon, iv_update;
            TextView tv_name, tv_author, tv_size, tv_counts, tv_about;
            Button btn_download;
            FloatTextProgressBar progressbar;
        }

    }
}
