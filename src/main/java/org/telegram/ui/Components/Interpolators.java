package org.telegram.ui.Components;

import android.view.animation.Interpolator;

/** A cubic Bézier timing curve through (0,0), (x1,y1), (x2,y2), (1,1), with the common curves. */
public class Interpolators implements Interpolator {

    public static final Interpolators EASE = new Interpolators(0.25, 0.1, 0.25, 1.0);
    public static final Interpolators EASE_OUT = new Interpolators(0.0, 0.0, 0.58, 1.0);
    public static final Interpolators EASE_OUT_QUINT = new Interpolators(0.23, 1.0, 0.32, 1.0);
    /** Grows a little past the target and settles (hover highlight). */
    public static final Interpolators HOVER = new Interpolators(0.34, 1.4, 0.64, 1.0);
    /** Quick start, soft end (picking an item). */
    public static final Interpolators SELECT = new Interpolators(0.4, 0.0, 0.2, 1.0);

    private final double x1, y1, x2, y2;

    public Interpolators(double x1, double y1, double x2, double y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    private static double bezier(double t, double p1, double p2) {
        double u = 1 - t;
        return 3 * u * u * t * p1 + 3 * u * t * t * p2 + t * t * t;
    }

    private static double bezierSlope(double t, double p1, double p2) {
        double u = 1 - t;
        return 3 * u * u * p1 + 6 * u * t * (p2 - p1) + 3 * t * t * (1 - p2);
    }

    @Override
    public float getInterpolation(float input) {
        if (input <= 0f) {
            return 0f;
        }
        if (input >= 1f) {
            return 1f;
        }
        double t = input;
        for (int i = 0; i < 8; i++) {
            double err = bezier(t, x1, x2) - input;
            if (Math.abs(err) < 1e-6) {
                break;
            }
            double slope = bezierSlope(t, x1, x2);
            if (Math.abs(slope) < 1e-6) {
                break;
            }
            t -= err / slope;
        }
        if (t < 0 || t > 1 || Math.abs(bezier(t, x1, x2) - input) > 1e-4) {
            double lo = 0, hi = 1;
            t = input;
            for (int i = 0; i < 30; i++) {
                double x = bezier(t, x1, x2);
                if (x < input) {
                    lo = t;
                } else {
                    hi = t;
                }
                t = (lo + hi) / 2;
            }
        }
        return (float) bezier(t, y1, y2);
    }
}
