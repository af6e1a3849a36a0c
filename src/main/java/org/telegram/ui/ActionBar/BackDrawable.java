/*
 * Draws one of two fixed shapes centred in the bounds with a 2dp round-capped stroke. The close
 * flag is set once in the constructor and picks the shape: the cross with rotatedColor, otherwise
 * the arrow with color. The setters only store a value and invalidate, so a change shows on the
 * next draw. There the drawable's alpha is multiplied into the chosen colour's own alpha.
 */
package org.telegram.ui.ActionBar;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import org.telegram.messenger.AndroidUtilities;

/**
 * The back button icon: a left arrow in the normal colour, or, for a close button, a cross in the
 * rotated colour.
 */
public class BackDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean close;
    private int color = 0xFFFFFFFF;
    private int rotatedColor = 0xFF808080;
    private int alpha = 255;

    public BackDrawable(boolean close) {
        this.close = close;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(AndroidUtilities.dp(2));
    }

    public void setColor(int value) {
        color = value;
        invalidateSelf();
    }

    public void setRotatedColor(int value) {
        rotatedColor = value;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        int c = close ? rotatedColor : color;
        paint.setColor(c);
        // Combines both alphas: setAlpha(128) with an opaque colour (top byte 255) gives 128, and
        // 255 with a 0x80 top byte also gives 128. The unsigned shift keeps the top byte positive
        // for colours whose alpha is 0x80 or more.
        paint.setAlpha(Math.round(alpha * (c >>> 24) / 255f));
        float cx = getBounds().centerX(), cy = getBounds().centerY();
        float half = AndroidUtilities.dp(8);
        if (close) {
            // Each cross arm reaches 0.8 × 8dp from the centre, so the cross is about 12.8dp
            // across.
            canvas.drawLine(cx - half * 0.8f, cy - half * 0.8f, cx + half * 0.8f, cy + half * 0.8f, paint);
            canvas.drawLine(cx + half * 0.8f, cy - half * 0.8f, cx - half * 0.8f, cy + half * 0.8f, paint);
        } else {
            canvas.drawLine(cx - half, cy, cx + half, cy, paint);
            // The two head strokes run from the tip at the left end back to 0.3 of the half-width,
            // rising and falling by 0.7 of it.
            canvas.drawLine(cx - half, cy, cx - half * 0.3f, cy - half * 0.7f, paint);
            canvas.drawLine(cx - half, cy, cx - half * 0.3f, cy + half * 0.7f, paint);
        }
    }

    @Override
    public void setAlpha(int value) {
        alpha = value;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        // The filter stays on the paint, so it applies on top of the colour set in each draw.
        paint.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
        // Antialiased strokes over empty bounds leave partly transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return AndroidUtilities.dp(24);
    }

    @Override
    public int getIntrinsicHeight() {
        return AndroidUtilities.dp(24);
    }
}
