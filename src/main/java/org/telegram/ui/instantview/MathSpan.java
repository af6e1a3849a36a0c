package org.telegram.ui.instantview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;

/**
 * An inline formula in text: the placeholder it covers is drawn as the typeset source
 * (MathImage), tinted with the given color, sitting on the line's baseline.
 */
public class MathSpan extends ReplacementSpan {

    public final String source;
    private final MathImage image;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private MathSpan(String source, MathImage image, int color) {
        this.source = source;
        this.image = image;
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }

    /** A span for source at textSize px, or null when the source is empty or can't be typeset. */
    public static MathSpan create(String source, int color, int textSize) {
        if (TextUtils.isEmpty(source)) {
            return null;
        }
        MathImage image = MathImage.render(source, textSize, true);
        return image == null ? null : new MathSpan(source, image, color);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            Paint.FontMetricsInt textMetrics = paint.getFontMetricsInt();
            fm.ascent = Math.min(textMetrics.ascent, -image.baseline);
            fm.descent = Math.max(textMetrics.descent, image.bitmap.getHeight() - image.baseline);
            fm.top = Math.min(textMetrics.top, fm.ascent);
            fm.bottom = Math.max(textMetrics.bottom, fm.descent);
            fm.leading = textMetrics.leading;
        }
        return image.bitmap.getWidth();
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        canvas.drawBitmap(image.bitmap, x, y - image.baseline, this.paint);
    }
}
