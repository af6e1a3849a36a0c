package utils;

/** Small curve helpers for animation progress values. */
public final class Easing {

    private Easing() {
    }

    /** The complement of a progress in [0, 1]: 0 gives 1 and 1 gives 0. */
    public static float inverse(float progress) {
        return 1f - Math.max(0f, Math.min(1f, progress));
    }
}
