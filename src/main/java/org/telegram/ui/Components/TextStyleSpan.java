/*
 * Applies a bit set of text styles to a TextPaint, both when text is measured and when it is
 * drawn. Params holds the flags and a heading marker. Its apply method sets the typeface, fake
 * bold or skew, strike, underline, size and baseline. Drawing also tints a marked run's background
 * and hides an unrevealed spoiler by clearing its colour. The span keeps the Params object it is
 * given, so later changes to it show on the next measure or draw.
 */
package org.telegram.ui.Components;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/** One span carrying all of a run's styles as flag bits (bold, italic, mono, strike, spoiler...). */
public class TextStyleSpan extends MetricAffectingSpan {

    public static final int FLAG_STYLE_BOLD = 1;
    public static final int FLAG_STYLE_ITALIC = 2;
    public static final int FLAG_STYLE_MONO = 4;
    public static final int FLAG_STYLE_STRIKE = 8;
    public static final int FLAG_STYLE_UNDERLINE = 16;
    public static final int FLAG_STYLE_DATE = 128;
    public static final int FLAG_STYLE_SPOILER = 256;
    public static final int FLAG_STYLE_SPOILER_REVEALED = 512;
    public static final int FLAG_STYLE_URL = 1024;
    public static final int FLAG_STYLE_SUBSCRIPT = 0x4000;
    public static final int FLAG_STYLE_SUPERSCRIPT = 0x8000;
    public static final int FLAG_STYLE_MARKED = 0x10000;

    public static class Params {
        public int flags;
        /** Text of a heading block: drawn bold and larger. */
        public boolean heading;

        void apply(TextPaint paint) {
            boolean bold = (flags & FLAG_STYLE_BOLD) != 0 || heading;
            boolean italic = (flags & FLAG_STYLE_ITALIC) != 0;
            // Mono replaces the base font; otherwise the paint's own typeface is styled.
            Typeface base = (flags & FLAG_STYLE_MONO) != 0 ? Typeface.MONOSPACE : paint.getTypeface();
            int style = (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0);
            // The typeface is rebuilt only when a style is requested, so plain runs keep the
            // paint's font untouched.
            if (style != 0 || (flags & FLAG_STYLE_MONO) != 0) {
                Typeface typeface = Typeface.create(base, style);
                paint.setTypeface(typeface);
                // Styles the created font cannot supply are imitated: missing bold by fake bold
                // text, missing italic by a -0.25 skew.
                int missing = style & ~typeface.getStyle();
                if ((missing & Typeface.BOLD) != 0) {
                    paint.setFakeBoldText(true);
                }
                if ((missing & Typeface.ITALIC) != 0) {
                    paint.setTextSkewX(-0.25f);
                }
            }
            if ((flags & FLAG_STYLE_STRIKE) != 0) {
                paint.setStrikeThruText(true);
            }
            if ((flags & FLAG_STYLE_UNDERLINE) != 0) {
                paint.setUnderlineText(true);
            }
            // Sub- and superscript shrink the text to 70% and move the baseline by a share of the
            // original size. For example, size 40 as superscript becomes 28 with a shift of -14
            // (up), and as subscript a shift of +6 (down). With both flags set, superscript wins.
            if ((flags & (FLAG_STYLE_SUBSCRIPT | FLAG_STYLE_SUPERSCRIPT)) != 0) {
                float size = paint.getTextSize();
                paint.setTextSize(size * 0.7f);
                paint.baselineShift += (flags & FLAG_STYLE_SUPERSCRIPT) != 0 ? (int) (-size * 0.35f) : (int) (size * 0.15f);
            }
            if (heading) {
                // This runs after any sub/superscript shrink: 40 × 0.7 × 1.15 = 32.2.
                paint.setTextSize(paint.getTextSize() * 1.15f);
            }
        }
    }

    protected final Params params;

    public TextStyleSpan(Params params) {
        this.params = params;
    }

    public int getFlags() {
        return params.flags;
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        // Measuring with the same changes as drawing keeps widths and line breaks consistent with
        // what is drawn.
        params.apply(paint);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        params.apply(paint);
        if ((params.flags & FLAG_STYLE_MARKED) != 0) {
            // The background is the link colour with its alpha replaced by 0x33, a light tint.
            paint.bgColor = (paint.linkColor & 0x00ffffff) | 0x33000000;
        }
        if ((params.flags & FLAG_STYLE_SPOILER) != 0 && (params.flags & FLAG_STYLE_SPOILER_REVEALED) == 0) {
            // Colour 0 is fully transparent, so the spoiler keeps its space but stays invisible
            // until the revealed flag is set.
            paint.setColor(0);
        }
    }
}
