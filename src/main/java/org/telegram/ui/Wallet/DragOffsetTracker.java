/*
 * Computes a clamped lag offset between a moving pointer and a smoothed position that trails it.
 * onPointerMoved stores the target and restarts a rest timer whenever the pointer leaves a small
 * dead zone around its last anchor. advance eases the smoothed position toward the target only
 * after that rest, so the offset grows while the pointer moves and decays once it stays still. The
 * getters return target minus smoothed position, capped at ±maxOffset, and zero after reset. Times
 * are nanoseconds and must arrive in increasing order.
 */
package org.telegram.ui.Wallet;

final class DragOffsetTracker {
    private static final float CATCH_UP_TAU = 1f;
    /**
     * The dead-zone radius is this fraction of maxOffset; with maxOffset 100 the pointer must move
     * more than 7.5 from the anchor to restart the rest timer.
     */
    private static final float DEAD_ZONE_RATIO = 0.075f;
    private static final float MAX_DT = 0.1f;
    private static final long STOP_THRESHOLD_NS = 1000_000_000L;

    private final float maxOffset;
    private boolean tracking;
    private float targetX;
    private float targetY;
    private float offsetX;
    private float offsetY;
    private float anchorX;
    private float anchorY;
    private long anchorTime;
    private long lastTime;
    private long lastFrameTime;

    DragOffsetTracker(float maxOffset) {
        this.maxOffset = maxOffset;
    }

    float getOffsetX() {
        return tracking ? clampOffset(targetX - offsetX) : 0f;
    }

    float getOffsetY() {
        return tracking ? clampOffset(targetY - offsetY) : 0f;
    }

    void reset() {
        tracking = false;
        anchorTime = 0L;
        lastTime = 0L;
        lastFrameTime = 0L;
    }

    void onPointerMoved(float x, float y, long time) {
        // Non-finite coordinates are dropped so they cannot poison the target or the smoothed
        // position.
        if (Float.isNaN(x) || Float.isInfinite(x) || Float.isNaN(y) || Float.isInfinite(y)) {
            return;
        }
        targetX = x;
        targetY = y;
        lastTime = time;
        // The first move after reset seeds the smoothed position at the pointer, so the offset
        // starts at zero.
        if (!tracking) {
            tracking = true;
            offsetX = x;
            offsetY = y;
            anchorX = x;
            anchorY = y;
            anchorTime = time;
            return;
        }
        float dx = x - anchorX;
        float dy = y - anchorY;
        float deadZone = maxOffset * DEAD_ZONE_RATIO;
        if (dx * dx + dy * dy > deadZone * deadZone) {
            anchorX = x;
            anchorY = y;
            anchorTime = time;
        }
    }

    void advance(long time) {
        if (!tracking) {
            return;
        }
        // The first frame only records a timestamp, because there is no earlier frame to measure a
        // gap from.
        if (lastFrameTime == 0L) {
            lastFrameTime = time;
            return;
        }
        // The frame gap is converted to seconds and clamped to [0, 0.1], so a stall or a backwards
        // clock cannot make the easing jump.
        float dt = Math.max(0f, Math.min(MAX_DT, (time - lastFrameTime) * 0.000000001f));
        lastFrameTime = time;
        // the offset only eases toward the pointer once it has rested inside the dead zone long enough
        if (time - anchorTime < STOP_THRESHOLD_NS) {
            return;
        }
        // Frame-rate independent exponential easing: a 16 ms frame with tau 1 moves about 1.6% of
        // the remaining distance.
        float fraction = 1f - (float) Math.exp(-dt / CATCH_UP_TAU);
        offsetX += (targetX - offsetX) * fraction;
        offsetY += (targetY - offsetY) * fraction;
    }

    private float clampOffset(float value) {
        return Math.max(-maxOffset, Math.min(maxOffset, value));
    }
}
