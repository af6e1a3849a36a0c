package utils;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * A colour band that is solid near one edge and fades out toward the other: the solid part is
 * given as insets from the edges, the rest of the bounds is the fade.
 */
public class TintedDrawable extends Drawable {

    /** Solid at the top, fading downward. */
    public static final int EDGE_TOP = 2;
    /** Solid at the bottom, fading upward. */
    public static final int EDGE_BOTTOM = 8;

    private final int edge;
    private final Paint paint = new Paint();
    private final Rect solid = new Rect();
    private int color;
    private int alpha = 255;

    public TintedDrawable(int edge) {
        this.edge = edge;
    }

    public void setColor(int color) {
        this.color = color;
        invalidateSelf();
    }

    /** How far the solid part reaches from each edge (px). */
    public void setSolidInsets(int left, int top, int right, int bottom) {
        solid.set(left, top, right, bottom);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (b.isEmpty()) {
            return;
        }
        int from, to;
        if (edge == EDGE_BOTTOM) {
            from = b.bottom - solid.bottom;
            to = b.top;
        } else {
            from = b.top + solid.top;
            to = b.bottom;
        }
        paint.setShader(null);
        paint.setColor(color);
        paint.setAlpha((color >>> 24) * alpha / 255);
        if (edge == EDGE_BOTTOM) {
            canvas.drawRect(b.left, from, b.right, b.bottom, paint);
        } else {
            canvas.drawRect(b.left, b.top, b.right, from, paint);
        }
        paint.setShader(new LinearGradient(0, from, 0, to, color, color & 0x00ffffff, Shader.TileMode.CLAMP));
        if (edge == EDGE_BOTTOM) {
            canvas.drawRect(b.left, b.top, b.right, from, paint);
        } else {
            canvas.drawRect(b.left, from, b.right, b.bottom, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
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
