package com.valteza.epub3reader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Turns pages with a curled corner. The turning page (pageA) is hinged at its left edge; its corner
 * (w, cornerY) is lifted to the point (x, y) and the page folds along the perpendicular bisector of
 * corner and point, showing pageB beneath. Forward, pageA is the current page and pageB the next;
 * back, the previous page unfolds over the current one.
 * <p>
 * On release past half the width the go method is called at once; MyWebView3 then captures new
 * page images, and the rest of the turn is played with the old images once init() brings the new
 * ones.
 */
public abstract class PageAnimationProvider extends AnimationProvider {
    private static final long DURATION = 300;

    private final int touchSlop;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final Matrix matrix = new Matrix();
    private final float[] values = new float[9];
    private final Rect dst = new Rect();

    private boolean enabled = true;
    private int w;
    private int h;
    private Bitmap prev;
    private Bitmap cur;
    private Bitmap next;
    private Bitmap pageA;
    private Bitmap pageB;

    // 1 forward, -1 back, 0 not yet known.
    private int direction;
    private boolean dragging;
    private float downX;
    private float downY;
    private float cornerY;
    private float tx;
    private float ty;

    private boolean settling;
    // The settle waits for init() when the release turned the page.
    private boolean settlePending;
    private long settleStart;
    private float fromX;
    private float fromY;
    private float toX;

    public PageAnimationProvider(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    boolean isEnabled() {
        return enabled;
    }

    @Override
    void setEnabled(boolean value) {
        enabled = value;
    }

    @Override
    void initWH(int w, int h) {
        this.w = w;
        this.h = h;
        dst.set(0, 0, w, h);
    }

    @Override
    void init(Bitmap bitmap0, Bitmap bitmap1, Bitmap bitmap2) {
        prev = bitmap0;
        cur = bitmap1;
        next = bitmap2;
        dragging = false;
        direction = 0;
        if (settlePending) {
            settlePending = false;
            settleStart = SystemClock.uptimeMillis();
        }
        _requestReDraw();
    }

    @Override
    boolean onTouchEvent(MotionEvent event) {
        if (!enabled || w == 0 || cur == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                settling = false;
                settlePending = false;
                dragging = true;
                direction = 0;
                downX = x;
                downY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging && follow(x, y)) {
                    _requestReDraw();
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging || !follow(x, y)) {
                    dragging = false;
                    return false;
                }
                dragging = false;
                boolean forward = direction > 0;
                boolean turn = event.getActionMasked() == MotionEvent.ACTION_UP
                        && (forward ? x < w / 2f : x > w / 2f);
                fromX = tx;
                fromY = ty;
                toX = turn == forward ? -w : w;
                settling = true;
                if (turn) {
                    settlePending = true;
                    if (forward) {
                        _goForward();
                    } else {
                        _goBack();
                    }
                } else {
                    settleStart = SystemClock.uptimeMillis();
                    _requestReDraw();
                }
                return true;
        }
        return false;
    }

    /**
     * Works out the direction once the finger has moved sideways past the slop, then places the
     * lifted corner. Returns false while no turn is under way.
     */
    private boolean follow(float x, float y) {
        if (direction == 0) {
            float dx = x - downX;
            if (Math.abs(dx) < touchSlop || Math.abs(dx) < Math.abs(y - downY)) {
                return false;
            }
            direction = dx < 0 ? 1 : -1;
            if (direction > 0 ? !_canGoForward() : !_canGoBack()) {
                dragging = false;
                return false;
            }
            pageA = direction > 0 ? cur : prev;
            pageB = direction > 0 ? next : cur;
            cornerY = downY > h / 2f ? h : 0;
        }
        // Back, the fold follows the finger: a finger at x puts the corner at 2x - w.
        tx = direction > 0 ? x : 2 * x - w;
        ty = y;
        // The corner stays within a page width of the hinge.
        float hy = ty - cornerY;
        float d = (float) Math.hypot(tx, hy);
        if (d > w) {
            tx = tx * w / d;
            ty = cornerY + hy * w / d;
        }
        return true;
    }

    @Override
    boolean inAnimation() {
        return settling && !settlePending && SystemClock.uptimeMillis() - settleStart < DURATION;
    }

    @Override
    void draw(Canvas canvas) {
        if (settling) {
            float p = settlePending ? 0f : (SystemClock.uptimeMillis() - settleStart) / (float) DURATION;
            if (p >= 1f && !settlePending) {
                settling = false;
            } else {
                p = Math.min(1f, p);
                p = 1 - (1 - p) * (1 - p);
                drawCurl(canvas, fromX + (toX - fromX) * p, fromY + (cornerY - fromY) * p);
                if (!settlePending) {
                    _requestReDraw();
                }
                return;
            }
        }
        if (dragging && direction != 0) {
            drawCurl(canvas, tx, ty);
        } else {
            drawPage(canvas, cur);
        }
    }

    private void drawCurl(Canvas canvas, float x, float y) {
        float dx = w - x;
        float dy = cornerY - y;
        float len = (float) Math.hypot(dx, dy);
        if (len < 1f) {
            drawPage(canvas, pageA);
            return;
        }
        dx /= len;
        dy /= len;
        float mx = (x + w) / 2;
        float my = (y + cornerY) / 2;
        drawPage(canvas, pageB);

        // The part of pageA still lying flat, on the far side of the fold from the corner.
        halfPlane(mx, my, -dx, -dy);
        canvas.save();
        canvas.clipPath(path);
        drawPage(canvas, pageA);
        canvas.restore();

        // The lifted part, mirrored over the fold: the back of the page, pale and shaded.
        halfPlane(mx, my, dx, dy);
        float k = 2 * (mx * dx + my * dy);
        values[0] = 1 - 2 * dx * dx;
        values[1] = -2 * dx * dy;
        values[2] = k * dx;
        values[3] = -2 * dx * dy;
        values[4] = 1 - 2 * dy * dy;
        values[5] = k * dy;
        values[6] = 0;
        values[7] = 0;
        values[8] = 1;
        matrix.setValues(values);
        canvas.save();
        canvas.concat(matrix);
        canvas.clipRect(0, 0, w, h);
        canvas.clipPath(path);
        drawPage(canvas, pageA);
        canvas.drawColor(0xD0F2F2F2);
        shadePaint.setShader(new LinearGradient(mx, my, mx + dx * len / 2, my + dy * len / 2,
                0x60000000, 0x00000000, Shader.TileMode.CLAMP));
        canvas.drawPaint(shadePaint);
        canvas.restore();
    }

    /**
     * Sets path to a large square covering the side of the line through (mx, my) that (nx, ny)
     * points to.
     */
    private void halfPlane(float mx, float my, float nx, float ny) {
        float l = 2 * (w + h);
        float px = -ny * l;
        float py = nx * l;
        path.reset();
        path.moveTo(mx + px, my + py);
        path.lineTo(mx + px + nx * l, my + py + ny * l);
        path.lineTo(mx - px + nx * l, my - py + ny * l);
        path.lineTo(mx - px, my - py);
        path.close();
    }

    private void drawPage(Canvas canvas, Bitmap bitmap) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, dst, paint);
        }
    }
}
