/*
 * Fetches a list of fonts from a server and shows it in a list whose pull gesture is turned off,
 * with a download button and progress bar on each row. The download state of each font comes from
 * a shared sync-task helper. onCreate registers the fragment with that helper, builds a Retrofit
 * client and starts the fetch. The fetched FontListResult lives in one field that the fragment and
 * its adapter both read. Download tasks are matched to rows by font name. The helper's change
 * callback rebuilds the name-to-task map and redraws the list. A row button downloads, pauses,
 * resumes or deletes, depending on the row's progress and state.
 */
package com.valteza.epub3reader.fragment;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.epub3reader.Platform;
import com.valteza.epub3reader.R;
import com.valteza.epub3reader.Setting;
import com.valteza.epub3reader.activity.MyDialog;
import com.valteza.epub3reader.bean.FontListResult;
import com.valteza.epub3reader.db.MySQLiteManager;
import com.valteza.epub3reader.db.User;
import com.valteza.epub3reader.utils.HelperUtils;

import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 支持下载的fragment
 */
public class FontFragment extends ProgressFragment {

    /**
     * Relative path of the font list request, resolved against the Retrofit base URL that onCreate
     * builds.
     */
    private static final String URL_FONTS = "/fmedia/downloadFonts.ver";

    private ImageLoader imageLoader = ImageLoader.getInstance();
    private MyAdapter mAdapter;
    private View mContentView; //模板fragment的ContentView
    /**
     * Set in onActivityCreated and cleared in onDestroyView. refresh and layoutView touch the
     * content and empty states only while it is true.
     */
    private boolean createView = false;
    // 刷新视图
    private PullToRefreshListView pullToRefreshListView;
    private User mUser;
    private FontListResult result;
    /**
     * Five drawables chosen once per platform in onCreate; getView picks from them by index modulo
     * the array length.
     */
    private int[] icons;
    private MyFonts myFonts;
    private SyncTaskHelper syncTaskHelper;
    /**
     * Registered with the sync-task helper so that download progress changes redraw the rows. The
     * isAdded check skips work once the fragment is detached. The task map is rebuilt only after a
     * font list exists, because getNames returns null before that.
     */
    DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            if (isAdded()) {
                if (hasData()) {
                    mAdapter.setSyncTaskInfos(HelperUtils.getFontSyncTaskInfo(mUser, syncTaskHelper, getNames()));
                }
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper is obtained through the activity's getSystemService under a custom service
        // name. The observer registered here must be removed in onDestroy, or the helper keeps
        // calling a dead fragment.
        syncTaskHelper = (SyncTaskHelper) getActivity().getSystemService("synctask_service");
        syncTaskHelper.registerDownloadObserver(dataSetObserver);
        // The adapter is created here, before onCreateView, because onCreateView attaches it to
        // the list.
        mAdapter = new MyAdapter();
        int platformType = Platform.getPlatformType(getActivity());
        if (platformType == Platform.PLATFORM_PAD) {
            icons = new int[]{
                    R.drawable.font1,
                    R.drawable.font2,
                    R.drawable.font3,
                    R.drawable.font4,
                    R.drawable.font5,
            };
        } else {
            icons = new int[]{
                    R.drawable.phone_font1,
                    R.drawable.phone_font2,
                    R.drawable.phone_font3,
                    R.drawable.phone_font4,
                    R.drawable.phone_font5,
            };
        }

        // Cookies are cached and persisted in shared preferences, so server cookies carry over
        // between requests and app runs.
        ClearableCookieJar cookieJar =
                new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(getActivity()));
        // BASIC level logs only request and response lines, without headers, cookies or bodies.
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // set your desired log level
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        // The host comes from a system property with a built-in default. Gson turns the JSON body
        // into FontListResult, and the RxJava adapter lets MyFonts.getFonts return an Observable.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(System.getProperty("fzdianda.fontHost", "https://fonts.example"))
                .client(new OkHttpClient.Builder().addNetworkInterceptor(httpLoggingInterceptor)
                        .cookieJar(cookieJar).build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        myFonts = retrofit.create(MyFonts.class);
        MySQLiteManager.getInstance().getBriteDatabase();
        // This user is passed to HelperUtils whenever the name-to-task map is built.
        mUser = Setting.getInstance().getClient().getCurrentUser();
        // The fetch starts before any view exists. If the reply arrives before onActivityCreated,
        // layoutView changes nothing, because createView is still false.
        refresh();
    }

    /**
     * Returns the font names in list order, or null when nothing has been fetched or fontsData is
     * null. For example, a three-font result gives a three-element array indexed like the rows.
     */
    private String[] getNames() {
        String[] sname = null;
        if (result != null && result.fontsData != null) {
            sname = new String[result.fontsData.size()];
            for (int i = 0; i < result.fontsData.size(); i++) {
                sname[i] = result.fontsData.get(i).fontName;
            }
        }
        return sname;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This layout is kept and installed later with setContentView in onActivityCreated. The
        // view returned to the system is the one ProgressFragment builds.
        mContentView = inflater.inflate(R.layout.fragment_font, container, false);
        pullToRefreshListView = (PullToRefreshListView) mContentView.findViewById(R.id.listView);
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        pullToRefreshListView.setAdapter(mAdapter);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setContentView(mContentView);
        this.createView = true;
    }

    @Override
    public void onDestroyView() {
        this.createView = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        syncTaskHelper.unregisterDownloadObserver(dataSetObserver);
        super.onDestroy();
    }

    /**
     * Only the presence of a result counts, so a fetched but empty font list still counts as data.
     */
    private boolean hasData() {
        return result != null;
    }

    @Override
    public void refresh() {
        super.refresh();
        // When there is a view but no list yet, the empty state is shown and the content is hidden
        // while the request runs.
        if (createView && !hasData()) {
            setContentEmpty(true);
            setContentShown(false);
        }
        // The request runs on the io scheduler and its callbacks on the main thread. onNext stores
        // the result, and both onCompleted and onError call layoutView. After a failed refresh,
        // any earlier result is therefore still shown as content.
        myFonts.getFonts()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<FontListResult>() {
                    @Override
                    public void onCompleted() {
                        layoutView();
                    }

                    @Override
                    public void onError(Throwable e) {
                        layoutView();
                    }

                    @Override
                    public void onNext(FontListResult result) {
                        FontFragment.this.result = result;
                    }
                });
    }

    /**
     * With a result, it rebuilds the task map, redraws the rows and shows the content. Without
     * one, it shows the empty and network-error states. It does nothing while no view exists.
     */
    private void layoutView() {
        if (this.createView) {
            if (hasData()) {
                mAdapter.setSyncTaskInfos(HelperUtils.getFontSyncTaskInfo(mUser, syncTaskHelper, getNames()));
                mAdapter.notifyDataSetChanged();
                setContentEmpty(false);
                setContentShown(true);
            } else {
                setContentEmpty(true);
                setNetworkError(true);
            }
        }
    }

    // 下载
    public void download(int position, int usrId) {
        // The file name is the last URL segment, with the FontSuffix string added unless the
        // segment already ends with it. For example, a URL ending in "/abc" gives "abc" plus that
        // suffix. When the URL is null, or has no "/" past index 0, path stays empty and the
        // target is the download directory itself.
        FontListResult.FontResult item = mAdapter.getItem(position);
        if (item != null) {
            String path = "";
            String url = item.url;
            if (url != null && url.lastIndexOf("/") > 0) {
                path = url.substring(url.lastIndexOf("/") + 1);
                if (!path.endsWith(getString(R.string.FontSuffix))) {
                    path += getString(R.string.FontSuffix);
                }
            }
            HelperUtils.downloadFont(syncTaskHelper, usrId, item.url, Setting.getInstance()
                    .getEpub3ReaderConfig().getDownloadPath() + path, item.fontName);
        }
    }

    /**
     * Reads its rows straight from the fragment's result and holds a map from font name to
     * download task, replaced whenever it is rebuilt.
     */
    class MyAdapter extends BaseAdapter implements View.OnClickListener {
        private Map<String, SyncTaskInfo> syncTaskInfos;

        @Override
        public int getCount() {
            // Reports zero rows until a list with fontsData exists, so getItem and getSyncTaskInfo
            // are only reached for rows that exist.
            return result == null || result.fontsData == null ? 0 : result.fontsData.size();
        }

        @Override
        public FontListResult.FontResult getItem(int i) {
            return result.fontsData.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            viewHolder holder = null;
            // Inflates and caches the child views on first use; recycled rows get their holder
            // back from the tag.
            if (view == null) {
                holder = new viewHolder();
                view = LayoutInflater.from(getActivity()).inflate(R.layout.font_list_item, null);
                holder.iv_icon = (ImageView) view.findViewById(R.id.iv_font_icon);
                holder.tv_name = (TextView) view.findViewById(R.id.tv_font_name);
                holder.tv_size = (TextView) view.findViewById(R.id.tv_font_size);
                holder.btn_download = (TextView) view.findViewById(R.id.btn_download);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.pb_font_download);
                view.setTag(holder);
            } else {
                holder = (viewHolder) view.getTag();
            }
            FontListResult.FontResult item = getItem(i);
            // The icon index is the position of the first row with the same font name, and it
            // stays 0 if none matches. Duplicate names therefore share the first one's icon.
            String[] names = getNames();
            int k = 0;
            if (names != null) {
                for (int j = 0; j < names.length; j++) {
                    if (names[j] != null && names[j].equals(item.fontName)) {
                        k = j;
                        break;
                    }
                }
            }

            // The modulo wraps the index over the five icons; for example, a match at index 6 uses
            // icons[1].
            holder.iv_icon.setImageResource(icons[k % icons.length]);
            holder.tv_name.setText(item.fontName);
            holder.tv_size.setText(item.fileSize);
            // A font with no task has never been queued, so -1 shows the plain download button.
            SyncTaskInfo syncTaskInfo = getSyncTaskInfo(i);
            if (syncTaskInfo != null) {
                setProgress(holder.btn_download, holder.progressBar, syncTaskInfo.progress, syncTaskInfo.state);
            } else {
                setProgress(holder.btn_download, holder.progressBar, -1, -1);
            }

            // The row position is stored on the button, and onClick parses it back.
            holder.btn_download.setTag(i);
            holder.btn_download.setOnClickListener(this);
            return view;
        }

        /**
         * Three looks. At -1 the button reads download and the bar is hidden. At 100 or more the
         * button reads delete. In between the bar shows the progress and the label is pause or
         * resume, depending on the task state.
         */
        private void setProgress(TextView btn_download, ProgressBar pb_progress, int progress, int state) {
            if (progress == -1) {
                btn_download.setTextColor(getActivity().getResources().getColor(R.color.text_white2));
                btn_download.setText(getActivity().getString(R.string.download));
                btn_download.setBackgroundResource(Platform.PLATFORM_PHONE == Platform.getPlatformType(getActivity()) ?
                        R.drawable.phone_download_button_bg2 : R.drawable.download_button_bg2);
                pb_progress.setProgress(0);
                pb_progress.setVisibility(View.INVISIBLE);
            } else if (progress >= 100) {
                btn_download.setTextColor(getActivity().getResources().getColor(R.color.text_white));
                btn_download.setText(getActivity().getString(R.string.delete));
                btn_download.setBackgroundResource(Platform.PLATFORM_PHONE == Platform.getPlatformType(getActivity()) ?
                        R.drawable.phone_downloading_button_bg2 : R.drawable.downloading_button_bg2);
                pb_progress.setProgress(100);
                pb_progress.setVisibility(View.INVISIBLE);
            } else {
                // Only the START state shows pause; any other in-progress state shows resume.
                // onClick reads this label back, so the two strings must match those in onClick.
                if (state != SyncTask.State.START.getValue()) {
                    btn_download.setText("继续");
                } else {
                    btn_download.setText("暂停");
                }
                btn_download.setTextColor(getActivity().getResources().getColor(R.color.text_white));
                btn_download.setBackgroundResource(Platform.PLATFORM_PHONE == Platform.getPlatformType(getActivity()) ?
                        R.drawable.phone_downloading_button_bg2 : R.drawable.downloading_button_bg2);
                pb_progress.setProgress(progress);
                pb_progress.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Looks up the task by the row's font name. It returns null before any map is set or when
         * the font has no task.
         */
        public SyncTaskInfo getSyncTaskInfo(int position) {
            return syncTaskInfos == null ? null : syncTaskInfos.get(result.fontsData.get(position).fontName);
        }

        public void setSyncTaskInfos(Map<String, SyncTaskInfo> syncTaskInfos) {
            this.syncTaskInfos = syncTaskInfos;
        }

        class viewHolder {
            TextView tv_name;
            TextView tv_size;
            TextView btn_download;
            ImageView iv_icon;
            ProgressBar progressBar;

        }

        @Override
        public void onClick(View view) {
            // The tag was set to an Integer in getView; toString and parseInt recover the
            // position.
            final int position = Integer.parseInt(view.getTag().toString());
            final SyncTaskInfo syncTaskInfo = getSyncTaskInfo(position);
            // Progress is derived as in getView, so the chosen action matches what the button
            // shows.
            final int progress = syncTaskInfo == null ? -1 : syncTaskInfo.progress;
            int viewId = view.getId();
            if (viewId == R.id.btn_download) {
                if (progress < 0) {//下载
                    int usrId = HelperUtils.getUserId();
                    // A negative user id starts no download.
                    if (usrId >= 0) {
                        download(position, usrId);
                    }
                } else if (progress >= 100) {//删除
                    // Deleting needs a confirmation in a dialog; the task is only deleted from its
                    // positive button.
                    MyDialog myDialog = new MyDialog();
                    myDialog.setContent("确定删除该字体文件吗？");
                    myDialog.setPositive("删除", new MyDialog.OnClickPositiveListener() {
                        @Override
                        public void onClickPositive() {
                            syncTaskHelper.deleteTask(syncTaskInfo);
                        }
                    });
                    myDialog.setNegative("取消", null);
                    myDialog.show(getActivity().getSupportFragmentManager(), "");
                } else {
                    TextView tv_txt = (TextView) view;
                    // The displayed label decides the action: resume starts the task, anything
                    // else stops it.
                    if ("继续".equals(tv_txt.getText().toString())) {
                        syncTaskHelper.startTask(syncTaskInfo);
                    } else {
                        syncTaskHelper.stopTask(syncTaskInfo);
                    }
                }
            }
        }
    }

    /**
     * Retrofit interface whose single call is a GET on URL_FONTS, returning an Observable of the
     * parsed list.
     */
    public interface MyFonts {
        @GET(URL_FONTS)
        Observable<FontListResult> getFonts();
    }
}
