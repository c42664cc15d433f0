/*
 * Shows book categories as a grid with sticky headers, one section per category holding up to
 * requireSize books, with a download, read or update control on each book. refresh pulls one page
 * of categories, then asks for the first page of each category's resources, tags each resource
 * with its category and an isMore flag, and appends it to result.pager.resultList. When the stream
 * ends, layoutView attaches download-task state and picks the pull mode. SyncTaskHelper reports
 * download changes through dataSetObserver, which rebuilds that state and redraws the grid.
 * onCreate must run first, because it builds the adapter, requireSize and the maps that every
 * later step reads.
 */
package com.valteza.fzdianda.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.squareup.sqlbrite.BriteDatabase;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.comm.test.view.PullToRefreshStickyGridHeadersGridView;
import com.valteza.comm.util.StringUtils;
import com.valteza.fzdianda.MyResources;
import com.valteza.fzdianda.R;
import com.valteza.fzdianda.activity.ContainerActivity;
import com.valteza.fzdianda.activity.MyDialog;
import com.valteza.fzdianda.api.ClientApi;
import com.valteza.fzdianda.api.ClientApiProvider;
import com.valteza.fzdianda.bean.resource.BookCategoryResult;
import com.valteza.fzdianda.bean.resource.CategoryListResult;
import com.valteza.fzdianda.bean.resource.ResourceItemBean;
import com.valteza.fzdianda.bean.resource.ResourceListResult;
import com.valteza.fzdianda.db.MySQLiteManager;
import com.valteza.fzdianda.db.User;
import com.valteza.fzdianda.utils.HelperUtils;
import com.valteza.fzdianda.utils.Platform;
import com.valteza.fzdianda.utils.ValtezaConfig;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Acts as its own pull-to-refresh listener (pull down reloads, pull up appends the next category
 * page), item click listener (opens book details) and header click listener (opens the full
 * category list).
 */
public class BookCategoryFragment extends ProgressFragment implements PullToRefreshBase.OnRefreshListener2<StickyGridHeadersGridView>, AdapterView.OnItemClickListener,
        StickyGridHeadersGridView.OnHeaderClickListener {

    /**
     * Inflated in onCreateView but attached only in onActivityCreated through setContentView,
     * because onCreateView returns ProgressFragment's own container view.
     */
    private View mContentView;
    private PullToRefreshStickyGridHeadersGridView gridHeadersGridView;
    /**
     * Category id to category name, written as each category streams in during refresh and cleared
     * on a page-1 reload; header views read their titles from it.
     */
    private SparseArray<String> titles;
    /**
     * Adapter position of a bound header view mapped to that section's category id; written in
     * getHeaderView and read back in onHeaderClick.
     */
    private SparseIntArray positions;
    /**
     * True from onActivityCreated until onDestroyView. Network results can arrive while no view
     * exists, so refresh and layoutView touch views only while this is set.
     */
    private boolean createView = false;

    String TAG = getClass().getName();

    /**
     * 加载图片缓存功能，
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Shows the book_show image for an empty URL or a failed load, caches in memory and on disk,
     * and uses a displayer that sets the bitmap directly with no animation.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.book_show)//设置图片Uri为空或是错误的时候显示的图片
            .showImageOnFail(R.drawable.book_show)//设置图片加载/解码过程中错误时候显示的图片
            .cacheInMemory(true)//设置下载的图片是否缓存在内存中
            .cacheOnDisk(true)//设置下载的图片是否缓存在SD卡中
            .considerExifParams(true)//是否考虑JPEG图像EXIF参数（旋转，翻转）
            .displayer(new BitmapDisplayer() {
                @Override
                public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
                    imageAware.setImageBitmap(bitmap);
                }
            }).build();

    BriteDatabase db;
    ClientApi service;

    /**
     * Each position is one ResourceItemBean from result.pager.resultList, and the header id is its
     * parentId. The sticky grid groups neighbouring items with the same header id, and each
     * category's list arrives as one block in onNext, so items of one category sit next to each
     * other.
     */
    class MyAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter, View.OnClickListener {
        private LayoutInflater mInflater = getActivity().getLayoutInflater();
        /**
         * Keyed by resource id, since getSyncTaskInfo looks entries up with getItemId cast to int.
         */
        private SparseArray<SyncTaskInfo> syncTaskInfos;

        public SyncTaskInfo getSyncTaskInfo(int position) {
            // Returns null until layoutView or dataSetObserver has supplied the array, or when the
            // resource has no download task.
            return syncTaskInfos == null ? null : syncTaskInfos.get((int) getItemId(position));
        }

        public void setSyncTaskInfos(SparseArray<SyncTaskInfo> syncTaskInfos) {
            this.syncTaskInfos = syncTaskInfos;
        }

        @Override
        public void onClick(View v) {
            // Every clickable view carries its adapter position as an Integer tag, set in getView
            // or getHeaderView, so it is turned back into a number here.
            int position = Integer.parseInt(v.getTag().toString());
            SyncTaskInfo syncTaskInfo = getSyncTaskInfo(position);
            // -1 stands for "no task" and matches the not-downloaded state that setProgress draws.
            int progress = syncTaskInfo == null ? -1 : syncTaskInfo.progress;
            ResourceItemBean itemBean = getItem(position);
            switch (v.getId()) {
                case R.id.iv_update:
                    clickUpdateButton(position, syncTaskInfo, itemBean);
                    break;
                case R.id.download_progress:
                    // Passes the inner label, so that clickDownloadButton can decide from the text
                    // that setProgress last put on it.
                    clickDownloadButton(v.findViewById(R.id.tv_download_progress), position, syncTaskInfo, progress, itemBean);
                    break;
                case R.id.tv_more:
                    ResourceItemBean item = getItem(position);
                    Intent intent = new Intent(getActivity(), ContainerActivity.class);
                    intent.putExtra("className", BookFragment.class.getName());
                    intent.putExtra("title", titles.get(item.parentId));
                    Bundle b = new Bundle();
                    // The header id is the item's parentId, so this is the same category whose
                    // name went into the title.
                    b.putInt("category_id", (int) getHeaderId(position));
                    intent.putExtra("bundleExtra1", b);
                    startActivity(intent);
                    break;
            }
        }

        /**
         * The action depends on the label and the progress. An Update label runs the update flow.
         * Read and try-read labels skip the network check, and every other label needs it to pass.
         * Then progress < 0 starts a download, progress >= 100 opens the book, and a value in
         * between resumes on "继续" or pauses otherwise. Example: label "42%", progress 42 →
         * stopTask.
         */
        private void clickDownloadButton(View v, int position, SyncTaskInfo syncTaskInfo, int progress, ResourceItemBean itemBean) {
            if (HelperUtils.checkIsCanDownload(getActivity(), mUser, itemBean)) {
                // Stays empty when v is not a TextView, so the choice then rests on the network
                // check and the progress alone.
                String btn = "";
                if (v instanceof TextView) btn = ((TextView) v).getText().toString();
                if (btn.equals(getString(R.string.update))) {
                    clickUpdateButton(position, syncTaskInfo, itemBean);
                } else if (btn.equals(getString(R.string.read)) || btn.equals(getString(R.string.try_read)) || HelperUtils.isCanDownloadResourceCheckNetwork(getActivity())) {
                    if (progress < 0) {
                        download(position, HelperUtils.getUserId(mUser));
                    } else if (progress >= 100) {
                        //点击图书进行阅读
                        openBook(syncTaskInfo, position);
                    } else {
                        if ("继续".equals(btn)) {
                            syncTaskHelper.startTask(syncTaskInfo);
                        } else {
                            syncTaskHelper.stopTask(syncTaskInfo);
                        }
                    }
                }
            }

        }

        /**
         * Checks the local file's md5 against the resource again. If no update is needed, it shows
         * a toast and redraws so the update badge goes away. Otherwise it asks for confirmation.
         * On Update it stops and deletes the old task, downloads again, and flags the resource in
         * isStartUpdates so the new download shows its progress and not the Update label.
         */
        private void clickUpdateButton(final int position, final SyncTaskInfo syncTaskInfo, ResourceItemBean item) {
            if (HelperUtils.checkIsCanDownload(getActivity(), mUser, item)) {
                if (!HelperUtils.isCanDownloadResourceCheckNetwork(getActivity())) {
                    return;
                }
                // Reads the list directly by position, so position must be inside
                // result.pager.resultList.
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
                            // Sends -1 as the user id when nobody is logged in.
                            download(position, mUser == null ? -1 : (int) mUser.userId());
                            isStartUpdates.put(resourceItemBean.id, true);
                        }
                    }).setNegative("取消", null).show(getChildFragmentManager(), "");
                }
            }
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public int getCount() {
            // 0 while any level of the result is null, which leaves the grid empty before the
            // first response.
            return result == null || result.pager == null || result.pager.resultList == null ? 0 : result.pager.resultList.size();
        }

        @Override
        public ResourceItemBean getItem(int i) {
            // Returns null for an index at or past the end, which getItemId and getHeaderId turn
            // into 0.
            return result.pager.resultList.size() <= i ? null : result.pager.resultList.get(i);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position) == null ? 0 : getItem(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ResourceItemBean data = getItem(position);
            ViewHolder holder;
            // Inflates the cell and caches its child views only when no recycled view is given; a
            // recycled view brings its ViewHolder in its tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.book_category_item_content, null);

                holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.iv_update = (ImageView) convertView.findViewById(R.id.iv_update);
                holder.btn_download = (TextView) convertView.findViewById(R.id.btn_download);
                holder.llyt_progress = (LinearLayout) convertView.findViewById(R.id.download_progress);
                holder.tv_progress = (TextView) convertView.findViewById(R.id.tv_download_progress);
                holder.pb_progress = (ProgressBar) convertView.findViewById(R.id.pb_download_progress);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The image URL is the configured host plus the course photo's relative path. An empty
            // string makes the loader show the empty-URI placeholder.
            imageLoader.displayImage(data != null && data.course != null && data.course.photo != null ? ValtezaConfig.getInstance().getHost() + data.course.photo.fileUrl : "", holder.iv_icon, options);
            SyncTaskInfo syncTaskInfo = getSyncTaskInfo(position);
            if (syncTaskInfo != null) {
                // Without a task, progress and state are both -1, which draws the Download or
                // Update button.
                setProgress(syncTaskInfo, position, holder.pb_progress, holder.tv_progress, syncTaskInfo.progress, syncTaskInfo.state);
            } else {
                setProgress(syncTaskInfo, position, holder.pb_progress, holder.tv_progress, -1, -1);
            }
            // Tags are set again on every bind because recycled views move between positions.
            holder.llyt_progress.setTag(position);
            holder.llyt_progress.setOnClickListener(this);
            // setProgress has just recomputed isUpdate for this item, so the badge uses the
            // current md5 comparison.
            holder.iv_update.setVisibility(data != null && data.isUpdate ? View.VISIBLE : View.GONE);
            holder.iv_update.setTag(position);
            holder.iv_update.setOnClickListener(this);
            return convertView;
        }

        /**
         * Draws one of three states from progress. At -1 it shows a Download or Update button. At
         * 100 or more it shows Read for members and Try read for others, with a full bar. In
         * between it shows the percentage while the task state is START and "继续" otherwise.
         * Example: progress 42 with state START → "42%" and bar 42.
         */
        private void setProgress(SyncTaskInfo syncTaskInfo, int position, ProgressBar pb_progress, TextView tv_progress, int progress, int state) {
            ResourceItemBean resourceItemBean = result.pager.resultList.get(position);
            // false when the resource has no file; otherwise MyResources compares the resource id
            // and md5 with the local copy.
            resourceItemBean.isUpdate = resourceItemBean.resourceFile == null ? false : MyResources.getInstance().isUpdateResource(resourceItemBean.id, resourceItemBean.resourceFile.md5);

            // SparseBooleanArray.get returns false for a missing key. A flag set by an update is
            // cleared once the file no longer reports an update.
            if (isStartUpdates.get(resourceItemBean.id) && !resourceItemBean.isUpdate) {
                isStartUpdates.put(resourceItemBean.id, false);
            }
            // While an update download runs, isUpdate is forced false, so the cell shows progress
            // and not the Update label.
            if (isStartUpdates.get(resourceItemBean.id)) resourceItemBean.isUpdate = false;

            if (progress == -1) {
                tv_progress.setTextColor(getActivity().getResources().getColor(R.color.text_white2));
                if (resourceItemBean != null && resourceItemBean.isUpdate) {
                    tv_progress.setText(getActivity().getString(R.string.update));
                } else {
                    tv_progress.setText(getActivity().getString(R.string.download));
                }
                tv_progress.setBackgroundResource(R.drawable.download_button_bg);
                pb_progress.setProgress(0);
                pb_progress.setVisibility(View.GONE);
            } else if (progress >= 100) {
                String read = getActivity().getString(R.string.try_read);
                if (mUser != null && mUser.memberFlag()) {
                    read = getActivity().getString(R.string.read);
                }
                tv_progress.setText(read);
                tv_progress.setBackground(new ColorDrawable(Color.TRANSPARENT));
                pb_progress.setProgress(100);
                pb_progress.setVisibility(View.VISIBLE);
            } else {
                tv_progress.setTextColor(getActivity().getResources().getColor(R.color.text_white));
                if (resourceItemBean != null && resourceItemBean.isUpdate) {
                    tv_progress.setText(getActivity().getString(R.string.update));
                    tv_progress.setBackgroundResource(R.drawable.download_button_bg);
                } else {
                    // Any state other than START shows "继续", and clickDownloadButton reads that
                    // label as a resume.
                    if (state != SyncTask.State.START.getValue()) {
                        tv_progress.setText("继续");
                    } else {
                        tv_progress.setText(progress + "%");
                    }
                    tv_progress.setBackground(new ColorDrawable(Color.TRANSPARENT));
                }
                pb_progress.setProgress(progress);
                pb_progress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public long getHeaderId(int position) {
            // Resources are grouped by category id, and 0 is used when the position has no item.
            return getItem(position) == null ? 0 : getItem(position).parentId;
        }

        /**
         * Ids in adapter order, handed to HelperUtils.getSyncTaskInfo to look up download tasks
         * for every listed resource; filling from the end gives the same array.
         */
        public int[] getItemIds() {
            int[] ids = new int[getCount()];
            for (int i = getCount() - 1; i >= 0; i--) {
                ids[i] = (int) getItemId(i);
            }
            return ids;
        }

        /**
         * The "more" link shows only when its category has more resources than one row holds
         * (isMore). The bound position is recorded in positions so that a header click can find
         * its category.
         */
        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            ResourceItemBean data = getItem(position);
            HeaderViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.book_category_item_title, parent, false);
                holder = new HeaderViewHolder();
                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                TextView tv_more = (TextView) convertView.findViewById(R.id.tv_more);
                // The listener is attached once when the view is inflated, and the tag that tells
                // it which position was clicked is refreshed on each bind below.
                tv_more.setOnClickListener(this);
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }
            TextView tv_more = (TextView) convertView.findViewById(R.id.tv_more);
            tv_more.setVisibility(data != null && data.isMore ? View.VISIBLE : View.GONE);
            tv_more.setTag(position);
            // Shows "未知" when no name is stored for the category or the name is empty.
            holder.tv_name.setText(StringUtils.isEmpty(titles.get((int) getHeaderId(position))) ? "未知" : titles.get((int) getHeaderId(position)));
            positions.put(position, (int) getHeaderId(position));
            return convertView;
        }

        protected class ViewHolder2 {
            ImageView iv_icon;
            TextView tv_category;
        }

        /**
         * Caches the cell's child views in the convertView tag so recycled cells skip
         * findViewById.
         */
        protected class ViewHolder {
            ImageView iv_icon;
            ImageView iv_update;
            TextView btn_download;
            LinearLayout llyt_progress;
            TextView tv_progress;
            ProgressBar pb_progress;
        }

        protected class HeaderViewHolder {
            public TextView tv_name;
        }
    }

    /**
     * Taken from the activity's "synctask_service"; it runs downloads and notifies
     * dataSetObserver.
     */
    private SyncTaskHelper syncTaskHelper;
    /**
     * Holds every resource loaded so far across category pages; pager stays null until the first
     * onNext.
     */
    private BookCategoryResult result;
    private MyAdapter mAdapter;
    private int platformType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        service = ClientApiProvider.getInstance().getClientApi();
        db = MySQLiteManager.getInstance().getBriteDatabase();
        // The observer is registered here and unregistered in onDestroy, so it spans the whole
        // fragment lifetime and not just the view's.
        syncTaskHelper = (SyncTaskHelper) getActivity().getSystemService("synctask_service");
        syncTaskHelper.registerDownloadObserver(dataSetObserver);

        titles = new SparseArray<>();
        positions = new SparseIntArray();
        result = new BookCategoryResult();
        mAdapter = new MyAdapter();
        platformType = Platform.getPlatformType();
        // requireSize is both the column count and the per-category resource page size, so each
        // category fills exactly one row: 6 in landscape, 3 in portrait.
        Configuration newConfig = getResources().getConfiguration();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            requireSize = 6;
        } else {
            requireSize = 3;
        }

        // Every user emitted from the database query resets to page 1 and reloads. This is what
        // starts the first load, so refresh can run before any view exists.
        QueryCurrentUserSubscription = User.createQueryCurrentUser(db).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<User>() {
            @Override
            public void call(User user) {
                mUser = user;
                page = 1;
                refresh();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_book_category, container, false);
        // Starts with pull-down only; layoutView turns on pull-up when more category pages exist.
        gridHeadersGridView = (PullToRefreshStickyGridHeadersGridView) mContentView.findViewById(R.id.grid);
        gridHeadersGridView.setEmptyView(inflater.inflate(R.layout.layout_null_list, null));
        gridHeadersGridView.getRefreshableView().setNumColumns(requireSize);
        gridHeadersGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        gridHeadersGridView.setAdapter(mAdapter);
        gridHeadersGridView.setOnRefreshListener(this);
        gridHeadersGridView.setOnItemClickListener(this);
        gridHeadersGridView.getRefreshableView().setOnHeaderClickListener(this);
        // Returns ProgressFragment's container; the grid layout is attached to it in
        // onActivityCreated.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setContentView(mContentView);
        createView = true;
    }

    /**
     * True as soon as a pager exists, even if its list is empty.
     */
    private boolean hasData() {
        return result != null && result.pager != null;
    }

    /**
     * Example: currentPage 1 and pageCount 3 → true, so pull-up stays enabled.
     */
    private boolean hasMoreData() {
        return currentPage < pageCount;
    }

    /**
     * The next category page to request. It is raised after each category response, reset to 1 by
     * pull-down or a user change, and 1 means a full reload.
     */
    private int page = 1;
    private final int DEFAULT_PAGE_SIZE = 10;
    int currentPage;
    int pageCount;
    int requireSize;
    private User mUser;

    /**
     * Chains the category request into one resource request per category. Example: page 1 gives up
     * to 10 categories, each category asks for page 1 with requireSize items, and each reply
     * reaches onNext as one list that is appended to result.
     */
    @Override
    public void refresh() {
        // Shows the loading state only when nothing is loaded yet; a refresh on top of shown data
        // keeps the grid visible.
        if (createView && !hasData()) {
            setContentEmpty(true);
            setContentShown(false);
        }

        // A page-1 load replaces everything, so the list and both maps are emptied before new
        // results are appended.
        if (1 == page && result != null && result.pager != null && result.pager.resultList != null) {
            result.pager.resultList.clear();
            titles.clear();
            positions.clear();
        }

        service.getCategorys(page, DEFAULT_PAGE_SIZE)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<CategoryListResult, Observable<CategoryListResult.Data>>() {
                    @Override
                    public Observable<CategoryListResult.Data> call(CategoryListResult categoryListResult) {
                        Observable observable = null;
                        if (categoryListResult != null && categoryListResult.pager != null && categoryListResult.pager.resultList != null) {
                            // Stores the paging info for hasMoreData and moves page on, so the
                            // next pull-up asks for the following page.
                            currentPage = categoryListResult.pager.currentPage;
                            pageCount = categoryListResult.pager.pageCount;
                            page++;
                            observable = Observable.from(categoryListResult.pager.resultList);
                        }
                        return observable;
                    }
                }).flatMap(new Func1<CategoryListResult.Data, Observable<List<ResourceItemBean>>>() {
            @Override
            public Observable<List<ResourceItemBean>> call(final CategoryListResult.Data data) {
                Observable observable = null;
                if (data != null) {
                    // The name is stored before that category's resources are requested, so
                    // headers can find it when items arrive.
                    titles.put(data.id, data.name);
                    Log.d(TAG, data.id + "");
                    // Passes a null user id when logged out. Each category's request is subscribed
                    // on the io scheduler, so the requests run at the same time, and flatMap emits
                    // each list as its reply completes.
                    observable = service.getResourcesByCategory(mUser != null ? ((int) mUser.userId()) : null, data.id, 1, requireSize).subscribeOn(Schedulers.io()).flatMap(new Func1<ResourceListResult, Observable<List<ResourceItemBean>>>() {
                        @Override
                        public Observable<List<ResourceItemBean>> call(ResourceListResult resourceListResult) {
                            Observable observable = null;
                            if (resourceListResult != null) {
                                // True when the category has pages beyond the first; example:
                                // pageCount 4, currentPage 1 → true, which shows "more" on its
                                // header.
                                boolean isMore = resourceListResult.pager.pageCount > resourceListResult.pager.currentPage;
                                List<ResourceItemBean> itemBeans = new ArrayList<>();
                                for (ResourceItemBean resourceItemBean : resourceListResult.pager.resultList) {
                                    resourceItemBean.isMore = isMore;
                                    // Tags each resource with its category, which becomes its
                                    // header id for grouping.
                                    resourceItemBean.parentId = data.id;
                                    itemBeans.add(resourceItemBean);
                                }
                                observable = Observable.just(itemBeans);
                            }
                            return observable;
                        }
                    });
                }
                return observable;
            }
        })
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<ResourceItemBean>>() {
            @Override
            public void onCompleted() {
                // Runs once all category and resource requests have finished.
                layoutView();
            }

            @Override
            public void onError(Throwable e) {
                // An error also ends in layoutView, so the refresh indicator stops and the items
                // appended before the failure stay visible.
                layoutView();
            }

            @Override
            public void onNext(List<ResourceItemBean> datas) {
                if (datas != null) {
                    // Builds the pager and list on first use, which is what makes hasData true.
                    if (result.pager == null) result.pager = new BookCategoryResult.Pager();
                    if (result.pager.resultList == null) result.pager.resultList = new ArrayList<>();
                    for (ResourceItemBean bean : datas) {
                        result.pager.resultList.add(bean);
                    }
                }
            }
        });
    }


    /**
     * With data, it stops the refresh animation, reloads task state for the current ids, and
     * allows pull-up only when more category pages exist. Without data, it shows the empty and
     * network-error state. It does nothing while no view exists.
     */
    private void layoutView() {
        if (createView) {
            if (hasData()) {
                gridHeadersGridView.onRefreshComplete();
                // The item list has changed, so the task lookup is rebuilt for the new ids before
                // redrawing.
                mAdapter.setSyncTaskInfos(HelperUtils.getSyncTaskInfo(mUser, syncTaskHelper, mAdapter.getItemIds()));
                if (hasMoreData()) {
                    gridHeadersGridView.setMode(PullToRefreshBase.Mode.BOTH);
                } else {
                    gridHeadersGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }
                mAdapter.notifyDataSetChanged();
                setContentEmpty(false);
                setContentShown(true);
            } else {
                setContentEmpty(true);
                setNetworkError(true);
            }
        }
    }

    private Subscription QueryCurrentUserSubscription;

    @Override
    public void onDestroyView() {
        // Cleared first so that results arriving later no longer touch the destroyed views.
        createView = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // This stops reacting to user changes once the fragment is destroyed.
        if (!QueryCurrentUserSubscription.isUnsubscribed())
            QueryCurrentUserSubscription.unsubscribe();
        syncTaskHelper.unregisterDownloadObserver(dataSetObserver);
        super.onDestroy();
    }

    @Override

    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        ResourceItemBean item = result.pager.resultList.get(position);
        Intent intent = new Intent(getActivity(), ContainerActivity.class);
        intent.putExtra("title", getString(R.string.detail));
        intent.putExtra("className", BookDetailsFragment.class.getName());
        // Opens book details for the clicked resource, passing its id.
        intent.putExtra("bundleExtra1", BookDetailsFragment.getBundle(item.id));
        startActivity(intent);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<StickyGridHeadersGridView> refreshView) {
        // Pull-down reloads from the first category page and clears the old list.
        page = 1;
        refresh();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<StickyGridHeadersGridView> refreshView) {
        // Pull-up keeps page, which already points at the page after the last one loaded.
        refresh();
    }

    /**
     * Called by SyncTaskHelper when downloads change. It rebuilds the task lookup for all listed
     * ids, and redraws only while the fragment is added, because the adapter's drawing uses
     * getActivity().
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
     * Keyed by resource id. It is true from the moment an update download starts until the
     * file no longer reports an update.
     */
    SparseBooleanArray isStartUpdates = new SparseBooleanArray();

    /**
     * Deletes any stored file for the resource, then starts a download whose target name holds the
     * "{resId}#" and "#{resName}" markers around the file md5 (empty when there is no
     * resourceFile), followed by the book suffix.
     */
    public void download(int position, int usrId) {
        ResourceItemBean resourceItemBean = result.pager.resultList.get(position);
        MyResources.getInstance().deleteBookFileByResId(resourceItemBean.id);
        HelperUtils.download(syncTaskHelper, usrId, resourceItemBean.id, 2
                , ValtezaConfig.getInstance().getBookDownloadPath()
                        + "{resId}#"
                        + (resourceItemBean.resourceFile == null ? "" : resourceItemBean.resourceFile.md5)
                        + "#{resName}."
                        + getString(R.string.BookSuffix)
                , resourceItemBean.resourceDownPath, resourceItemBean.course == null ? "" : resourceItemBean.course.name);
    }

    public void openBook(SyncTaskInfo syncTaskInfo, int position) {
        // Opens the downloaded file at the destination path stored in the task's parameters.
        HelperUtils.openBook(syncTaskHelper, mUser, HelperUtils.getResParamBean(syncTaskInfo).getDestPath(), getActivity());
    }

    /**
     * The tv_more tag holds the header's position, and positions maps that to a category id. The
     * loop opens the category list at the first item of that category whose isMore is set, so a
     * click on a header whose category has no more items does nothing.
     */
    @Override
    public void onHeaderClick(AdapterView<?> parent, View view, long id) {
        for (ResourceItemBean itemBean : result.pager.resultList) {
            int parentId = positions.get((Integer) view.findViewById(R.id.tv_more).getTag());
            if (itemBean.parentId == parentId && itemBean.isMore) {
                Intent intent = new Intent(getActivity(), ContainerActivity.class);
                intent.putExtra("className", BookFragment.class.getName());
                intent.putExtra("title", titles.get(itemBean.parentId));
                Bundle b = new Bundle();
                b.putInt("category_id", itemBean.parentId);
                intent.putExtra("bundleExtra1", b);
                startActivity(intent);
                break;
            }
        }
    }
}
