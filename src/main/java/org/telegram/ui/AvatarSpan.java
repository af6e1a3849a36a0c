/*
 * Shows a user's avatar inline in text, in place of the characters the span covers. setUser builds
 * or clears the drawable and asks the parent view to redraw. getSize reserves a square of the
 * given size and stretches the line's metrics so that it fits. draw centres the avatar vertically
 * in the line.
 */
package org.telegram.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.AvatarDrawable;

/**
 * Draws a user's round avatar, size dp across, in place of the text it covers.
 */
public class AvatarSpan extends ReplacementSpan {

    private final View parent;
    private final float size;
    private AvatarDrawable drawable;

    public AvatarSpan(View parent, int currentAccount, float sizeDp) {
        this.parent = parent;
        this.size = AndroidUtilities.dpf(sizeDp);
    }

    public void setUser(TLRPC.User user) {
        drawable = user == null ? null : new AvatarDrawable(user);
        if (parent != null) {
            parent.invalidate();
        }
    }

    /**
     * The avatar is centred on the middle of the font's ascent and descent, and the line's metrics
     * only grow. For example, with ascent -30, descent 8 and size 40, the centre is -11 and half
     * is 20, so the ascent becomes -31 and the descent becomes 9.
     */
    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            Paint.FontMetricsInt own = paint.getFontMetricsInt();
            int center = (own.ascent + own.descent) / 2;
            int half = (int) Math.ceil(size / 2f);
            fm.ascent = Math.min(own.ascent, center - half);
            fm.descent = Math.max(own.descent, center + half);
            fm.top = Math.min(own.top, fm.ascent);
            fm.bottom = Math.max(own.bottom, fm.descent);
        }
        return (int) Math.ceil(size);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // With no user set, the reserved width stays blank.
        if (drawable == null) {
            return;
        }
        // The avatar is centred between the line's top and bottom, not on the baseline.
        float cy = (top + bottom) / 2f;
        drawable.setBounds((int) x, (int) (cy - size / 2f), (int) (x + size), (int) (cy + size / 2f));
        drawable.draw(canvas);
    }
}
