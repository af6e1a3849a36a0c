package app.insets;

/**
 * A float that moves from its start to its target as an outside progress (0..1) advances; the
 * controller drives several of these with one animator so they stay in step.
 */
final class ProgressValue {
    private float from, to, value;

    ProgressValue(float value) {
        set(value);
    }

    void setProgress(float progress) {
        value = from + (to - from) * progress;
    }

    boolean isNewTarget(float target) {
        return to != target;
    }

    /** The next run starts where the value is now, or at the old target when fromTarget. */
    void restart(boolean fromTarget) {
        from = fromTarget ? to : value;
    }

    void setTarget(float target) {
        to = target;
    }

    /** Jumps to the value with no run. */
    void set(float v) {
        from = to = value = v;
    }

    float get() {
        return value;
    }
}
