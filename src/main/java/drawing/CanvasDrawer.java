package drawing;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/** Draws drawables by centre and size. */
public final class CanvasDrawer {

    private CanvasDrawer() {
    }

    /** Draws the drawable as a square of the given size centred at (cx, cy); nothing for null. */
    public static void draw(Canvas canvas, Drawable drawable, float cx, float cy, float size) {
        if (drawable == null || size <= 0) {
            return;
        }
        int half = Math.round(size / 2f);
        drawable.setBounds(Math.round(cx) - half, Math.round(cy) - half, Math.round(cx) + half, Math.round(cy) + half);
        drawable.draw(canvas);
    }
}
