package com.valteza.fzdianda.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the web page whose address is passed under WEBURL.
 */
public class NoticeWebFragment extends Fragment {
    public static final String WEBURL = "webUrl";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        // Links followed on the page stay in this WebView.
        webView.setWebViewClient(new WebViewClient());
        if (getArguments() != null && getArguments().getString(WEBURL) != null) {
            webView.loadUrl(getArguments().getString(WEBURL));
        }
        return webView;
    }
}
