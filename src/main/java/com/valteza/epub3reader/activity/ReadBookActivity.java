/*
 * Hosts the EPUB reading screen, which opens a book file off the main thread and shows one pager
 * page per spine entry, using either a vertical or a horizontal pager depending on the saved page
 * mode. Exactly one of the two pager fields is set in onCreate, and every helper branches on
 * whether the vertical one is non-null. The menu panel calls back into this activity for
 * navigation, display settings, speech, search and annotation jumps. Those calls either act on the
 * current pager fragment or fan out over the EPUBReaderFragments list. The last selected page is
 * persisted per user and book so reopening resumes there.
 */
package com.valteza.epub3reader.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.VerticalViewPager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.valteza.comm.test.activity.BaseFragmentActivity;
import com.valteza.epub3reader.Epub3Book;
import com.valteza.epub3reader.Platform;
import com.valteza.epub3reader.R;
import com.valteza.epub3reader.Setting;
import com.valteza.epub3reader.db.Bookmark;
import com.valteza.epub3reader.db.Comment;
import com.valteza.epub3reader.db.Highlight;
import com.valteza.epub3reader.fragment.EPUBReaderFragment;
import com.valteza.epub3reader.fragment.GuideFragment;
import com.valteza.epub3reader.fragment.MenuPanelFragment;
import com.valteza.epub3reader.utils.HelperUtils;
import com.valteza.epub3reader.utils.SPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 电子书阅读界面
 */
public class ReadBookActivity extends BaseFragmentActivity implements MenuPanelFragment.CallBack, GuideFragment.CloseCallBack {

    /**
     * Intent extra key for the integer that links the book to comments and questions; when it is
     * absent, resId falls back to -1.
     */
    public static final String RES_ID = "resId";
    /**
     * Set only in vertical-slide mode; a null value here is what tells every helper to use
     * viewPager2 instead.
     */
    VerticalViewPager viewPager;
    ViewPager viewPager2;

    /**
     * Overwritten in onCreate from Setting before the layout is chosen, so this initial value only
     * matters until then.
     */
    Setting.PageMode pageMode = Setting.PageMode.V_Slide;

    private long userId;

    /**
     * Display-setting, annotation and reload calls iterate this list, so they reach only the
     * fragments it holds, not every pager page.
     */
    public List<EPUBReaderFragment> EPUBReaderFragments = new ArrayList<>();

    private Epub3Book epub3Book;
    private String path;
    private int resId;
    private ProgressDialog progressDialog;
    /**
     * Kept so onDestroy can unsubscribe and stop the load callback from running against a
     * destroyed activity.
     */
    private Subscription loadSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //设置window
        requestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);

        // Tints the status bar with the app colour; this is set up before super.onCreate and the
        // content view.
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.statusBar);

        super.onCreate(savedInstanceState);

        //获取页面模式
        pageMode = Setting.getInstance().getPageMode();

        // Both layouts expose a view with id viewpager, but of different classes, so the layout
        // and the cast further down must agree with pageMode.
        setContentView(pageMode == Setting.PageMode.V_Slide ? R.layout.activity_readbook : R.layout.activity_readbook2);
        // Overriding show() forces the dialog to be non-cancelable on every show, including its
        // later reuse as the closing dialog in onBackPressed.
        progressDialog = new ProgressDialog(this) {
            @Override
            public void show() {
                setCancelable(false);
                super.show();
            }
        };
        progressDialog.setMessage("加载中");

        userId = HelperUtils.getUserId();

        //监听翻页
        ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

            // Index of the previously selected page; starting at -1 means the first selection has
            // no page to pause.
            int lastPosition = -1;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Runs for every page change, including the jump to the saved page once the
                // adapter is set.
                Log.d(TAG, "onPageSelected=" + position);

                //保存翻页页码
                SPUtils.put(ReadBookActivity.this, userId + "_" + epub3Book.getBookId() + "_pagerIndex", position);

                //预加载当前页的前后两页
                if (viewPager != null) {
                    PagerAdapter pagerAdapter = viewPager.getAdapter();
                    // instantiateItem returns the fragment the adapter already holds for that
                    // position, or creates it, so this does not add a duplicate page.
                    EPUBReaderFragment epubReaderFragment = (EPUBReaderFragment) viewPager.getAdapter().instantiateItem(viewPager, position);
                    epubReaderFragment.onShow();//当前页

                    // Guards the edges: on page 0 there is no previous page, and on the last page
                    // the position + 1 check below skips the next page.
                    if (position - 1 >= 0) {
                        epubReaderFragment = (EPUBReaderFragment) pagerAdapter.instantiateItem(viewPager, position - 1);
                        // The previous page is scrolled to its bottom so swiping back lands at its
                        // end; the next page below is reset to its top.
                        epubReaderFragment.toBottom();//向前预加载
                    }
                    if (position + 1 < pagerAdapter.getCount()) {
                        epubReaderFragment = (EPUBReaderFragment) pagerAdapter.instantiateItem(viewPager, position + 1);
                        epubReaderFragment.toTop();//向后预加载
                    }
                    // Pauses the page that was left. With a count of 10 and lastPosition 4, page 4
                    // is paused; the range check skips it when the count has shrunk below it.
                    if (lastPosition >= 0 && lastPosition < viewPager.getAdapter().getCount()) {
                        epubReaderFragment = (EPUBReaderFragment) viewPager.getAdapter().instantiateItem(viewPager, lastPosition);
                        epubReaderFragment.pauseWebview();
                    }
                } else {
                    // Horizontal mode resolves the current, neighbouring and previous fragments
                    // the same way, but only onShow and pauseWebview are called here.
                    PagerAdapter pagerAdapter = viewPager2.getAdapter();
                    EPUBReaderFragment epubReaderFragment = (EPUBReaderFragment) viewPager2.getAdapter().instantiateItem(viewPager2, position);
                    epubReaderFragment.onShow();//当前页

                    if (position - 1 >= 0) {
                        epubReaderFragment = (EPUBReaderFragment) pagerAdapter.instantiateItem(viewPager2, position - 1);
                    }
                    if (position + 1 < pagerAdapter.getCount()) {
                        epubReaderFragment = (EPUBReaderFragment) pagerAdapter.instantiateItem(viewPager2, position + 1);
                    }
                    if (lastPosition >= 0 && lastPosition < viewPager2.getAdapter().getCount()) {
                        epubReaderFragment = (EPUBReaderFragment) viewPager2.getAdapter().instantiateItem(viewPager2, lastPosition);
                        epubReaderFragment.pauseWebview();
                    }
                }

                lastPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };

        //上下滑动
        if (pageMode == Setting.PageMode.V_Slide) {
            viewPager = (VerticalViewPager) findViewById(R.id.viewpager);
            //预加载两页
            viewPager.setOffscreenPageLimit(2);
            // The same listener object serves both modes, so its lastPosition is shared state for
            // whichever pager exists.
            viewPager.setOnPageChangeListener(onPageChangeListener);

        } else {
            //左右滑动
            viewPager2 = (ViewPager) findViewById(R.id.viewpager);
            //预加载两页
            viewPager2.setOffscreenPageLimit(2);
            viewPager2.setOnPageChangeListener(onPageChangeListener);
        }


        // Assumes the launching intent carries a data URI; its path is the book file and is reused
        // on back press to close it.
        path = getIntent().getData().getPath();
        //用于关联
        resId = getIntent().getIntExtra(RES_ID, -1);
        // Loading is asynchronous, so the menu panel and guide below are set up before the book
        // and the adapter exist.
        openBook(path);

        //实例化弹出窗
        menuPanelFragment = new MenuPanelFragment();
        // The panel is added with replace, so an existing fragment in that container is swapped
        // for this one.
        getSupportFragmentManager().beginTransaction().replace(R.id.flyt_menu, menuPanelFragment, getString(R.string.MenuPanelFragment)).commit();
        showGuide2();
    }

    @Override
    public void close(boolean isShowGuide) {
        // Callback from a guide fragment being closed; on pad or phone, and only when asked, it
        // chains to guide 3 if its stored count is below 1.
        int platformType = Platform.getPlatformType(this);

        if (platformType == Platform.PLATFORM_PAD || Platform.PLATFORM_PHONE == platformType) {
            if (isShowGuide) {
                int counts = Platform.getGuide3Counts(this);

                //引导页3只需要提示一次，
                if (counts < 1) {
                    GuideFragment.newIntance(R.layout.layout_guide3).show(getSupportFragmentManager(), "");
                }
            }
        }
    }

    /**
     * 显示引导页2
     */
    private void showGuide2() {
        // Guide 2 is shown only on pad or phone platforms and only while its stored count is below
        // 1.
        int platformType = Platform.getPlatformType(this);
        //区分平台
        if (platformType == Platform.PLATFORM_PAD || Platform.PLATFORM_PHONE == platformType) {
            int counts = Platform.getGuide2Counts(this);

            //引导页2只需要提示一次，
            if (counts < 1) {
                GuideFragment.newIntance(R.layout.layout_guide2).show(getSupportFragmentManager(), "");
            }
        }
    }

    /**
     * 打开epub3文件
     */
    public void openBook(String path) {
        // The dialog is dismissed in the callback on both success and failure, so the user cannot
        // interact until loading ends.
        progressDialog.show();

        // Parses the book on the IO scheduler, extracting into the cache directory, and delivers
        // the result on the main thread where views may be touched.
        loadSubscription = Observable.just(path).flatMap(new Func1<String, Observable<Epub3Book>>() {
            @Override
            public Observable<Epub3Book> call(String zipPath) {
                Log.d(TAG, "打开电子书：" + zipPath);
                Epub3Book epub3Book = Epub3Book.readEpub(zipPath, getCacheDir().getPath());
                return Observable.just(epub3Book);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Epub3Book>() {
            @Override
            public void call(Epub3Book epub3Book) {
                // A null result means the book could not be read: the user is told, and the
                // activity finishes without setting an adapter.
                if (epub3Book == null) {
                    Toast.makeText(ReadBookActivity.this, "无法打开该电子书", Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                    finish();
                } else {
                    ReadBookActivity.this.epub3Book = epub3Book;
                    // The book id is the link id as a string, for example "42"; without the extra
                    // it becomes "-1", so such books share one saved-page key.
                    epub3Book.setBookId(String.valueOf(resId));

                    //适配器
                    PagerAdapter pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
                        // FragmentPagerAdapter creates each fragment once per position through
                        // getItem; later visits reuse the one held by the fragment manager.
                        @Override
                        public Fragment getItem(int position) {
                            // Position maps one-to-one onto the spine list, so page 3 renders the
                            // fourth spine reference with its resource id and path.
                            Epub3Book.SpineReferenceWrap spineReferenceWrap = (Epub3Book.SpineReferenceWrap) ReadBookActivity.this.epub3Book.getSpineReferenceWraps().get(position);
                            return EPUBReaderFragment.newInstance(position, ReadBookActivity.this.epub3Book.getBookId(), spineReferenceWrap.spineReference.getResourceId(), spineReferenceWrap.path);
                        }

                        @Override
                        public int getCount() {
                            // Returns 0 before a book is set, which keeps the pager empty rather
                            // than failing.
                            return ReadBookActivity.this.epub3Book == null ? 0 : ReadBookActivity.this.epub3Book.getSpineReferenceWraps().size();
                        }
                    };

                    if (viewPager != null) {
                        // The saved index is read only after the adapter is set; with user 7 and
                        // book "42" the key is "7_42_pagerIndex", defaulting to page 0.
                        viewPager.setAdapter(pagerAdapter);

                        //跳到上次阅读的页码
                        viewPager.setCurrentItem((Integer) SPUtils.get(ReadBookActivity.this, userId + "_" + epub3Book.getBookId() + "_pagerIndex", 0));
                    } else {
                        viewPager2.setAdapter(pagerAdapter);

                        //跳到上次阅读的页码
                        viewPager2.setCurrentItem((Integer) SPUtils.get(ReadBookActivity.this, userId + "_" + epub3Book.getBookId() + "_pagerIndex", 0));
                    }

                    // The dialog is dismissed here on success. On failure it is dismissed before
                    // the activity finishes.
                    progressDialog.dismiss();
                }
            }
        });
    }

    @Override
    public int getIndex() {
        // Same result as getCurrentItem, exposed through the menu-panel callback interface.
        return viewPager != null ? viewPager.getCurrentItem() : viewPager2.getCurrentItem();
    }

    @Override
    public boolean jump(String className, String title) {
        // Opens a generic container screen that is given a class name and title to display.
        Intent intent = new Intent(this, ContainerActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("className", className);
        startActivity(intent);

        return true;
    }

    @Override
    public boolean back() {
        finish();
        return true;
    }

    @Override
    public boolean changeWordSize(int size) {
        // The setting is pushed to each fragment in EPUBReaderFragments; each method here reports
        // true regardless of what the fragments do.
        for (EPUBReaderFragment epubReaderFragment : EPUBReaderFragments) {
            epubReaderFragment.changeWordSize(size);
        }

        return true;
    }

    @Override
    public boolean changeFont(String font) {
        for (EPUBReaderFragment epubReaderFragment : EPUBReaderFragments) {
            epubReaderFragment.changeFont(font);
        }

        return true;
    }

    @Override
    public boolean changeBackground(int color) {
        for (EPUBReaderFragment epubReaderFragment : EPUBReaderFragments) {
            epubReaderFragment.changeBackground(color);
        }

        return true;
    }

    @Override
    public boolean changePageMode(Setting.PageMode pageMode) {
        for (EPUBReaderFragment epubReaderFragment : EPUBReaderFragments) {
            epubReaderFragment.changePageMode(pageMode);
        }

        return true;
    }

    @Override
    public boolean changeLight(int progress) {

        //0-255
        progress = progress <= 1 ? 1 : progress;

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = Float.valueOf(progress / 255f);
        getWindow().setAttributes(lp);

        return true;
    }

    /**
     * Page index and fragment that speech was last started on; -1 means no reading has started.
     */
    int mSpeakingPosition = -1;
    EPUBReaderFragment mSpeakingFragment;

    public boolean backSpeakingFragment() {
        // Returns false when nothing is being read, the reader is already on the reading page, or
        // that page is beyond the current count.
        if (mSpeakingPosition == -1 || getCurrentItem() == mSpeakingPosition || getCount() <= mSpeakingPosition) {
            return false;
        }

        Log.d("JavaCallback", "Activity == backSpeakingFragment");
        //从当前页回到朗读页
        setCurrentItem(mSpeakingPosition);

        return true;
    }

    /**
     * 往后播放下一页面
     */
    public void speakNextFragment() {
        // Ends reading when none is active or there is no next page; with 10 pages and reading at
        // index 9, 10 <= 10 stops and toggles the menu panel.
        if (mSpeakingPosition == -1 || getCount() <= mSpeakingPosition + 1) {
            //结束朗读
            setSpeakState(false);
            toggleMenuPanel();
            return;
        }

        Log.d("JavaCallback", "Activity == speakNextFragment");
        // The pager is moved first so that soundReading records the new current page and fragment
        // as the reading target.
        setCurrentItem(mSpeakingPosition + 1);
        soundReading();
    }

    @Override
    public boolean soundReading() {
        // Speech needs a network connection; without one a toast is shown and nothing is recorded.
        if (!HelperUtils.isContectNetwork(this)) {
            Toast.makeText(this, R.string.networkErr, Toast.LENGTH_LONG).show();
            return false;
        }

        //记录朗读的Fragment
        mSpeakingFragment = getCurrentFragment();
        //记录朗读页码
        mSpeakingPosition = getCurrentItem();

        return mSpeakingFragment.soundReading();
    }

    @Override
    public boolean speakPaused() {
        if (!HelperUtils.isContectNetwork(this)) {
            Toast.makeText(this, R.string.networkErr, Toast.LENGTH_LONG).show();
            return false;
        }

        // Pause, resume and stop act on the fragment recorded when reading started, not the page
        // now visible, and return false if none was recorded.
        return mSpeakingFragment != null ? mSpeakingFragment.speakPaused() : false;
    }

    @Override
    public boolean speakResumed() {
        if (!HelperUtils.isContectNetwork(this)) {
            Toast.makeText(this, R.string.networkErr, Toast.LENGTH_LONG).show();
            return false;
        }

        return mSpeakingFragment != null ? mSpeakingFragment.speakResumed() : false;
    }

    @Override
    public boolean speakStop() {
        return mSpeakingFragment != null ? mSpeakingFragment.speakStop() : false;
    }

    @Override
    public boolean bookMark() {
        //返回值不起作用
        getCurrentFragment().bookMark();
        return true;
    }

    @Override
    public void comment() {
        // A negative resId means the intent had no link extra, so the comment screen has no
        // target.
        if (resId < 0) {
            Toast.makeText(ReadBookActivity.this, "缺失关联、无法跳转到评论", Toast.LENGTH_LONG).show();
        } else {
            // The client may return null for an unsupported feature, which is reported as under
            // development.
            Intent intent = Setting.getInstance().getClient().bookCommentIntent(this, resId);
            if (intent == null) {
                Toast.makeText(this, getString(R.string.underDevelopment), Toast.LENGTH_LONG).show();
            } else {
                startActivity(intent);
            }
        }
    }

    @Override
    public void question() {
        if (resId < 0) {
            Toast.makeText(ReadBookActivity.this, "缺失关联、无法跳转到提问", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = Setting.getInstance().getClient().bookQuestionIntent(this, resId);
            if (intent == null) {
                Toast.makeText(this, getString(R.string.underDevelopment), Toast.LENGTH_LONG).show();
            } else {
                startActivity(intent);
            }
        }
    }

    @Override
    public Epub3Book getEpub3Book() {
        return epub3Book;
    }

    @Override
    public long getUserId_2() {
        return userId;
    }

    @Override
    public void jumpToc(String page_id) {
        // Moves the pager to the spine index of the given page id; the fragment there loads its
        // own content.
        setCurrentItem(epub3Book.getSpineReferenceWrap(page_id).index);
    }

    @Override
    public void search(String word) {
        getCurrentFragment().search(word);
    }

    @Override
    public void locationSearch(String word, int index) {
        getCurrentFragment().locationSearch(word, index);
    }

    @Override
    public void locationHighlight(String page_id, String id) {
        // If a fragment for the page is in the list it is pointed at the highlight directly;
        // otherwise the target is stored by page id for later, and the pager moves in either case.
        boolean location = false;
        for (EPUBReaderFragment epubReaderFragment : EPUBReaderFragments) {
            if (page_id.equals(epubReaderFragment.page_id)) {
                epubReaderFragment.locationHighlight(id);
                location = true;
                break;
            }
        }

        if (!location) {
            // Keyed by page id, so a second request for the same page replaces the earlier target.
            locationHighlightStack.put(page_id, id);
        }

        setCurrentItem(epub3Book.getSpineReferenceWrap(page_id).index);
    }

    @Override
    public void locationAttachment(String page_id, String id) {
        boolean location = false;
        for (EPUBReaderFragment epubReaderFragment : EPUBReaderFragments) {
            if (page_id.equals(epubReaderFragment.page_id)) {
                epubReaderFragment.locationAttachment(id);
                location = true;
                break;
            }
        }

        if (!location) {
            locationAttachmentStack.put(page_id, id);
        }

        setCurrentItem(epub3Book.getSpineReferenceWrap(page_id).index);
    }

    @Override
    public void locationBookmark(String page_id, String selection) {
        boolean location = false;
        for (EPUBReaderFragment epubReaderFragment : EPUBReaderFragments) {
            if (page_id.equals(epubReaderFragment.page_id)) {
                epubReaderFragment.locationBookmark(selection);
                location = true;
                break;
            }
        }

        if (!location) {
            locationBookmarkStack.put(page_id, selection);
        }

        setCurrentItem(epub3Book.getSpineReferenceWrap(page_id).index);
    }

    @Override
    public void deleteHighlight(Highlight highlight) {
        // Only the first fragment with a matching page id is updated; if none is in the list, the
        // deletion reaches no page here.
        for (EPUBReaderFragment epubReaderFragment : EPUBReaderFragments) {
            if (highlight.page_id().equals(epubReaderFragment.page_id)) {
                epubReaderFragment.deleteHighlight(highlight);
                break;
            }
        }
    }

    @Override
    public void deleteAttachment(Comment comment) {
        for (EPUBReaderFragment epubReaderFragment : EPUBReaderFragments) {
            if (comment.page_id().equals(epubReaderFragment.page_id)) {
                epubReaderFragment.deleteAttachment(comment);
                break;
            }
        }
    }

    @Override
    public void deleteBookmark(Bookmark bookmark) {
        for (EPUBReaderFragment epubReaderFragment : EPUBReaderFragments) {
            if (bookmark.page_id().equals(epubReaderFragment.page_id)) {
                epubReaderFragment.deleteBookmark(bookmark);
                break;
            }
        }
    }

    /**
     * Pending jump targets by page id for pages whose fragment was not in EPUBReaderFragments when
     * the jump was requested.
     */
    public Map<String, String> locationHighlightStack = new HashMap<>();
    public Map<String, String> locationAttachmentStack = new HashMap<>();
    public Map<String, String> locationBookmarkStack = new HashMap<>();

    /**
     * 弹出窗
     */
    MenuPanelFragment menuPanelFragment;

    /**
     * 设置语音朗读状态
     */
    public void setSpeakState(boolean state) {
        // Null-checked because speech callbacks may arrive when the panel is not set.
        if (menuPanelFragment != null) {
            menuPanelFragment.setSoundState(state);
        }
    }

    /**
     * 切换弹出窗显隐
     */
    public void toggleMenuPanel() {
        // Unlike setSpeakState, these panel methods assume onCreate has already created the panel.
        if (!menuPanelFragment.isShowing()) {
            menuPanelFragment.show();
        } else {
            menuPanelFragment.dismiss();
        }
    }

    /**
     * 显示弹出窗
     */
    public void showMenuPanel() {
        menuPanelFragment.show();
    }

    /**
     * 隐藏弹出窗
     */
    public void dismissMenuPanel() {
        menuPanelFragment.dismiss();
    }

    public void reloadComment() {
        // Reload requests reach only the fragments held in EPUBReaderFragments.
        for (EPUBReaderFragment epubReaderFragment : EPUBReaderFragments) {
            epubReaderFragment.reloadComment();
        }
    }

    public void reloadHighlight() {
        for (EPUBReaderFragment epubReaderFragment : EPUBReaderFragments) {
            epubReaderFragment.reloadHighlight();
        }
    }

    public int getCount() {
        // Reads the count from whichever pager the page mode created; after a failed load the
        // activity is finishing.
        return viewPager != null ? viewPager.getAdapter().getCount() : viewPager2.getAdapter().getCount();
    }

    public void setCurrentItem(int index) {
        if (viewPager != null) {
            viewPager.setCurrentItem(index);
        } else {
            viewPager2.setCurrentItem(index);
        }
    }

    public int getCurrentItem() {
        return viewPager != null ? viewPager.getCurrentItem() : viewPager2.getCurrentItem();
    }

    public EPUBReaderFragment getCurrentFragment() {
        // Resolves the visible page's fragment through the adapter, creating it if the adapter
        // does not hold it yet.
        return viewPager != null ? (EPUBReaderFragment) viewPager.getAdapter().instantiateItem(viewPager, viewPager.getCurrentItem()) : (EPUBReaderFragment) viewPager2.getAdapter().instantiateItem(viewPager2, viewPager2.getCurrentItem());
    }

    @Nullable
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        // These action-mode and menu hooks only log and then delegate, leaving the platform
        // behaviour unchanged.
        Log.d(TAG, "startActionMode");
        return super.startActionMode(callback);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "onCreateOptionsMenu");
        return super.onCreateOptionsMenu(menu);
    }

    @Nullable
    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        Log.d(TAG, "onWindowStartingActionMode");
        return super.onWindowStartingActionMode(callback);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        Log.d(TAG, "onActionModeStarted");
        super.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        Log.d(TAG, "onActionModeFinished");
        super.onActionModeFinished(mode);
    }

    public static final String TAG = "ReadBookActivity";

    @Override
    protected void onDestroy() {
        // Stops a book load still in progress so its callback does not show toasts or set adapters
        // after destruction.
        if (loadSubscription != null) {
            loadSubscription.unsubscribe();
        }
        super.onDestroy();

    }

    @Override
    public void onBackPressed() {
        // Dismisses the loading dialog if it is still up, then reuses the same non-cancelable
        // dialog with a closing message.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog.setMessage("关闭中");
        progressDialog.show();

        // Closes the opened book file on the IO scheduler; the activity finishes on the main
        // thread whether closing completes or fails, so back always exits.
        Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                HelperUtils.closeOptimizedEpub(path);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Void>() {
            @Override
            public void onCompleted() {
                progressDialog.dismiss();
                finish();
            }

            @Override
            public void onError(Throwable e) {
                progressDialog.dismiss();
                finish();
            }

            @Override
            public void onNext(Void aVoid) {

            }
        });
    }
}
