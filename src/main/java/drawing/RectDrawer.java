package drawing;

import android.graphics.Canvas;
import android.graphics.RectF;

/** Draws (part of) itself into a given rectangle of a canvas. */
public interface RectDrawer {
    void draw(Canvas canvas, RectF rect);
}
