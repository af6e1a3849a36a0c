package drawing;

import android.graphics.Canvas;

/** A surface to draw into (e.g. a layer being recorded). */
public interface DrawTarget {
    Canvas getCanvas();
}
