/*
 * Holds a float that moves from its previous value toward a target after an optional delay and
 * over a duration, shaped by an optional interpolator. Motion is pulled, not pushed: each set()
 * call computes the value for the current time and, while it differs from the target, invalidates
 * the owning view and runs the owner's callback so another frame comes and calls set() again. The
 * first set() and force() jump without animating.
 */
package org.telegram.ui.Components;

import android.animation.TimeInterpolator;
import android.os.SystemClock;
import android.view.View;

/**
 * A float that eases toward the target given to {@link #set(float)} over a duration, driven by the
 * draw calls that read it: while it moves, each read asks the owner to redraw.
 */
public class AnimatedFloat {

    private View parent;
    private Runnable invalidate;
    /**
     * Milliseconds after a target change before movement starts; only the Runnable constructors
     * take a nonzero value.
     */
    private final long delay;
    private final long duration;
    private final TimeInterpolator interpolator;

    private float value;
    private float startValue;
    private float target;
    private long startTime;
    private boolean firstSet = true;

    public AnimatedFloat(View parent, long duration, TimeInterpolator interpolator) {
        this.parent = parent;
        this.delay = 0;
        this.duration = duration;
        this.interpolator = interpolator;
    }

    public AnimatedFloat(Runnable invalidate, long delay, long duration, TimeInterpolator interpolator) {
        this.invalidate = invalidate;
        this.delay = delay;
        this.duration = duration;
        this.interpolator = interpolator;
    }

    public AnimatedFloat(float initialValue, Runnable invalidate, long delay, long duration, TimeInterpolator interpolator) {
        this(invalidate, delay, duration, interpolator);
        // Starting from a known value means the first set() animates instead of jumping.
        value = target = startValue = initialValue;
        firstSet = false;
    }

    public float get() {
        return value;
    }

    public float getTarget() {
        return target;
    }

    public float set(boolean target) {
        return set(target ? 1f : 0f);
    }

    public float force(boolean target) {
        return force(target ? 1f : 0f);
    }

    /** Jumps to the value without animating. */
    public float force(float newValue) {
        value = target = startValue = newValue;
        startTime = 0;
        firstSet = false;
        return value;
    }

    /** Sets the target and returns the current value on the way to it. */
    public float set(float newTarget) {
        long now = SystemClock.elapsedRealtime();
        if (firstSet) {
            firstSet = false;
            return force(newTarget);
        }
        if (newTarget != target) {
            startValue = value;
            target = newTarget;
            startTime = now;
        }
        if (value != target) {
            long elapsed = now - startTime - delay;
            // With delay 100 and duration 200, 150 ms after the change gives elapsed 50 and t
            // 0.25; during the delay t is clamped to 0, so the value holds but redraws keep being
            // requested.
            float t = duration <= 0 ? 1f : Math.max(0f, Math.min(1f, elapsed / (float) duration));
            float k = interpolator != null ? interpolator.getInterpolation(t) : t;
            // Reaching t 1 assigns the target exactly, so float rounding cannot leave
            // isInProgress() true.
            value = t >= 1f ? target : startValue + (target - startValue) * k;
            invalidateOwner();
        }
        return value;
    }

    public boolean isInProgress() {
        return value != target;
    }

    private void invalidateOwner() {
        if (parent != null) {
            parent.invalidate();
        }
        if (invalidate != null) {
            invalidate.run();
        }
    }
}
