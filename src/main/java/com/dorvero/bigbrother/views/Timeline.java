/*
 * Draws 25 vertical lines across the drawable's bounds, one for each hour from 0 to 24. The lines
 * are full height at hours 0, 6, 12, 18 and 24 and start at half height otherwise. The width and
 * height given to the constructor are only reported as the intrinsic size; drawing always follows
 * the bounds.
 */
package com.dorvero.bigbrother.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * The hour scale laid over one channel's recording bar (the bar itself is the view's background): a tick
 * at every hour, taller every six hours, over a day's width.
 */
public class Timeline extends Drawable {
    private final int width;
    private final int height;
    private final Paint paint = new Paint();

    public Timeline(int width, int height) {
        this.width = width;
        this.height = height;
        paint.setColor(0xFF3C3F45);
    }

    @Override
    public void draw(Canvas canvas) {
        int w = getBounds().width();
        int h = getBounds().height();
        for (int hour = 0; hour <= 24; hour++) {
            // x = left + w * hour / 24, clamped to w - 1 so the hour-24 line falls on the last
            // column inside the bounds; e.g. w = 240 gives 10 px per hour, and hour 24 lands at
            // 239 instead of 240.
            float x = getBounds().left + Math.min(w - 1, w * hour / 24f);
            float top = hour % 6 == 0 ? 0 : h / 2f;
            canvas.drawLine(x, getBounds().top + top, x, getBounds().bottom, paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
