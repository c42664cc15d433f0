// Stand-in for Crosswalk's XWalkWebResourceResponse: holds the response as a WebResourceResponse.
package org.xwalk.core;

import android.webkit.WebResourceResponse;

public class XWalkWebResourceResponse {
    final WebResourceResponse response;

    XWalkWebResourceResponse(WebResourceResponse response) {
        this.response = response;
    }
}
