/*
 * Shows a sequence of URLs as pages one view-width wide and turns those pages with snapshots drawn
 * by a page animation provider. After each load the wrapped resource client counts pages from the
 * scroll range and picks the first, last or requested page. It then starts bitmapHandler, which
 * scrolls to the previous, next and current page, captures each one, and hands all three to the
 * provider. Once the snapshots are ready, touches go to the provider and a tap detector, or
 * straight to the base handler during text selection. Comment and bookmark icons sit in overlay
 * layers shifted left by the current page.
 */
package com.valteza.epub3reader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.siegmann.epublib.util.IOUtil;

import org.xwalk.core.ClientCertRequest;
import org.xwalk.core.XWalkGetBitmapCallback;
import org.xwalk.core.XWalkHttpAuthHandler;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;
import org.xwalk.core.XWalkWebResourceRequest;
import org.xwalk.core.XWalkWebResourceResponse;

public class MyWebView3 extends XWalkView {
    public static final String TAG = "MyWebView3";
    ClickHandler clickHandler;
    /**
     * Turns a touch sequence into a click when the finger stays within judder pixels on both axes
     * and lifts within one second; the listener receives the enclosing view.
     */
    class ClickHandler {
        /**
         * Pixel limit compared against min_distance, which holds the largest single-axis
         * displacement seen so far in the gesture.
         */
        final float judder = 4f;
        View.OnClickListener onClickListener;
        float min_distance = 0f;

        float start_x;
        float start_y;
        long time;

        ClickHandler(View.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
        }

        /**
         * Fed each event from onTouchEvent; ACTION_DOWN resets the start point, time and running
         * distance, so a gesture that arrives without a DOWN reuses the previous gesture's values.
         */
        void handle(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                start_x = event.getX();
                start_y = event.getY();
                time = SystemClock.elapsedRealtime();
                min_distance = 0f;
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Keeps the larger of the x and y offsets from the start, so a diagonal drift of 3
                // px on each axis counts as 3, not about 4.2.
                min_distance = Math.max(Math.abs(event.getX() - start_x), min_distance);
                min_distance = Math.max(Math.abs(event.getY() - start_y), min_distance);
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                min_distance = Math.max(Math.abs(event.getX() - start_x), min_distance);
                min_distance = Math.max(Math.abs(event.getY() - start_y), min_distance);
                // Example: down at (100, 100) and up at (103, 102) after 300 ms gives 3 < 4 and
                // fires; a move that reaches x 105 raises it to 5 and suppresses the click even if
                // the finger comes back.
                if (min_distance < judder && ((SystemClock.elapsedRealtime() - time) < 1000) && onClickListener != null) {
                    onClickListener.onClick(MyWebView3.this);
                    Log.d(TAG, "ClickHandler");
                }
            }
        }
    }
    /**
     * Client set through setWebViewClient; when it is null, the proxy falls back to the base
     * XWalkResourceClient behaviour for each callback.
     */
    private XWalkResourceClient xWalkResourceClient;
    /**
     * Proxy actually installed on the view in init, so this view's own load-finished handling runs
     * before the outside client is called.
     */
    XWalkResourceClient proxyXWalkResourceClient;
    AnimationProvider animationProvider;
    SelectionController selectionController;
    /**
     * animationView is an overlay that draws either the page-turn frames or a plain background
     * fill; animationView2 is a large progress spinner shown while snapshots are not ready.
     */
    View animationView;
    View animationView2;
    /**
     * True only from the arrival of the third capture until the next recapture request; it gates
     * both touch handling and which branch animationView draws.
     */
    boolean bitmapInit = false;

    /**
     * Snapshot slots: bitmap1 holds the page to the left, bitmap2 the current page and bitmap3 the
     * page to the right, filled by bitmapHandler in the order 1, 3, 2.
     */
    Bitmap bitmap1;
    Bitmap bitmap2;
    Bitmap bitmap3;

    /**
     * Direction of the last URL change; false makes the next load land on its last page, true on
     * its first.
     */
    boolean goForward = true;

    public MyWebView3(Context context) {
        super(context);
        init();
    }

    public MyWebView3(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    /**
     * Guards init so its layers, clients and provider are created only once per instance.
     */
    boolean init = false;
    private void init() {
        if (init) {
            return;
        }
        init = true;
        // Subclassing the proxy lets this view react to load completion and then pass the callback
        // on through super, which forwards to the outside client when one is set.
        proxyXWalkResourceClient = new ProxyXWalkResourceClient(this) {
            @Override
            public void onLoadFinished(XWalkView view, String url) {
                Log.d(TAG, "onLoadFinished");
                // A pending jump from setIndex takes precedence over the direction-based landing
                // page.
                if (jumpedRunnable != null) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Page count rounds up, so a trailing partial page is counted. A
                            // range of 2500 with width 1000 gives 3 pages here.
                            pageCount = computeHorizontalScrollRange() / getWidth();
                            if (computeHorizontalScrollRange() % getWidth() > 0) {
                                pageCount++;
                            }
                            // Setting -1 makes the runnable's setCurrentPage see a change for any
                            // page of 0 or more, so a capture starts even when the target is page
                            // 0.
                            currentPage = -1;
                            Log.d(TAG, "onLoadFinished=");
                            jumpedRunnable.run();
                            jumpedRunnable = null;
                        }
                    }, 800);
                } else {
                    // Arrived by going back a URL: scroll to the rightmost position and make the
                    // last page current.
                    if (!goForward) {
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scrollTo(computeHorizontalScrollRange() - getWidth(), 0);
                                pageCount = computeHorizontalScrollRange() / getWidth();
                                if (computeHorizontalScrollRange() % getWidth() > 0) {
                                    pageCount++;
                                }
                                // With a range of 2500 and width 1000, pageCount is 3 and
                                // currentPage becomes 2.
                                currentPage = pageCount - 1;
                                layoutCommentFrameLayout();
                                layoutBookmarkFrameLayout();
                                // Clears the ready flag so the spinner shows, then starts a full
                                // three-page capture after 500 ms.
                                bitmapInit = false;
                                bitmapHandler.sendEmptyMessageDelayed(0, 500);
                            }
                        }, 800);
                    } else {
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pageCount = computeHorizontalScrollRange() / getWidth();
                                if (computeHorizontalScrollRange() % getWidth() > 0) {
                                    pageCount++;
                                }
                                // Arrived going forward, or with no direction change: start on
                                // page 0 and capture its neighbours.
                                currentPage = 0;
                                layoutCommentFrameLayout();
                                layoutBookmarkFrameLayout();
                                bitmapInit = false;
                                bitmapHandler.sendEmptyMessageDelayed(0, 500);
                            }
                        }, 800);
                    }
                }
                // Injects the asset page.js into each loaded document right away, ahead of the
                // delayed page counting; its return value is ignored and a read failure is only
                // logged.
                try {
                    InputStream pageJs = getResources().getAssets().open("page.js");
                    try {
                        evaluateJavascript(new String(IOUtil.toByteArray(pageJs)), new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                            }
                        });
                    } finally {
                        pageJs.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Resolves to the proxy's forwarding, so an outside client still sees load
                // completion.
                super.onLoadFinished(view, url);
            }
        };
        super.setResourceClient(proxyXWalkResourceClient);

        // The web view draws no scroll bars and is not a scroll container; page positions are set
        // through scrollTo.
        setWillNotDraw(true);
        setScrollContainer(false);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        // Hooks the provider calls to redraw the overlay and step pages; stepping within a URL
        // only moves currentPage and recaptures, while stepping past the first or last page
        // switches URL.
        animationProvider = new PageAnimationProvider(getContext()) {
            @Override
            void _requestReDraw() {
                animationView.postInvalidate();
            }

            @Override
            boolean _canGoBack() {
                // An offset of at least one width means a page exists to the left, e.g. offset
                // 1000 with width 1000 is page 1.
                return computeHorizontalScrollOffset() >= MyWebView3.this.getWidth()
                        || MyWebView3.this.canGoBack();
            }

            @Override
            void _goBack() {
                Log.d(TAG, "_goBack");
                // No scroll happens here: the recapture started below ends by scrolling to the new
                // currentPage times the width.
                if (computeHorizontalScrollOffset() >= MyWebView3.this.getWidth()) {
                    currentPage--;
                    layoutCommentFrameLayout();
                    layoutBookmarkFrameLayout();
                    bitmapInit = false;
                    bitmapHandler.sendEmptyMessage(0);

                } else if(MyWebView3.this.canGoBack()){
                    MyWebView3.this.goBack();
                }
            }

            @Override
            boolean _canGoForward() {
                Log.d(TAG, "_canGoForward");
                // Another page exists to the right while the offset is below range minus width;
                // with range 3000 and width 1000, offsets 0 and 1000 pass but 2000 does not.
                return computeHorizontalScrollOffset() < computeHorizontalScrollRange() - MyWebView3.this.getWidth()
                        || MyWebView3.this.canGoForward();
            }


            @Override
            void _goForward() {
                if (computeHorizontalScrollOffset() < computeHorizontalScrollRange() - MyWebView3.this.getWidth()) {
                    currentPage++;
                    layoutCommentFrameLayout();
                    layoutBookmarkFrameLayout();
                    bitmapInit = false;
                    bitmapHandler.sendEmptyMessage(0);
                } else {
                    // At the last page this loads the next URL if there is one; onLoadFinished
                    // then starts at page 0.
                    if (MyWebView3.this.canGoForward()) {
                        MyWebView3.this.goForward();
                    }
                }
            }
        };

        // Layers are added in this order, and in a FrameLayout later children draw over earlier
        // ones, with the spinner centred on top.
        commentFrameLayout = new FrameLayout(getContext());
        addView(commentFrameLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        bookMarkFrameLayout = new FrameLayout(getContext());
        addView(bookMarkFrameLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        animationView2 = new android.widget.ProgressBar(getContext(), null, android.R.attr.progressBarStyleLarge);
        animationView = new View(getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                // While jumping, the overlay covers the page with the background colour and shows
                // the spinner; once snapshots are ready the provider draws and the spinner hides;
                // otherwise it shows the background and spinner.
                if (jumping) {
                    if (animationView2.getVisibility() != VISIBLE) {
                        animationView2.setVisibility(VISIBLE);
                    }
                    drawText(canvas, "");
                } else if (bitmapInit) {
                    animationProvider.draw(canvas);
                    if (animationView2.getVisibility() != View.INVISIBLE) {
                        animationView2.setVisibility(View.INVISIBLE);
                    }
                } else {
                    drawText(canvas, "");
                    if (animationView2.getVisibility() != VISIBLE) {
                        animationView2.setVisibility(VISIBLE);
                    }
                }
            }
        };
        addView(animationView);
        addView(animationView2, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Passes the new size to the provider only when the layout changed, so page-turn geometry
     * follows the view's dimensions.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            animationProvider.initWH(getWidth(), getHeight());
        }
    }

    /**
     * While snapshots are missing, a jump is running or an animation plays, this returns true only
     * for ACTION_DOWN and skips the provider, the tap detector and base handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean b = false;
        if (bitmapInit && !jumping) {
            if (animationProvider.inAnimation()) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    b = true;
                } else {
                    b = false;
                }
            } else {
                // During text selection, touches bypass page turning and tap detection and go only
                // to the base handler.
                if (edit) {
                    return super.onTouchEvent(event);
                }
                // The provider sees the event first, then the tap detector, then the base handler,
                // whose result is returned.
                animationProvider.onTouchEvent(event);
                if (clickHandler != null) {
                    clickHandler.handle(event);
                }
                b = super.onTouchEvent(event);
                Log.d(TAG, "onTouchEvent;b=" + b + ";event" + event);
            }
        } else {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                b = true;
            } else {
                b = false;
            }
        }
        return b;
    }

    /**
     * Sends each callback it overrides to xWalkResourceClient when that is set, otherwise to the
     * base implementation; the field is read on every call, so a client set later takes effect at
     * once.
     */
    public class ProxyXWalkResourceClient extends XWalkResourceClient {
        public ProxyXWalkResourceClient(XWalkView view) {
            super(view);
        }

        @Override
        public void onDocumentLoadedInFrame(XWalkView view, long frameId) {
            if (xWalkResourceClient != null) {
                xWalkResourceClient.onDocumentLoadedInFrame(view, frameId);
            } else {
                super.onDocumentLoadedInFrame(view, frameId);
            }
        }

        @Override
        public void onLoadStarted(XWalkView view, String url) {
            if (xWalkResourceClient != null) {
                xWalkResourceClient.onLoadStarted(view, url);
            } else {
                super.onLoadStarted(view, url);
            }
        }

        @Override
        public void onLoadFinished(XWalkView view, String url) {
            if (xWalkResourceClient != null) {
                xWalkResourceClient.onLoadFinished(view, url);
            } else {
                super.onLoadFinished(view, url);
            }
        }

        @Override
        public void onProgressChanged(XWalkView view, int progressInPercent) {
            if (xWalkResourceClient != null) {
                xWalkResourceClient.onProgressChanged(view, progressInPercent);
            } else {
                super.onProgressChanged(view, progressInPercent);
            }
        }

        @Override
        public XWalkWebResourceResponse shouldInterceptLoadRequest(XWalkView view, XWalkWebResourceRequest request) {
            if (xWalkResourceClient != null) {
                return xWalkResourceClient.shouldInterceptLoadRequest(view, request);
            } else {
                return super.shouldInterceptLoadRequest(view, request);
            }
        }

        @Override
        public WebResourceResponse shouldInterceptLoadRequest(XWalkView view, String url) {
            if (xWalkResourceClient != null) {
                return xWalkResourceClient.shouldInterceptLoadRequest(view, url);
            } else {
                return super.shouldInterceptLoadRequest(view, url);
            }
        }

        @Override
        public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
            if (xWalkResourceClient != null) {
                xWalkResourceClient.onReceivedLoadError(view, errorCode, description, failingUrl);
            } else {
                super.onReceivedLoadError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
            if (xWalkResourceClient != null) {
                return xWalkResourceClient.shouldOverrideUrlLoading(view, url);
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        @Override
        public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
            if (xWalkResourceClient != null) {
                xWalkResourceClient.onReceivedSslError(view, callback, error);
            } else {
                super.onReceivedSslError(view, callback, error);
            }
        }

        @Override
        public void onReceivedClientCertRequest(XWalkView view, ClientCertRequest handler) {
            if (xWalkResourceClient != null) {
                xWalkResourceClient.onReceivedClientCertRequest(view, handler);
            } else {
                super.onReceivedClientCertRequest(view, handler);
            }
        }

        @Override
        public void onReceivedResponseHeaders(XWalkView view, XWalkWebResourceRequest request,
                                              XWalkWebResourceResponse response) {
            if (xWalkResourceClient != null) {
                xWalkResourceClient.onReceivedResponseHeaders(view, request, response);
            } else {
                super.onReceivedResponseHeaders(view, request, response);
            }
        }

        @Override
        public void doUpdateVisitedHistory(XWalkView view, String url, boolean isReload) {
            if (xWalkResourceClient != null) {
                xWalkResourceClient.doUpdateVisitedHistory(view, url, isReload);
            } else {
                super.doUpdateVisitedHistory(view, url, isReload);
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(XWalkView view, XWalkHttpAuthHandler handler, String host, String realm) {
            if (xWalkResourceClient != null) {
                xWalkResourceClient.onReceivedHttpAuthRequest(view, handler, host, realm);
            } else {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }

        @Override
        public XWalkWebResourceResponse createXWalkWebResourceResponse(String mimeType,
                                                                       String encoding, InputStream data) {
            if (xWalkResourceClient != null) {
                return xWalkResourceClient.createXWalkWebResourceResponse(mimeType, encoding, data);
            } else {
                return super.createXWalkWebResourceResponse(mimeType, encoding, data);
            }
        }

        @Override
        public XWalkWebResourceResponse createXWalkWebResourceResponse(String mimeType,
                                                                       String encoding, InputStream data, int statusCode,
                                                                       String reasonPhrase, Map<String, String> responseHeaders) {
            if (xWalkResourceClient != null) {
                return xWalkResourceClient.createXWalkWebResourceResponse(mimeType, encoding, data,
                        statusCode, reasonPhrase, responseHeaders);
            } else {
                return super.createXWalkWebResourceResponse(mimeType, encoding, data,
                        statusCode, reasonPhrase, responseHeaders);
            }
        }
    }

    // Captures the previous, next and current page in turn, then hands them to the animation provider.
    Handler bitmapHandler = new Handler() {
        // Capture step counter for this handler; inside handleMessage it shadows the outer URL
        // index field.
        int index = 0;

        @Override
        public void handleMessage(Message msg) {
            // Message 0 restarts a full capture at step 0, message 1 carries a captured bitmap and
            // advances one step, and message 2 jumps to step 2 to recapture only the current page.
            switch (msg.what) {
                case 0:
                    bitmapInit = false;
                    index = 0;
                    break;
                case 1:
                    switch (index) {
                        case 0:
                            // Steps map to slots as follows: step 0 is the left page, step 1 the
                            // right page and step 2 the current page, matching the scroll targets
                            // set below.
                            bitmap1 = (Bitmap) msg.obj;
                            break;
                        case 1:
                            bitmap3 = (Bitmap) msg.obj;
                            break;
                        case 2:
                            bitmap2 = (Bitmap) msg.obj;
                            break;
                    }
                    index++;
                    break;
                case 2:
                    bitmapInit = false;
                    index = 2;
                    break;
            }
            // After the third bitmap the jump ends and touches unlock, and the provider gets the
            // left, current and right pages; any pending jump runnable runs once and is then
            // cleared.
            if (index == 3) {
                jumping = false;
                bitmapInit = true;
                Log.d("gun", "gun");
                // On the first or last page there is no neighbour to show, so a full-size
                // placeholder drawn by getBitmap takes its place.
                animationProvider.init(currentPage == 0 ? getBitmap("上一章") : bitmap1, bitmap2, currentPage == pageCount - 1 ? getBitmap("下一章") : bitmap3);
                if (jumpedRunnable != null) {
                    jumpedRunnable.run();
                    jumpedRunnable = null;
                }
            } else {
                // Scroll target for the next capture: with currentPage 2 and width 1000, steps 0,
                // 1 and 2 scroll to 1000, 3000 and 2000.
                switch (index) {
                    case 0:
                        scrollTo((currentPage - 1) * getWidth(), 0);
                        break;
                    case 1:
                        scrollTo((currentPage + 1) * getWidth(), 0);
                        break;
                    case 2:
                        scrollTo(currentPage * getWidth(), 0);
                        break;
                }
                // The capture is requested 100 ms after the scroll instead of at once, and its
                // result comes back as message 1.
                hander2.sendEmptyMessageDelayed(0, 100);
            }
        }
    };
    /**
     * Only starts an asynchronous capture of the view; the result arrives in
     * myXWalkGetBitmapCallback.
     */
    Handler hander2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            captureBitmapAsync(myXWalkGetBitmapCallback);
        }
    };
    /**
     * pageCount is set from the scroll range after each load; currentPage is the page index within
     * the loaded URL, or -1 briefly during a jump.
     */
    int pageCount = 0;
    int currentPage = 0;
    /**
     * Set by setIndex or by a page-changing setCurrentPage, and cleared only when the capture
     * sequence finishes; it keeps the spinner up and touches blocked.
     */
    boolean jumping = false;

    public void loadUrl(String url) {
        load(url, null);
    }
    /**
     * urls is the ordered list being paged, and index is the entry currently loaded, or -1 before
     * any load.
     */
    String[] urls = new String[0];
    int index = -1;

    /**
     * Replaces the list and loads its first entry; an empty list leaves index unchanged and loads
     * nothing.
     */
    public void loadUrls(String... urls) {
        this.urls = urls;
        if (urls.length > 0) {
            index = 0;
            loadUrl(urls[index]);
        }
    }

    /**
     * Runs once after a load finishes and the page count is known, then is cleared.
     */
    private Runnable jumpedRunnable = null;

    /**
     * Loads the entry at index and, once its pages are counted, moves to currentPage, clamped to
     * the pages available.
     */
    public void loadUrls(String[] urls, int index, final int currentPage) {
        this.urls = urls;
        setIndex(index, new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "loadUrls currentPage="+currentPage);
                setCurrentPage(currentPage);
            }
        });
    }

    /**
     * These override the base view's history navigation and move through urls instead; goBack and
     * goForward do no bounds check, so callers test canGoBack or canGoForward first.
     */
    public boolean canGoBack() {
        return index > 0;
    }

    public void goBack() {
        // Records the direction so onLoadFinished lands on the last page of the previous entry.
        goForward = false;

        index--;
        loadUrl(urls[index]);
        postInvalidate();
    }

    public boolean canGoForward() {
        return index < urls.length - 1;
    }

    public void goForward() {
        goForward = true;
        index++;
        loadUrl(urls[index]);
        postInvalidate();
    }

    /**
     * Clamps the page into 0..pageCount-1, so 9 with pageCount 5 becomes 4, and does nothing when
     * the page is unchanged. A change shows the spinner, shifts the icon layers and recaptures all
     * three snapshots.
     */
    public void setCurrentPage(int currentPage) {
        if (currentPage < 0) {
            currentPage = 0;
        }

        if (currentPage > pageCount - 1) {
            currentPage = pageCount - 1;
        }
        if (this.currentPage != currentPage) {
            jumping = true;
            animationProvider._requestReDraw();
            bitmapInit = false;
            this.currentPage = currentPage;
            layoutCommentFrameLayout();
            layoutBookmarkFrameLayout();
            bitmapHandler.sendEmptyMessage(0);
        }
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Stores a resource client that the proxy forwards to; it does not replace the installed
     * proxy.
     */
    public void setWebViewClient(XWalkResourceClient xWalkResourceClient) {
        this.xWalkResourceClient = xWalkResourceClient;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Clamps index into the list, which must be non-empty because an empty list leaves index at
     * -1. It marks a jump, shows the spinner and stores runnable for onLoadFinished; with a null
     * runnable, goForward true lands on page 0.
     */
    public void setIndex(int index, Runnable runnable) {
        if (index < 0) {
            index = 0;
        }

        if (index > urls.length - 1) {
            index = urls.length - 1;
        }

        this.index = index;
        jumping = true;
        animationProvider._requestReDraw();
        jumpedRunnable = runnable;
        goForward = true;
        loadUrl(urls[index]);
    }

    ActionMode actionMode;

    /**
     * Each action mode is wrapped in MyCallBack2 and kept in actionMode, so endSelectionMode can
     * close it.
     */
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        Log.d(TAG, "startActionMode(ActionMode.Callback callback)");
        actionMode = super.startActionMode(new MyCallBack2(callback));
        return actionMode;
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        Log.d(TAG, "startActionMode(ActionMode.Callback callback, int type)");
        // A callback that is already wrapped is passed through as it is, so a call coming in
        // through the other overload is not wrapped twice.
        actionMode = super.startActionMode(callback instanceof MyCallBack2 ? callback : new MyCallBack2(callback), type);
        return actionMode;
    }

    @Override
    public ActionMode startActionModeForChild(View originalView, ActionMode.Callback callback) {
        Log.d(TAG, "startActionModeForChild(View originalView, ActionMode.Callback callback)");
        actionMode = super.startActionModeForChild(originalView, new MyCallBack2(callback));
        return actionMode;
    }

    @Override
    public ActionMode startActionModeForChild(View originalView, ActionMode.Callback callback, int type) {
        Log.d(TAG, "startActionModeForChild(View originalView, ActionMode.Callback callback, int type)");
        actionMode = super.startActionModeForChild(originalView, callback instanceof MyCallBack2 ? callback : new MyCallBack2(callback), type);
        return actionMode;
    }

    /**
     * Standalone callback that only toggles the selection controller; it never calls the wrapped
     * callback and handles no menu items.
     */
    class MyCallBack implements ActionMode.Callback {
        ActionMode.Callback mCallback;

        public MyCallBack(ActionMode.Callback callback) {
            mCallback = callback;
        }

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            Log.d(TAG, "onCreateActionMode");
            showSelectionController();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            Log.d(TAG, "onPrepareActionMode");
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            Log.d(TAG, "onActionItemClicked");
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            Log.d(TAG, "onDestroyActionMode");
            dismissSelectionController();
        }
    }

    /**
     * Passes each call on to the supplied callback, toggles the selection controller, and empties
     * the mode's title and menu.
     */
    class MyCallBack2 implements ActionMode.Callback {
        ActionMode.Callback mCallback;

        public MyCallBack2(ActionMode.Callback callback) {
            mCallback = callback;
        }

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            Log.d(TAG, "onCreateActionMode");
            showSelectionController();
            boolean b = mCallback.onCreateActionMode(actionMode, menu);
            // Clearing runs after the delegate has filled the menu, so none of its items are
            // shown.
            actionMode.setTitle("");
            actionMode.getMenu().clear();
            return b;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {

            Log.d(TAG, "onPrepareActionMode");
            return mCallback.onPrepareActionMode(actionMode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            Log.d(TAG, "onActionItemClicked");
            return mCallback.onActionItemClicked(actionMode, menuItem);
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            Log.d(TAG, "onDestroyActionMode");
            // Selection state is cleared before the delegate is told that the mode ended.
            dismissSelectionController();
            mCallback.onDestroyActionMode(actionMode);
        }
    }

    public boolean edit() {
        return edit;
    }

    public void setSelectionController(SelectionController selectionController) {
        this.selectionController = selectionController;
    }

    /**
     * Receives show and dismiss notifications as text selection begins and ends.
     */
    public interface SelectionController {
        void showSelectionController();

        void dismissSelectionController();
    }

    /**
     * True while a selection action mode is open; onTouchEvent then hands touches to the base
     * handler whenever no jump or animation is active.
     */
    private boolean edit = false;

    private void showSelectionController() {
        Log.d(TAG, "showSelectionController");
        edit = true;
        postInvalidate();
        if (selectionController != null) {
            selectionController.showSelectionController();
        }
    }

    private void dismissSelectionController() {
        Log.d(TAG, "dismissSelectionController");
        edit = false;
        if (selectionController != null) {
            selectionController.dismissSelectionController();
        }
    }

    /**
     * Finishing the mode triggers onDestroyActionMode, which clears edit and dismisses the
     * controller.
     */
    public void endSelectionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * Delivers each successful capture to bitmapHandler as message 1; a non-zero status sends
     * nothing, so the sequence waits until a new message 0 or 2 restarts it.
     */
    class MyXWalkGetBitmapCallback extends XWalkGetBitmapCallback {
        @Override
        public void onFinishGetBitmap(Bitmap bitmap, int status) {
            if (status == 0) {
                Log.d("MyXWalkGetBitmapC", "" + status);
                bitmapHandler.sendMessage(bitmapHandler.obtainMessage(1, bitmap));
            }
        }
    }

    MyXWalkGetBitmapCallback myXWalkGetBitmapCallback = new MyXWalkGetBitmapCallback();

    /**
     * Builds a view-sized ARGB bitmap filled with the current background colour, with the given
     * text centred in black at size 80.
     */
    private Bitmap getBitmap(String text) {
        Rect srcRect = new Rect(0, 0, getWidth(), getHeight());
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.save();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(3f);
        paint.setTextSize(80);
        paint.setColor(0xFF000000);
        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        // The baseline centres the font box vertically: with height 1000, top -80 and bottom 20,
        // the baseline is (1000 - 20 + 80) / 2 = 530, so the box spans 450 to 550.
        int baseline = (srcRect.bottom + srcRect.top - fontMetrics.bottom - fontMetrics.top) / 2;
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawColor(backgroundColor);
        canvas.drawText(text, srcRect.centerX(), baseline, paint);
        canvas.restore();
        return bitmap;
    }

    /**
     * Draws the same way as getBitmap, but onto a supplied canvas; with an empty string it only
     * fills the background.
     */
    private void drawText(Canvas canvas, String text) {
        Rect srcRect = new Rect(0, 0, getWidth(), getHeight());
        canvas.save();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(3f);
        paint.setTextSize(80);
        paint.setColor(0xFF000000);
        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        int baseline = (srcRect.bottom + srcRect.top - fontMetrics.bottom - fontMetrics.top) / 2;
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawColor(backgroundColor);
        canvas.drawText(text, srcRect.centerX(), baseline, paint);
        canvas.restore();
    }

    /**
     * Last colour given to setBackgroundColor, opaque white by default, reused for the
     * placeholders and the overlay fill.
     */
    int backgroundColor = 0xFFFFFFFF;

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        backgroundColor = color;
    }

    /**
     * Icon layer shifted left by currentPage widths, so positions given in whole-content
     * coordinates line up with the visible page.
     */
    private FrameLayout commentFrameLayout;
    List<ImageView> commentViews = new ArrayList<>();
    /**
     * Stores the requested position for each icon; the derived fields are filled in by
     * updateComment or the comparator.
     */
    Map<ImageView, Location> locations = new HashMap<>();

    /**
     * Position record: x and y as requested, page and min/max bounds derived from the view size,
     * and measure_x/measure_y as finally placed.
     */
    class Location {
        int x;
        int y;
        int width;
        int height;
        int measure_x;
        int measure_y;
        int max_x;
        int max_y;
        int min_x;
        int min_y;
        int page;

        public Location(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;

        }

        public String toString() {
            String s = "x=" + x + ";y=" + y + ";width=" + width + ";height=" + height + ";measure_x=" + measure_x + ";measure_y=" + measure_y + ";max_x=" + max_x + ";max_y=" + max_y + ";min_x=" + min_x + ";min_y=" + min_y + ";page" + page;
            return s;
        }


    }

    /**
     * x is in whole-content coordinates across all pages, and adding re-places every icon. The
     * view must be laid out and pageCount counted first, because the width divides x and pageCount
     * sizes the per-page table.
     */
    public void addComment(ImageView imageView, int x, int y, int width, int height) {
        Log.d(TAG, "addComment" + imageView);
        commentViews.add(imageView);
        locations.put(imageView, new Location(x, y, width, height));
        updateComment();
    }

    /**
     * Removing re-runs placement so that icons below the removed one can move up.
     */
    public void removeComment(ImageView imageView) {
        commentViews.remove(imageView);
        locations.remove(imageView);
        commentFrameLayout.removeView(imageView);
        updateComment();
    }

    /**
     * Clears without re-placement, since no icons remain.
     */
    public void removeAllComments() {
        commentViews.clear();
        locations.clear();
        commentFrameLayout.removeAllViews();
    }

    /**
     * Besides ordering, each comparison writes page and bounds into both Locations, and
     * updateComment relies on those values.
     */
    Comparator comparator = new Comparator<ImageView>() {
        @Override
        public int compare(ImageView imageView1, ImageView imageView2) {
            Location l1 = locations.get(imageView1), l2 = locations.get(imageView2);
            l1.page = l1.x / getWidth();
            l2.page = l2.x / getWidth();

            l1.min_x = getWidth() * l1.page;
            l1.max_x = getWidth() * (l1.page + 1) - l1.width;
            l1.min_y = 0;
            l1.max_y = getHeight() - l1.height;
            l2.min_x = getWidth() * l2.page;
            l2.max_x = getWidth() * (l2.page + 1) - l2.width;
            l2.min_y = 0;
            l2.max_y = getHeight() - l2.height;
            int i = 0;
            // Orders by page first, then y, then x, so stacking on each page proceeds from top to
            // bottom.
            if (l1.page > l2.page) {
                i = 1;
            } else if (l1.page < l2.page) {
                i = -1;
            } else if (l1.y > l2.y) {
                i = 1;
            } else if (l1.y < l2.y) {
                i = -1;
            } else if (l1.x > l2.x) {
                i = 1;
            } else if (l1.x < l2.x) {
                i = -1;
            }
            return i;
        }
    };

    /**
     * Places every comment icon at its page's right edge and stacks the icons on a page so none
     * overlaps the one above it.
     */
    private void updateComment() {
        // Sorting a single element never calls the comparator, so its page and bounds are computed
        // here instead.
        if (commentViews.size() == 1) {
            Location l1 = locations.get(commentViews.get(0));
            l1.page = l1.x / getWidth();
            l1.min_x = getWidth() * l1.page;
            l1.max_x = getWidth() * (l1.page + 1) - l1.width;
            l1.min_y = 0;
            l1.max_y = getHeight() - l1.height;
        } else {
            Collections.sort(commentViews, comparator);
        }
        // Lowest free y per page, so comment icons on the same page do not overlap.
        int[] heights = new int[pageCount];
        // Each icon's page must be below pageCount, because it indexes heights.
        for (ImageView imageView : commentViews) {
            Location location = locations.get(imageView);
            Log.d("location", location.toString());
            // Pins the icon to the right edge of its page: x 1500 with width 1000 and icon width
            // 40 gives 1960.
            location.measure_x = location.max_x;
            // Example: two icons on one page at y 100 and y 120, each of height 50. The first is
            // placed at 100, leaving 150 free, and the second moves down to 150, leaving 200.
            location.measure_y = location.y < heights[location.page] ? heights[location.page] : location.y;
            heights[location.page] = location.measure_y + location.height;
            // The clamp to the bottom limit happens after the next free y is recorded, so several
            // icons pushed past the bottom all end at max_y.
            if (location.measure_y > location.max_y) {
                location.measure_y = location.max_y;
            }
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            // A first placement adds the view to the layer; later calls only update its margins
            // when they have changed.
            if (layoutParams == null) {
                layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
                layoutParams.leftMargin = location.measure_x;
                layoutParams.topMargin = location.measure_y;
                commentFrameLayout.addView(imageView, layoutParams);
            } else {
                if (layoutParams.leftMargin != location.measure_x || layoutParams.topMargin != location.measure_y) {
                    layoutParams.leftMargin = location.measure_x;
                    layoutParams.topMargin = location.measure_y;
                    imageView.setLayoutParams(layoutParams);
                }
            }
        }
    }

    /**
     * Example: currentPage 2 and width 1000 give a margin of -2000, so an icon placed at 2960
     * shows at 960.
     */
    private void layoutCommentFrameLayout() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) commentFrameLayout.getLayoutParams();
        layoutParams.leftMargin = -currentPage * getWidth();
        commentFrameLayout.setLayoutParams(layoutParams);
    }

    private FrameLayout bookMarkFrameLayout;
    List<ImageView> bookmarkViews = new ArrayList<>();

    /**
     * Uses the same right-edge rule as comments but without stacking: x 1500, width 1000 and icon
     * width 40 give 1960, and y is used as given.
     */
    public void addBookmark(ImageView imageView, int x, int y, int width, int height) {
        bookmarkViews.add(imageView);
        FrameLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = getWidth() * ((x / getWidth()) + 1) - width;
        layoutParams.topMargin = y;
        bookMarkFrameLayout.addView(imageView, layoutParams);
    }

    public void removeBookmark(ImageView imageView) {
        bookmarkViews.remove(imageView);
        bookMarkFrameLayout.removeView(imageView);
    }

    public void removeAllBookmarks() {
        bookmarkViews.clear();
        bookMarkFrameLayout.removeAllViews();
    }

    /**
     * Uses the same shift as the comment layer, so bookmarks follow the current page.
     */
    private void layoutBookmarkFrameLayout() {
        FrameLayout.LayoutParams layoutParams = (LayoutParams) bookMarkFrameLayout.getLayoutParams();
        layoutParams.leftMargin = -currentPage * getWidth();
        bookMarkFrameLayout.setLayoutParams(layoutParams);
    }

    /**
     * Retakes only the current page's snapshot and keeps the stored neighbours.
     */
    public void requestCurrentBitmapInit() {
        bitmapHandler.sendEmptyMessage(2);
    }

    /**
     * Retakes all three snapshots.
     */
    public void requestBitmapInit() {
        bitmapHandler.sendEmptyMessage(0);
    }

    /**
     * Shows the spinner straight away, then starts the full capture after the given number of
     * milliseconds.
     */
    public void requestBitmapInitDelayed(long delayed) {
        bitmapInit = false;
        animationProvider._requestReDraw();
        bitmapHandler.sendEmptyMessageDelayed(0, delayed);
    }

    /**
     * Replaces the view's click handling with ClickHandler's tap detection, fed from onTouchEvent;
     * the listener is not passed to the base view.
     */
    @Override
    public void setOnClickListener(OnClickListener onClickListener){
        clickHandler = new ClickHandler(onClickListener);
    }

    /**
     * Reports every key event as unhandled, without dispatching it to the base view or its
     * children.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }
}
