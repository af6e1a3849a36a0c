/*
 * Computes corner radii as fractions of a size and fills a Path with a rounded rectangle from the
 * origin to width by height.
 */
package org.telegram.ui.Wallet;

import android.graphics.Path;

abstract class RoundRectUtils {
    static float getRadiusX(float width) {
        return width * 0.15F / 2F;
    }

    static float getRadiusY(float width) {
        return width * 0.15F / 1.212122F;
    }

    /**
     * The x radius comes from width and the y radius from height; width 200 gives an x radius of
     * 200*0.15/2 = 15.
     */
    static void addRoundRect(Path path, float width, float height) {
        path.rewind();
        path.addRoundRect(
            0,
            0,
            width,
            height,
            getRadiusX(width),
            getRadiusY(height),
            Path.Direction.CW
        );
    }
}
