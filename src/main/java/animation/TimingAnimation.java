package animation;

import android.animation.TimeInterpolator;

/**
 * A two-state animation: progress runs from 0 (target false) to 1 (target true) over the duration.
 */
public class TimingAnimation extends SpringAnimation {

    private boolean target;

    public TimingAnimation(int id, SpringListener listener, TimeInterpolator interpolator, long duration) {
        this(id, listener, interpolator, duration, false);
    }

    public TimingAnimation(int id, SpringListener listener, TimeInterpolator interpolator, long duration, boolean initialTarget) {
        super(id, listener, interpolator, duration);
        target = initialTarget;
        // the starting state is no change: the listener hears of it only when the target moves
        value = initialTarget ? 1f : 0f;
    }

    public void set(boolean newTarget, boolean animated) {
        target = newTarget;
        if (animated) {
            animateTo(newTarget ? 1f : 0f);
        } else {
            setValue(newTarget ? 1f : 0f);
        }
    }

    public boolean getTarget() {
        return target;
    }

    public float getProgress() {
        return getValue();
    }
}
