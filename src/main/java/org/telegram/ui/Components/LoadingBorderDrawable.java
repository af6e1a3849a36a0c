package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

/**
 * A "loading" shimmer along a shape's border (a rounded rectangle of the bounds or a given path):
 * a gradient sweeps around while loading, then fades away when told to disappear.
 */
public class LoadingBorderDrawable extends Drawable {

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Theme.ResourcesProvider resourcesProvider;
    private final RectF bounds = new RectF();
    private final Path roundPath = new Path();
    private final Matrix matrix = new Matrix();
    private Path customPath;
    private int[] colors = {0x00ffffff, 0x40ffffff, 0x00ffffff, 0xc0ffffff};
    private float gradientScale = 1f;
    private LinearGradient gradient;
    private long startTime = -1;
    private long appearDelay;
    private long disappearStart = -1;
    private int baseAlpha = 255;
    private static final long DISAPPEAR_DURATION = 320;

    public LoadingBorderDrawable(Theme.ResourcesProvider resourcesProvider) {
        this.resourcesProvider = resourcesProvider;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(AndroidUtilities.dpf(1.5f));
    }

    /** The base pair (edge, middle) and the highlight pair (edge, middle) of the sweep. */
    public void setColors(int baseEdge, int baseMiddle, int highlightEdge, int highlightMiddle) {
        colors = new int[]{baseEdge, baseMiddle, highlightEdge, highlightMiddle};
        gradient = null;
    }

    /** Length of the sweep relative to the shape's width. */
    public void setGradientScale(float scale) {
        gradientScale = scale;
        gradient = null;
    }

    public void usePath(Path path) {
        customPath = path;
    }

    /** Outline (true) or filled shape (false). */
    public void setStroke(boolean stroke) {
        paint.setStyle(stroke ? Paint.Style.STROKE : Paint.Style.FILL);
    }

    public void setAppearDelay(long delay) {
        appearDelay = delay;
    }

    public void setBounds(RectF rect) {
        setBounds((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
        bounds.set(rect);
        gradient = null;
    }

    @Override
    protected void onBoundsChange(Rect b) {
        bounds.set(b);
        gradient = null;
    }

    /** Starts over (the delay runs again). */
    public void reset() {
        startTime = -1;
    }

    public void disappear() {
        if (disappearStart < 0) {
            disappearStart = SystemClock.elapsedRealtime();
            invalidateSelf();
        }
    }

    public void resetDisappear() {
        disappearStart = -1;
    }

    public boolean isDisappearing() {
        return disappearStart >= 0 && SystemClock.elapsedRealtime() - disappearStart < DISAPPEAR_DURATION;
    }

    public boolean isDisappeared() {
        return disappearStart >= 0 && SystemClock.elapsedRealtime() - disappearStart >= DISAPPEAR_DURATION;
    }

    /** Draws the shape with the current paint; subclasses may draw more with the same shader. */
    protected void onDrawPath(Canvas canvas, Path path) {
        canvas.drawPath(path, paint);
    }

    @Override
    public void draw(Canvas canvas) {
        long now = SystemClock.elapsedRealtime();
        if (startTime < 0) {
            startTime = now;
        }
        if (bounds.isEmpty()) {
            bounds.set(getBounds());
        }
        float alpha = 1f;
        long elapsed = now - startTime - appearDelay;
        if (elapsed < 0) {
            invalidateSelf();
            return;
        }
        alpha *= Math.min(1f, elapsed / 200f);
        if (disappearStart >= 0) {
            alpha *= Math.max(0f, 1f - (now - disappearStart) / (float) DISAPPEAR_DURATION);
            if (alpha <= 0f) {
                return;
            }
        }
        float width = bounds.width() * gradientScale;
        if (gradient == null) {
            gradient = new LinearGradient(0, 0, width, 0,
                    new int[]{colors[0], colors[1], colors[3], colors[1], colors[0]},
                    new float[]{0f, 0.3f, 0.5f, 0.7f, 1f}, Shader.TileMode.CLAMP);
        }
        float phase = (elapsed % 1600) / 1600f;
        matrix.setTranslate(bounds.left - width + phase * (bounds.width() + width), 0);
        gradient.setLocalMatrix(matrix);
        paint.setShader(gradient);
        paint.setAlpha((int) (baseAlpha * alpha));
        Path path = customPath;
        if (path == null) {
            roundPath.rewind();
            float r = AndroidUtilities.dp(12);
            roundPath.addRoundRect(bounds, r, r, Path.Direction.CW);
            path = roundPath;
        }
        onDrawPath(canvas, path);
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        baseAlpha = alpha;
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
