/*
 * Paints over whatever lies beneath it a solid band of one theme colour at the top and bottom
 * edges, each followed by a gradient from that colour to transparent. The setters only store sizes
 * and request a redraw. onDraw looks the colour up by key on every pass, so a theme change shows
 * on the next redraw. Only the top gradient height can be animated; the other sizes change at
 * once.
 */
package views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

import org.telegram.ui.ActionBar.Theme;

/**
 * Covers the content under it at the top and bottom: a solid zone of the colour at each edge,
 * then a fade to transparent, so content seems to slide under the bars.
 */
public class FadeView extends View {

    private int colorKey = Theme.key_windowBackgroundWhite;
    /**
     * Heights in px of the solid bands at each edge; a band is skipped when its height is zero or
     * less.
     */
    private int fadeZoneTop, fadeZoneBottom;
    /**
     * Heights of the gradients that begin where each solid band ends. They are floats so the top
     * one can hold in-between animated values.
     */
    private float fadeHeightTop, fadeHeightBottom;
    private ValueAnimator topAnimator;
    private final Paint paint = new Paint();

    public FadeView(Context context) {
        super(context);
    }

    public void setupColorKey(int colorKey) {
        this.colorKey = colorKey;
        invalidate();
    }

    /** Solid part at the top (px). */
    public void setFadeZoneTop(int height) {
        fadeZoneTop = height;
        invalidate();
    }

    /** Solid part at the bottom (px). */
    public void setFadeZoneBottom(int height) {
        fadeZoneBottom = height;
        invalidate();
    }

    public void setFadeHeightBottom(int height) {
        fadeHeightBottom = height;
        invalidate();
    }

    public void setFadeHeightTop(int height, boolean animated) {
        // Any running animation is cancelled first, so two animators never write fadeHeightTop at
        // once.
        if (topAnimator != null) {
            topAnimator.cancel();
            topAnimator = null;
        }
        if (!animated) {
            fadeHeightTop = height;
            invalidate();
            return;
        }
        // The animation starts from the current value, even if that value is mid-animation. For
        // example, at 25 on the way from 0 to 40, a change to 0 animates from 25 to 0 over 200 ms.
        topAnimator = ValueAnimator.ofFloat(fadeHeightTop, height);
        topAnimator.setDuration(200);
        topAnimator.addUpdateListener(a -> {
            fadeHeightTop = (float) a.getAnimatedValue();
            invalidate();
        });
        topAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int color = Theme.getColor(colorKey);
        // Same RGB with alpha zero, used as the gradient's end so the fade goes to transparent
        // rather than to black.
        int clear = color & 0x00ffffff;
        int w = getWidth(), h = getHeight();
        paint.setShader(null);
        paint.setColor(color);
        if (fadeZoneTop > 0) {
            canvas.drawRect(0, 0, w, fadeZoneTop, paint);
        }
        if (fadeZoneBottom > 0) {
            canvas.drawRect(0, h - fadeZoneBottom, w, h, paint);
        }
        if (fadeHeightTop > 0) {
            paint.setShader(new LinearGradient(0, fadeZoneTop, 0, fadeZoneTop + fadeHeightTop, color, clear, Shader.TileMode.CLAMP));
            canvas.drawRect(0, fadeZoneTop, w, fadeZoneTop + fadeHeightTop, paint);
        }
        if (fadeHeightBottom > 0) {
            float bottom = h - fadeZoneBottom;
            // The bottom gradient runs upward from the top of the bottom solid band. With h 1000,
            // zone 50 and fade 80, it spans y 870 to 950, solid at 950.
            paint.setShader(new LinearGradient(0, bottom, 0, bottom - fadeHeightBottom, color, clear, Shader.TileMode.CLAMP));
            canvas.drawRect(0, bottom - fadeHeightBottom, w, bottom, paint);
        }
    }
}
