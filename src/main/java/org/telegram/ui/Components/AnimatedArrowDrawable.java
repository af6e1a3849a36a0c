package org.telegram.ui.Components;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.telegram.messenger.AndroidUtilities;

/**
 * A chevron that turns between pointing down (progress 0) and up (progress 1), animating the turn.
 * Sizes are in dp: width and height of the chevron and the stroke.
 */
public class AnimatedArrowDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float width;
    private final float height;
    private float progress;
    private ValueAnimator animator;

    public AnimatedArrowDrawable(int color, float widthDp, float heightDp, float strokeDp) {
        this.width = AndroidUtilities.dp(widthDp);
        this.height = AndroidUtilities.dp(heightDp);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(AndroidUtilities.dpf(strokeDp));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    /** Animates the chevron to the progress (0: down, 1: up). */
    public void setAnimationProgress(float target) {
        if (animator != null) {
            animator.cancel();
        }
        if (getCallback() == null) {
            progress = target;
            invalidateSelf();
            return;
        }
        animator = ValueAnimator.ofFloat(progress, target);
        animator.setDuration(200);
        animator.setInterpolator(Interpolators.EASE_OUT);
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidateSelf();
        });
        animator.start();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float cx = b.exactCenterX(), cy = b.exactCenterY();
        float dy = height / 2f * (1f - 2f * progress);
        path.rewind();
        path.moveTo(cx - width / 2f, cy - dy);
        path.lineTo(cx, cy + dy);
        path.lineTo(cx + width / 2f, cy - dy);
        canvas.drawPath(path, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) (width + paint.getStrokeWidth() * 2);
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) (height + paint.getStrokeWidth() * 2);
    }

    @Override
    public void setAlpha(int alpha) {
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
