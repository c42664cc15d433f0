// Stand-in for pelbera FabricView: a drawing view; touches draw strokes in the current colour and
// width, drawImage places a bitmap, getCanvasBitmap returns the whole drawing.
package com.pelbera.FabricView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class FabricView extends View {

    /** A stroke (path with its paint) or an image with its target rectangle. */
    private static class Item {
        Path path;
        Paint paint;
        Bitmap bitmap;
        Rect rect;
    }

    private final List<Item> mItems = new ArrayList<>();
    private final int mBackgroundColor = Color.WHITE;
    private int mColor = Color.BLACK;
    private float mSize = 5;
    private Path mCurrentPath;

    public FabricView(Context context) {
        super(context);
    }

    public FabricView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setSize(float size) {
        mSize = size;
    }

    public float getSize() {
        return mSize;
    }

    public void drawImage(int x, int y, int width, int height, Bitmap bitmap) {
        Item item = new Item();
        item.bitmap = bitmap;
        item.rect = new Rect(x, y, x + width, y + height);
        mItems.add(item);
        invalidate();
    }

    public Bitmap getCanvasBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        drawItems(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Item item = new Item();
                item.path = mCurrentPath = new Path();
                item.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                item.paint.setStyle(Paint.Style.STROKE);
                item.paint.setStrokeCap(Paint.Cap.ROUND);
                item.paint.setStrokeJoin(Paint.Join.ROUND);
                item.paint.setColor(mColor);
                item.paint.setStrokeWidth(mSize);
                mItems.add(item);
                mCurrentPath.moveTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                mCurrentPath.lineTo(event.getX(), event.getY());
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawItems(canvas);
    }

    private void drawItems(Canvas canvas) {
        canvas.drawColor(mBackgroundColor);
        for (Item item : mItems) {
            if (item.bitmap != null) {
                canvas.drawBitmap(item.bitmap, null, item.rect, null);
            } else {
                canvas.drawPath(item.path, item.paint);
            }
        }
    }
}
