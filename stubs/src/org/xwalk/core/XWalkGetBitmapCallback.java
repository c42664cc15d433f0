// Stand-in for Crosswalk's XWalkGetBitmapCallback: receives XWalkView.captureBitmapAsync's bitmap.
package org.xwalk.core;

import android.graphics.Bitmap;

public abstract class XWalkGetBitmapCallback {
    public abstract void onFinishGetBitmap(Bitmap bitmap, int status);
}
