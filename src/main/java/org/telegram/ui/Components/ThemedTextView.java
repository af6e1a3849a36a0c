/*
 * Shows a single line of text in a View and hands all drawing to an inner Drawable, which keeps
 * the current layout and, during a change, the previous one. An animated text change runs a 0..1
 * animator. On each frame the old layout is drawn shifted and fading out, and the new one shifted
 * back into place and fading in, scaled in some modes. The drawable calls the view back to request
 * layout whenever its width may change. The view measures itself from the wider of the two
 * layouts. Colour changes can blend over the same duration.
 */
package org.telegram.ui.Components;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import androidx.core.graphics.ColorUtils;

/**
 * A one-line label whose text changes animate: the old text moves out (up, or down with
 * moveDown) and fades while the new one moves in, optionally scaling. Text, size and colour are
 * set in pixels and colours like a TextView; the drawing is done by its {@link TextDrawable}.
 */
public class ThemedTextView extends View {

    private final TextDrawable drawable;
    private Drawable sizeableBackground;
    /**
     * Widest measured width so far; it is used only when the drawable disallows shrinking, so the
     * view never gets narrower.
     */
    private int lastMaxWidth;

    public ThemedTextView(Context context) {
        this(context, false, false, false);
    }

    public ThemedTextView(Context context, boolean splitByWords, boolean preferScale, boolean moveDown) {
        this(context, splitByWords, preferScale, moveDown, false, false);
    }

    /**
     * @param splitByWords   animate only the words that changed (otherwise the whole text)
     * @param preferScale    changed text scales in and out as well as moving
     * @param moveDown       new text comes from above (otherwise from below)
     * @param startFromEnd   the unchanged part is matched from the end of the text
     * @param fadeOutEdges   text wider than the view fades at its edges instead of overflowing
     */
    public ThemedTextView(Context context, boolean splitByWords, boolean preferScale, boolean moveDown, boolean startFromEnd, boolean fadeOutEdges) {
        super(context);
        drawable = new TextDrawable(splitByWords, preferScale, moveDown);
        drawable.startFromEnd = startFromEnd;
        drawable.fadeOutEdges = fadeOutEdges;
        // The callback lets the drawable's invalidateSelf reach this view; verifyDrawable must
        // accept it for those invalidations to redraw.
        drawable.setCallback(this);
        // Text, size and typeface changes and animation ends report a possible width change here,
        // and the view measures again.
        drawable.setOnWidthUpdatedListener(this::requestLayout);
    }

    public TextDrawable getDrawable() {
        return drawable;
    }

    public android.text.TextPaint getPaint() {
        return drawable.paint;
    }

    public void setText(CharSequence text) {
        // Text animates only while the view is attached; a detached view switches at once.
        setText(text, isAttachedToWindow());
    }

    public void setText(CharSequence text, boolean animated) {
        drawable.setText(text, animated);
    }

    public CharSequence getText() {
        return drawable.getText();
    }

    public void setTextSize(int px) {
        drawable.setTextSize(px);
        requestLayout();
    }

    public void setTypeface(Typeface typeface) {
        drawable.setTypeface(typeface);
        requestLayout();
    }

    public void setGravity(int gravity) {
        drawable.setGravity(gravity);
    }

    public void setTextColor(int color) {
        drawable.setTextColor(color);
    }

    public void setTextColor(int color, boolean animated) {
        drawable.setTextColor(color, animated);
    }

    public int getTextColor() {
        return drawable.getTextColor();
    }

    public void setAnimationProperties(float moveAmplitude, long startDelay, long duration, float scaleSpread, TimeInterpolator interpolator) {
        drawable.setAnimationProperties(moveAmplitude, startDelay, duration, interpolator);
        // scaleSpread goes straight to the drawable, where values above 1 make the old text vanish
        // earlier.
        drawable.scaleSpread = scaleSpread;
    }

    /** How much appearing and disappearing text is scaled (0.25: from 75%). */
    public void setScaleProperty(float scale) {
        drawable.scaleProperty = scale;
    }

    /** Whether a new text cuts the running animation short (otherwise it waits for it). */
    public void setAllowCancel(boolean allowCancel) {
        drawable.allowCancel = allowCancel;
    }

    /** A background drawn behind the text, sized to the text's current width plus padding. */
    public void setSizeableBackground(Drawable background) {
        sizeableBackground = background;
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == drawable || super.verifyDrawable(who);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The text width is the wider of the old and new text during an animation, rounded up,
        // plus horizontal padding.
        int textWidth = (int) Math.ceil(drawable.getMaxWidth()) + getPaddingLeft() + getPaddingRight();
        if (!drawable.allowShrink) {
            // Without shrinking, widths of 120 and then 80 keep the view at 120.
            textWidth = lastMaxWidth = Math.max(lastMaxWidth, textWidth);
        }
        // AT_MOST caps the text width at the offered size, UNSPECIFIED takes the text width, and
        // EXACTLY keeps the given size.
        if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(width, textWidth);
        } else if (widthMode == MeasureSpec.UNSPECIFIED) {
            width = textWidth;
        }
        // Unless exact, the height is one line from ascent to descent plus vertical padding.
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec)
                : drawable.getLineHeight() + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, height);
    }

    @Override
    public int getBaseline() {
        // The baseline is the top of the vertically centred line minus the negative ascent. For
        // example, height 100, no padding and line height 40 give top 30, and ascent -32 gives
        // baseline 62.
        int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - drawable.getLineHeight()) / 2;
        return top - drawable.paint.getFontMetricsInt().ascent;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Bounds are reset on each draw to the content area, so the drawable always places text
        // inside the padding.
        drawable.setBounds(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        if (sizeableBackground != null) {
            // The background follows the animated text width plus padding and is placed by
            // horizontal gravity. For example, a 300 px view with w = 100, centred, gets left =
            // 100.
            float w = drawable.getCurrentWidth() + getPaddingLeft() + getPaddingRight();
            int horizontal = drawable.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
            float left = horizontal == Gravity.CENTER_HORIZONTAL ? (getWidth() - w) / 2f : horizontal == Gravity.RIGHT ? getWidth() - w : 0;
            sizeableBackground.setBounds((int) left, 0, (int) (left + w), getHeight());
            sizeableBackground.draw(canvas);
        }
        drawable.draw(canvas);
    }

    /** The drawing part: the current text and, while animating, the text it replaces. */
    public static class TextDrawable extends Drawable {

        /**
         * Both layouts share this paint; draw changes its alpha per layout and restores it
         * afterwards.
         */
        final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        private final boolean splitByWords;
        private final boolean preferScale;
        private final boolean moveDown;
        boolean startFromEnd;
        boolean fadeOutEdges;
        boolean allowCancel = true;
        boolean allowShrink = true;
        /**
         * Fully hidden text is drawn at 1 - 0.3 = 70% scale.
         */
        float scaleProperty = 0.3f;
        float scaleSpread = 1f;
        int gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

        private CharSequence text = "";
        private Layout layout;
        private Layout oldLayout;
        /**
         * Text waiting for a running animation when cancelling is not allowed; only the latest
         * request is kept.
         */
        private CharSequence pendingText;
        /**
         * 0 shows only the outgoing text, and 1 shows the new text settled.
         */
        private float progress = 1f;
        private float moveAmplitude = 0.3f;
        private long startDelay;
        private long duration = 320;
        private TimeInterpolator interpolator = Interpolators.EASE_OUT_QUINT;
        private ValueAnimator animator;
        private int textColor = 0xff000000;
        private ValueAnimator colorAnimator;
        private Runnable onWidthUpdated;

        public TextDrawable(boolean splitByWords, boolean preferScale, boolean moveDown) {
            this.splitByWords = splitByWords;
            this.preferScale = preferScale;
            this.moveDown = moveDown;
            paint.setColor(textColor);
        }

        public void setOnWidthUpdatedListener(Runnable listener) {
            onWidthUpdated = listener;
        }

        /** Whether the label may get narrower when the text gets shorter. */
        public void setAllowShrink(boolean allowShrink) {
            this.allowShrink = allowShrink;
        }

        public void setAnimationProperties(float moveAmplitude, long startDelay, long duration, TimeInterpolator interpolator) {
            this.moveAmplitude = moveAmplitude;
            this.startDelay = startDelay;
            this.duration = duration;
            this.interpolator = interpolator;
        }

        public void setTextSize(float px) {
            paint.setTextSize(px);
            layout = makeLayout(text);
            notifyWidth();
        }

        public void setTypeface(Typeface typeface) {
            paint.setTypeface(typeface);
            layout = makeLayout(text);
            notifyWidth();
        }

        public void setGravity(int gravity) {
            // Gravity without a vertical part is centred vertically.
            if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                gravity |= Gravity.CENTER_VERTICAL;
            }
            this.gravity = gravity;
            invalidateSelf();
        }

        public void setTextColor(int color) {
            setTextColor(color, false);
        }

        public void setTextColor(int color, boolean animated) {
            if (colorAnimator != null) {
                colorAnimator.cancel();
                colorAnimator = null;
            }
            // A non-animated or unchanged colour is applied at once, after any running blend has
            // been cancelled.
            if (!animated || color == textColor) {
                textColor = color;
                paint.setColor(color);
                invalidateSelf();
                return;
            }
            // The blend starts from the paint's actual colour, which may be halfway through a
            // cancelled blend, so there is no jump. textColor takes the target at once, so
            // getTextColor reports it.
            final int from = paint.getColor();
            textColor = color;
            colorAnimator = ValueAnimator.ofFloat(0f, 1f);
            // The colour blend uses the same duration as text changes.
            colorAnimator.setDuration(duration);
            colorAnimator.addUpdateListener(a -> {
                paint.setColor(ColorUtils.blendARGB(from, color, (float) a.getAnimatedValue()));
                invalidateSelf();
            });
            colorAnimator.start();
        }

        public int getTextColor() {
            return textColor;
        }

        public CharSequence getText() {
            return text;
        }

        public void cancelAnimation() {
            if (animator != null) {
                animator.cancel();
            }
        }

        public void setText(CharSequence newText, boolean animated) {
            if (newText == null) {
                newText = "";
            }
            // Setting the shown text again also drops any queued text, so the label stays on it.
            if (TextUtils.equals(text, newText)) {
                pendingText = null;
                return;
            }
            if (animator != null) {
                // A newer request overwrites an older queued one.
                if (!allowCancel) {
                    pendingText = newText;
                    return;
                }
                // Cancelling also fires the end listener below, which clears the old layout and
                // the animator field before the new text is set up.
                animator.cancel();
            }
            CharSequence previous = text;
            text = newText;
            layout = makeLayout(newText);
            notifyWidth();
            // The text jumps without a transition when animation is not requested, when there was
            // no previous text, or when the duration is zero or less.
            if (!animated || previous.length() == 0 || duration <= 0) {
                oldLayout = null;
                progress = 1f;
                invalidateSelf();
                return;
            }
            // The outgoing layout is rebuilt from the previous text with the current paint.
            oldLayout = makeLayout(previous);
            progress = 0f;
            final ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
            a.setStartDelay(startDelay);
            a.setDuration(duration);
            a.setInterpolator(interpolator);
            a.addUpdateListener(v -> {
                progress = (float) v.getAnimatedValue();
                invalidateSelf();
            });
            a.addListener(new android.animation.AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(android.animation.Animator animation) {
                    // An end event from an animator that has since been replaced is ignored.
                    if (animator != a) {
                        return;
                    }
                    animator = null;
                    progress = 1f;
                    oldLayout = null;
                    // The old text no longer counts in getMaxWidth, so the view is told it may
                    // change width.
                    notifyWidth();
                    invalidateSelf();
                    if (pendingText != null) {
                        CharSequence next = pendingText;
                        pendingText = null;
                        // The queued text then animates away from the text just settled.
                        setText(next, true);
                    }
                }
            });
            animator = a;
            a.start();
        }

        private Layout makeLayout(CharSequence value) {
            // The width is the natural width rounded up plus 1 px, so the single line fits without
            // wrapping. For example, 99.2 gives 101, and empty text still gets at least 1.
            int width = (int) Math.ceil(Layout.getDesiredWidth(value, paint)) + 1;
            return StaticLayout.Builder.obtain(value, 0, value.length(), paint, Math.max(1, width)).setMaxLines(1).setIncludePad(false).build();
        }

        private void notifyWidth() {
            if (onWidthUpdated != null) {
                onWidthUpdated.run();
            }
        }

        float getMaxWidth() {
            float width = layout != null ? layout.getLineWidth(0) : 0;
            if (oldLayout != null) {
                width = Math.max(width, oldLayout.getLineWidth(0));
            }
            return width;
        }

        /** The text's width now (between the old and new text's while animating). */
        public float getCurrentWidth() {
            float to = layout != null ? layout.getLineWidth(0) : 0;
            float from = oldLayout != null ? oldLayout.getLineWidth(0) : to;
            // Straight blend by the already interpolated progress. For example, old 100, new 60
            // and progress 0.25 give 90.
            return from + (to - from) * progress;
        }

        public int getTextHeight() {
            return getLineHeight();
        }

        int getLineHeight() {
            TextPaint.FontMetricsInt fm = paint.getFontMetricsInt();
            // Ascent is negative, so this is the full line height.
            return fm.descent - fm.ascent;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // The base alpha is saved because each drawLayout overwrites it with a faded value; it
            // is restored after drawing.
            int alpha = paint.getAlpha();
            if (oldLayout != null) {
                // The old text's progress is sped up by scaleSpread and capped at 1; with
                // scaleSpread 2 it is gone at progress 0.5. With moveDown, old text moves down and
                // new text comes from above, reaching shift 0 at progress 1.
                float out = Math.min(1f, progress * Math.max(1f, scaleSpread));
                drawLayout(canvas, bounds, oldLayout, (moveDown ? 1 : -1) * out, 1f - out, alpha);
                drawLayout(canvas, bounds, layout, (moveDown ? -1 : 1) * (1f - progress), progress, alpha);
            } else if (layout != null) {
                drawLayout(canvas, bounds, layout, 0, 1f, alpha);
            }
            paint.setAlpha(alpha);
        }

        private void drawLayout(Canvas canvas, Rect bounds, Layout l, float shift, float visibility, int alpha) {
            // Fully faded layouts are skipped.
            if (l == null || visibility <= 0f) {
                return;
            }
            float width = l.getLineWidth(0);
            float height = l.getHeight();
            // Resolving with layout direction 0 turns start and end gravity into left and right.
            int horizontal = Gravity.getAbsoluteGravity(gravity, 0) & Gravity.HORIZONTAL_GRAVITY_MASK;
            float x = horizontal == Gravity.CENTER_HORIZONTAL ? bounds.left + (bounds.width() - width) / 2f
                    : horizontal == Gravity.RIGHT ? bounds.right - width : bounds.left;
            float y = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP ? bounds.top
                    : (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? bounds.bottom - height
                    : bounds.top + (bounds.height() - height) / 2f;
            canvas.save();
            if (fadeOutEdges) {
                // With fadeOutEdges the drawing is clipped to the bounds, so shifted text is cut
                // off at the box edges.
                canvas.clipRect(bounds);
            }
            // The vertical offset is shift × line height × moveAmplitude. For example, 40 px, 0.3
            // and shift -1 give 12 px up.
            canvas.translate(x, y + shift * height * moveAmplitude);
            if (preferScale || splitByWords || startFromEnd) {
                // The scale is taken about the line's centre. For example, scaleProperty 0.3 at
                // visibility 0.5 gives 0.85.
                float scale = 1f - scaleProperty * (1f - visibility);
                canvas.scale(scale, scale, width / 2f, height / 2f);
            }
            paint.setAlpha((int) (alpha * visibility));
            l.draw(canvas);
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
            // This sets the base alpha that draw fades from; a later setTextColor replaces it with
            // the colour's own alpha.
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
}
