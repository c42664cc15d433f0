/*
 * Builds new ARGB_8888 bitmaps from existing ones: a centred circular crop, transparent padding,
 * and a border scaled over content. The input bitmaps are only read, never drawn on.
 */
package com.valteza.comm.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

/**
 * 图片工具
 */
public class BitmapUtils {

    /**
     * 以短边为直径从中间裁成圆形
     */
    public static Bitmap toRoundBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // For a 200x100 bitmap, size is 100, left is 50 and top is 0, so the middle square is
        // used.
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // SRC_IN keeps the image's pixels only where the circle was drawn and leaves the rest
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    /**
     * 四周加透明边
     *
     * @param padding 左、上、右、下
     */
    public static Bitmap addPadding(Bitmap bitmap, int[] padding) {
        // For example, 100x50 with {10, 5, 10, 5} gives 120x60 with the original drawn at (10, 5).
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth() + padding[0] + padding[2],
                bitmap.getHeight() + padding[1] + padding[3], Bitmap.Config.ARGB_8888);
        new Canvas(output).drawBitmap(bitmap, padding[0], padding[1], null);
        return output;
    }

    /**
     * 把边框缩放到内容大小后画在内容上
     */
    public static Bitmap createBitmap(Bitmap content, Bitmap border) {
        Bitmap output = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(content, 0, 0, null);
        if (border != null) {
            // A null source rect takes the whole border, stretched to the content's size; with no
            // border the result is a copy of the content.
            canvas.drawBitmap(border, null, new Rect(0, 0, content.getWidth(), content.getHeight()), null);
        }
        return output;
    }
}
