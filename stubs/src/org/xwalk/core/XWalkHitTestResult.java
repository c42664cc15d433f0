// Stand-in for Crosswalk's XWalkHitTestResult: the WebView's hit test result, as type and extra.
package org.xwalk.core;

import android.webkit.WebView;

public class XWalkHitTestResult {

    /** In the order of WebView.HitTestResult's type numbers. */
    public enum type {
        UNKNOWN_TYPE, ANCHOR_TYPE, PHONE_TYPE, GEO_TYPE, EMAIL_TYPE, IMAGE_TYPE, IMAGE_ANCHOR_TYPE,
        SRC_ANCHOR_TYPE, SRC_IMAGE_ANCHOR_TYPE, EDIT_TEXT_TYPE
    }

    private final type mType;
    private final String mExtra;

    XWalkHitTestResult(WebView.HitTestResult result) {
        int code = result == null ? 0 : result.getType();
        mType = code >= 0 && code < type.values().length ? type.values()[code] : type.UNKNOWN_TYPE;
        mExtra = result == null ? null : result.getExtra();
    }

    public type getType() {
        return mType;
    }

    public String getExtra() {
        return mExtra;
    }
}
