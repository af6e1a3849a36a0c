package drawing;

import android.graphics.RectF;

/** A {@link RectDrawer} that can also draw into a {@link DrawTarget}. */
public interface RectDrawable extends RectDrawer {

    default void drawTo(DrawTarget target, RectF bounds) {
        android.graphics.Canvas canvas = target.getCanvas();
        if (canvas != null) {
            draw(canvas, bounds);
        }
    }
}
