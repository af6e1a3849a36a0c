package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

/**
 * A custom emoji in text: it takes the room of one emoji (the line height) and stands for the
 * emoji document by id; until that document's image is at hand, its fallback characters are drawn.
 */
public class CustomEmojiSpan extends ReplacementSpan {

    public final long documentId;
    /** How the emoji's image is cached (see EmojiUtils.getCacheType). */
    public int cacheType;
    private final Paint.FontMetricsInt fontMetrics;

    public CustomEmojiSpan(long documentId, Paint.FontMetricsInt fontMetrics) {
        this.documentId = documentId;
        this.fontMetrics = fontMetrics;
    }

    public long getDocumentId() {
        return documentId;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Paint.FontMetricsInt metrics = fontMetrics != null ? fontMetrics : paint.getFontMetricsInt();
        if (fm != null) {
            fm.ascent = metrics.ascent;
            fm.descent = metrics.descent;
            fm.top = metrics.top;
            fm.bottom = metrics.bottom;
        }
        return Math.max((int) Math.ceil(paint.measureText(text, start, end)), metrics.descent - metrics.ascent);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        canvas.drawText(text, start, end, x, y, paint);
    }
}
