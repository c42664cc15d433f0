/*
 * getBundle builds the arguments a caller sets on this fragment; onCreateView reads only the URL
 * and loads it.
 */
package com.valteza.epub3reader.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a URL in a WebView inside ContainerActivity; followed links load in the same view.
 */
public class WebViewFragmnet extends Fragment {
    private static final String URL = "url";
    private static final String BOOK_ID = "book_id";
    private static final String PAGE_ID = "page_id";

    public static Bundle getBundle(String url) {
        Bundle bundle = new Bundle();
        bundle.putString(URL, url);
        return bundle;
    }

    /**
     * Adds book and page ids to the URL bundle under BOOK_ID and PAGE_ID.
     */
    public static Bundle getBundle(String url, String bookId, String pageId) {
        Bundle bundle = getBundle(url);
        bundle.putString(BOOK_ID, bookId);
        bundle.putString(PAGE_ID, pageId);
        return bundle;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        // With a client set, followed links open in this WebView rather than an outside browser.
        webView.setWebViewClient(new WebViewClient());
        // Arguments must be set before the view is made; without them getArguments is null and
        // this throws.
        webView.loadUrl(getArguments().getString(URL));
        return webView;
    }
}
