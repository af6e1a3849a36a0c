/*
 * Paints its whole bounds with the colour held by a shared BackgroundColor. It registers as that
 * object's listener in the constructor, so each actual colour change invalidates it.
 */
package drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import background.BackgroundColor;

/** Fills its bounds with a {@link BackgroundColor}'s current colour, redrawing when it changes. */
public class ColoredDrawable extends Drawable {

    private final BackgroundColor color;
    private final Paint paint = new Paint();

    public ColoredDrawable(BackgroundColor color) {
        this.color = color;
        color.addListener(this::invalidateSelf);
    }

    @Override
    public void draw(Canvas canvas) {
        int alpha = paint.getAlpha();
        paint.setColor(color.getColor());
        // setColor resets the paint's alpha to the colour's own, so the saved drawable alpha is
        // multiplied back in. For example, setAlpha(128) with an opaque colour gives 128, and with
        // colour alpha 128 gives 64.
        paint.setAlpha(alpha * android.graphics.Color.alpha(color.getColor()) / 255);
        canvas.drawRect(getBounds(), paint);
        // Restored so the next draw multiplies from the drawable's own alpha again, not from the
        // product.
        paint.setAlpha(alpha);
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
