package org.telegram.utils.twidget;

/**
 * Java wrapper around the native gesture arbiter. Methods that need an
 * existing native arbiter return -1 when none has been created yet.
 */
public final class TouchArbiter {
    /**
     * A handle of 0 means no native arbiter exists. Only onDown creates one, and destroy clears
     * it.
     */
    private long arbiterHandle;

    private long ensureHandle() {
        if (arbiterHandle == 0L) {
            arbiterHandle = WidgetSandboxNative.arbiterCreate();
        }
        return arbiterHandle;
    }

    public void cancel() {
        // Does nothing, and creates nothing, when there is no arbiter.
        if (arbiterHandle != 0L) {
            WidgetSandboxNative.arbiterCancel(arbiterHandle);
        }
    }

    /**
     * Feed a pointer-down event, creating the native arbiter if needed.
     */
    public int onDown(
            double xDp,
            double yDp,
            double pointerArrivalMs,
            boolean hasCaller,
            boolean canScroll,
            boolean hasTappable,
            boolean hasCustomPlatformGestures,
            int primaryPointerId
    ) {
        // Calls made before the first down return -1, because only this method creates the
        // arbiter.
        return WidgetSandboxNative.arbiterDown(ensureHandle(), xDp, yDp, pointerArrivalMs, hasCaller, canScroll,
                hasTappable, hasCustomPlatformGestures, primaryPointerId);
    }

    public double getHoldDeadline() {
        if (arbiterHandle == 0L) return -1.0;
        return WidgetSandboxNative.arbiterHoldDeadline(arbiterHandle);
    }

    public int onMove(double xDp, double yDp, double pointerArrivalMs) {
        if (arbiterHandle == 0L) return -1;
        return WidgetSandboxNative.arbiterMove(arbiterHandle, xDp, yDp, pointerArrivalMs);
    }

    public void destroy() {
        if (arbiterHandle == 0L) return;
        WidgetSandboxNative.arbiterDestroy(arbiterHandle);
        // Resetting the handle makes a second destroy harmless and lets the next onDown create a
        // fresh arbiter.
        arbiterHandle = 0L;
    }

    /**
     * Drive the state machine with time only (no pointer event).
     */
    public int tick(double nowMs) {
        if (arbiterHandle == 0L) return -1;
        return WidgetSandboxNative.arbiterTick(arbiterHandle, nowMs);
    }

    /**
     * Feed a pointer-up event.
     */
    public int onUp(double xDp, double yDp, double pointerArrivalMs) {
        if (arbiterHandle == 0L) return -1;
        return WidgetSandboxNative.arbiterUp(arbiterHandle, xDp, yDp, pointerArrivalMs);
    }

    // --- bit-unpack helpers for the encoded outcome ------------------------------

    public static int getButtonBits(int v) {
        // Outcome layout: bits 0–1 button, 2–4 source, 5 long press, 6–8 phase, 11 double tap. For
        // example, 0x825 gives button 1, source 1, phase 0, with both flags set.
        return v & 0x03;
    }

    public static int getSourceBits(int v) {
        // Masking after the signed shift keeps the result in 0–7 even for negative input.
        return (v >> 2) & 0x07;
    }

    public static int getPhaseBits(int v) {
        return (v >> 6) & 0x07;
    }

    public static boolean isLongPressFlag(int v) {
        return (v & 0x20) != 0;
    }

    public static boolean isDoubleTapFlag(int v) {
        return (v & 0x800) != 0;
    }
}
