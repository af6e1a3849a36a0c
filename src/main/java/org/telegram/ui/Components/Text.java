/*
 * Holds a piece of text with its paint, width limit, line limit and alignment, and builds a
 * StaticLayout from them only when one is needed. Each setter stores its value and drops the
 * cached layout. The next getLayout, getWidth, getHeight or draw call then rebuilds it with all
 * current settings and measures its widest line. draw centres the layout vertically on a given y
 * and scales the colour's own alpha by a clamped factor.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import org.telegram.messenger.AndroidUtilities;

/** A block of text drawn straight on a canvas (no view): size in dp, optional width and line limits. */
public class Text {

    public final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private CharSequence text = "";
    /**
     * Cached layout; null means it must be rebuilt from the current text and settings.
     */
    private StaticLayout layout;
    private int maxWidth = Integer.MAX_VALUE;
    private int maxLines = 1;
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
    /**
     * Width of the widest line of the cached layout, valid only after getLayout has built it.
     */
    private float width;

    public Text(CharSequence text, float textSizeDp) {
        this(text, textSizeDp, null);
    }

    public Text(CharSequence text, float textSizeDp, Typeface typeface) {
        // The size is converted from dp to pixels once, here.
        paint.setTextSize(AndroidUtilities.dp(textSizeDp));
        paint.setTypeface(typeface);
        setText(text);
    }

    public Text setText(CharSequence text) {
        // Null becomes an empty string so that text.length() in getLayout never fails.
        this.text = text != null ? text : "";
        layout = null;
        return this;
    }

    public Text setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        layout = null;
        return this;
    }

    public Text setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        layout = null;
        return this;
    }

    public Text align(Layout.Alignment alignment) {
        this.alignment = alignment;
        layout = null;
        return this;
    }

    public StaticLayout getLayout() {
        if (layout == null) {
            // The layout width is the text's natural width rounded up and capped at maxWidth,
            // never below 1. For example, desired 240.3 becomes 241, and with maxWidth 200 the
            // layout gets 200 and the text wraps or is cut. Empty text gets 1.
            int desired = (int) Math.ceil(Layout.getDesiredWidth(text, paint));
            int w = Math.max(1, Math.min(desired, maxWidth));
            layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, w)
                    .setAlignment(alignment)
                    .setMaxLines(maxLines)
                    .setEllipsize(maxLines < Integer.MAX_VALUE ? TextUtils.TruncateAt.END : null)
                    .setIncludePad(false)
                    .build();
            // Wrapped lines can be narrower than the layout width, so the real extent is the
            // maximum over all lines.
            width = 0;
            for (int i = 0; i < layout.getLineCount(); i++) {
                width = Math.max(width, layout.getLineWidth(i));
            }
        }
        return layout;
    }

    public float getWidth() {
        getLayout();
        // Normal alignment reports the widest line. Other alignments place lines inside the full
        // layout width, so that whole width is returned as the box draw offsets from.
        return alignment == Layout.Alignment.ALIGN_NORMAL ? width : layout.getWidth();
    }

    public float getHeight() {
        return getLayout().getHeight();
    }

    /** Draws with its left edge at x and its vertical centre at centerY. */
    public void draw(Canvas canvas, float x, float centerY, int color, float alpha) {
        StaticLayout l = getLayout();
        paint.setColor(color);
        // setColor runs first because it also sets alpha; the colour's alpha is then scaled. For
        // example, colour alpha 200 with alpha 0.5 gives 100, and factors outside 0..1 are
        // clamped.
        paint.setAlpha((int) (android.graphics.Color.alpha(color) * Math.max(0f, Math.min(1f, alpha))));
        canvas.save();
        // Shifting by half the layout height puts its vertical centre on centerY.
        canvas.translate(x, centerY - l.getHeight() / 2f);
        l.draw(canvas);
        canvas.restore();
    }
}
