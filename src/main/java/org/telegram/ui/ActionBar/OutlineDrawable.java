package org.telegram.ui.ActionBar;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A rounded shape around a view: filled in {@link #color}, or (filled false) drawn with
 * {@link #paint} as the caller set it up, e.g. a stroke. A radius of 0 rounds the ends fully.
 */
public class OutlineDrawable extends Drawable {

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public int color;
    public boolean filled;
    private final boolean oval;
    private final float radius;
    private final RectF rect = new RectF();
    private int alpha = 255;

    public OutlineDrawable(int radius, boolean filled, boolean oval) {
        this.radius = radius;
        this.filled = filled;
        this.oval = oval;
    }

    @Override
    public void draw(Canvas canvas) {
        if (filled) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            paint.setAlpha((color >>> 24) * alpha / 255);
        }
        float inset = paint.getStyle() == Paint.Style.FILL ? 0 : paint.getStrokeWidth() / 2f;
        rect.set(getBounds());
        rect.inset(inset, inset);
        if (oval) {
            canvas.drawOval(rect, paint);
        } else {
            float r = radius > 0 ? radius : rect.height() / 2f;
            canvas.drawRoundRect(rect, r, r, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
