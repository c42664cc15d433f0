// Stand-in for Crosswalk's XWalkResourceClient: page and resource callbacks with do-nothing
// defaults; XWalkView calls the load, navigation, interception and error ones.
package org.xwalk.core;

import android.net.http.SslError;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;

import java.io.InputStream;
import java.util.Map;

/**
 * Unlike Crosswalk, XWalkView here forwards only load start and finish, url overrides, the url
 * form of interception and load errors. Progress, SSL, auth, header and history callbacks never
 * run, and SSL errors get the WebView's default handling, which cancels the load.
 */
public class XWalkResourceClient {

    public XWalkResourceClient(XWalkView view) {
    }

    public void onDocumentLoadedInFrame(XWalkView view, long frameId) {
    }

    public void onLoadStarted(XWalkView view, String url) {
    }

    public void onLoadFinished(XWalkView view, String url) {
    }

    public void onProgressChanged(XWalkView view, int progressInPercent) {
    }

    public XWalkWebResourceResponse shouldInterceptLoadRequest(XWalkView view, XWalkWebResourceRequest request) {
        return null;
    }

    public WebResourceResponse shouldInterceptLoadRequest(XWalkView view, String url) {
        return null;
    }

    public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
    }

    public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
        return false;
    }

    public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
        callback.onReceiveValue(false);
    }

    public void onReceivedClientCertRequest(XWalkView view, ClientCertRequest handler) {
    }

    public void onReceivedResponseHeaders(XWalkView view, XWalkWebResourceRequest request,
                                          XWalkWebResourceResponse response) {
    }

    public void doUpdateVisitedHistory(XWalkView view, String url, boolean isReload) {
    }

    public void onReceivedHttpAuthRequest(XWalkView view, XWalkHttpAuthHandler handler, String host, String realm) {
    }

    public XWalkWebResourceResponse createXWalkWebResourceResponse(String mimeType, String encoding, InputStream data) {
        return new XWalkWebResourceResponse(new WebResourceResponse(mimeType, encoding, data));
    }

    public XWalkWebResourceResponse createXWalkWebResourceResponse(String mimeType, String encoding, InputStream data,
                                                                   int statusCode, String reasonPhrase,
                                                                   Map<String, String> responseHeaders) {
        return new XWalkWebResourceResponse(new WebResourceResponse(mimeType, encoding, statusCode, reasonPhrase,
                responseHeaders, data));
    }
}
