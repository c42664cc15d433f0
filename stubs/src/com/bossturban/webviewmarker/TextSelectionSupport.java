// Stand-in for bossturban webviewmarker TextSelectionSupport: a long press on the WebView starts
// selection mode and reports the selected text read by JavaScript; endSelectionMode ends it.
// No selection handles are drawn.
package com.bossturban.webviewmarker;

import android.app.Activity;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONTokener;

public class TextSelectionSupport {

    public interface SelectionListener {
        void startSelection();

        void selectionChanged(String text);

        void endSelection();
    }

    private final WebView mWebView;
    private SelectionListener mListener;
    private boolean mSelecting;

    private TextSelectionSupport(WebView webView) {
        mWebView = webView;
    }

    public static TextSelectionSupport support(Activity activity, WebView webView) {
        final TextSelectionSupport support = new TextSelectionSupport(webView);
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                support.startSelectionMode();
                return false;
            }
        });
        return support;
    }

    public void setSelectionListener(SelectionListener listener) {
        mListener = listener;
    }

    private void startSelectionMode() {
        if (!mSelecting) {
            mSelecting = true;
            if (mListener != null) {
                mListener.startSelection();
            }
        }
        mWebView.evaluateJavascript("window.getSelection().toString()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                if (mSelecting && mListener != null && value != null) {
                    try {
                        // The value comes back as a JSON string literal.
                        mListener.selectionChanged(String.valueOf(new JSONTokener(value).nextValue()));
                    } catch (JSONException e) {
                        mListener.selectionChanged(value);
                    }
                }
            }
        });
    }

    /** Selection handles are not drawn, so there is nothing to rescale. */
    public void onScaleChanged(float oldScale, float newScale) {
    }

    public void endSelectionMode() {
        if (mSelecting) {
            mSelecting = false;
            if (mListener != null) {
                mListener.endSelection();
            }
        }
    }
}
