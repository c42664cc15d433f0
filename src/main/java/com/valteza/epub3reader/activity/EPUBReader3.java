/*
 * Runs the book-reading screen. It opens an EPUB off the main thread, loads its spine documents
 * into the custom web view, and links page scripts to Java through the JavaCallback and
 * EpubCallback bridge objects. Highlights, comments (note, audio, scrawl and image attachments)
 * and bookmarks are stored in SQLite rows keyed by user, book and chapter resource id. They are
 * pushed back into the page each time a chapter reports onload, and are edited through the
 * selection popup, the highlight popup and the MenuPanelFragment callbacks. The chapter index and
 * page are saved in onDestroy and read back in openBook.
 */
package com.valteza.epub3reader.activity;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SynthesizerListener;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.squareup.sqlbrite.BriteDatabase;
import com.valteza.comm.test.activity.BaseFragmentActivity;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.epub3reader.Epub3Book;
import com.valteza.epub3reader.Platform;
import com.valteza.epub3reader.R;
import com.valteza.epub3reader.Setting;
import com.valteza.epub3reader.db.Attachment;
import com.valteza.epub3reader.db.Bookmark;
import com.valteza.epub3reader.db.Comment;
import com.valteza.epub3reader.db.Db;
import com.valteza.epub3reader.db.Highlight;
import com.valteza.epub3reader.db.MySQLiteManager;
import com.valteza.epub3reader.fragment.AudioCommentFragment;
import com.valteza.epub3reader.fragment.FabricCommentFragment;
import com.valteza.epub3reader.fragment.GuideFragment;
import com.valteza.epub3reader.fragment.ImageCommentFragment;
import com.valteza.epub3reader.fragment.ImagesFragment;
import com.valteza.epub3reader.fragment.MenuPanelFragment;
import com.valteza.epub3reader.fragment.PreviewCommentFragment;
import com.valteza.epub3reader.fragment.SearchFragment;
import com.valteza.epub3reader.fragment.ShareFragment;
import com.valteza.epub3reader.fragment.WebViewFragmnet;
import com.valteza.epub3reader.fragment.WordCommentFragment;
import com.valteza.epub3reader.utils.HelperUtils;
import com.valteza.epub3reader.utils.OnlineSpeech;
import com.valteza.epub3reader.utils.SPUtils;
import com.valteza.epub3reader.view.MyWebView3;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.siegmann.epublib.util.IOUtil;

import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkHitTestResult;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Activity that handles clicks and long clicks for popup items, comment icons and bookmark icons.
 * It serves the reading menu through MenuPanelFragment.CallBack and shows the next guide through
 * GuideFragment.CloseCallBack.
 */
public class EPUBReader3 extends BaseFragmentActivity implements View.OnClickListener, View.OnLongClickListener, MenuPanelFragment.CallBack, GuideFragment.CloseCallBack {

    public static final String TAG = "EPUBReader3";
    /**
     * Intent extra key for the resource id. When the extra is absent, resId becomes -1, and
     * comment() and question() then refuse to navigate.
     */
    public static final String RES_ID = "resId";
    /**
     * Request code for the comment editor screens started by returnCanAddAttachmentResult and
     * editComment. onActivityResult ignores results that carry any other code.
     */
    public static final int COMMENT_REQUEST_CODE = 1100;
    /**
     * Resource id from the launching intent. It becomes the book id (as a string) once the book
     * opens, so it also keys every database row and saved position.
     */
    private int resId;
    MyWebView3 mWebView;
    private Epub3Book epub3Book;
    /**
     * Image URLs of the current chapter, set by the bridge method allImage. It stays null until
     * the page reports them, and a tapped image is then handled like an empty tap.
     */
    String[] imageUrls;
    /**
     * Latest selected text, set by selectionChanged. Copy, encyclopedia lookup and web search read
     * it, and so does the "name" extra sent to comment editors.
     */
    String content;
    MenuPanelFragment menuPanelFragment;
    /**
     * Full-size overlay added inside the web view to host the highlight popup. A tap anywhere on
     * it dismisses it.
     */
    ViewGroup menuPanel;
    /**
     * Selection popup. It is inflated without a parent and attached to the web view only while
     * text selection is active.
     */
    View panel;
    /**
     * Popup for an existing highlight. Its tag holds the id of the highlight being edited, which
     * the colour and delete handlers in onClick read.
     */
    View highlightPanel;

    private ProgressDialog progressDialog;
    /**
     * Subscription of the book-loading pipeline. It is kept so onDestroy can stop the result from
     * reaching a finished activity.
     */
    private Subscription loadSubscription;


    private long userId;
    /**
     * Shared BriteDatabase. All Highlight, Comment, Bookmark and Attachment reads and writes in
     * this class go through it.
     */
    private BriteDatabase db;
    /**
     * Local path of the opened book, taken from the intent data. It is reused by onBackPressed to
     * close the book file.
     */
    private String path;

    /**
     * Receiver that discards the results of evaluateJavascript, for scripts whose return value is
     * not needed.
     */
    ValueCallback emptyValueCallback = new ValueCallback<String>() {
        @Override
        public void onReceiveValue(String value) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before setContentView, so this step must stay ahead
        // of the layout inflation below.
        requestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.statusBar);
        super.onCreate(savedInstanceState);
        // -1 marks a launch without a resource id; comment() and question() check for a negative
        // value.
        resId = getIntent().getIntExtra(RES_ID, -1);
        path = getIntent().getData().getPath();
        userId = HelperUtils.getUserId();
        db = MySQLiteManager.getInstance().getBriteDatabase();
        // Speech synthesizer for read-aloud. Most listener callbacks only log; onCompleted drives
        // the read-aloud loop.
        mOnlineSpeech = new OnlineSpeech(this, new SynthesizerListener() {
            @Override
            public void onBufferProgress(int i, int i1, int i2, String s) {
            }

            @Override
            public void onSpeakBegin() {
                Log.d(TAG, "onSpeakBegin");
            }

            @Override
            public void onSpeakPaused() {
                Log.d(TAG, "onSpeakPaused");
            }

            @Override
            public void onSpeakResumed() {
                Log.d(TAG, "onSpeakResumed");
            }

            @Override
            public void onSpeakProgress(int i, int i1, int i2) {

            }

            @Override
            public void onCompleted(SpeechError speechError) {
                Log.d(TAG, "onCompleted" + speechError);
                // When a passage finishes without error, speak(1) is run in the page, and text for
                // the next passage comes back through JavaCallback.speak.
                if (speechError == null) {
                    mWebView.loadUrl("javascript:speak(1);");
                } else {
                    // On an error, the failure is reported and the menu's sound toggle is reset
                    // and closed, so the UI does not stay in reading mode.
                    Toast.makeText(EPUBReader3.this, "有声阅读播放失败，" + speechError.getErrorDescription(), Toast.LENGTH_LONG).show();
                    menuPanelFragment.setSoundState(false);
                    menuPanelFragment.dismiss();
                }
            }

            @Override
            public void onEvent(int i, int i1, int i2, Bundle bundle) {
                Log.d(TAG, "onEvent");
            }
        });
        setContentView(R.layout.activity_epubreader3);
        // Selection popup. Every action item gets this activity as its click listener, and onClick
        // tells the items apart by view id.
        panel = LayoutInflater.from(this).inflate(R.layout.menu_forselectedtext, null);
        int[] panelItemIds = new int[]{R.id.baike, R.id.highlight, R.id.copy, R.id.scrawl, R.id.audio, R.id.note, R.id.image, R.id.search, R.id.share};
        for (int id : panelItemIds) {
            panel.findViewById(id).setOnClickListener(this);
        }
        // When the menu_open string resource is exactly "true", the highlight, scrawl, audio and
        // image items and their separators are made visible. Otherwise the layout's defaults
        // apply.
        if("true".equals(getString(R.string.menu_open))){
            panelItemIds = new int[]{R.id.highlight, R.id.scrawl, R.id.audio, R.id.image, R.id.highlight_line, R.id.scrawl_line, R.id.audio_line, R.id.image_line};
            for (int id : panelItemIds) {
                panel.findViewById(id).setVisibility(View.VISIBLE);
            }
        }

        // The five style buttons and the delete button of the highlight popup all route to
        // onClick.
        highlightPanel = LayoutInflater.from(this).inflate(R.layout.menu_highlight_panel, null);
        panelItemIds = new int[]{R.id.green, R.id.yellow, R.id.purple, R.id.orange, R.id.underline, R.id.delete};
        for (int id : panelItemIds) {
            highlightPanel.findViewById(id).setOnClickListener(this);
        }

        // Transparent overlay. Tapping outside the hosted popup removes the popup and the overlay
        // together.
        menuPanel = new FrameLayout(this);
        menuPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissMenuPanel();
            }
        });
        menuPanelFragment = new MenuPanelFragment();
        // The reading menu fragment is placed in flyt_menu under a tag taken from a string
        // resource, and its callbacks come back into this activity.
        getSupportFragmentManager().beginTransaction().replace(R.id.flyt_menu, menuPanelFragment, getString(R.string.MenuPanelFragment)).commit();
        mWebView = (MyWebView3) findViewById(R.id.webView);
        mWebView.setOnClickListener(this);
        // Cached content is cleared, so chapter files are read fresh from the cache directory
        // where the book is unpacked.
        mWebView.clearCache(true);
        mWebView.setUIClient(new XWalkUIClient(mWebView) {
        });
        mWebView.setWebViewClient(new XWalkResourceClient(mWebView) {

            // After every page load, assets/onload.js is injected into the page. Each chapter
            // switch therefore gets the scripts that call back into the bridges.
            @Override
            public void onLoadFinished(XWalkView view, String url) {
                super.onLoadFinished(view, url);
                try {
                    // The asset stream is closed in finally even if evaluation throws. A missing
                    // or unreadable asset is only logged, and the page then loads without the
                    // script.
                    InputStream in = mWebView.getResources().getAssets().open("onload.js");
                    try {
                        mWebView.evaluateJavascript(new String(IOUtil.toByteArray(in)), emptyValueCallback);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Any navigation from inside a chapter is opened as a separate browser screen in
            // ContainerActivity with the book id and current chapter resource id. Returning true
            // keeps the reader view on the book.
            @Override
            public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
                Intent intent = new Intent(EPUBReader3.this, ContainerActivity.class);
                intent.putExtra("className", WebViewFragmnet.class.getName());
                intent.putExtra("bundleExtra1", WebViewFragmnet.getBundle(url, epub3Book.getBookId(), epub3Book.getSpineReferenceWraps().get(mWebView.getIndex()).spineReference.getResourceId()));
                startActivity(intent);
                return true;
            }
        });

        // Page scripts reach Java under the names JavaCallback and EpubCallback, so these strings
        // must match the script side.
        mWebView.addJavascriptInterface(new JavaCallback(), "JavaCallback");
        mWebView.addJavascriptInterface(new EpubCallback(), "EpubCallback");
        // Remote inspection of the web view is enabled only when the app is built debuggable.
        XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // While selection mode is active, the selection popup is shown. initPanel() in the page is
        // asked to report the selection bounds, which arrive at JavaCallback.initPanel for
        // positioning.
        mWebView.setSelectionController(new MyWebView3.SelectionController() {
            @Override
            public void showSelectionController() {
                mWebView.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ((HorizontalScrollView) panel.findViewById(R.id.panel)).scrollTo(0, 0);
                mWebView.evaluateJavascript("initPanel();", emptyValueCallback);
            }

            @Override
            public void dismissSelectionController() {
                mWebView.removeView(panel);
            }
        });
        // The dialog makes itself non-cancelable on every show, so the user cannot dismiss it
        // while the book loads or closes.
        progressDialog = new ProgressDialog(this) {
            @Override
            public void show() {
                setCancelable(false);
                super.show();
            }
        };
        progressDialog.setMessage("加载中");
        // The saved background colour and text zoom are applied before the first chapter loads, so
        // it renders with the user's settings.
        mWebView.setBackgroundColor(Setting.getInstance().getBackground());
        mWebView.getSettings().setTextZoom(Setting.getInstance().getTextZoom());

        // The book opens asynchronously. The first-run guide is shown at once and does not wait
        // for loading.
        openBook(path);
        showGuide2();
    }

    /**
     * Opens the book at the given path. Parsing runs on the io scheduler and the result is handled
     * on the main thread, with the progress dialog shown for the whole time.
     */
    public void openBook(final String path) {
        progressDialog.show();
        loadSubscription = Observable.just(path).flatMap(new Func1<String, Observable<Epub3Book>>() {
            @Override
            public Observable<Epub3Book> call(String zipPath) {
                Log.d(TAG, "打开电子书：" + zipPath);
                // readEpub unpacks into the app cache directory. A null result is treated below as
                // an unreadable book.
                Epub3Book epub3Book = Epub3Book.readEpub(zipPath, getCacheDir().getPath());
                return Observable.just(epub3Book);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Epub3Book>() {
            @Override
            public void call(Epub3Book epub3Book) {
                // A book that cannot be read shows an error, dismisses the dialog and closes the
                // screen.
                if (epub3Book == null) {
                    Toast.makeText(EPUBReader3.this, "无法打开该电子书", Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                    EPUBReader3.this.finish();
                } else {
                    EPUBReader3.this.epub3Book = epub3Book;
                    // The book id is the intent's resource id as text, for example resId 42 gives
                    // "42", or "-1" when the extra was missing.
                    epub3Book.setBookId(String.valueOf(resId));
                    String[] urls = new String[epub3Book.getSpineReferenceWraps().size()];
                    for (int i = epub3Book.getSpineReferenceWraps().size() - 1; i >= 0; i--) {
                        urls[i] = "file://" + epub3Book.getSpineReferenceWraps().get(i).path;
                    }
                    // The saved position is restored from preferences keys made of user id, book
                    // id and a suffix. For example, user 7 and book "42" read "7_42_Index" and
                    // "7_42_CurrentPage", both 0 when never saved. onDestroy writes the same keys.
                    mWebView.loadUrls(urls, (int) SPUtils.get(EPUBReader3.this, userId + "_" + EPUBReader3.this.epub3Book.getBookId() + "_Index", 0), (int) SPUtils.get(EPUBReader3.this, userId + "_" + EPUBReader3.this.epub3Book.getBookId() + "_CurrentPage", 0));
                    progressDialog.dismiss();
                }
            }
        });
    }

    OnlineSpeech mOnlineSpeech;

    /**
     * Single click handler for the selection popup, highlight popup, web view taps and comment or
     * bookmark icons. Branches are chosen by view id, and for icons the view tag carries the row.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        Object tag = v.getTag();
        // A new highlight on the current selection uses the last chosen style.
        if (id == R.id.highlight) {
            mWebView.loadUrl("javascript:highlightSelection('" + Setting.getInstance().getHighlightStyle() + "');");
        } else if (id == R.id.green || id == R.id.yellow || id == R.id.purple || id == R.id.orange || id == R.id.underline) {
            dismissMenuPanel();
            Setting.getInstance().setHighlightStyle(highlightStyles.get(id));
            mWebView.loadUrl("javascript:changeHighlight('" + jsString(highlightPanel.getTag().toString()) + "','" + jsString(Setting.getInstance().getHighlightStyle()) + "');");
        } else if (id == R.id.delete) {
            dismissMenuPanel();
            String highlightId = highlightPanel.getTag().toString();
            db.delete("Highlight", "highlightId = ?", highlightId);
            mWebView.loadUrl("javascript:deleteHighlight('" + jsString(highlightId) + "');");
        } else if (id == R.id.webView) {
            XWalkHitTestResult xWalkHitTestResult = mWebView.getHitTestResult();
            XWalkHitTestResult.type type = xWalkHitTestResult.getType();
            // Only plain images and unknown or empty areas reach the branches below.
            if (type != XWalkHitTestResult.type.ANCHOR_TYPE && type != XWalkHitTestResult.type.IMAGE_ANCHOR_TYPE && type != XWalkHitTestResult.type.SRC_ANCHOR_TYPE && type != XWalkHitTestResult.type.SRC_IMAGE_ANCHOR_TYPE && type != XWalkHitTestResult.type.EDIT_TEXT_TYPE && type != XWalkHitTestResult.type.PHONE_TYPE && type != XWalkHitTestResult.type.GEO_TYPE && type != XWalkHitTestResult.type.EMAIL_TYPE) {
                if (type == XWalkHitTestResult.type.IMAGE_TYPE) {
                    // The tapped image opens in the image viewer at its position in imageUrls. An
                    // image missing from that list, or a list not yet reported, opens the reading
                    // menu instead.
                    String imgUrl = xWalkHitTestResult.getExtra();
                    if (imageUrls != null) {
                        int position = -1;
                        for (int j = 0; j < imageUrls.length; j++) {
                            if (imgUrl.equals(imageUrls[j])) {
                                position = j;
                                break;
                            }
                        }
                        if (position != -1) {
                            ImagesFragment.newInstance(imageUrls, position).show(getSupportFragmentManager(), ImagesFragment.class.getName());
                        } else {
                            menuPanelFragment.show();
                        }
                    } else {
                        menuPanelFragment.show();
                    }
                } else if (type == XWalkHitTestResult.type.UNKNOWN_TYPE) {
                    menuPanelFragment.show();
                }
            }
            Log.d(TAG, "type=" + type);
        } else if (id == R.id.scrawl || id == R.id.audio || id == R.id.note || id == R.id.image) {
            mWebView.loadUrl("javascript:canAddAttachment(" + id + ")");

        } else if (id == R.id.openComment) {
            Comment comment = (Comment) tag;
            PreviewCommentFragment.newInstance(comment.id(), comment.comment_type(), null).show(getSupportFragmentManager(), getString(R.string.previewComment));
        } else if (id == R.id.bookmark) {
            db.delete("Bookmark", "_id = ?", tag.toString());
            mWebView.removeBookmark((ImageView) v);
        } else if (id == R.id.baike) {
            try {
                String word = URLEncoder.encode(content, "UTF-8");
                String url = "http://baike.baidu.com/item/" + word;
                Intent intent = new Intent(this, ContainerActivity.class);
                intent.putExtra("className", WebViewFragmnet.class.getName());
                intent.putExtra("bundleExtra1", WebViewFragmnet.getBundle(url));
                startActivity(intent);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            mWebView.endSelectionMode();
        } else if (id == R.id.search) {
            mWebView.endSelectionMode();
            try {
                String word = URLEncoder.encode(content, "UTF-8");
                String url = "https://www.baidu.com/s?wd=" + word;
                Intent intent = new Intent(this, ContainerActivity.class);
                intent.putExtra("className", WebViewFragmnet.class.getName());
                intent.putExtra("bundleExtra1", WebViewFragmnet.getBundle(url));
                startActivity(intent);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (id == R.id.share) {
            // The client share hook runs first. When it returns false, the built-in share fragment
            // is shown instead.
            if (!Setting.getInstance().getClient().shareBook(this, Integer.parseInt(getEpub3Book().getBookId()))) {
                new ShareFragment().show(getSupportFragmentManager(), "");
            }
            mWebView.endSelectionMode();
        } else if (id == R.id.copy) {
            // The current selection text is placed on the clipboard as plain text with an empty
            // label, and selection mode ends.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("", content);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, "已复制到剪贴板", Toast.LENGTH_LONG).show();
            mWebView.endSelectionMode();
        }

    }

    @Override
    public boolean onLongClick(View v) {
        boolean handled = false;
        int id = v.getId();
        Object tag = v.getTag();
        if (id == R.id.openComment) {
            handled = true;
            Comment comment = (Comment) tag;
            String content = "删除该批注？";
            // The prompt text depends on comment_type. An unknown type keeps the generic prompt.
            switch (comment.comment_type()) {
                case "TYPE_SCRAWL":
                    content = "删除该涂鸦批注？";
                    break;
                case "TYPE_AUDIO":
                    content = "删除该录音批注？";
                    break;
                case "TYPE_NOTE":
                    content = "删除该文字批注？";
                    break;
                case "TYPE_IMAGE":
                    content = "删除该图片批注？";
                    break;
            }
            MyDialog myDialog = new MyDialog();
            myDialog.setContent(content).setPositive("删除", new MyDialog.OnClickPositiveListener() {
                @Override
                public void onClickPositive() {
                    // The row is reloaded by _id to get its attachment_id and commentId. The
                    // attachment row goes by _id, and every Comment row sharing the commentId goes
                    // too.
                    Cursor cur = db.query("SELECT * FROM Comment WHERE _id = ? ", String.valueOf(comment.id()));
                    if (cur != null) {
                        // The loop runs at most once because of the break, so it just reads the
                        // first matching row. With no match, the database and page are left alone
                        // and only the icon is removed.
                        while (cur.moveToFirst()) {
                            long attachment_id = Db.getLong(cur, "attachment_id");
                            String commentId = Db.getString(cur, "commentId");
                            db.delete("Attachment", "_id = ?", String.valueOf(attachment_id));
                            db.delete("Comment", "commentId = ?", commentId);
                            mWebView.loadUrl("javascript:deleteAttachment('" + jsString(commentId) + "');");
                            break;
                        }
                        cur.close();
                    }
                    // The icon is removed even if no row was found, so the page view no longer
                    // shows a deleted comment.
                    mWebView.removeComment((ImageView) v);
                }
            }).setNegative("取消", null).show(getSupportFragmentManager(), "");
        }
        return handled;
    }

    @Override
    public int getIndex() {
        return mWebView.getIndex();
    }

    @Override
    public boolean jump(String className, String title) {
        return false;
    }

    @Override
    public boolean back() {
        EPUBReader3.this.finish();
        return false;
    }

    @Override
    public boolean changeWordSize(int textZoom) {
        mWebView.getSettings().setTextZoom(textZoom);
        mWebView.setIndex(mWebView.getIndex(), new Runnable() {
            // This field initializer runs when the Runnable is built, before setIndex reloads. It
            // therefore holds the page from before the reload.
            int page = mWebView.getCurrentPage();

            @Override
            public void run() {
                mWebView.setCurrentPage(page);
            }
        });
        return true;
    }

    @Override
    public boolean changeFont(String font) {

        mWebView.setIndex(mWebView.getIndex(), new Runnable() {
            int page = mWebView.getCurrentPage();

            @Override
            public void run() {
                mWebView.setCurrentPage(page);
            }
        });
        return true;
    }

    @Override
    public boolean changeBackground(int color) {
        // A delayed bitmap init of 200 is requested before the colour change.
        mWebView.requestBitmapInitDelayed(200);
        mWebView.setBackgroundColor(color);
        return true;
    }

    @Override
    public boolean changePageMode(Setting.PageMode pageMode) {
        return false;
    }

    @Override
    public boolean changeLight(int progress) {
        if (progress <= 1) {
            progress = 1;
        }
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = Float.valueOf((float) progress / 255);
        getWindow().setAttributes(lp);
        return true;
    }

    @Override
    public boolean soundReading() {
        mWebView.loadUrl("javascript:speakSelection();");
        return true;
    }

    @Override
    public boolean speakPaused() {
        boolean handled = false;
        if (mOnlineSpeech.isSpeaking()) {
            mOnlineSpeech.pause();
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean speakResumed() {
        mOnlineSpeech.resume();
        return true;
    }

    @Override
    public boolean speakStop() {
        mOnlineSpeech.stop();
        mWebView.loadUrl("javascript:speakStop();");
        return true;
    }

    @Override
    public boolean bookMark() {
        long updateDate = new Date().getTime();
        long createDate = updateDate;
        long id = db.insert("Bookmark", Bookmark.createBookmark("", "", "", epub3Book.getBookId(), epub3Book.getSpineReferenceWraps().get(mWebView.getIndex()).spineReference.getResourceId(), userId, createDate, updateDate, mWebView.getIndex()));
        mWebView.loadUrl("javascript:addBookmark(" + id + ")");
        return true;
    }

    @Override
    public void comment() {
        if (resId < 0) {
            Toast.makeText(EPUBReader3.this, "缺失关联、无法跳转到评论", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = Setting.getInstance().getClient().bookCommentIntent(this, resId);
            if (intent == null) {
                Toast.makeText(EPUBReader3.this, getString(R.string.underDevelopment), Toast.LENGTH_LONG).show();
            } else {
                startActivity(intent);
            }
        }
    }

    @Override
    public void question() {
        if (resId < 0) {
            Toast.makeText(EPUBReader3.this, "缺失关联、无法跳转到提问", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = Setting.getInstance().getClient().bookQuestionIntent(this, resId);
            if (intent == null) {
                Toast.makeText(EPUBReader3.this, getString(R.string.underDevelopment), Toast.LENGTH_LONG).show();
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
    public void jumpToc(String pageId) {
        int index = epub3Book.getSpineReferenceWrap(pageId).index;
        if (index != mWebView.getIndex()) {
            mWebView.setIndex(index, null);
        }
    }

    @Override
    public void search(String keywords) {
        mWebView.loadUrl("javascript:search('" + jsString(keywords) + "')");
    }

    @Override
    public void locationSearch(String selection, int pageIndex) {
        mWebView.loadUrl("javascript:locationSearch('" + jsString(selection) + "'," + pageIndex + ")");
    }

    private static String jsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c < 128 && !Character.isLetterOrDigit(c)) || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public void locationHighlight(String pageId, final String id) {
        Log.d(TAG, "locationHighlight" + pageId);
        int index = epub3Book.getSpineReferenceWrap(pageId).index;
        if (index == mWebView.getIndex()) {
            mWebView.loadUrl("javascript:locationHighlight('" + jsString(id) + "')");
        } else {
            mWebView.setIndex(index, new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:locationHighlight('" + jsString(id) + "')");
                }
            });
        }
    }

    @Override
    public void locationAttachment(String pageId, final String id) {
        Log.d(TAG, "locationAttachment" + pageId);
        int index = epub3Book.getSpineReferenceWrap(pageId).index;
        if (index == mWebView.getIndex()) {
            mWebView.loadUrl("javascript:locationAttachment('" + jsString(id) + "')");
        } else {
            mWebView.setIndex(index, new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:locationAttachment('" + jsString(id) + "')");
                }
            });
        }
    }

    @Override
    public void locationBookmark(String pageId, final String selection) {
        Log.d(TAG, "locationBookmark" + pageId);
        int index = epub3Book.getSpineReferenceWrap(pageId).index;
        if (index == mWebView.getIndex()) {
            mWebView.loadUrl("javascript:locationBookmark('" + jsString(selection) + "')");
        } else {
            mWebView.setIndex(index, new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:locationBookmark('" + jsString(selection) + "')");
                }
            });
        }
    }

    @Override
    public void deleteHighlight(Highlight highlight) {
        reloadHighlight();
    }

    @Override
    public void deleteAttachment(Comment comment) {
        reloadComment();
    }

    @Override
    public void deleteBookmark(Bookmark bookmark) {
        reloadBookmark();
    }

    /**
     * Comment editor fragment class for each of the four attachment buttons. The keys must match
     * titles, because both are read for the same view id.
     */
    static SparseArray<String> classNames = new SparseArray<>();

    static {
        classNames.put(R.id.audio, AudioCommentFragment.class.getName());
        classNames.put(R.id.note, WordCommentFragment.class.getName());
        classNames.put(R.id.scrawl, FabricCommentFragment.class.getName());
        classNames.put(R.id.image, ImageCommentFragment.class.getName());
    }

    static SparseArray<String> commentTypes = new SparseArray<>();

    static {
        commentTypes.put(R.id.audio, "TYPE_AUDIO");
        commentTypes.put(R.id.note, "TYPE_NOTE");
        commentTypes.put(R.id.scrawl, "TYPE_SCRAWL");
        commentTypes.put(R.id.image, "TYPE_IMAGE");
    }

    /**
     * Title string resource for each attachment editor. titles.get returns 0 for an unknown id.
     */
    static SparseIntArray titles = new SparseIntArray();

    static {
        titles.put(R.id.audio, R.string.menu_audio);
        titles.put(R.id.note, R.string.menu_note);
        titles.put(R.id.scrawl, R.string.menu_scrawl);
        titles.put(R.id.image, R.string.menu_image);
    }

    /**
     * Maps each style button to an entry of Setting.HIGHLIGHT_STYLES, indexes 0 to 4 in button
     * order.
     */
    static SparseArray<String> highlightStyles = new SparseArray<>();

    static {
        highlightStyles.put(R.id.green, Setting.HIGHLIGHT_STYLES[0]);
        highlightStyles.put(R.id.yellow, Setting.HIGHLIGHT_STYLES[1]);
        highlightStyles.put(R.id.purple, Setting.HIGHLIGHT_STYLES[2]);
        highlightStyles.put(R.id.orange, Setting.HIGHLIGHT_STYLES[3]);
        highlightStyles.put(R.id.underline, Setting.HIGHLIGHT_STYLES[4]);
    }

    /**
     * CSS class the page uses for each comment type. onActivityResult looks it up from the
     * editor's returned comment_type.
     */
    static Map<String, String> cssClassNames = new HashMap<>();

    static {
        cssClassNames.put("TYPE_NOTE", "annotate-text");
        cssClassNames.put("TYPE_AUDIO", "annotate-record");
        cssClassNames.put("TYPE_SCRAWL", "annotate-draw");
        cssClassNames.put("TYPE_IMAGE", "annotate-photo");
    }

    /**
     * Bridge object exposed to page scripts. Its methods may be called off the main thread, so
     * view work is wrapped in Observables subscribed and observed on
     * AndroidSchedulers.mainThread().
     */
    class JavaCallback {

        /**
         * Icon bitmaps by comment type, decoded once when the bridge is built and reused for every
         * comment icon.
         */
        Map<String, Bitmap> commentBitmaps = new HashMap<>();
        Bitmap bookmarkBitmap;

        public JavaCallback() {
            // COMMENT_TYPES and resIds are parallel arrays, so entry i of one belongs with entry i
            // of the other. Both platform branches must keep the same order.
            String[] COMMENT_TYPES = new String[]{"TYPE_NOTE", "TYPE_AUDIO", "TYPE_IMAGE", "TYPE_SCRAWL"};
            int[] resIds;
            // Platform type 0 uses one icon set and any other type uses the phone set. The
            // bookmark icon is the same in both.
            if (Platform.getPlatformType(EPUBReader3.this) == 0) {
                resIds = new int[]{R.drawable.wenzipizhu_icon, R.drawable.luyinpizhu_icon, R.drawable.tupianpizhu_icon, R.drawable.tuyapizhu_icon};
                bookmarkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shuqian_icon);
            } else {
                resIds = new int[]{R.drawable.phone_wenzipizhu_icon, R.drawable.phone_luyinpizhu_icon, R.drawable.phone_tupianpizhu_icon, R.drawable.phone_tuyapizhu_icon};
                bookmarkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shuqian_icon);
            }
            for (int i = COMMENT_TYPES.length - 1; i >= 0; i--) {
                commentBitmaps.put(COMMENT_TYPES[i], BitmapFactory.decodeResource(getResources(), resIds[i]));
            }
        }

        @JavascriptInterface
        public void onload() {

            Observable.create(new Observable.OnSubscribe<Cursor>() {
                @Override
                public void call(Subscriber<? super Cursor> subscriber) {
                    mWebView.loadUrl("javascript:initExam('" + userId + "','" + jsString(epub3Book.getBookId()) + "','" + jsString(Setting.getInstance().getEpub3ReaderConfig().getExamHost()) + "');");
                    subscriber.onCompleted();
                }
            }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe();
            reloadHighlight();
            reloadComment();
            reloadBookmark();
        }

        @JavascriptInterface
        public void initPanel(final int x1, final int y1, final int x2, final int y2) {
            Observable.create(new Observable.OnSubscribe<String>() {
                @Override
                public void call(Subscriber<? super String> subscriber) {
                    // px_arrow_padding is the least distance, 100, kept between the arrow and the
                    // popup's left or right edge. margin is the gap, 10, kept between popup and
                    // selection.
                    int px_leftMargin, px_topMargin, px_arrow_padding = 100;
                    px_leftMargin = x1;
                    px_topMargin = y1;
                    int margin = 10;
                    boolean topArrow = true;
                    // The coordinates are scaled by px2dp to compare with view sizes. If there is
                    // no room above the selection for the popup plus margin, the popup is placed
                    // below the selection end instead, and topArrow goes false.
                    if ((int) px2dp(px_topMargin) - (panel.getHeight() + margin) < 0) {
                        topArrow = false;
                        px_leftMargin = x2;
                        px_topMargin = y2;
                    }

                    if (topArrow) {
                        panel.findViewById(R.id.iv_top_arrow).setVisibility(View.INVISIBLE);
                        panel.findViewById(R.id.iv_bottom_arrow).setVisibility(View.VISIBLE);
                    } else {
                        panel.findViewById(R.id.iv_top_arrow).setVisibility(View.VISIBLE);
                        panel.findViewById(R.id.iv_bottom_arrow).setVisibility(View.INVISIBLE);
                    }
                    // The range where a centred popup can point its arrow straight at x. For
                    // example, view width 1080 and popup width 600 give startX 240+100=340 and
                    // endX 840-100=740.
                    int dp_startX = (mWebView.getWidth() - panel.getWidth()) / 2;
                    int dp_endX = mWebView.getWidth() - (mWebView.getWidth() - panel.getWidth()) / 2;
                    dp_startX += px_arrow_padding;
                    dp_endX -= px_arrow_padding;
                    int dp_x = (int) px2dp(px_leftMargin);
                    int dp_y;
                    if (topArrow) {
                        dp_y = (int) px2dp(px_topMargin) - panel.getHeight();
                    } else {
                        dp_y = (int) px2dp(px_topMargin);
                    }
                    // Inside the range the popup stays centred and only the arrow moves. With
                    // x=500, the arrow margin is 500-340+100=260 and the panel's leftMargin is
                    // 500-260=240, which is (1080-600)/2. The arrow is then shifted left by half
                    // its width so its centre sits on x.
                    if (dp_x >= dp_startX && dp_x <= dp_endX) {
                        View iv_arrow = panel.findViewById(topArrow ? R.id.iv_bottom_arrow : R.id.iv_top_arrow);
                        LinearLayout.LayoutParams iv_arrow_lp = (LinearLayout.LayoutParams) iv_arrow.getLayoutParams();
                        iv_arrow_lp.setMargins(dp_x - dp_startX + px_arrow_padding, 0, 0, 0);
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) panel.getLayoutParams();
                        layoutParams.leftMargin = dp_x - iv_arrow_lp.leftMargin;
                        layoutParams.topMargin = topArrow ? dp_y - margin : dp_y + margin;
                        iv_arrow_lp.setMargins(iv_arrow_lp.leftMargin - iv_arrow.getWidth() / 2, 0, 0, 0);
                        panel.setLayoutParams(layoutParams);
                    } else {
                        // Left of the range, the popup is shifted left and the arrow stays 100
                        // from the popup's edge. With x=150, the arrow margin is 100 and
                        // leftMargin is 50. With x=60, the padding shrinks to 60, so leftMargin is
                        // 0 and the popup does not go past the left edge.
                        if (dp_x < dp_startX) {
                            if (dp_x - px_arrow_padding < 0) {
                                px_arrow_padding = dp_x;
                            }
                            View iv_arrow = panel.findViewById(topArrow ? R.id.iv_bottom_arrow : R.id.iv_top_arrow);
                            LinearLayout.LayoutParams iv_arrow_lp = (LinearLayout.LayoutParams) iv_arrow.getLayoutParams();
                            iv_arrow_lp.setMargins(px_arrow_padding, 0, 0, 0);
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) panel.getLayoutParams();
                            layoutParams.leftMargin = dp_x - iv_arrow_lp.leftMargin;
                            layoutParams.topMargin = topArrow ? dp_y - margin : dp_y + margin;
                            iv_arrow_lp.setMargins(iv_arrow_lp.leftMargin - iv_arrow.getWidth() / 2, 0, 0, 0);
                            panel.setLayoutParams(layoutParams);
                        }
                        // Right of the range, the arrow sits padding from the popup's right edge.
                        // With x=1000 the padding becomes 1080-1000=80, the arrow margin is
                        // 600-80=520 and leftMargin is 480, so the popup ends exactly at 1080.
                        if (dp_x > dp_endX) {
                            if (dp_x + px_arrow_padding > mWebView.getWidth()) {
                                px_arrow_padding = mWebView.getWidth() - dp_x;
                            }
                            View iv_arrow = panel.findViewById(topArrow ? R.id.iv_bottom_arrow : R.id.iv_top_arrow);
                            LinearLayout.LayoutParams iv_arrow_lp = (LinearLayout.LayoutParams) iv_arrow.getLayoutParams();
                            iv_arrow_lp.setMargins(panel.getWidth() - px_arrow_padding, 0, 0, 0);
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) panel.getLayoutParams();
                            layoutParams.leftMargin = dp_x - iv_arrow_lp.leftMargin;
                            layoutParams.topMargin = topArrow ? dp_y - margin : dp_y + margin;
                            iv_arrow_lp.setMargins(iv_arrow_lp.leftMargin - iv_arrow.getWidth() / 2, 0, 0, 0);
                            panel.setLayoutParams(layoutParams);
                        }

                    }

                    subscriber.onCompleted();
                }
            }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe();
        }

        @JavascriptInterface
        public void initHighlightPanel(final String id, final int x1, final int y1, final int x2, final int y2) {
            Observable.create(new Observable.OnSubscribe<String>() {
                @Override
                public void call(Subscriber<? super String> subscriber) {
                    // showMenuPanel returns false when the overlay is already attached. In that
                    // case nothing is shown or moved and the Observable is never completed.
                    boolean show = showMenuPanel(highlightPanel);
                    if (show) {

                        // Placement is posted so it runs after the popup is laid out, when
                        // getWidth and getHeight return measured sizes.
                        highlightPanel.post(new Runnable() {
                            @Override
                            public void run() {
                                // The highlight id is stored in the tag, where the colour and
                                // delete branches of onClick read it.
                                highlightPanel.setTag(id);
                                int px_leftMargin, px_topMargin, px_arrow_padding = 100;
                                px_leftMargin = x1;
                                px_topMargin = y1;
                                boolean topArrow = true;
                                if ((int) px2dp(px_topMargin) - highlightPanel.getHeight() < 0) {
                                    topArrow = false;
                                    px_leftMargin = x2;
                                    px_topMargin = y2;
                                }

                                if (topArrow) {
                                    highlightPanel.findViewById(R.id.iv_top_arrow).setVisibility(View.INVISIBLE);
                                    highlightPanel.findViewById(R.id.iv_bottom_arrow).setVisibility(View.VISIBLE);
                                } else {
                                    highlightPanel.findViewById(R.id.iv_top_arrow).setVisibility(View.VISIBLE);
                                    highlightPanel.findViewById(R.id.iv_bottom_arrow).setVisibility(View.INVISIBLE);
                                }
                                int dp_startX = (mWebView.getWidth() - highlightPanel.getWidth()) / 2;
                                int dp_endX = mWebView.getWidth() - (mWebView.getWidth() - highlightPanel.getWidth()) / 2;
                                dp_startX += px_arrow_padding;
                                dp_endX -= px_arrow_padding;
                                int dp_x = (int) px2dp(px_leftMargin);
                                int dp_y;
                                if (topArrow) {
                                    dp_y = (int) px2dp(px_topMargin) - highlightPanel.getHeight();
                                } else {
                                    dp_y = (int) px2dp(px_topMargin);
                                }
                                if (dp_x >= dp_startX && dp_x <= dp_endX) {
                                    View iv_arrow = highlightPanel.findViewById(topArrow ? R.id.iv_bottom_arrow : R.id.iv_top_arrow);
                                    LinearLayout.LayoutParams iv_arrow_lp = (LinearLayout.LayoutParams) iv_arrow.getLayoutParams();
                                    iv_arrow_lp.setMargins(dp_x - dp_startX + px_arrow_padding, 0, 0, 0);
                                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) highlightPanel.getLayoutParams();
                                    layoutParams.leftMargin = dp_x - iv_arrow_lp.leftMargin;
                                    layoutParams.topMargin = dp_y;
                                    iv_arrow_lp.setMargins(iv_arrow_lp.leftMargin - iv_arrow.getWidth() / 2, 0, 0, 0);
                                    highlightPanel.setLayoutParams(layoutParams);
                                } else {
                                    if (dp_x < dp_startX) {
                                        if (dp_x - px_arrow_padding < 0) {
                                            px_arrow_padding = dp_x;
                                        }
                                        View iv_arrow = highlightPanel.findViewById(topArrow ? R.id.iv_bottom_arrow : R.id.iv_top_arrow);
                                        LinearLayout.LayoutParams iv_arrow_lp = (LinearLayout.LayoutParams) iv_arrow.getLayoutParams();
                                        iv_arrow_lp.setMargins(px_arrow_padding, 0, 0, 0);
                                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) highlightPanel.getLayoutParams();
                                        layoutParams.leftMargin = dp_x - iv_arrow_lp.leftMargin;
                                        layoutParams.topMargin = dp_y;
                                        iv_arrow_lp.setMargins(iv_arrow_lp.leftMargin - iv_arrow.getWidth() / 2, 0, 0, 0);
                                        highlightPanel.setLayoutParams(layoutParams);
                                    }
                                    if (dp_x > dp_endX) {
                                        if (dp_x + px_arrow_padding > mWebView.getWidth()) {
                                            px_arrow_padding = mWebView.getWidth() - dp_x;
                                        }
                                        View iv_arrow = highlightPanel.findViewById(topArrow ? R.id.iv_bottom_arrow : R.id.iv_top_arrow);
                                        LinearLayout.LayoutParams iv_arrow_lp = (LinearLayout.LayoutParams) iv_arrow.getLayoutParams();
                                        iv_arrow_lp.setMargins(highlightPanel.getWidth() - px_arrow_padding, 0, 0, 0);
                                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) highlightPanel.getLayoutParams();
                                        layoutParams.leftMargin = dp_x - iv_arrow_lp.leftMargin;
                                        layoutParams.topMargin = dp_y;
                                        iv_arrow_lp.setMargins(iv_arrow_lp.leftMargin - iv_arrow.getWidth() / 2, 0, 0, 0);
                                        highlightPanel.setLayoutParams(layoutParams);
                                    }

                                }
                            }
                        });

                        subscriber.onCompleted();
                    }

                }
            }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe();
        }

        @JavascriptInterface
        public void toast(String temp) {
            Toast.makeText(EPUBReader3.this, temp, Toast.LENGTH_LONG).show();
        }

        @JavascriptInterface
        public void saveHighlightLocation(String serialize, String[] removeIds) {

            String temp = "";
            // The removed ids are joined only for the log line, for example ["x","y"] gives
            // "{x},{y},".
            for (String removeId : removeIds) {
                temp += "{" + removeId + "},";
            }
            Log.d("JavaCallback", "saveHighlightLocation serialize=" + serialize + ";removeIds=" + temp);
            for (String removeId : removeIds) {
                db.delete("Highlight", "highlightId = ? ", removeId);
            }
            long updateDate = new Date().getTime();
            long createDate = updateDate;
            db.insert("Highlight", Highlight.createHighlight(serialize.split("\\$")[2], serialize.split("\\$")[5], "", serialize, epub3Book.getBookId(), epub3Book.getSpineReferenceWraps().get(mWebView.getIndex()).spineReference.getResourceId(), userId, createDate, updateDate, mWebView.getIndex()));
        }

        @JavascriptInterface
        public void modifyHighlightLocation(String id, String serialize) {
            Cursor cur = db.query("SELECT * FROM Highlight WHERE highlightId = ? ", id);
            if (cur != null) {
                while (cur.moveToFirst()) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("highlightId", serialize.split("\\$")[2]);
                    contentValues.put("name", serialize.split("\\$")[5]);
                    contentValues.put("serialize", serialize);
                    contentValues.put("update_date", new Date().getTime());
                    db.update("Highlight", contentValues, "_id = ?", String.valueOf(Db.getLong(cur, "_id")));
                    break;
                }
                cur.close();
            }
        }

        @JavascriptInterface
        public void returnCanAddAttachmentResult(final boolean b, final int viewId) {
            Observable.create(new Observable.OnSubscribe<Cursor>() {
                @Override
                public void call(Subscriber<? super Cursor> subscriber) {
                    if (b) {
                        Intent intent = new Intent(EPUBReader3.this, ContainerActivity.class);
                        Bundle mBundle = new Bundle();
                        String title = getString(titles.get(viewId));
                        String className = classNames.get(viewId);
                        intent.putExtra("title", title);
                        intent.putExtra("className", className);
                        mBundle.putString("name", content);
                        intent.putExtra("bundleExtra1", mBundle);
                        startActivityForResult(intent, COMMENT_REQUEST_CODE);
                    } else {
                        toast("此处已添加过批注");
                    }
                }
            }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe();
        }

        @JavascriptInterface
        public void saveAttachmentLocation(long _id, String serialize) {
            Log.d("JavaCallback", "saveAttachmentLocation;_id=" + _id + ";serialize=" + serialize);
            ContentValues contentValues = new ContentValues();
            contentValues.put("book_id", epub3Book.getBookId());
            contentValues.put("page_id", epub3Book.getSpineReferenceWraps().get(mWebView.getIndex()).spineReference.getResourceId());
            contentValues.put("selection", serialize);
            contentValues.put("commentId", serialize.split("\\$")[2]);
            contentValues.put("orderValue", mWebView.getIndex());
            db.update("Comment", contentValues, "_id = ? ", String.valueOf(_id));
        }

        @JavascriptInterface
        public void addAttachment2Web(final String id, final float x, final float y) {
            Log.d("JavaCallback", "addAttachment2Web;id=" + id + ";x=" + x + ";y=" + y);
            Observable.create(new Observable.OnSubscribe<Cursor>() {

                @Override
                public void call(Subscriber<? super Cursor> subscriber) {
                    Cursor cur = db.query("SELECT * FROM Comment WHERE commentId = ?", id);
                    if (cur != null) {
                        cur.moveToFirst();
                        while (cur.isAfterLast() == false) {
                            subscriber.onNext(cur);
                            cur.moveToNext();
                        }
                        cur.close();
                    }
                    subscriber.onCompleted();
                }
            }).map(Comment.MAPPER).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Comment>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onNext(Comment comment) {
                    Log.d(TAG, "comment.id()" + comment.id() + ";comment.commentId()" + comment.commentId());
                    // The view id openComment routes the icon's clicks to the preview branch of
                    // onClick and its long press to the delete prompt. The tag carries the Comment
                    // for both.
                    ImageView imageView = new ImageView(EPUBReader3.this);
                    imageView.setId(R.id.openComment);
                    imageView.setTag(comment);
                    Bitmap bitmap = commentBitmaps.get(comment.comment_type());
                    imageView.setImageBitmap(bitmap);
                    imageView.setOnClickListener(EPUBReader3.this);
                    imageView.setOnLongClickListener(EPUBReader3.this);
                    // The point is scaled by px2dp and the icon is sized from its bitmap, which
                    // comes from commentBitmaps by comment_type.
                    mWebView.addComment(imageView, (int) px2dp(x), (int) px2dp(y), bitmap.getWidth(), bitmap.getHeight());

                }
            });
        }

        @JavascriptInterface
        public void saveBookmarkSelection(final long _id, final String text, final String serialize) {

            Log.d("JavaCallback", String.format("saveBookmarkSelection(%s,%s,%s)", _id, text, serialize));
            Cursor cursor = db.query("SELECT * FROM Bookmark WHERE selection = ? AND _id != ? AND user_id = ? AND book_id = ? AND page_id = ? ", serialize, String.valueOf(_id), String.valueOf(userId), epub3Book.getBookId(), epub3Book.getSpineReferenceWraps().get(mWebView.getIndex()).spineReference.getResourceId());
            boolean exist = false;
            if (cursor != null) {
                exist = cursor.moveToFirst();
                cursor.close();
            }

            if (exist) {
                db.delete("Bookmark", "_id = ?", String.valueOf(_id));
                toast("此处已添加过书签");
            } else {
                ContentValues contentValues = new ContentValues();
                contentValues.put("content", text);
                contentValues.put("selection", serialize);
                int update = db.update("Bookmark", contentValues, "_id = ?", String.valueOf(_id));
                Log.d("JavaCallback", "saveBookmarkSelection update=" + update);
            }

        }

        @JavascriptInterface
        public void addBookmark2Web(final long _id, final float x, final float y) {

            Log.d("JavaCallback", "addBookmark2Web;_id=" + _id + ";x=" + x + ";y=" + y);
            Observable.create(new Observable.OnSubscribe<Cursor>() {

                @Override
                public void call(Subscriber<? super Cursor> subscriber) {

                    ImageView imageView = new ImageView(EPUBReader3.this);
                    imageView.setId(R.id.bookmark);
                    imageView.setTag(_id);
                    imageView.setOnClickListener(EPUBReader3.this);
                    imageView.setOnLongClickListener(EPUBReader3.this);

                    imageView.setImageBitmap(bookmarkBitmap);
                    mWebView.addBookmark(imageView, (int) px2dp(x), (int) px2dp(y), bookmarkBitmap.getWidth(), bookmarkBitmap.getHeight());
                    subscriber.onCompleted();
                }
            }).map(Attachment.MAPPER).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe();
        }

        @JavascriptInterface
        public void deleteBookmark(final long _id) {
            db.delete("Bookmark", "_id = ?", String.valueOf(_id));
        }

        @JavascriptInterface
        public void returnSearchResult(final String word, final String[] searchResult) {

            Observable.create(new Observable.OnSubscribe<Cursor>() {

                @Override
                public void call(Subscriber<? super Cursor> subscriber) {
                    String title = epub3Book.getSpineReferenceWraps().get(mWebView.getIndex()).title;
                    List<SearchFragment.SearchResult> results = new ArrayList<>();
                    for (int i = 0; i < searchResult.length; i++) {
                        SearchFragment.SearchResult result = new SearchFragment.SearchResult();
                        result.title = title;
                        result.page = "";
                        result.content = searchResult[i];
                        results.add(result);
                    }
                    SearchFragment searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.search));
                    searchFragment.returnSearchResult(word, results);
                    subscriber.onCompleted();
                }
            }).map(Attachment.MAPPER).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe();

        }


        @JavascriptInterface
        public void endSelectionMode() {
            Observable.create(new Observable.OnSubscribe<Cursor>() {

                @Override
                public void call(Subscriber<? super Cursor> subscriber) {
                    mWebView.endSelectionMode();
                }
            }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe();
        }

        @JavascriptInterface
        public void selectionChanged(String text) {
            content = text;
        }

        @JavascriptInterface
        public void allImage(String[] urls) {
            imageUrls = urls;
        }

        @JavascriptInterface
        public void requestBitmapInit() {
            mWebView.requestCurrentBitmapInit();
        }

        @JavascriptInterface
        public void setCurrentPage(final int currentPage) {
            Observable.create(new Observable.OnSubscribe<Cursor>() {

                @Override
                public void call(Subscriber<? super Cursor> subscriber) {
                    mWebView.setCurrentPage(currentPage);
                }
            }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe();
        }

        @JavascriptInterface
        public String getFont() {
            String font = Setting.getInstance().getFont();
            int index = 0;
            for (int i = 0; i < Setting.allFonts.length; i++) {
                if (Setting.allFonts[i].equals(font)) {
                    index = i;
                    break;
                }
            }
            // The name table is indexed by the same position as Setting.allFonts, so the two
            // arrays must stay the same length and order.
            return new String[]{null, "MicrosoftYahei", "STZHONGS", "fangzhengChaoxi", "fangzhengKaiTiJianTi", "KaitiYingBi"}[index];
        }

        @JavascriptInterface
        public void speak(String text) {
            Log.d(TAG, "speak(String text)=" + text);
            mOnlineSpeech.start(text);
        }

        @JavascriptInterface
        public void speakEnd() {
            Log.d(TAG, "speakEnd()");
            Toast.makeText(EPUBReader3.this, "", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second bridge, for exam submission. It keeps its SyncTaskHelper once looked up.
     */
    class EpubCallback {

        SyncTaskHelper syncTaskHelper;

        @JavascriptInterface
        public String submitExam(String json) {
            if (syncTaskHelper == null) {
                // The helper is looked up from the "synctask_service" system service on first use
                // and reused afterwards.
                syncTaskHelper = (SyncTaskHelper) getSystemService("synctask_service");
            }
            String result = HelperUtils.submitExam(json, (int) userId, syncTaskHelper, "提交试卷(" + epub3Book.getBook().getTitle() + "_" + epub3Book.getSpineReferenceWraps().get(mWebView.getIndex()).title + ")", EPUBReader3.this);
            return result;
        }
    }

    class CommentTag {
        public String commentId;

        CommentTag(String commentId) {
            this.commentId = commentId;
        }
    }

    /**
     * applyDimension with COMPLEX_UNIT_DIP multiplies by display density, so at density 3 an input
     * of 100 gives 300. Page coordinates pass through it before being compared with view pixel
     * sizes.
     */
    public float px2dp(float px) {
        float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px, getResources().getDisplayMetrics());
        return dp;
    }

    /**
     * Sends all highlights of the current user, book and chapter to the page in one
     * restoreHighlight call. Rows are read on the calling thread and the result is sent on the
     * main thread.
     */
    public void reloadHighlight() {
        Observable.create(new Observable.OnSubscribe<Cursor>() {

            @Override
            public void call(Subscriber<? super Cursor> subscriber) {
                Cursor cur = db.query("SELECT * FROM Highlight WHERE book_id = ? AND page_id = ? AND user_id = ? ", epub3Book.getBookId(), epub3Book.getSpineReferenceWraps().get(mWebView.getIndex()).spineReference.getResourceId(), String.valueOf(userId));
                if (cur != null) {
                    cur.moveToFirst();
                    while (cur.isAfterLast() == false) {
                        subscriber.onNext(cur);
                        cur.moveToNext();
                    }
                    cur.close();
                }
                subscriber.onCompleted();
            }
        }).map(Highlight.MAPPER).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Highlight>() {
            // A new Observer is made on each reload, so this accumulator starts fresh each time.
            // Two rows s1 and s2 give "type:textContent|s1|s2"; no rows give just
            // "type:textContent".
            String serialize = "type:textContent";

            @Override
            public void onCompleted() {
                Log.d("JavaCallback", "restoreHighlight=" + serialize);
                mWebView.loadUrl("javascript:restoreHighlight('" + jsString(serialize) + "');");
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(Highlight highlight) {
                serialize += "|" + highlight.serialize();

            }
        });
    }

    /**
     * Like reloadHighlight, but for Comment rows: their selection strings are joined and passed to
     * restoreAttachment.
     */
    public void reloadComment() {
        Observable.create(new Observable.OnSubscribe<Cursor>() {

            @Override
            public void call(Subscriber<? super Cursor> subscriber) {
                Cursor cur = db.query("SELECT * FROM Comment WHERE book_id = ? AND page_id = ? AND user_id = ? ", epub3Book.getBookId(), epub3Book.getSpineReferenceWraps().get(mWebView.getIndex()).spineReference.getResourceId(), String.valueOf(userId));
                if (cur != null) {
                    cur.moveToFirst();
                    while (cur.isAfterLast() == false) {
                        subscriber.onNext(cur);
                        cur.moveToNext();
                    }
                    cur.close();
                }
                subscriber.onCompleted();
            }
        }).map(Comment.MAPPER).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Comment>() {
            String serialize = "type:textContent";

            @Override
            public void onCompleted() {
                Log.d("JavaCallback", "restoreAttachment=" + serialize);
                // Existing comment icons are removed before the restore, so reloading the same
                // chapter does not stack duplicate icons.
                mWebView.removeAllComments();
                mWebView.loadUrl("javascript:restoreAttachment('" + jsString(serialize) + "');");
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

    /**
     * Replaces the chapter's bookmark icons, removing the old ones and then sending each bookmark
     * row to the page's restoreBookmark one by one with its id and selection. All of this runs on
     * the main thread.
     */
    public void reloadBookmark() {
        Observable.create(new Observable.OnSubscribe<Cursor>() {

            @Override
            public void call(Subscriber<? super Cursor> subscriber) {
                mWebView.removeAllBookmarks();
                Cursor cur = db.query("SELECT * FROM Bookmark WHERE book_id = ? AND page_id = ? AND user_id = ? ", epub3Book.getBookId(), epub3Book.getSpineReferenceWraps().get(mWebView.getIndex()).spineReference.getResourceId(), String.valueOf(userId));
                if (cur != null) {
                    cur.moveToFirst();
                    while (cur.isAfterLast() == false) {
                        subscriber.onNext(cur);
                        cur.moveToNext();
                    }
                    cur.close();
                }
                subscriber.onCompleted();
            }
        }).map(Bookmark.MAPPER).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Bookmark>() {
            @Override
            public void call(Bookmark bookmark) {
                Log.d("JavaCallback", "restore bookmark.id()=" + bookmark.id() + " bookmark.selection()=" + bookmark.selection());
                mWebView.loadUrl("javascript:restoreBookmark(" + bookmark.id() + ",'" + jsString(bookmark.selection()) + "');");
            }
        });

    }


    /**
     * Opens the editor for an existing comment. The type string is mapped to its button id to pick
     * the title and fragment, and _id goes in the bundle. An unknown type does nothing.
     */
    public void editComment(long commentId, String type) {
        int resourceId = -1;
        switch (type) {
            case "TYPE_NOTE":
                resourceId = R.id.note;
                break;
            case "TYPE_IMAGE":
                resourceId = R.id.image;
                break;
            case "TYPE_SCRAWL":
                resourceId = R.id.scrawl;
                break;
            case "TYPE_AUDIO":
                resourceId = R.id.audio;
                break;
        }

        if (resourceId != -1) {
            Intent intent = new Intent(this, ContainerActivity.class);
            Bundle mBundle = new Bundle();
            String title = getString(titles.get(resourceId));
            String className = classNames.get(resourceId);
            intent.putExtra("title", title);
            intent.putExtra("className", className);
            mBundle.putString("name", content);
            intent.putExtra("bundleExtra1", mBundle);
            mBundle.putLong("_id", commentId);
            startActivityForResult(intent, COMMENT_REQUEST_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (COMMENT_REQUEST_CODE == requestCode && RESULT_OK == resultCode) {
            final long id = data == null ? -1 : data.getLongExtra("_id", -1);
            final String commentType = data == null ? "TYPE_UNKNOWN" : data.getStringExtra("comment_type");
            if (id != -1) {
                mWebView.loadUrl("javascript:addAttachment(" + id + ",'" + cssClassNames.get(commentType) + "');");
            }
        }
    }

    /**
     * Attaches the full-size overlay to the web view and puts v inside it. It returns false
     * without changes when the overlay is already attached, which stops a second popup from
     * stacking.
     */
    public boolean showMenuPanel(View v) {
        if (mWebView.indexOfChild(menuPanel) != -1) {
            return false;
        } else {
            mWebView.addView(menuPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            menuPanel.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return true;
        }
    }

    /**
     * Empties the overlay first, so the hosted popup can be added again later, then detaches the
     * overlay from the web view if it is attached.
     */
    public void dismissMenuPanel() {
        menuPanel.removeAllViews();
        if (menuPanel.getParent() != null) {
            ((ViewGroup) menuPanel.getParent()).removeView(menuPanel);
        }
    }

    @Override
    protected void onDestroy() {
        if (loadSubscription != null) {
            loadSubscription.unsubscribe();
        }
        if (mWebView.getIndex() >= 0 && mWebView.getCurrentPage() >= 0) {
            SPUtils.put(EPUBReader3.this, userId + "_" + epub3Book.getBookId() + "_Index", mWebView.getIndex());
            SPUtils.put(EPUBReader3.this, userId + "_" + epub3Book.getBookId() + "_CurrentPage", mWebView.getCurrentPage());
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog.setMessage("关闭中");
        progressDialog.show();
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
                EPUBReader3.this.finish();
            }

            // An error is handled like success, so the user can always leave even if closing the
            // book fails.
            @Override
            public void onError(Throwable e) {
                progressDialog.dismiss();
                EPUBReader3.this.finish();
            }

            @Override
            public void onNext(Void aVoid) {

            }
        });
    }

    /**
     * Shows the second guide on platform types 0 and 1 only while its shown count is below 1.
     */
    private void showGuide2() {
        int platType = Platform.getPlatformType(this);
        if (platType == 0 || platType == 1) {
            int counts = Platform.getGuide2Counts(this);
            if (counts < 1) {
                GuideFragment.newIntance(R.layout.layout_guide2).show(getSupportFragmentManager(), "");
            }
        }
    }

    @Override
    public void close(boolean isShowGuide) {
        int platType = Platform.getPlatformType(this);
        if ((platType == 0 || platType == 1) && isShowGuide) {
            int counts = Platform.getGuide3Counts(this);
            if (counts < 1) {
                GuideFragment.newIntance(R.layout.layout_guide3).show(getSupportFragmentManager(), "");
            }
        }
    }
}
