/*
 * Holds an ARGB colour that blends from its previous value toward a new target over a fixed
 * duration, 320 ms by default. Progress advances only when set() is called, so the owner calls it
 * with the wanted colour on each draw; the first call jumps straight to the colour.
 */
package org.telegram.ui.Components;

import android.os.SystemClock;
import android.view.View;

import androidx.core.graphics.ColorUtils;

/** A colour that blends toward the target given to {@link #set(int)}, redrawing its view meanwhile. */
public class AnimatedColor {

    private final View parent;
    private final long duration;
    private int value;
    private int startValue;
    private int target;
    private long startTime;
    private boolean firstSet = true;

    public AnimatedColor(View parent) {
        this(parent, 320);
    }

    public AnimatedColor(View parent, long duration) {
        this.parent = parent;
        this.duration = duration;
    }

    public int get() {
        return value;
    }

    public int set(int color) {
        long now = SystemClock.elapsedRealtime();
        if (firstSet) {
            firstSet = false;
            value = startValue = target = color;
            return value;
        }
        if (color != target) {
            // A retarget mid-blend starts from the colour currently shown, so there is no jump
            // back.
            startValue = value;
            target = color;
            startTime = now;
        }
        if (value != target) {
            // With 320 ms and 160 ms since the target changed, t is 0.5 before easing; at 320 ms
            // or more the value snaps to the target.
            float t = duration <= 0 ? 1f : Math.min(1f, (now - startTime) / (float) duration);
            value = t >= 1f ? target : ColorUtils.blendARGB(startValue, target, Interpolators.EASE_OUT.getInterpolation(t));
            if (parent != null) {
                parent.invalidate();
            }
        }
        return value;
    }
}
