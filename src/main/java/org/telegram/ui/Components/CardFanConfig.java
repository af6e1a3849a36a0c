package org.telegram.ui.Components;

import org.telegram.messenger.AndroidUtilities;

/** Timings and sizes of the quick-attach card fan (times in seconds unless named _MS). */
public final class CardFanConfig {

    public static final float POS_CURVE_START = 0f;
    public static final float POS_CURVE_END = 0.38f;
    public static final float SCALE_CURVE_START = 0.02f;
    public static final float SCALE_CURVE_END = 0.42f;
    /** How much shorter each following card's scale curve is. */
    public static final float SCALE_STEP = 0.04f;
    public static final long STAGGER_MS = 30;
    public static final float HIDDEN_SCALE = 0.35f;
    /** Cards start and end this far below the anchor's centre (px). */
    public static final int CENTER_Y_OFFSET = AndroidUtilities.dp(12);

    private CardFanConfig() {
    }

    /** A move that waits until {@code start} and then eases over to its end at {@code end}. */
    public static final class Curve {
        private final float start;
        private final float end;

        public Curve(float start, float end) {
            this.start = start;
            this.end = Math.max(start + 0.001f, end);
        }

        /** The value at time t (seconds since the fan started). */
        public float interpolate(float from, float to, float t) {
            float progress = Math.max(0f, Math.min(1f, (t - start) / (end - start)));
            return from + (to - from) * Interpolators.EASE_OUT_QUINT.getInterpolation(progress);
        }
    }
}
