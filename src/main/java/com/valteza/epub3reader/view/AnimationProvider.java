/*
 * Abstract page-turn animation that is sized, given three bitmaps, driven by touch events, turns
 * forward or back, and draws to a canvas; its package-private abstract methods can only be
 * implemented within this package.
 */
package com.valteza.epub3reader.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class AnimationProvider {

    abstract boolean isEnabled();

    abstract void setEnabled(boolean value);

    abstract void initWH(int w, int h);

    abstract void init(Bitmap bitmap0, Bitmap bitmap1, Bitmap bitmap2);

    abstract boolean _canGoForward();

    abstract boolean _canGoBack();

    abstract void _goForward();

    abstract void _goBack();

    abstract void _requestReDraw();

    abstract boolean onTouchEvent(MotionEvent event);

    abstract boolean inAnimation();

    abstract void draw(Canvas canvas);
}
