/*
 * Draws a ribbon badge across a card's corner. CornerBadge fills a diagonal band path from
 * createPath, then rotates the canvas 45 degrees about the band's centre and draws short text
 * there. setText and setLoadingText can cross-fade from the old text to the new one over 250 ms,
 * using a ValueAnimator that stores textProgress and invalidates on each step. While a loading
 * text is shown, draw invalidates itself again so the text's alpha pulses from frame to frame, and
 * every invalidation also reaches the parent view.
 */
package badges;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextPaint;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;

/** Badges drawn over cards. */
public final class Badges {

    private Badges() {
    }

    /**
     * A ribbon across a card's top-right corner (a 48dp square at scale 1) with short text along
     * it; the text can also be a pulsing "loading" label.
     */
    public static class CornerBadge extends Drawable {

        private static final float SIZE_DP = 48f;
        /**
         * The band's two edges are fractions of the square's side, measured from the corner along
         * each edge. With s = 48dp, the band meets the top edge between 0.28 × 48 ≈ 13.4dp and
         * 0.62 × 48 ≈ 29.8dp from the corner.
         */
        private static final float BAND_FROM = 0.28f, BAND_TO = 0.62f;

        private final View parent;
        private final float scale;
        private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        /**
         * Starts as an empty string rather than null, so the toString comparison in
         * setTextInternal can run on the first call.
         */
        private CharSequence text = "";
        /**
         * Non-null only while a fade is pending or running; draw shows it only while textProgress
         * is below 1.
         */
        private CharSequence oldText;
        private boolean loading;
        /**
         * 1 means the new text is fully in place; the value runs from 0 to 1 during a cross-fade.
         */
        private float textProgress = 1f;
        private ValueAnimator animator;

        public CornerBadge(View parent, float scale) {
            this.parent = parent;
            this.scale = scale;
            textPaint.setTypeface(AndroidUtilities.bold());
        }

        /**
         * The ribbon outline in a square of 48dp × scale with its top-left at (0,0).
         *
         * @param leftCorner ribbon across the top-left corner instead of the top-right
         */
        public static void createPath(Path out, float scale, boolean leftCorner) {
            float s = AndroidUtilities.dp(SIZE_DP) * scale;
            // rewind clears the previous contour so that one Path object can be rebuilt on every
            // draw.
            out.rewind();
            if (leftCorner) {
                out.moveTo(s * BAND_FROM, 0);
                out.lineTo(s * BAND_TO, 0);
                out.lineTo(0, s * BAND_TO);
                out.lineTo(0, s * BAND_FROM);
            } else {
                // Mirror of the left-corner case. With s = 48 the band runs along the top edge
                // from 18.24 to 34.56 and down the right edge from 13.44 to 29.76.
                out.moveTo(s * (1 - BAND_TO), 0);
                out.lineTo(s * (1 - BAND_FROM), 0);
                out.lineTo(s, s * BAND_FROM);
                out.lineTo(s, s * BAND_TO);
            }
            out.close();
        }

        public void setTextColor(int color) {
            textPaint.setColor(color);
            invalidateSelf();
        }

        public void setBackgroundColor(int color) {
            backgroundPaint.setColor(color);
            invalidateSelf();
        }

        public void setText(int textSizeDp, CharSequence text, boolean animated) {
            setTextInternal(textSizeDp, text, false, animated);
        }

        /** Text shown pulsing while something is pending. */
        public void setLoadingText(int textSizeDp, CharSequence text, boolean animated) {
            setTextInternal(textSizeDp, text, true, animated);
        }

        private void setTextInternal(int textSizeDp, CharSequence newText, boolean loading, boolean animated) {
            // The size is applied even when the text is unchanged, so a size-only change takes
            // effect without a fade.
            textPaint.setTextSize(AndroidUtilities.dp(textSizeDp) * scale);
            this.loading = loading;
            if (newText == null) {
                newText = "";
            }
            // Cancelling keeps two fades from both writing textProgress. A new fade restarts from
            // 0, with the text current at call time (possibly mid-fade) as oldText.
            if (animator != null) {
                animator.cancel();
            }
            // Comparing toString values ignores spans, so equal plain text never animates, even
            // when animated is true.
            if (animated && !newText.toString().equals(text.toString())) {
                oldText = text;
                textProgress = 0f;
                animator = ValueAnimator.ofFloat(0f, 1f);
                animator.setDuration(250);
                animator.addUpdateListener(a -> {
                    textProgress = (float) a.getAnimatedValue();
                    invalidateSelf();
                });
                animator.start();
            } else {
                // Without a fade, oldText is cleared so draw paints only the new text at full
                // strength.
                oldText = null;
                textProgress = 1f;
            }
            text = newText;
            invalidateSelf();
        }

        @Override
        public void invalidateSelf() {
            // Drawable.invalidateSelf only reaches the drawable's callback; invalidating parent as
            // well redraws the view that hosts the badge.
            super.invalidateSelf();
            if (parent != null) {
                parent.invalidate();
            }
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            canvas.save();
            canvas.translate(b.left, b.top);
            float s = AndroidUtilities.dp(SIZE_DP) * scale;
            // Drawing uses path units (a square of side s) and the canvas is scaled to the bounds.
            // For example, 96 × 96 bounds with s = 48 gives a scale of 2 on each axis.
            canvas.scale(b.width() / s, b.height() / s);
            createPath(path, scale, false);
            canvas.drawPath(path, backgroundPaint);
            // The average of the top-right band's four corners. For s = 48 this gives c = 0.775 ×
            // 48 = 37.2 and cy = 0.225 × 48 = 10.8.
            float c = s * (1 - (BAND_FROM + BAND_TO) / 4f);
            float cy = s * (BAND_FROM + BAND_TO) / 4f;
            canvas.rotate(45, c, cy);
            // The text alpha is saved because the fade changes it below, and it is restored
            // afterwards.
            int alpha = textPaint.getAlpha();
            // |sin| keeps the factor between 0.5 and 1, repeating about every π × 400 ≈ 1257 ms.
            float pulse = loading ? 0.5f + 0.5f * (float) Math.abs(Math.sin(SystemClock.elapsedRealtime() / 400.0)) : 1f;
            if (oldText != null && textProgress < 1f) {
                textPaint.setAlpha((int) (alpha * (1f - textProgress)));
                // The old text fades out while rising by one text size as progress goes from 0 to
                // 1.
                drawCentered(canvas, oldText, c, cy - textProgress * textPaint.getTextSize());
            }
            textPaint.setAlpha((int) (alpha * textProgress * pulse));
            // The new text fades in (damped by the pulse) while rising from one text size below
            // its resting place.
            drawCentered(canvas, text, c, cy + (1f - textProgress) * textPaint.getTextSize());
            textPaint.setAlpha(alpha);
            canvas.restore();
            // The self-invalidation loop lasts only while loading is set; setText clears the flag
            // and ends it.
            if (loading) {
                invalidateSelf();
            }
        }

        private void drawCentered(Canvas canvas, CharSequence value, float cx, float cy) {
            float w = textPaint.measureText(value, 0, value.length());
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // Since ascent is negative, subtracting (ascent + descent) / 2 centres the glyphs on
            // cy. For example, ascent −10 and descent 3 put the baseline at cy + 3.5.
            canvas.drawText(value, 0, value.length(), cx - w / 2f, cy - (fm.ascent + fm.descent) / 2f, textPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            backgroundPaint.setAlpha(alpha);
            textPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            // Only the background paint gets the filter; the text keeps its own colour.
            backgroundPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
