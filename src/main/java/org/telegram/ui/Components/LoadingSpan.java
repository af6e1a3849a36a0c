package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.text.style.ReplacementSpan;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;

/** A pulsing grey bar of the given width standing in for text that is still loading. */
public class LoadingSpan extends ReplacementSpan {

    private final View parent;
    private final int width;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LoadingSpan(View parent, int width) {
        this.parent = parent;
        this.width = width;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
            fm.ascent = metrics.ascent;
            fm.descent = metrics.descent;
            fm.top = metrics.top;
            fm.bottom = metrics.bottom;
        }
        return width;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        float phase = (SystemClock.elapsedRealtime() % 1200) / 1200f;
        float pulse = 0.5f + 0.5f * (float) Math.abs(Math.sin(Math.PI * phase));
        barPaint.setColor(paint.getColor());
        barPaint.setAlpha((int) (Math.min(255, paint.getAlpha()) * 0.2f * (0.6f + 0.4f * pulse)));
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        float cy = y + (metrics.ascent + metrics.descent) / 2f;
        float h = (metrics.descent - metrics.ascent) * 0.6f;
        AndroidUtilities.rectTmp.set(x, cy - h / 2, x + width, cy + h / 2);
        canvas.drawRoundRect(AndroidUtilities.rectTmp, h / 2, h / 2, barPaint);
        if (parent != null) {
            parent.postInvalidateOnAnimation();
        }
    }
}
