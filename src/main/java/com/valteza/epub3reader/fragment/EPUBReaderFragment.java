/*
 * Shows one spine page of an EPUB book in a WebView and links it to the page's JavaScript in both
 * directions. readBook reads the page's HTML file, inserts an asset script just before its head
 * close tag and loads it with the file's folder as base URL. The page script then calls into
 * JavaCallback to position menus, restore markers and save comments, highlights and bookmarks in
 * the shared SQLite database. Java drives the script through javascript: URLs. load_token is
 * renewed on each readBook, so async results from an older load are dropped. Actions queued before
 * loading finishes run when onload reaches its "end" step.
 */
package com.valteza.epub3reader.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bossturban.webviewmarker.TextSelectionSupport;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SynthesizerListener;
import com.squareup.sqlbrite.BriteDatabase;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.epub3reader.Epub3Book;
import com.valteza.epub3reader.Platform;
import com.valteza.epub3reader.R;
import com.valteza.epub3reader.Setting;
import com.valteza.epub3reader.activity.ContainerActivity;
import com.valteza.epub3reader.activity.MyDialog;
import com.valteza.epub3reader.activity.ReadBookActivity;
import com.valteza.epub3reader.db.Attachment;
import com.valteza.epub3reader.db.Bookmark;
import com.valteza.epub3reader.db.Comment;
import com.valteza.epub3reader.db.Db;
import com.valteza.epub3reader.db.Highlight;
import com.valteza.epub3reader.db.MySQLiteManager;
import com.valteza.epub3reader.utils.HelperUtils;
import com.valteza.epub3reader.utils.OnlineSpeech;
import com.valteza.epub3reader.view.MyWebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import nl.siegmann.epublib.util.IOUtil;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 * Use the {@link EPUBReaderFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class EPUBReaderFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {

    public static final String TAG = "EPUBReaderFragment";

    /**
     * Request code used when an annotation editor is launched with startActivityForResult;
     * onActivityResult acts only on results carrying this code together with RESULT_OK.
     */
    public static final int COMMENT_REQUEST_CODE = 1100;

    /**
     * Argument bundle keys: newInstance writes them and onCreate reads them back, so the values
     * survive when the framework recreates the fragment.
     */
    private static final String INDEX = "index";
    private static final String BOOK_ID = "book_id";
    private static final String PAGE_ID = "page_id";
    private static final String HREF = "href";

    /**
     * index is the zero-based spine position, shown as index + 1 in the footer. href is the
     * filesystem path of the page's HTML file. book_id and page_id key every database query and
     * pending-location lookup.
     */
    public int index;
    public String book_id;
    public String page_id;
    public String href;
    /**
     * Filled by the page script through allImage; a tap on an image opens the gallery at the
     * position of the tapped URL in this array.
     */
    public String[] imageUrls;

    private MyWebView mWebView;
    private TextSelectionSupport mTextSelectionSupport;

    private SeekBar seekBar;

    private TextView tv_top;
    private TextView tv_bottom;
    /**
     * Chosen in onCreateView from the SDK level: true only on API 19 and below. In that case the
     * TextSelectionSupport library drives selection; otherwise MyWebView's selection controller
     * does.
     */
    private boolean useTextSelectionSupport = false;

    /**
     * False from the start of readBook until onload's "end" step, or until a failed read shows the
     * notice page. pauseWebview, toTop and toBottom check it before talking to the script.
     */
    private boolean loaded = false;
    /**
     * Set true in onDestroyView and false again in onCreateView; onload does nothing while it is
     * true, so a late script callback can't touch a destroyed WebView.
     */
    private boolean destroyView = false;
    /**
     * Scroll actions requested before the page finished loading; drained from last to first and
     * removed in onload's "end" step.
     */
    private List<Runnable> runnableList = new ArrayList<>();

    /**
     * Subscription created by the latest onload; readBook unsubscribes it if still live before
     * starting a new load.
     */
    Subscription load_subscription;
    /**
     * A fresh random UUID on each readBook. Observers copy it when they subscribe and discard
     * their results if it has changed since, which marks them as leftovers of a previous load.
     */
    String load_token = "";

    /**
     * 选中文字了菜单视图
     */
    private View panel;


    /**
     * 高亮长按菜单视图
     */
    private View highlightPanel;

    /**
     * Maps an annotation button id to the fragment class that ContainerActivity hosts as the
     * editor for that kind of comment; used with titles in editComment and
     * returnCanAddAttachmentResult.
     */
    static SparseArray<String> classNames = new SparseArray<>();

    static {
        classNames.put(R.id.audio, AudioCommentFragment.class.getName());
        classNames.put(R.id.note, WordCommentFragment.class.getName());
        classNames.put(R.id.scrawl, FabricCommentFragment.class.getName());
        classNames.put(R.id.image, ImageCommentFragment.class.getName());
    }

    /**
     * Maps a button id to the stored comment type string handed to the preview dialog; editComment
     * maps the same strings back to button ids with a switch.
     */
    static SparseArray<String> commentTypes;

    static {
        commentTypes = new SparseArray<>();
        commentTypes.put(R.id.audio, "TYPE_AUDIO");
        commentTypes.put(R.id.note, "TYPE_NOTE");
        commentTypes.put(R.id.scrawl, "TYPE_SCRAWL");
        commentTypes.put(R.id.image, "TYPE_IMAGE");
    }

    /**
     * String resource ids used as the editor screen title, keyed by the same button ids as
     * classNames.
     */
    static SparseIntArray titles;

    static {
        titles = new SparseIntArray();
        titles.put(R.id.audio, R.string.menu_audio);
        titles.put(R.id.note, R.string.menu_note);
        titles.put(R.id.scrawl, R.string.menu_scrawl);
        titles.put(R.id.image, R.string.menu_image);
    }

    /**
     * 当前被选中文字
     */
    private String content;

    /**
     * Shared BriteDatabase from MySQLiteManager, fetched in onCreate; every comment, highlight and
     * bookmark read and write goes through it.
     */
    private BriteDatabase db;

    /**
     * Pairs each colour button in the highlight panel with an entry of Setting.HIGHLIGHT_STYLES,
     * by position 0 to 4.
     */
    static SparseArray<String> highlightStyles;

    static {
        highlightStyles = new SparseArray<>();
        highlightStyles.put(R.id.green, Setting.HIGHLIGHT_STYLES[0]);
        highlightStyles.put(R.id.yellow, Setting.HIGHLIGHT_STYLES[1]);
        highlightStyles.put(R.id.purple, Setting.HIGHLIGHT_STYLES[2]);
        highlightStyles.put(R.id.orange, Setting.HIGHLIGHT_STYLES[3]);
        highlightStyles.put(R.id.underline, Setting.HIGHLIGHT_STYLES[4]);
    }

    private View contentView;

    /**
     * Watches touches on the selection panel's horizontal scroller so the scroll arrows can be
     * refreshed after a fling.
     */
    private GestureDetectorCompat mPanelDetector;
    /**
     * Decides which scroll arrows the selection panel shows. It is posted right after the panel is
     * added, so the scroll checks see the laid-out width.
     */
    private Runnable init_panel_jt;
    private long userId;
    /**
     * Comment type to CSS class passed to the addAttachment script. A type with no entry yields
     * null, which string concatenation writes out as the word null.
     */
    static Map<String, String> cssClassNames;

    static {
        cssClassNames = new HashMap<>();
        cssClassNames.put("TYPE_NOTE", "annotate-text");
        cssClassNames.put("TYPE_AUDIO", "annotate-record");
        cssClassNames.put("TYPE_SCRAWL", "annotate-draw");
        cssClassNames.put("TYPE_IMAGE", "annotate-photo");
    }

    /**
     * Multiplies value by the display density through TypedValue with COMPLEX_UNIT_DIP. At density
     * 2.0, 50 becomes 100. Script coordinates pass through this before being used as view
     * positions inside the WebView.
     */
    public float px2dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Packs the four values into the arguments bundle rather than fields, so a recreated instance
     * gets them back in onCreate.
     */
    public static EPUBReaderFragment newInstance(int index, String book_id, String page_id, String href) {
        EPUBReaderFragment fragment = new EPUBReaderFragment();
        Bundle args = new Bundle();
        args.putInt(INDEX, index);
        args.putString(BOOK_ID, book_id);
        args.putString(PAGE_ID, page_id);
        args.putString(HREF, href);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment; state comes
     * from the arguments instead.
     */
    public EPUBReaderFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null only when the fragment was built without newInstance; the fields then
        // keep their defaults.
        if (getArguments() != null) {
            index = getArguments().getInt(INDEX);
            book_id = getArguments().getString(BOOK_ID);
            page_id = getArguments().getString(PAGE_ID);
            href = getArguments().getString(HREF);
        }
        db = MySQLiteManager.getInstance().getBriteDatabase();
        // userId is read once here and used as a string filter in every per-user query.
        userId = HelperUtils.getUserId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, String.format("onCreateView();index=%s;page_id=%s;hashCode=%s", index, page_id, hashCode()));
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        contentView = inflater.inflate(R.layout.fragment_epubreader, container, false);

        tv_top = (TextView) contentView.findViewById(R.id.tv_top);
        tv_bottom = (TextView) contentView.findViewById(R.id.tv_bottom);

        mWebView = (MyWebView) contentView.findViewById(R.id.webView);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);

        seekBar = (SeekBar) contentView.findViewById(R.id.seekBar);
        // The seek bar is handed to MyWebView, which owns whatever it does with it.
        mWebView.setSeekBar(seekBar);

        // 选中文字了菜单
        panel = inflater.inflate(R.layout.menu_forselectedtext, null);
        // The panel and each of its buttons route clicks to onClick, which dispatches on the view
        // id.
        panel.setOnClickListener(this);
        panel.findViewById(R.id.baike).setOnClickListener(this);
        panel.findViewById(R.id.highlight).setOnClickListener(this);
        panel.findViewById(R.id.copy).setOnClickListener(this);
        panel.findViewById(R.id.scrawl).setOnClickListener(this);
        panel.findViewById(R.id.audio).setOnClickListener(this);
        panel.findViewById(R.id.note).setOnClickListener(this);
        panel.findViewById(R.id.image).setOnClickListener(this);
        panel.findViewById(R.id.search).setOnClickListener(this);
        panel.findViewById(R.id.share).setOnClickListener(this);

        // Only when the menu_open string resource equals "true" are the highlight, scrawl, audio
        // and image buttons and their separators made visible; otherwise they keep the visibility
        // set in the layout.
        if ("true".equals(getString(R.string.menu_open))) {
            int[] ids = {
                    R.id.highlight,
                    R.id.scrawl,
                    R.id.audio,
                    R.id.image,
                    R.id.highlight_line,
                    R.id.scrawl_line,
                    R.id.audio_line,
                    R.id.image_line
            };
            for (int id : ids) {
                panel.findViewById(id).setVisibility(View.VISIBLE);
            }
        }

        // The two arrow buttons scroll the panel's row by 60 pixels per click in onClick.
        int[] ids = {
                R.id.left_j,
                R.id.right_j
        };
        for (int id : ids) {
            panel.findViewById(id).setOnClickListener(this);
        }

        // After a fling, shows each arrow only in a direction the row can still scroll. It does
        // this only when left_j_fg is not GONE, meaning init_panel_jt found the row scrollable.
        mPanelDetector = new GestureDetectorCompat(getActivity(), new GestureDetector
                .SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float
                    velocityY) {
                // canScrollHorizontally exists only from API 14 (Ice Cream Sandwich), so older
                // devices skip the arrow update.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES
                        .ICE_CREAM_SANDWICH) {
                    return super.onFling(e1, e2, velocityX, velocityY);
                }
                if (panel.findViewById(R.id.left_j_fg).getVisibility() != View.GONE) {
                    boolean canLeft = ((HorizontalScrollView) panel.findViewById(R.id.panel))
                            .canScrollHorizontally(-1);
                    boolean canRight = ((HorizontalScrollView) panel.findViewById(R.id.panel))
                            .canScrollHorizontally(1);
                    panel.findViewById(R.id.left_j).setVisibility(canLeft ? View.VISIBLE : View
                            .INVISIBLE);
                    panel.findViewById(R.id.right_j).setVisibility(canRight ? View.VISIBLE :
                            View.INVISIBLE);
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        });
        // Every touch goes to the fling detector. Returning true only for ACTION_DOWN consumes the
        // down event before the scroll view's own handler, while later events still reach it.
        panel.findViewById(R.id.panel).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mPanelDetector.onTouchEvent(event);
                return event.getAction() == MotionEvent.ACTION_DOWN;
            }
        });
        // If the row can scroll either way, both arrow areas are shown and only one arrow: the
        // left one when scrolling left is possible, otherwise the right. If the row fits, all four
        // views are set GONE, which also disables the fling and click arrow logic that checks
        // left_j_fg.
        init_panel_jt = new Runnable() {
            @Override
            public void run() {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES
                        .ICE_CREAM_SANDWICH) {
                    return;
                }
                boolean canLeft = ((HorizontalScrollView) panel.findViewById(R.id.panel))
                        .canScrollHorizontally(-1);
                boolean canRight = ((HorizontalScrollView) panel.findViewById(R.id.panel))
                        .canScrollHorizontally(1);
                if (canLeft || canRight) {
                    panel.findViewById(R.id.left_j_fg).setVisibility(View.VISIBLE);
                    panel.findViewById(R.id.right_j_fg).setVisibility(View.VISIBLE);
                    panel.findViewById(R.id.left_j).setVisibility(View.INVISIBLE);
                    panel.findViewById(R.id.right_j).setVisibility(View.INVISIBLE);
                    if (canLeft) {
                        panel.findViewById(R.id.left_j).setVisibility(View.VISIBLE);
                    } else {
                        panel.findViewById(R.id.right_j).setVisibility(View.VISIBLE);
                    }
                } else {
                    panel.findViewById(R.id.left_j).setVisibility(View.GONE);
                    panel.findViewById(R.id.left_j_fg).setVisibility(View.GONE);
                    panel.findViewById(R.id.right_j_fg).setVisibility(View.GONE);
                    panel.findViewById(R.id.right_j).setVisibility(View.GONE);
                }
            }
        };

        // 高亮长按菜单
        highlightPanel = inflater.inflate(R.layout.menu_highlight_panel, null);
        // Each colour button and delete go to onClick; they act on the highlight whose id
        // initHighlightPanel stores in the panel's tag.
        highlightPanel.findViewById(R.id.green).setOnClickListener(this);
        highlightPanel.findViewById(R.id.yellow).setOnClickListener(this);
        highlightPanel.findViewById(R.id.purple).setOnClickListener(this);
        highlightPanel.findViewById(R.id.orange).setOnClickListener(this);
        highlightPanel.findViewById(R.id.underline).setOnClickListener(this);
        highlightPanel.findViewById(R.id.delete).setOnClickListener(this);
        // Adding and at once removing the panel leaves it holding layout params generated by the
        // WebView. initHighlightPanel later casts them to AbsoluteLayout.LayoutParams.
        mWebView.addView(highlightPanel);
        mWebView.removeView(highlightPanel);

        WebSettings webSettings = mWebView.getSettings();
        // JavaScript must be on: every Java-to-page action is a javascript: URL and every
        // page-to-Java action goes through the bound interfaces.
        webSettings.setJavaScriptEnabled(true);

        // 设置是否支持访问文件？
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        // Database and DOM storage are enabled for the page script; media may start without a user
        // gesture.
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        mWebView.getSettings().setUseWideViewPort(true);

        // Above API 19 MyWebView's own selection controller shows the panel; on API 19 and below
        // the TextSelectionSupport library is attached further down.
        if (android.os.Build.VERSION.SDK_INT > 19) {
            useTextSelectionSupport = false;
        } else {
            useTextSelectionSupport = true;
        }
        Log.d(TAG, "useTextSelectionSupport=" + useTextSelectionSupport);
        // Kill default text selection controller

        mWebView.setSelectionController(new MyWebView.SelectionController() {
            // Used only when the library is off. Adds the panel to the WebView and posts the arrow
            // check for after layout. Asks the script to report the selection bounds, which come
            // back through JavaCallback.initPanel. Then closes the activity's reading menu.
            @Override
            public void showSelectionController() {
                if (!useTextSelectionSupport) {
                    mWebView.addView(panel);
                    panel.post(init_panel_jt);
                    mWebView.loadUrl("javascript:initPanel();");
                    ((ReadBookActivity) getActivity()).dismissMenuPanel();
                }
            }

            @Override
            public void dismissSelectionController() {
                if (!useTextSelectionSupport) {
                    // The panel is detached from the WebView but kept, so the next selection adds
                    // the same instance again.
                    mWebView.removeView(panel);
                }
            }
        });

        // The library path repeats the same steps and also switches MyWebView into edit mode;
        // onClick checks that mode to ignore taps on the page while text is being selected.
        if (useTextSelectionSupport) {
            mTextSelectionSupport = TextSelectionSupport.support(getActivity(), mWebView);
            mTextSelectionSupport.setSelectionListener(new TextSelectionSupport
                    .SelectionListener() {
                @Override
                public void startSelection() {
                    mWebView.edit(true);
                    mWebView.addView(panel);
                    panel.post(init_panel_jt);
                    mWebView.loadUrl("javascript:initPanel();");
                    ((ReadBookActivity) getActivity()).dismissMenuPanel();
                }

                @Override
                public void selectionChanged(String selection) {

                }

                @Override
                public void endSelection() {
                    mWebView.edit(false);
                    mWebView.removeView(panel);
                }
            });
        }

        // Taps on the page reach the R.id.webView branch of onClick.
        mWebView.setOnClickListener(this);

        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                if (mTextSelectionSupport != null) {
                    mTextSelectionSupport.onScaleChanged(oldScale, newScale);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, String.format("shouldOverrideUrlLoading(%s,%s)", view.toString(), url));
                boolean isReload = false;
                File file = new File(href);
                if (file.isFile()) {
                    String basePath = "file://" + file.getParentFile().getPath() + File.separator;
                    if (basePath.equals(url)) {
                        isReload = true;
                    }
                }
                if (isReload) {
                    readBook(href);
                } else {
                    Intent intent = new Intent(getActivity(), ContainerActivity.class);
                    intent.putExtra("className", WebViewFragmnet.class.getName());
                    intent.putExtra("bundleExtra1", WebViewFragmnet.getBundle(url, book_id, page_id));
                    startActivity(intent);
                }
                return true;
            }
        });
        // Clears anything already bound under these names before new instances are bound;
        // removeJavascriptInterface exists only from API 11.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            mWebView.removeJavascriptInterface("JavaCallback");
            mWebView.removeJavascriptInterface("EpubCallback");
        }
        // JavaCallback serves layout, persistence and speech callbacks from the page; EpubCallback
        // serves exam submission.
        mWebView.addJavascriptInterface(new JavaCallback(), "JavaCallback");
        mWebView.addJavascriptInterface(new EpubCallback(), "EpubCallback");
        // Applies the saved background and text zoom. No page is loaded yet, so text zoom is set
        // without asking the script to re-place markers.
        changeBackground(Setting.getInstance().getBackground());
        changeWordSize(Setting.getInstance().getTextZoom(), false);
        destroyView = false;
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Registers with the activity's list of live pages, undone in onDestroyView. Loading
        // starts only here, once the activity exists, because readBook's callbacks cast
        // getActivity to ReadBookActivity.
        super.onActivityCreated(savedInstanceState);
        ((ReadBookActivity) getActivity()).EPUBReaderFragments.add(this);
        readBook(href);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Media and speech are stopped before the fragment pauses.
        pauseWebview();
        super.onPause();
    }

    /**
     * 暂停视频等
     */
    public void pauseWebview() {
        // Before loading finishes the script functions may not exist yet, so nothing is sent.
        if (mWebView != null && loaded) {
            mWebView.loadUrl("javascript:playPause();");
            speakStop();
        }
    }

    public void onShow() {
        if (mWebView != null && loaded) {
        }
    }

    /**
     * Starts loading the page at href. It marks the page unloaded, shows the cover and progress
     * views, cancels the previous onload chain and renews load_token. It then reads the whole file
     * and loads it with the file's folder as base URL. When href is empty or the read fails, a
     * fixed notice page is loaded instead and the overlay is cleared and loaded set here, not in
     * onload.
     */
    public void readBook(String href) {
        Log.d(TAG, "readBook:" + href + ";hashCode:" + hashCode());
        System.gc();

        loaded = false;
        contentView.findViewById(R.id.webView_bg).setVisibility(View.VISIBLE);
        contentView.findViewById(android.R.id.progress).setVisibility(View.VISIBLE);

        if (!TextUtils.isEmpty(href)) {
            // A still-running restore chain from the previous page would apply that page's data
            // here, so it is cancelled first.
            if (load_subscription != null && !load_subscription.isUnsubscribed()) {
                load_subscription.unsubscribe();
                load_subscription = null;
            }

            // Renewed before the file is read, so any observer subscribed under the old token
            // ignores its results from here on.
            load_token = UUID.randomUUID().toString();
            try {
                File file = new File(href);
                String basePath = "file://" + file.getParentFile().getPath() + File.separator;
                FileInputStream in = new FileInputStream(file);
                String cover;
                try {
                    // The bytes are decoded with the platform default charset.
                    cover = new String(IOUtil.toByteArray(in));
                } finally {
                    in.close();
                }
                // Drops the old page's child views (menus and marker icons); the new page's script
                // adds markers again.
                mWebView.removeAllViews();
                loadDataWithBaseURL(mWebView, basePath, cover);
            } catch (IOException e) {
                e.printStackTrace();
                // The notice text is a fixed string; it still goes through loadDataWithBaseURL, so
                // the asset script is inserted too when the text holds a head close tag.
                loadDataWithBaseURL(mWebView, null, "\u6559\u6750\u4e2d\u7f3a\u5c11\u5f53\u524d\u9875\u9762");
                contentView.findViewById(R.id.webView_bg).setVisibility(View.GONE);
                contentView.findViewById(android.R.id.progress).setVisibility(View.GONE);
                loaded = true;
            }
        } else {
            loadDataWithBaseURL(mWebView, null, "\u6559\u6750\u4e2d\u7f3a\u5c11\u5f53\u524d\u9875\u9762");

            contentView.findViewById(R.id.webView_bg).setVisibility(View.GONE);
            contentView.findViewById(android.R.id.progress).setVisibility(View.GONE);

            loaded = true;
        }
    }

    /**
     * Inserts the full text of the asset test.html just before the first "</head>" in data, then
     * loads the result. quoteReplacement keeps any $ or backslash in the asset from being read as
     * group references. If data has no "</head>" nothing is inserted. A null MIME type means
     * text/html. If the asset can't be read the exception is only logged and nothing is loaded.
     */
    private void loadDataWithBaseURL(WebView webView, String baseUrl, String data) {
        try {
            java.io.InputStream in = getActivity().getAssets().open("test.html");
            try {
                data = data.replaceFirst("</head>", java.util.regex.Matcher.quoteReplacement(new String(IOUtil.toByteArray(in)) + "</head>"));
            } finally {
                in.close();
            }
            webView.loadDataWithBaseURL(baseUrl, data, null, null, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // One listener for the menu buttons, the colour buttons, the arrows, marker icons and the
        // WebView; the branch is chosen by view id.
        int viewId = v.getId();
        if (viewId == R.id.baike) {
            // content is the current selection reported by selectionChanged; it is URL-encoded as
            // UTF-8 and opened as an encyclopedia lookup in WebViewFragmnet. Selection is then
            // ended in MyWebView and, when present, in the library.
            try {
                String value = URLEncoder.encode(content, "UTF-8");
                String url = "http://baike.baidu.com/item/".concat(value);
                Intent intent = new Intent(getActivity(), ContainerActivity.class);
                intent.putExtra("className", WebViewFragmnet.class.getName());
                intent.putExtra("bundleExtra1", WebViewFragmnet.getBundle(url));
                startActivity(intent);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            mWebView.endSelectionMode();
            if (mTextSelectionSupport != null) {
                mTextSelectionSupport.endSelectionMode();
            }
        } else if (viewId == R.id.highlight) {
            // The script highlights the selection with the current default style and reports it
            // back through saveHighlightLocation.
            mWebView.loadUrl("javascript:highlightSelection('" + Setting.getInstance().getHighlightStyle() + "');");
        } else if (viewId == R.id.copy) {
            // Copies the selected text to the clipboard with an empty label, shows a fixed notice
            // and ends the selection.
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("", content);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getActivity(), "\u5df2\u590d\u5236\u5230\u526a\u8d34\u677f", Toast.LENGTH_LONG).show();
            mWebView.endSelectionMode();
            if (mTextSelectionSupport != null) {
                mTextSelectionSupport.endSelectionMode();
            }
        } else if (viewId == R.id.scrawl || viewId == R.id.audio || viewId == R.id.note || viewId == R.id.image) {
            // Marker icons carry a CommentTag, menu buttons carry none. A tagged icon looks up its
            // comment row and opens the preview with the row _id, the type for the icon id and
            // this fragment's tag.
            if (v.getTag() != null) {
                Cursor cur = db.query("SELECT * FROM Comment WHERE commentId = ? ", ((CommentTag) v.getTag()).commentId);
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        PreviewCommentFragment.newInstance(Db.getLong(cur, BaseColumns._ID), commentTypes.get(v.getId()), getTag()).show(getActivity().getSupportFragmentManager(), getString(R.string.previewComment));
                    }
                    cur.close();
                }
            } else if (!TextUtils.isEmpty(content.trim())) {
                mWebView.loadUrl("javascript:canAddAttachment(" + v.getId() + ")");
            }
        } else if (viewId == R.id.search) {
            // Selection is ended before leaving, then the encoded text is opened as a web search
            // in WebViewFragmnet.
            mWebView.endSelectionMode();
            if (mTextSelectionSupport != null) {
                mTextSelectionSupport.endSelectionMode();
            }

            try {
                String value = URLEncoder.encode(content, "UTF-8");
                String url = "https://www.baidu.com/s?wd=".concat(value);
                Intent intent = new Intent(getActivity(), ContainerActivity.class);
                intent.putExtra("className", WebViewFragmnet.class.getName());
                intent.putExtra("bundleExtra1", WebViewFragmnet.getBundle(url));
                startActivity(intent);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (viewId == R.id.share) {
            // The client's own share is tried first; when it returns false the built-in
            // ShareFragment is shown. book_id must parse as an int here.
            if (!Setting.getInstance().getClient().shareBook(getActivity(), Integer.parseInt(book_id))) {
                new ShareFragment().show(getActivity().getSupportFragmentManager(), "");
            }
            mWebView.removeView(highlightPanel);
        } else if (viewId == R.id.webView) {
            // Taps are ignored while the library's edit mode is on. Otherwise, if the hit is an
            // image whose URL is in imageUrls, the gallery opens at that position and the menu is
            // not toggled. Any other tap toggles the activity's menu.
            if (!mWebView.edit()) {
                boolean needToggle = true;

                WebView.HitTestResult result = mWebView.getHitTestResult();
                if (null != result) {
                    int type = result.getType();
                    Log.d(TAG, "WebView.HitTestResult.getType()" + type);
                    if (type == WebView.HitTestResult.IMAGE_TYPE) {
                        String url = result.getExtra();
                        if (imageUrls != null) {
                            // This local index shadows the field and only holds the position of
                            // the tapped image in imageUrls, or -1 when absent.
                            int index = -1;
                            for (int i = 0; i < imageUrls.length; i++) {
                                if (url.equals(imageUrls[i])) {
                                    index = i;
                                    break;
                                }
                            }
                            if (index != -1) {
                                ImagesFragment.newInstance(imageUrls, index).show(getChildFragmentManager(), ImagesFragment.class.getName());
                                needToggle = false;
                            }
                        }

                    }
                }

                if (needToggle) {
                    ((ReadBookActivity) getActivity()).toggleMenuPanel();
                }
            }
            // Any tap on the page closes the highlight menu.
            mWebView.removeView(highlightPanel);
        } else if (viewId == R.id.delete) {
            mWebView.removeView(highlightPanel);
            // The tag holds the highlight id set by initHighlightPanel; the row is deleted first,
            // then the script removes the mark from the page.
            String highlightId = highlightPanel.getTag().toString();

            db.delete("Highlight", "highlightId = ?", highlightId);

            mWebView.loadUrl("javascript:deleteHighlight('" + highlightId + "');");
        } else if (viewId == R.id.green || viewId == R.id.yellow || viewId == R.id.purple
                || viewId == R.id.orange || viewId == R.id.underline) {
            mWebView.removeView(highlightPanel);
            // The chosen colour becomes the new default style and is applied to the highlight
            // under the panel.
            Setting.getInstance().setHighlightStyle(highlightStyles.get(v.getId()));
            String highlightId2 = highlightPanel.getTag().toString();
            mWebView.loadUrl("javascript:changeHighlight('" + highlightId2 + "','" + Setting.getInstance()
                    .getHighlightStyle() + "');");
        } else if (viewId == R.id.bookmark) {
            // A bookmark icon's tag is its row _id, set in addBookmark2Web; a click deletes the
            // row and the icon.
            db.delete("Bookmark", "_id = ?", v.getTag().toString());
            mWebView.removeBookmark((ImageView) v);
        } else if (viewId == R.id.left_j) {
            // Scrolls 60 pixels left. canScrollHorizontally(-61) tests whether room remains past
            // this step, deciding whether the left arrow stays. The right arrow is shown because
            // the row can now scroll back.
            HorizontalScrollView hsv = (HorizontalScrollView) panel.findViewById(R.id.panel);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH
                    && panel.findViewById(R.id.left_j_fg).getVisibility() != View.GONE) {
                if (hsv.canScrollHorizontally(-61)) {
                    panel.findViewById(R.id.left_j).setVisibility(View.VISIBLE);
                } else {
                    panel.findViewById(R.id.left_j).setVisibility(View.INVISIBLE);
                }
                panel.findViewById(R.id.right_j).setVisibility(View.VISIBLE);
                hsv.scrollBy(-60, 0);
            }
        } else if (viewId == R.id.right_j) {
            // Mirror of the left arrow: scrolls 60 pixels right and keeps the right arrow only if
            // more than 60 pixels of room remain.
            HorizontalScrollView hsv = (HorizontalScrollView) panel.findViewById(R.id.panel);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH
                    && panel.findViewById(R.id.left_j_fg).getVisibility() != View.GONE) {
                if (hsv.canScrollHorizontally(61)) {
                    panel.findViewById(R.id.right_j).setVisibility(View.VISIBLE);
                } else {
                    panel.findViewById(R.id.right_j).setVisibility(View.INVISIBLE);
                }
                panel.findViewById(R.id.left_j).setVisibility(View.VISIBLE);
                hsv.scrollBy(60, 0);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The editor returns the new comment row _id and its type. The script anchors it with the
        // matching CSS class, for example TYPE_AUDIO gives annotate-record. A missing intent or id
        // gives -1, and nothing is sent.
        if (COMMENT_REQUEST_CODE == requestCode
                && Activity.RESULT_OK == resultCode) {
            long _id = data == null ? -1 : data.getLongExtra("_id", -1);
            String type = data == null ? "TYPE_UNKNOWN" : data.getStringExtra("comment_type");
            if (_id != -1) {
                mWebView.loadUrl("javascript:addAttachment(" + _id + ",'" + cssClassNames.get(type) + "');");
            }
        }
    }

    @Override
    public boolean onLongClick(final View v) {
        int viewId = v.getId();
        if (viewId == R.id.scrawl || viewId == R.id.audio || viewId == R.id.note || viewId == R.id.image) {
            // The default message is replaced by a type-specific one for each of the four icon
            // ids.
            String content = "\u5220\u9664\u8be5\u6279\u6ce8\uff1f";
            if (R.id.scrawl == v.getId()) {
                content = "\u5220\u9664\u8be5\u6d82\u9e26\u6279\u6ce8\uff1f";
            } else if (R.id.audio == v.getId()) {
                content = "\u5220\u9664\u8be5\u5f55\u97f3\u6279\u6ce8\uff1f";
            } else if (R.id.note == v.getId()) {
                content = "\u5220\u9664\u8be5\u6587\u5b57\u6279\u6ce8\uff1f";
            } else if (R.id.image == v.getId()) {
                content = "\u5220\u9664\u8be5\u56fe\u7247\u6279\u6ce8\uff1f";
            }
            new MyDialog().setContent(content).setPositive("\u5220\u9664", new MyDialog
                    .OnClickPositiveListener() {
                @Override
                public void onClickPositive() {
                    String commentId = ((CommentTag) v.getTag()).commentId;
                    Cursor cur = db.query("SELECT * FROM Comment WHERE commentId = ? ",
                            commentId);
                    if (cur != null) {
                        if (cur.moveToFirst()) {
                            long attachment_id = Db.getLong(cur, "attachment_id");
                            db.delete("Attachment", "_id = ?", String.valueOf
                                    (attachment_id));
                            db.delete("Comment", "commentId = ?", commentId);

                            mWebView.loadUrl("javascript:deleteAttachment('" + commentId
                                    + "');");
                        }
                        cur.close();
                    }
                    mWebView.removeComment((ImageView) v);
                }
            }).setNegative("\u53d6\u6d88", null).show(getActivity().getSupportFragmentManager(), "");

            return true;
        } else if (viewId == R.id.bookmark) {
        }
        return false;
    }

    /**
     * Public entry point: applies the zoom and re-anchors markers.
     */
    public boolean changeWordSize(int textZoom) {
        return changeWordSize(textZoom, true);
    }

    /**
     * setTextZoom exists from API 14; below that nothing changes and false is returned. With
     * reload, text reflows, so the script re-places attachment icons and bookmarks are queried
     * again.
     */
    public boolean changeWordSize(int textZoom, boolean reload) {
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            mWebView.getSettings().setTextZoom(textZoom);

            if (reload) {
                mWebView.loadUrl("javascript:reLocationAttachment();");
                reloadBookmark();
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Public entry point: applies the font and re-anchors markers.
     */
    public boolean changeFont(String font) {
        return changeFont(font, true);
    }

    /**
     * Looks up font in Setting.allFonts. It applies only for index 0 or when the font file exists
     * under the download path. The header and footer get the file's typeface, or the default when
     * the file name is empty or loading fails. The script receives the CSS family from the local
     * allFonts at the same index; for index 2 that is STZHONGS, and index 0 clears it. Returns
     * false for an unknown name or a missing file.
     */
    public boolean changeFont(String font, boolean reload) {
        String[] allFonts = {
                "default",
                "MicrosoftYahei",
                "STZHONGS",
                "fangzhengChaoxi",
                "fangzhengKaiTiJianTi",
                "KaitiYingBi"
        };

        int index = -1;
        for (int i = 0; i < Setting.allFonts.length; i++) {
            if (Setting.allFonts[i].equals(font)) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            String fontPath = Setting.getInstance().getEpub3ReaderConfig().getDownloadPath() + Setting.allFileNames[index];
            // Index 0 needs no file; any other font is skipped when its file hasn't been
            // downloaded.
            if (index == 0 || new File(fontPath).isFile()) {
                if ("".equals(Setting.allFileNames[index])) {
                    tv_top.setTypeface(null);
                    tv_bottom.setTypeface(null);
                } else {
                    try {
                        tv_top.setTypeface(Typeface.createFromFile(fontPath));
                        tv_bottom.setTypeface(Typeface.createFromFile(fontPath));
                    } catch (Exception e) {
                        e.printStackTrace();

                        tv_top.setTypeface(null);
                        tv_bottom.setTypeface(null);
                    }
                }

                // setFontName with no argument is sent for index 0, otherwise the family name at
                // the same position.
                if (index == 0) {
                    mWebView.loadUrl("javascript:setFontName();");
                } else {
                    mWebView.loadUrl("javascript:setFontName('" + allFonts[index] + "');");
                }

                if (reload) {
                    mWebView.loadUrl("javascript:reLocationAttachment();");
                    reloadBookmark();
                }

                return true;
            }
        }
        return false;
    }

    public boolean changeBackground(int color) {
        // For platform types other than 1, only colours listed in Setting.BACKGROUND_COLORS are
        // applied. The matching position picks one of five page textures for book_bg. An unlisted
        // colour changes nothing. Every path returns true.
        if (1 != Platform.getPlatformType(getActivity())) {
            for (int i = 0; i < Setting.BACKGROUND_COLORS.length; i++) {
                if (Setting.BACKGROUND_COLORS[i] == color) {
                    mWebView.setBackgroundColor(color);
                    contentView.findViewById(R.id.webView_bg).setBackgroundColor(color);

                    contentView.findViewById(R.id.book_bg).setBackgroundResource(new int[]{
                            R.drawable.shuneiye_bg00,
                            R.drawable.shuneiye_bg01,
                            R.drawable.shuneiye_bg02,
                            R.drawable.shuneiye_bg03,
                            R.drawable.shuneiye_bg04
                    }[i]);

                    return true;
                }
            }

            return true;
        } else {
            // Platform type 1 uses the plain colour for the WebView, the cover and the book
            // background alike.
            mWebView.setBackgroundColor(color);
            contentView.findViewById(R.id.webView_bg).setBackgroundColor(color);

            contentView.findViewById(R.id.book_bg).setBackgroundColor(color);

            return true;
        }
    }

    public boolean changePageMode(Setting.PageMode pageMode) {
        return true;
    }

    /**
     * Speech engine created by soundReading; null until then, which makes speakPaused,
     * speakResumed and speakStop return false.
     */
    OnlineSpeech mOnlineSpeech;

    /**
     * Creates a new speech engine, then asks the script to start reading. The script sends text
     * back through JavaCallback.speak. When a chunk finishes without error the script is asked for
     * the next one with speak(1), so reading chains until the script reports speakEnd. An error
     * shows a fixed notice with its description and resets the menu.
     */
    public boolean soundReading() {
        mOnlineSpeech = new OnlineSpeech(getActivity(), new SynthesizerListener() {

            @Override
            public void onSpeakBegin() {

            }

            @Override
            public void onBufferProgress(int percent, int beginPos, int endPos, String info) {

            }

            @Override
            public void onSpeakPaused() {

            }

            @Override
            public void onSpeakResumed() {

            }

            @Override
            public void onSpeakProgress(int percent, int beginPos, int endPos) {

            }

            @Override
            public void onCompleted(SpeechError speechError) {
                if (null != speechError) {
                    Toast.makeText(getActivity(), "\u6709\u58f0\u9605\u8bfb\u64ad\u653e\u5931\u8d25\uff0c" + speechError.getErrorDescription(), Toast.LENGTH_LONG).show();
                    destroyMenu();
                } else {
                    speakNext();
                }
            }

            @Override
            public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

            }
        });

        speakStart();
        return true;
    }

    private void speakStart() {
        mWebView.loadUrl("javascript:speakSelection();");
    }

    private void speakNext() {
        mWebView.loadUrl("javascript:speak(1);");
    }

    /**
     * Clears the activity's speaking state and toggles its menu; used on speech errors and at the
     * page's end.
     */
    private void destroyMenu() {
        ((ReadBookActivity) getActivity()).setSpeakState(false);
        ((ReadBookActivity) getActivity()).toggleMenuPanel();
    }

    public boolean speakPaused() {
        // Pauses only while the engine reports it is speaking; otherwise returns false.
        if (null != mOnlineSpeech && mOnlineSpeech.isSpeaking()) {
            mOnlineSpeech.pause();
            return true;
        } else {
            return false;
        }
    }

    public boolean speakResumed() {
        if (null != mOnlineSpeech) {
            mOnlineSpeech.resume();
            return true;
        } else {
            return false;
        }
    }

    public boolean speakStop() {
        // Stops the engine and tells the script to clear its reading state.
        if (null != mOnlineSpeech) {
            mOnlineSpeech.stop();
            mWebView.loadUrl("javascript:speakStop();");
            return true;
        } else {
            return false;
        }
    }

    public boolean bookMark() {
        // Inserts a bookmark row with empty content and selection and gives its id to the script.
        // The script fills the selection in through saveBookmarkSelection and places the icon
        // through addBookmark2Web. The order value is this page's spine index.
        long createDate = new Date().getTime();
        long update_date = createDate;
        long result = db.insert("Bookmark", Bookmark.createBookmark("", "", "", book_id, page_id, userId, createDate, update_date, ((MenuPanelFragment.CallBack) getActivity()).getEpub3Book().getSpineReferenceWrap(page_id).index));
        mWebView.loadUrl("javascript:addBookmark(" + result + ")");
        return true;
    }

    /**
     * Escapes a value for use inside a single-quoted JavaScript string literal.
     */
    private static String escapeJsString(String value) {
        // null stays null and is written into the script as the word null.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, so the ones added before quotes aren't doubled again:
        // it's becomes it\'s and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    public void search(String search) {
        // Results come back through JavaCallback.returnSearchResult.
        mWebView.loadUrl("javascript:search('" + escapeJsString(search) + "')");
    }

    public void locationSearch(String search, int page) {
        // Asks the script to scroll to a search hit; page is passed as a number literal.
        mWebView.loadUrl("javascript:locationSearch('" + escapeJsString(search) + "'," + page + ")");
    }

    public void locationHighlight(String highlightId) {
        // Used from onload's "end" step when the activity queued a highlight to show on this page.
        mWebView.loadUrl("javascript:locationHighlight('" + highlightId + "')");
    }

    public void locationAttachment(String commentId) {
        mWebView.loadUrl("javascript:locationAttachment('" + commentId + "')");
    }

    public void locationBookmark(String selection) {
        mWebView.loadUrl("javascript:locationBookmark('" + selection + "')");

    }

    public void deleteHighlight(Highlight highlight) {
        // Removes the mark from the page only; the database row is left to the caller.
        mWebView.loadUrl("javascript:deleteHighlight('" + highlight.highlightId() + "');");
    }

    public void deleteAttachment(Comment comment) {
        // Removes the first icon whose CommentTag matches, then the mark in the page; the database
        // isn't touched.
        for (ImageView tempImageView : mWebView.getCommentViews()) {
            if (((CommentTag) tempImageView.getTag()).commentId.equals(comment.commentId())) {
                mWebView.removeComment(tempImageView);
                break;
            }
        }
        mWebView.loadUrl("javascript:deleteAttachment('" + comment.commentId() + "');");
    }

    public void deleteBookmark(Bookmark bookmark) {
        // Removes only the icon whose tag matches the id; no script or database call.
        String id = String.valueOf(bookmark.id());
        for (ImageView tempImageView : mWebView.getBookmarkViews()) {
            if (tempImageView.getTag().toString().equals(id)) {
                mWebView.removeBookmark(tempImageView);
                break;
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The WebView is detached from its parent before destroy and its child views dropped. The
        // fragment is unregistered from the activity, and destroyView is set so a late onload call
        // does nothing.
        Log.d(TAG, String.format("onDestroyView();index=%s;page_id=%s;hashCode=%s", index, page_id, hashCode()));
        ((ViewGroup) mWebView.getParent()).removeView(mWebView);
        mWebView.removeAllViews();
        mWebView.destroy();
        super.onDestroyView();
        ((ReadBookActivity) getActivity()).EPUBReaderFragments.remove(this);
        System.gc();
        destroyView = true;
    }

    public void toTop() {
        // Runs at once when loaded; otherwise it is queued and run by onload's "end" step.
        if (loaded) {
            mWebView.loadUrl("javascript:window.scrollTo(0,0);");
        } else {
            runnableList.add(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:window.scrollTo(0,0);");
                }
            });
        }
    }

    public void toBottom() {
        // Same queueing as toTop, scrolling to the body's full scroll height.
        if (loaded) {
            mWebView.loadUrl("javascript:window.scrollTo(0,window.document.body.scrollHeight);");
        } else {
            runnableList.add(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:window.scrollTo(0,window.document.body.scrollHeight);");
                }
            });
        }
    }

    public void editComment(long _id, String type) {
        // Maps a stored type back to its button id; an unknown type launches nothing. Opens the
        // editor for an existing comment with the current selection as name and the row _id, and
        // the result returns to onActivityResult.
        int id = -1;
        switch (type) {
            case "TYPE_AUDIO":
                id = R.id.audio;
                break;
            case "TYPE_NOTE":
                id = R.id.note;
                break;
            case "TYPE_SCRAWL":
                id = R.id.scrawl;
                break;
            case "TYPE_IMAGE":
                id = R.id.image;
                break;
        }

        if (id != -1) {
            Intent intent = new Intent(getActivity(), ContainerActivity.class);
            Bundle mBundle = new Bundle();
            String title = getActivity().getString(titles.get(id));
            String className = classNames.get(id);

            intent.putExtra("title", title);
            intent.putExtra("className", className);
            mBundle.putString("name", content);
            intent.putExtra("bundleExtra1", mBundle);
            mBundle.putLong("_id", _id);
            startActivityForResult(intent, COMMENT_REQUEST_CODE);
        }
    }

    public void clearSelection() {
        // Clears the selection inside the page.
        mWebView.loadUrl("javascript:clearSelection();");
    }

    public void reloadComment() {
        // Queries this user's comments for the page on the io scheduler and maps each row to a
        // Comment. On the main thread it joins the selections after a fixed header, so two
        // comments A and B give "type:textContent|A|B". restoreAttachment is sent only if
        // load_token still matches. Errors end the stream silently.
        Observable.create(new Observable.OnSubscribe<Cursor>() {
            @Override
            public void call(Subscriber<? super Cursor> subscriber) {
                Cursor cur = db.query("SELECT * FROM Comment WHERE book_id = ? AND page_id = ? AND user_id = ? ", book_id, page_id, String.valueOf(userId));
                if (cur != null) {
                    for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                        subscriber.onNext(cur);
                    }
                    cur.close();
                }

                subscriber.onCompleted();
            }
        }).map(Comment.MAPPER).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Comment>() {
            // Copied at subscription, so a readBook that runs meanwhile makes onCompleted skip the
            // restore.
            String token = load_token;
            String serialize = "type:textContent";

            @Override
            public void onCompleted() {
                if (token.equals(load_token)) {
                    Log.d(TAG, "restoreAttachment=" + serialize);
                    mWebView.loadUrl("javascript:restoreAttachment('" + escapeJsString(serialize) + "');");
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Comment comment) {
                serialize += "|" + comment.selection();
            }
        });
    }

    public void reloadHighlight() {
        // Same joining as reloadComment for highlights, using serialize(). There is no
        // subscribeOn, so the query runs on the thread that calls this method.
        Observable.create(new Observable.OnSubscribe<Cursor>() {
            @Override
            public void call(Subscriber<? super Cursor> subscriber) {
                Cursor cur = db.query("SELECT * FROM Highlight WHERE book_id = ? AND page_id = ? AND user_id = ? ", book_id, page_id, String.valueOf(userId));
                if (cur != null) {
                    for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                        subscriber.onNext(cur);
                    }
                    cur.close();
                }

                subscriber.onCompleted();
            }
        }).map(Highlight.MAPPER).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Highlight>() {
            String token = load_token;
            String serialize = "type:textContent";

            @Override
            public void onCompleted() {
                if (token.equals(load_token)) {
                    Log.d("JavaCallback", "restoreHighlight=" + serialize);
                    mWebView.loadUrl("javascript:restoreHighlight('" + escapeJsString(serialize) + "');");
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Highlight h) {
                serialize += "|" + h.serialize();
            }
        });
    }

    public void reloadBookmark() {
        // Each bookmark whose selection contains "characterRange" is restored with its own script
        // call, on the main thread and only while the token matches. Rows without it have no saved
        // selection yet and are skipped.
        Observable.create(new Observable.OnSubscribe<Cursor>() {
            @Override
            public void call(Subscriber<? super Cursor> subscriber) {
                Cursor cur = db.query("SELECT * FROM Bookmark WHERE book_id = ? AND page_id = ? AND user_id = ? ", book_id, page_id, String.valueOf(userId));
                if (cur != null) {
                    for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                        subscriber.onNext(cur);
                    }
                    cur.close();
                }

                subscriber.onCompleted();
            }
        }).map(Bookmark.MAPPER).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Bookmark>() {
            String token = load_token;

            @Override
            public void call(Bookmark bookmark) {
                if (token.equals(load_token)) {
                    Log.d("JavaCallback", "restore bookmark.id()=" + bookmark.id() + " bookmark.selection()=" + bookmark.selection());

                    if (bookmark.selection().indexOf("\"characterRange\"") != -1) {
                        mWebView.loadUrl("javascript:restoreBookmark(" + bookmark.id() + ",'" + bookmark.selection() + "');");
                    }
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mWebView.removeAllComments();
        mWebView.removeAllBookmarks();
        onConfigurationChangedHander.removeMessages(0);
        onConfigurationChangedHander.sendEmptyMessageDelayed(0, 1500);
    }

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that built the fragment. It reloads comments and bookmarks after the debounce delay.
     */
    Handler onConfigurationChangedHander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            reloadComment();
            reloadBookmark();
        }
    };

    class MyTest implements Runnable {
        TextView view;
        Typeface typeface;

        MyTest(TextView view, Typeface typeface) {
            this.view = view;
            this.typeface = typeface;
        }

        @Override
        public void run() {
            view.postDelayed(new MyTest(view, view.getTypeface()), 1000);
            tv_top.setTypeface(typeface);
        }
    }

    /**
     * Tag on comment icons holding the comment id; a non-null tag is how onClick tells an icon
     * from a menu button.
     */
    class CommentTag {
        public String commentId;

        CommentTag(String commentId) {
            this.commentId = commentId;
        }
    }

    class JavaCallback {
        Bitmap noteBitmap;
        Bitmap audioBitmap;
        Bitmap imageBitmap;
        Bitmap scrawlBitmap;
        Bitmap bookmarkBitmap;

        public JavaCallback() {
            // Pads get the larger icon set, other platforms the phone set; the bookmark icon is
            // the same for both.
            if (Platform.PLATFORM_PAD == Platform.getPlatformType(getActivity())) {
                noteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wenzipizhu_icon);
                audioBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.luyinpizhu_icon);
                imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tupianpizhu_icon);
                scrawlBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tuyapizhu_icon);
                bookmarkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shuqian_icon);
            } else {
                noteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.phone_wenzipizhu_icon);
                audioBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.phone_luyinpizhu_icon);
                imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.phone_tupianpizhu_icon);
                scrawlBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.phone_tuyapizhu_icon);
                bookmarkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shuqian_icon);
            }
        }

        /**
         * 初始化Panel的位置
         *
         * @param topX
         * @param topY
         * @param bottomX
         * @param bottomY
         */
        @JavascriptInterface
        public void initPanel(final int topX, final int topY, final int bottomX, final int bottomY) {
            // Runs on the main thread because it reads and changes view layout. Coordinates arrive
            // from the script and are scaled through px2dp. The panel goes above the selection
            // with a 10 margin, or below it when there's no room above. Horizontally it is centred
            // while the selection is in the middle band, or shifted so the arrow still points at
            // the selection near an edge.
            Observable.create(new Observable.OnSubscribe<String>() {
                @Override
                public void call(Subscriber<? super String> subscriber) {

                    int margin = 10;
                    boolean up = true;

                    int x = topX;
                    int y = topY;

                    // Flips below when the scaled top minus panel height and margin goes under 0.
                    // At density 2, topY 20 gives 40, and with a panel 120 high 40 - 130 is
                    // negative, so the bottom coordinates are used.
                    if ((int) px2dp(y) - (panel.getHeight() + margin) < 0) {
                        up = false;

                        x = bottomX;
                        y = bottomY;
                    }

                    if (up) {
                        panel.findViewById(R.id.iv_top_arrow).setVisibility(View.INVISIBLE);
                        panel.findViewById(R.id.iv_bottom_arrow).setVisibility(View.VISIBLE);
                    } else {
                        panel.findViewById(R.id.iv_top_arrow).setVisibility(View.VISIBLE);
                        panel.findViewById(R.id.iv_bottom_arrow).setVisibility(View.INVISIBLE);
                    }

                    // The middle band runs from (W - Pw) / 2 + 100 to W - (W - Pw) / 2 - 100. With
                    // a WebView width W of 1080 and a panel width Pw of 600 that is 340 to 740.
                    int dp_show = 100;

                    int dp_startX = (mWebView.getWidth() - panel.getWidth()) / 2;
                    int dp_endX = mWebView.getWidth() - (mWebView.getWidth() - panel.getWidth()) / 2;

                    dp_startX += dp_show;
                    dp_endX -= dp_show;

                    int dp_x1 = (int) px2dp(x);
                    int dp_y1;
                    if (up) {
                        dp_y1 = (int) px2dp(y) - panel.getHeight();
                    } else {
                        dp_y1 = (int) px2dp(y);
                    }

                    // Inside the band, the arrow margin is x - startX + 100 and the panel x is x
                    // minus that, which centres the panel. With x = 500 the margin is 260 and the
                    // panel x is 240. The arrow is then moved left by half its width so its centre
                    // sits on x.
                    if (dp_x1 >= dp_startX && dp_x1 <= dp_endX) {
                        View tempView = panel.findViewById(up ? R.id.iv_bottom_arrow : R.id.iv_top_arrow);
                        LinearLayout.LayoutParams arrowP = (LinearLayout.LayoutParams) tempView.getLayoutParams();
                        arrowP.setMargins(dp_x1 - dp_startX + dp_show, 0, 0, 0);
                        AbsoluteLayout.LayoutParams panelP = (AbsoluteLayout.LayoutParams) panel.getLayoutParams();
                        panelP.x = dp_x1 - arrowP.leftMargin;
                        // The panel sits margin away from the selection: above it shifts up, below
                        // it shifts down.
                        panelP.y = up ? dp_y1 - margin : dp_y1 + margin;
                        arrowP.setMargins(arrowP.leftMargin - tempView.getWidth() / 2, 0, 0, 0);
                        panel.setLayoutParams(panelP);
                    } else {
                        // Left of the band the arrow sits 100 from the panel's left edge, or at x
                        // when x < 100. The panel x, x minus that, therefore never goes below 0: x
                        // = 60 gives panel x 0.
                        if (dp_x1 < dp_startX) {
                            if (dp_x1 - dp_show < 0) {
                                dp_show = dp_x1;
                            }
                            View tempView = panel.findViewById(up ? R.id.iv_bottom_arrow : R.id.iv_top_arrow);
                            LinearLayout.LayoutParams arrowP = (LinearLayout.LayoutParams) tempView.getLayoutParams();
                            arrowP.setMargins(dp_show, 0, 0, 0);
                            AbsoluteLayout.LayoutParams panelP = (AbsoluteLayout.LayoutParams) panel.getLayoutParams();
                            panelP.x = dp_x1 - arrowP.leftMargin;
                            panelP.y = up ? dp_y1 - margin : dp_y1 + margin;
                            arrowP.setMargins(arrowP.leftMargin - tempView.getWidth() / 2, 0, 0, 0);
                            panel.setLayoutParams(panelP);
                        }
                        // Right of the band the arrow sits Pw - show from the left, with show
                        // capped at W - x so the panel's right edge stays inside. With W 1080, Pw
                        // 600 and x 1000: show 80, margin 520, panel x 480, right edge 1080.
                        if (dp_x1 > dp_endX) {
                            if (dp_x1 + dp_show > mWebView.getWidth()) {
                                dp_show = mWebView.getWidth() - dp_x1;
                            }
                            View tempView = panel.findViewById(up ? R.id.iv_bottom_arrow : R.id.iv_top_arrow);
                            LinearLayout.LayoutParams arrowP = (LinearLayout.LayoutParams) tempView.getLayoutParams();
                            arrowP.setMargins(panel.getWidth() - dp_show, 0, 0, 0);
                            AbsoluteLayout.LayoutParams panelP = (AbsoluteLayout.LayoutParams) panel.getLayoutParams();
                            panelP.x = dp_x1 - arrowP.leftMargin;
                            panelP.y = up ? dp_y1 - margin : dp_y1 + margin;
                            arrowP.setMargins(arrowP.leftMargin - tempView.getWidth() / 2, 0, 0, 0);
                            panel.setLayoutParams(panelP);
                        }
                    }
                    subscriber.onCompleted();
                }
            }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe();
        }

        @JavascriptInterface
        public void initHighlightPanel(final String id, final int topX, final int topY, final int bottomX, final int bottomY) {
            Observable.create(new Observable.OnSubscribe<String>() {
                @Override
                public void call(Subscriber<? super String> subscriber) {
                    mWebView.addView(highlightPanel);
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            highlightPanel.setTag(id);
                            int x = topX;
                            int y = topY;
                            boolean up = true;
                            if ((int) px2dp(y) - highlightPanel.getHeight() < 0) {
                                up = false;
                                x = bottomX;
                                y = bottomY;
                            }
                            if (up) {
                                highlightPanel.findViewById(R.id.iv_top_arrow).setVisibility(View.INVISIBLE);
                                highlightPanel.findViewById(R.id.iv_bottom_arrow).setVisibility(View.VISIBLE);
                            } else {
                                highlightPanel.findViewById(R.id.iv_top_arrow).setVisibility(View.VISIBLE);
                                highlightPanel.findViewById(R.id.iv_bottom_arrow).setVisibility(View.INVISIBLE);
                            }

                            int dp_show = 100;//dp

                            int dp_startX = (mWebView.getWidth() - highlightPanel.getWidth()) / 2;
                            int dp_endX = mWebView.getWidth() - (mWebView.getWidth() - highlightPanel.getWidth()) / 2;

                            dp_startX += dp_show;
                            dp_endX -= dp_show;

                            int dp_x1 = (int) px2dp(x);
                            int dp_y1;
                            if (up) {
                                dp_y1 = (int) px2dp(y) - highlightPanel.getHeight();
                            } else {
                                dp_y1 = (int) px2dp(y);
                            }
                            if (dp_x1 >= dp_startX && dp_x1 <= dp_endX) {
                                View tempView = highlightPanel.findViewById(up ? R.id.iv_bottom_arrow : R.id.iv_top_arrow);
                                LinearLayout.LayoutParams arrowP = (LinearLayout.LayoutParams) tempView.getLayoutParams();
                                arrowP.setMargins(dp_x1 - dp_startX + dp_show, 0, 0, 0);
                                AbsoluteLayout.LayoutParams panelP = (AbsoluteLayout.LayoutParams) highlightPanel.getLayoutParams();
                                panelP.x = dp_x1 - arrowP.leftMargin;
                                panelP.y = dp_y1;
                                arrowP.setMargins(arrowP.leftMargin - tempView.getWidth() / 2, 0, 0, 0);
                                highlightPanel.setLayoutParams(panelP);
                            } else {
                                if (dp_x1 < dp_startX) {
                                    if (dp_x1 - dp_show < 0) {
                                        dp_show = dp_x1;
                                    }
                                    View tempView = highlightPanel.findViewById(up ? R.id.iv_bottom_arrow : R.id.iv_top_arrow);
                                    LinearLayout.LayoutParams arrowP = (LinearLayout.LayoutParams) tempView.getLayoutParams();
                                    arrowP.setMargins(dp_show, 0, 0, 0);
                                    AbsoluteLayout.LayoutParams panelP = (AbsoluteLayout.LayoutParams) highlightPanel.getLayoutParams();
                                    panelP.x = dp_x1 - arrowP.leftMargin;
                                    panelP.y = dp_y1;
                                    arrowP.setMargins(arrowP.leftMargin - tempView.getWidth() / 2, 0, 0, 0);
                                    highlightPanel.setLayoutParams(panelP);
                                }
                                if (dp_x1 > dp_endX) {
                                    if (dp_x1 + dp_show > mWebView.getWidth()) {
                                        dp_show = mWebView.getWidth() - dp_x1;
                                    }
                                    View tempView = highlightPanel.findViewById(up ? R.id.iv_bottom_arrow : R.id.iv_top_arrow);
                                    LinearLayout.LayoutParams arrowP = (LinearLayout.LayoutParams) tempView.getLayoutParams();
                                    arrowP.setMargins(highlightPanel.getWidth() - dp_show, 0, 0, 0);
                                    AbsoluteLayout.LayoutParams panelP = (AbsoluteLayout.LayoutParams) highlightPanel.getLayoutParams();
                                    panelP.x = dp_x1 - arrowP.leftMargin;
                                    panelP.y = dp_y1;
                                    arrowP.setMargins(arrowP.leftMargin - tempView.getWidth() / 2, 0, 0, 0);
                                    highlightPanel.setLayoutParams(panelP);
                                }
                            }

                            ((ReadBookActivity) getActivity()).dismissMenuPanel();
                        }
                    });
                    subscriber.onCompleted();
                }
            }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe();
        }

        /**
         * 网页加载完成
         */
        @JavascriptInterface
        public void restore() {
            // Restores comments, highlights and bookmarks through the async reload methods, each
            // guarded by load_token.
            reloadComment();
            reloadHighlight();
            reloadBookmark();
        }

        @JavascriptInterface
        public void onload() {
            if (!destroyView) {
                // Emits steps 0 to 4 from the io scheduler and switches to the main thread before
                // flatMap, so the database queries below run on the main thread. Step 0 is
                // "start", 1 builds the restoreAttachment script, 2 restoreHighlight, 3 one
                // restoreBookmark per saved bookmark, 4 is "end". The observer drops every item
                // once load_token changes.
                load_subscription = Observable.create(new Observable.OnSubscribe<Integer>() {
                    @Override
                    public void call(Subscriber<? super Integer> subscriber) {
                        subscriber.onNext(0);
                        subscriber.onNext(1);
                        subscriber.onNext(2);
                        subscriber.onNext(3);
                        subscriber.onNext(4);
                        subscriber.onCompleted();
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).flatMap(new Func1<Integer, Observable<String>>() {
                    @Override
                    public Observable<String> call(Integer type) {
                        if (type == 0) {
                            return Observable.just("start");
                        } else if (type == 1) {
                            String serialize = "type:textContent";
                            Cursor cur = db.query("SELECT * FROM Comment WHERE book_id = ? AND page_id = ? AND user_id = ? ", book_id, page_id, String.valueOf(userId));
                            if (cur != null) {
                                for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                                    serialize += "|" + Comment.MAPPER.call(cur).selection();
                                }
                                cur.close();
                            }

                            return Observable.just("javascript:restoreAttachment('" + escapeJsString(serialize) + "');");
                        } else if (type == 2) {
                            String serialize = "type:textContent";
                            Cursor cur = db.query("SELECT * FROM Highlight WHERE book_id = ? AND page_id = ? AND user_id = ? ", book_id, page_id, String.valueOf(userId));
                            if (cur != null) {
                                for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                                    serialize += "|" + Highlight.MAPPER.call(cur).serialize();
                                }
                                cur.close();
                            }
                            return Observable.just("javascript:restoreHighlight('" + escapeJsString(serialize) + "');");
                        } else if (type == 3) {
                            // A bookmark without "characterRange" in its selection has no stored
                            // position and produces no script.
                            List<String> list = new ArrayList<>();
                            Cursor cur = db.query("SELECT * FROM Bookmark WHERE book_id = ? AND page_id = ? AND user_id = ? ", book_id, page_id, String.valueOf(userId));
                            if (cur != null) {
                                for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                                    Bookmark bookmark = Bookmark.MAPPER.call(cur);
                                    if (bookmark.selection().indexOf("\"characterRange\"") != -1) {
                                        list.add("javascript:restoreBookmark(" + bookmark.id() + ",'" + bookmark.selection() + "');");
                                    }
                                }
                                cur.close();
                            }
                            return Observable.from(list);
                        } else if (type == 4) {
                            return Observable.just("end");
                        }
                        return Observable.just("over");
                    }
                }).subscribe(new Observer<String>() {
                    String token = load_token;

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(String url) {
                        if (token.equals(load_token)) {
                            // On "start": applies the saved font without re-anchoring and sets the
                            // header to the book title. The footer shows the one-based page over
                            // the spine count between fixed characters. The exam script gets the
                            // user, the book and the exam host.
                            if ("start".equals(url)) {
                                changeFont(Setting.getInstance().getFont(), false);

                                Epub3Book epub3Book = ((MenuPanelFragment.CallBack) getActivity()).getEpub3Book();

                                tv_top.setText(epub3Book.getBook().getTitle());
                                tv_bottom.setText("\u7b2c" + (index + 1) + "/" + epub3Book.getSpineReferenceWraps().size() + "\u9875");

                                mWebView.loadUrl("javascript:initExam('" + userId + "','" + book_id + "','" + Setting.getInstance().getEpub3ReaderConfig().getExamHost() + "');");
                            } else if ("end".equals(url)) {
                                // On "end": each location the activity queued for this page_id
                                // (highlight, comment, bookmark) is applied once and removed.
                                // Queued scroll actions run, the overlay is hidden and loaded
                                // becomes true.
                                ReadBookActivity activity = (ReadBookActivity) getActivity();
                                String highlightId = activity.locationHighlightStack.get(page_id);
                                if (null != highlightId) {
                                    locationHighlight(highlightId);
                                    activity.locationHighlightStack.remove(page_id);
                                }

                                String commentId = activity.locationAttachmentStack.get(page_id);
                                if (null != commentId) {
                                    locationAttachment(commentId);
                                    activity.locationAttachmentStack.remove(page_id);
                                }

                                String selection = activity.locationBookmarkStack.get(page_id);
                                if (null != selection) {
                                    locationBookmark(selection);
                                    activity.locationBookmarkStack.remove(page_id);
                                }

                                // Walking from the end lets each item be removed by index without
                                // shifting the ones not yet visited; the last one queued runs
                                // first.
                                for (int i = runnableList.size() - 1; i >= 0; i--) {
                                    runnableList.get(i).run();
                                    runnableList.remove(i);
                                }

                                contentView.findViewById(R.id.webView_bg).setVisibility(View.GONE);
                                contentView.findViewById(android.R.id.progress).setVisibility(View.GONE);

                                loaded = true;
                            } else {
                                Log.d(TAG, String.format("onload() mWebView.loadUrl(%s);", url));
                                // Only javascript: strings are loaded; any other marker string is
                                // ignored.
                                if (url.startsWith("javascript:")) {
                                    mWebView.loadUrl(url);
                                }
                            }
                        }
                    }
                });
            }
        }

        @JavascriptInterface
        public void toast(final String value) {
            // Moves to the main thread to show the Toast; other JavaCallback methods reach this
            // one as a plain call.
            Observable.just(value).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers
                    .mainThread()).subscribe(new Observer<String>() {

                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onNext(String s) {
                    Toast.makeText(getActivity(), s, Toast.LENGTH_LONG).show();
                }
            });
        }

        @JavascriptInterface
        public void saveHighlightLocation(final String serialize, final String[] removeIds) {
            // info is built only for the log line.
            String info = "";
            for (String id : removeIds) {
                info += "{" + id + "},";
            }
            Log.d("JavaCallback", "saveHighlightLocation serialize=" + serialize + ";removeIds=" + info);

            for (String highlightId : removeIds) {
                db.delete("Highlight", "highlightId = ? ", highlightId);
            }

            long createDate = new Date().getTime();
            long update_date = createDate;
            db.insert("Highlight", Highlight.createHighlight(serialize.split("\\$")[2], serialize.split("\\$")[5], "", serialize, book_id, page_id, userId, createDate, update_date, ((MenuPanelFragment.CallBack) getActivity()).getEpub3Book().getSpineReferenceWrap(page_id).index));
        }

        @JavascriptInterface
        public void modifyHighlightLocation(String highlightId, String serialize) {
            // Updates only the first row with this highlight id, rewriting its id, name and
            // serialize from the $-separated fields 2 and 5 and the time; no row means no change.
            Cursor cur = db.query("SELECT * FROM Highlight WHERE highlightId = ? ", highlightId);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("highlightId", serialize.split("\\$")[2]);
                    contentValues.put("name", serialize.split("\\$")[5]);
                    contentValues.put("serialize", serialize);
                    contentValues.put("update_date", new Date().getTime());
                    db.update("Highlight", contentValues, "_id = ?", String.valueOf(Db.getLong(cur, BaseColumns._ID)));
                }

                if (cur != null) {
                    cur.close();
                }
            }
        }

        @JavascriptInterface
        public void saveAttachmentLocation(long _id, String serialize) {
            Log.d("JavaCallback", "saveAttachmentLocation=" + serialize);
            ContentValues contentValues = new ContentValues();
            contentValues.put("book_id", book_id);
            contentValues.put("page_id", page_id);
            contentValues.put("selection", serialize);
            contentValues.put("commentId", serialize.split("\\$")[2]);
            contentValues.put("orderValue", ((MenuPanelFragment.CallBack) getActivity()).getEpub3Book().getSpineReferenceWrap(page_id).index);

            db.update("Comment", contentValues, "_id = ? ", String.valueOf(_id));
        }

        @JavascriptInterface
        public void addAttachment2Web(final String commentId, final float x, final float y) {
            Log.d("JavaCallback", "addAttachment2Web;id=" + commentId + ";x=" + x + ";y=" + y);

            Observable.create(new Observable.OnSubscribe<Cursor>() {
                @Override
                public void call(Subscriber<? super Cursor> subscriber) {
                    for (ImageView tempImageView : mWebView.getCommentViews()) {
                        if (((CommentTag) tempImageView.getTag()).commentId.equals(commentId)) {
                            mWebView.removeComment(tempImageView);
                            break;
                        }
                    }

                    final ImageView imageView = new ImageView(getActivity());
                    final Bitmap bitmap;

                    Cursor cur = db.query("SELECT * FROM Attachment WHERE _id in (SELECT attachment_id FROM Comment WHERE commentId = ? )", commentId);
                    if (cur != null) {
                        if (cur.moveToFirst()) {
                            // The default label's place among the cases doesn't affect matching;
                            // only an unmatched type reaches it.
                            switch (Db.getString(cur, "attachment_type")) {
                                case "TYPE_SCRAWL":
                                    bitmap = scrawlBitmap;
                                    imageView.setId(R.id.scrawl);
                                    break;
                                case "TYPE_AUDIO":
                                    bitmap = audioBitmap;
                                    imageView.setId(R.id.audio);
                                    break;
                                default:
                                    imageView.setId(R.id.note);
                                    bitmap = noteBitmap;
                                    break;
                                case "TYPE_IMAGE":
                                    bitmap = imageBitmap;
                                    imageView.setId(R.id.image);
                                    break;
                            }
                        } else {
                            imageView.setId(R.id.note);
                            bitmap = noteBitmap;
                        }
                        cur.close();
                    } else {
                        imageView.setId(R.id.note);
                        bitmap = noteBitmap;
                    }

                    imageView.setTag(new CommentTag(commentId));
                    imageView.setOnClickListener(EPUBReaderFragment.this);
                    imageView.setOnLongClickListener(EPUBReaderFragment.this);
                    imageView.setImageBitmap(bitmap);

                    mWebView.addComment(imageView, (int) px2dp(x), (int) px2dp(y), bitmap.getWidth(), bitmap.getHeight());
                    subscriber.onCompleted();
                }
            }).map(Attachment.MAPPER).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe();
        }

        @JavascriptInterface
        public void saveBookmarkSelection(long _id, String name, String selection) {
            Log.d("JavaCallback", String.format("saveBookmarkSelection(%s,%s,%s)", _id, name, selection));

            boolean exist = false;
            Cursor cur = db.query("SELECT * FROM Bookmark WHERE selection = ? AND _id != ? AND user_id = ? AND book_id = ? AND page_id = ? ", selection, String.valueOf(_id), String.valueOf(userId), String.valueOf(book_id), String.valueOf(page_id));
            if (cur != null) {
                if (cur.moveToFirst()) {
                    exist = true;
                }
                cur.close();
            }

            if (exist) {
                db.delete("Bookmark", "_id = ?", String.valueOf(_id));
                toast("\u6b64\u5904\u5df2\u6dfb\u52a0\u8fc7\u4e66\u7b7e");
            } else {
                ContentValues contentValues = new ContentValues();
                contentValues.put("content", name);
                contentValues.put("selection", selection);
                int result = db.update("Bookmark", contentValues, "_id = ?", String.valueOf(_id));
                Log.d("JavaCallback", "saveBookmarkSelection update=" + result);
            }

        }

        @JavascriptInterface
        public void addBookmark2Web(final long _id, final float x, final float y) {
            Log.d("JavaCallback", "addBookmark2Web;x=" + x + ";y=" + y);

            boolean exist = false;
            Cursor cur = db.query("SELECT * FROM Bookmark WHERE _id = ?", String.valueOf(_id));
            if (cur != null) {
                if (cur.moveToFirst()) {
                    exist = true;
                }
                cur.close();
            }

            if (exist) {
                Observable.create(new Observable.OnSubscribe<Cursor>() {
                    @Override
                    public void call(Subscriber<? super Cursor> subscriber) {
                        String id = String.valueOf(_id);
                        for (ImageView tempImageView : mWebView.getBookmarkViews()) {
                            if (tempImageView.getTag().toString().equals(id)) {
                                mWebView.removeBookmark(tempImageView);
                                break;
                            }
                        }

                        final ImageView imageView = new ImageView(getActivity());
                        imageView.setId(R.id.bookmark);
                        imageView.setTag(_id);
                        imageView.setOnClickListener(EPUBReaderFragment.this);
                        imageView.setOnLongClickListener(EPUBReaderFragment.this);
                        imageView.setImageBitmap(bookmarkBitmap);
                        mWebView.addBookmark(imageView, (int) px2dp(x), (int) px2dp(y), bookmarkBitmap.getWidth(), bookmarkBitmap.getHeight());
                        subscriber.onCompleted();
                    }
                }).map(Attachment.MAPPER).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe();
            }
        }

        @JavascriptInterface
        public void deleteBookmark(long _id) {
            // Deletes only the row; any icon is left to the other delete paths.
            db.delete("Bookmark", "_id = ?", String.valueOf(_id));
        }

        @JavascriptInterface
        public void allImage(String[] urls) {
            // Stored for the image-tap lookup in onClick.
            EPUBReaderFragment.this.imageUrls = urls;
        }

        @JavascriptInterface
        public void returnSearchResult(final String word, final String[] searchResult) {
            // On the main thread, turns each snippet into a result titled with this page's spine
            // title and an empty page field. Delivers them to the SearchFragment found under the
            // search tag, which must be present in the activity's fragment manager.
            Observable.create(new Observable.OnSubscribe<Cursor>() {
                @Override
                public void call(Subscriber<? super Cursor> subscriber) {
                    String page = ((MenuPanelFragment.CallBack) getActivity()).getEpub3Book().getSpineReferenceWrap(page_id).title;

                    List<SearchFragment.SearchResult> searchResultList = new ArrayList<>();
                    for (int i = 0; i < searchResult.length; i++) {
                        SearchFragment.SearchResult result = new SearchFragment.SearchResult();
                        result.title = page;
                        result.page = "";
                        result.content = searchResult[i];
                        searchResultList.add(result);
                    }
                    ((SearchFragment) getActivity().getSupportFragmentManager().findFragmentByTag(getString(R.string.search))).returnSearchResult(word, searchResultList);

                    subscriber.onCompleted();
                }
            }).map(Attachment.MAPPER).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe();
        }

        /**
         * 退出高亮选择状态
         */
        @JavascriptInterface
        public void endSelectionMode() {
            // Ends selection on the main thread in MyWebView and, when present, in the library.
            Observable.create(new Observable.OnSubscribe<Cursor>() {
                @Override
                public void call(Subscriber<? super Cursor> subscriber) {
                    mWebView.endSelectionMode();
                    if (mTextSelectionSupport != null) {
                        mTextSelectionSupport.endSelectionMode();
                    }
                }
            }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe();
        }

        /**
         * 选中文字发生改变，更新文本
         *
         * @param selection
         */
        @JavascriptInterface
        public void selectionChanged(String selection) {
            // The stored text is used by copy, search, lookup and as the editor's name.
            EPUBReaderFragment.this.content = selection;
        }

        @JavascriptInterface
        public void returnCanAddAttachmentResult(final boolean b, final int viewId) {
            // When the script allows it, the editor for viewId opens with the current selection
            // and its result returns to onActivityResult; otherwise a fixed notice is shown.
            Observable.create(new Observable.OnSubscribe<Cursor>() {
                @Override
                public void call(Subscriber<? super Cursor> subscriber) {
                    if (b) {
                        Intent intent = new Intent(getActivity(), ContainerActivity.class);
                        Bundle mBundle = new Bundle();
                        String title = getActivity().getString(titles.get(viewId));
                        String className = classNames.get(viewId);

                        intent.putExtra("title", title);
                        intent.putExtra("className", className);
                        mBundle.putString("name", content);
                        intent.putExtra("bundleExtra1", mBundle);
                        EPUBReaderFragment.this.startActivityForResult(intent, COMMENT_REQUEST_CODE);
                    } else {
                        toast("\u6b64\u5904\u5df2\u6dfb\u52a0\u8fc7\u6279\u6ce8");
                    }
                }
            }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe();
        }

        @JavascriptInterface
        public void speak(String text) {
            Log.d(TAG, "speak(String text)=" + text);
            mOnlineSpeech.start(text);

            Observable.create(new Observable.OnSubscribe<Boolean>() {
                @Override
                public void call(Subscriber<? super Boolean> subscriber) {
                    ((ReadBookActivity) getActivity()).backSpeakingFragment();

                    subscriber.onCompleted();
                }
            }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe();
        }

        @JavascriptInterface
        public void speakEnd() {
            Log.d(TAG, "speakEnd()");
            Observable.create(new Observable.OnSubscribe<Boolean>() {
                @Override
                public void call(Subscriber<? super Boolean> subscriber) {
                    destroyMenu();
                    ((ReadBookActivity) getActivity()).speakNextFragment();

                    subscriber.onCompleted();
                }
            }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe();
        }

        @JavascriptInterface
        public void Log(String tag, String info) {
            // Page log lines are written under the tag with a fixed prefix.
            Log.d("JavaCallback\uff1a" + tag, info);
        }

        @JavascriptInterface
        public void play(final String url) {
            Log.d(TAG, "play=" + url);
            Observable.create(new Observable.OnSubscribe<Boolean>() {
                @Override
                public void call(Subscriber<? super Boolean> subscriber) {
                    if (url == null || url.trim().equals("")) {
                        Toast.makeText(getActivity(), "\u662f\u4e2a\u7a7a\u8fde\u63a5\uff0c\u65e0\u6cd5\u64ad\u653e", Toast.LENGTH_LONG).show();
                    } else {
                        if (url.trim().toLowerCase().startsWith("http")) {
                            if (HelperUtils.isContectNetwork(getActivity())) {
                                Toast.makeText(getActivity(), "\u6b63\u5728\u7f13\u51b2\uff0c\u8bf7\u7a0d\u7b49", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getActivity(), "\u65e0\u7f51\u7edc\uff0c\u8bf7\u6253\u5f00\u7f51\u7edc\u518d\u8bd5", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Uri uri = Uri.parse(url);
                            File file = new File(uri.getPath());
                            if (!file.isFile()) {
                                Toast.makeText(getActivity(), "\u89c6\u9891\u8def\u5f84\u6307\u5b9a\u7684\u6587\u4ef6\u4e0d\u5b58\u5728", Toast.LENGTH_LONG).show();
                            }
                        }

                    }

                    subscriber.onCompleted();
                }
            }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe();
        }
    }

    /**
     * Bound as EpubCallback for the page's exam script.
     */
    class EpubCallback {
        SyncTaskHelper syncTaskHelper;

        @JavascriptInterface
        public String submitExam(String answersJson) {
            // The helper is fetched from the activity once, under the service name
            // synctask_service, and reused.
            if (null == syncTaskHelper) {
                syncTaskHelper = (SyncTaskHelper) getActivity().getSystemService("synctask_service");
            }

            Epub3Book epub3Book = ((MenuPanelFragment.CallBack) getActivity()).getEpub3Book();
            // The script receives the returned string; the task name is a fixed prefix with the
            // book title and this page's table-of-contents title.
            return HelperUtils.submitExam(answersJson, (int) userId, syncTaskHelper, "\u63d0\u4ea4\u8bd5\u5377" + "(" + epub3Book.getBook().getTitle() + "_" + epub3Book.getTocReferenceWrap(page_id).tocReference.getTitle() + ")", getActivity());
        }
    }
}
