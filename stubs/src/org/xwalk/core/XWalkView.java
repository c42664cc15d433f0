// Stand-in for Crosswalk's XWalkView: a FrameLayout around a plain android.webkit.WebView, which
// loads, runs scripts, scrolls and is captured; the resource client hears the page events.
package org.xwalk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * Unlike Crosswalk's own engine, pages run in the system WebView, so web features and scripts
 * behave as that WebView allows. The resource client hears only the five events wired in
 * setResourceClient, and the UI client hears nothing.
 */
public class XWalkView extends FrameLayout {

    /** The WebView underneath; it takes touches only through XWalkView.onTouchEvent. */
    private static class Content extends WebView {
        Content(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            return false;
        }

        boolean touch(MotionEvent event) {
            return super.dispatchTouchEvent(event);
        }

        int horizontalScrollRange() {
            return computeHorizontalScrollRange();
        }

        int horizontalScrollOffset() {
            return computeHorizontalScrollOffset();
        }
    }

    private final Content mContent;

    public XWalkView(Context context) {
        this(context, null);
    }

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContent = new Content(context);
        addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void load(String url, String content) {
        if (content == null) {
            mContent.loadUrl(url);
        } else {
            mContent.loadDataWithBaseURL(url, content, "text/html", "UTF-8", null);
        }
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        mContent.evaluateJavascript(script, callback);
    }

    public void addJavascriptInterface(Object object, String name) {
        mContent.addJavascriptInterface(object, name);
    }

    public void clearCache(boolean includeDiskFiles) {
        mContent.clearCache(includeDiskFiles);
    }

    public WebSettings getSettings() {
        return mContent.getSettings();
    }

    public XWalkHitTestResult getHitTestResult() {
        return new XWalkHitTestResult(mContent.getHitTestResult());
    }

    /** UI callbacks (dialogs, title) are not passed on. */
    public void setUIClient(XWalkUIClient client) {
    }

    public void setResourceClient(final XWalkResourceClient client) {
        mContent.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                client.onLoadStarted(XWalkView.this, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                client.onLoadFinished(XWalkView.this, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return client.shouldOverrideUrlLoading(XWalkView.this, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return client.shouldInterceptLoadRequest(XWalkView.this, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                client.onReceivedLoadError(XWalkView.this, errorCode, description, failingUrl);
            }
        });
    }

    /** Draws what the WebView shows now and hands it over on the main thread, with status 0. */
    public void captureBitmapAsync(final XWalkGetBitmapCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, mContent.getWidth()),
                        Math.max(1, mContent.getHeight()), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.translate(-mContent.getScrollX(), -mContent.getScrollY());
                mContent.draw(canvas);
                callback.onFinishGetBitmap(bitmap, 0);
            }
        });
    }

    @Override
    public void scrollTo(int x, int y) {
        mContent.scrollTo(x, y);
    }

    @Override
    public int computeHorizontalScrollRange() {
        return mContent.horizontalScrollRange();
    }

    @Override
    public int computeHorizontalScrollOffset() {
        return mContent.horizontalScrollOffset();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mContent.touch(event);
    }
}
