package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.style.ReplacementSpan;

import org.telegram.messenger.AppContext;
import org.telegram.ui.ActionBar.Theme;

/**
 * An icon inside text (a drawable resource), sized to the line or to a set size, scaled and
 * shifted as asked, and tinted with the text colour (or the link colour, a set colour or a theme
 * colour).
 */
public class QuoteSpan extends ReplacementSpan {

    public static final int ALIGN_BOTTOM = 0;
    public static final int ALIGN_BASELINE = 1;
    public static final int ALIGN_CENTER = 2;

    private final Drawable drawable;
    private final int verticalAlignment;
    private int size;
    private float scaleX = 1f, scaleY = 1f;
    private float translateX, translateY;
    private int color;
    private int themeKey = -1;
    /** Tint the icon with the text's colour (unless a colour or theme key is set). */
    public boolean overrideColor = true;
    /** Tint with the paint's link colour instead of its text colour. */
    public boolean useLinkPaint = true;

    public QuoteSpan(int drawableRes) {
        this(drawableRes, ALIGN_CENTER);
    }

    public QuoteSpan(int drawableRes, int verticalAlignment) {
        drawable = AppContext.applicationContext.getResources().getDrawable(drawableRes, null).mutate();
        this.verticalAlignment = verticalAlignment;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setScale(float scale) {
        setScale(scale, scale);
    }

    public void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public QuoteSpan translate(float x, float y) {
        translateX = x;
        translateY = y;
        return this;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setThemeKey(int themeKey) {
        this.themeKey = themeKey;
    }

    private int width(Paint paint) {
        int base = size > 0 ? size : drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : (int) paint.getTextSize();
        return (int) (base * scaleX);
    }

    private int height(Paint paint) {
        int base = size > 0 ? size : drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : (int) paint.getTextSize();
        return (int) (base * scaleY);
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
        return width(paint);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        int w = width(paint), h = height(paint);
        float iconTop;
        if (verticalAlignment == ALIGN_BASELINE) {
            iconTop = y - h;
        } else if (verticalAlignment == ALIGN_BOTTOM) {
            iconTop = bottom - h;
        } else {
            Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
            iconTop = y + (metrics.ascent + metrics.descent) / 2f - h / 2f;
        }
        int tint = 0;
        if (themeKey != -1) {
            tint = Theme.getColor(themeKey);
        } else if (color != 0) {
            tint = color;
        } else if (overrideColor) {
            tint = useLinkPaint && paint instanceof TextPaint && ((TextPaint) paint).linkColor != 0 && text instanceof android.text.Spanned
                    && ((android.text.Spanned) text).getSpans(start, end, android.text.style.ClickableSpan.class).length > 0
                    ? ((TextPaint) paint).linkColor : paint.getColor();
        }
        drawable.setColorFilter(tint != 0 ? new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN) : null);
        drawable.setAlpha(paint.getAlpha());
        canvas.save();
        canvas.translate(x + translateX, iconTop + translateY);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        canvas.restore();
    }
}
