/*
 * Provides static entry points to the widget runtime. Most methods pass their arguments unchanged
 * to WidgetSandboxRuntime, while four are declared native. Per-widget calls take the long handle
 * returned by create, and the arbiter calls share the handle returned by arbiterCreate until it is
 * passed to arbiterDestroy.
 */
package org.telegram.utils.twidget;

import android.graphics.Bitmap;

final class WidgetSandboxNative {

    /**
     * The constructor is private because the class only groups static methods.
     */
    private WidgetSandboxNative() {
    }

    /**
     * Returns the handle that the later per-widget calls take, and passes along the backend given
     * here together with the content, metadata, font, environment bytes and the timings buffer.
     */
    static long create(byte[] content, byte[] meta, byte[] font,
                              float density, float width, int seed, byte[] theme, byte[] safeArea,
                              byte[] buildPayload, byte[] timingsOut, boolean singleThreaded, WidgetSandboxBackend backend) {
        return WidgetSandboxRuntime.create(content, meta, font, density, width, seed, theme, safeArea, buildPayload, timingsOut, singleThreaded, backend);
    }

    static void destroy(long applicationHandle) {
        WidgetSandboxRuntime.destroy(applicationHandle);
    }

    static void width(long applicationHandle, float width) {
        WidgetSandboxRuntime.width(applicationHandle, width);
    }

    static void visible(long applicationHandle, boolean visible) {
        WidgetSandboxRuntime.visible(applicationHandle, visible);
    }

    /**
     * Forwards a timestamp with flags for deferral, data change and theme change.
     */
    static void tick(long applicationHandle, float timestamp, boolean defer, boolean dataChanged, boolean themeChanged) {
        WidgetSandboxRuntime.tick(applicationHandle, timestamp, defer, dataChanged, themeChanged);
    }

    static void safeArea(long applicationHandle, byte[] safeArea) {
        WidgetSandboxRuntime.safeArea(applicationHandle, safeArea);
    }

    static void theme(long applicationHandle, byte[] theme) {
        WidgetSandboxRuntime.theme(applicationHandle, theme);
    }

    static void data(long applicationHandle, byte[] data) {
        WidgetSandboxRuntime.data(applicationHandle, data);
    }

    static native void limits(byte[] limits);

    static void touch(long applicationHandle, int phase, float x, float y, int pointerId,
                             boolean primary, boolean mouse, int modifiers, int buttons) {
        WidgetSandboxRuntime.touch(applicationHandle, phase, x, y, pointerId, primary, mouse, modifiers, buttons);
    }

    static void hover(long applicationHandle, int action, float x, float y, int modifiers) {
        WidgetSandboxRuntime.hover(applicationHandle, action, x, y, modifiers);
    }

    static void repaint(long applicationHandle) {
        WidgetSandboxRuntime.repaint(applicationHandle);
    }

    static native void conformance(boolean enabled);

    static native void attackScan(boolean enabled);

    /**
     * Passes a reply for request id on the given port back to the runtime for this widget.
     */
    static void answerRequest(long applicationHandle, long id, int port, byte[] data) {
        WidgetSandboxRuntime.answerRequest(applicationHandle, id, port, data);
    }

    static native void filterPixels(Bitmap bitmap, byte[] source, float sliderValue);

    static long arbiterCreate() {
        return WidgetSandboxRuntime.arbiterCreate();
    }

    static void arbiterDestroy(long arbiter) {
        WidgetSandboxRuntime.arbiterDestroy(arbiter);
    }

    /**
     * Down takes a deadline in seconds plus gesture capabilities and a pointer id, while move, up
     * and tick take timestamps; each returns the runtime's int result unchanged.
     */
    static int arbiterDown(long arbiter, double x, double y, double deadlineSeconds,
                                  boolean touch, boolean draggable, boolean multitouch, boolean selectable, int pointerId) {
        return WidgetSandboxRuntime.arbiterDown(arbiter, x, y, deadlineSeconds, touch, draggable, multitouch, selectable, pointerId);
    }

    static int arbiterMove(long arbiter, double x, double y, double timestamp) {
        return WidgetSandboxRuntime.arbiterMove(arbiter, x, y, timestamp);
    }

    static int arbiterUp(long arbiter, double x, double y, double timestamp) {
        return WidgetSandboxRuntime.arbiterUp(arbiter, x, y, timestamp);
    }

    static int arbiterTick(long arbiter, double timestamp) {
        return WidgetSandboxRuntime.arbiterTick(arbiter, timestamp);
    }

    /**
     * Forwards the query for the current hold deadline of this arbiter.
     */
    static double arbiterHoldDeadline(long arbiter) {
        return WidgetSandboxRuntime.arbiterHoldDeadline(arbiter);
    }

    static void arbiterCancel(long arbiter) {
        WidgetSandboxRuntime.arbiterCancel(arbiter);
    }
}
