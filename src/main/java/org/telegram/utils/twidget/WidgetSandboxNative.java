package org.telegram.utils.twidget;

import android.graphics.Bitmap;

/**
 * Static JNI entry points for the widget sandbox. The class holds no state.
 */
final class WidgetSandboxNative {

    /**
     * Not instantiable.
     */
    private WidgetSandboxNative() {
    }

    /**
     * Returns the handle that the applicationHandle parameters of the other methods take. The
     * backend is passed in for the native side to call.
     */
    static native long create(byte[] content, byte[] meta, byte[] font,
                              float density, float width, int seed, byte[] theme, byte[] safeArea,
                              byte[] buildPayload, byte[] timingsOut, boolean singleThreaded, WidgetSandboxBackend backend);

    /**
     * Takes a handle from create.
     */
    static native void destroy(long applicationHandle);

    static native void width(long applicationHandle, float width);

    static native void visible(long applicationHandle, boolean visible);

    static native void tick(long applicationHandle, float timestamp, boolean defer, boolean dataChanged, boolean themeChanged);

    static native void safeArea(long applicationHandle, byte[] safeArea);

    static native void theme(long applicationHandle, byte[] theme);

    static native void data(long applicationHandle, byte[] data);

    static native void limits(byte[] limits);

    static native void touch(long applicationHandle, int action, float x, float y, int secondaryX,
                             boolean hasSecondary, boolean horizontal, int maxX, int maxY);

    static native void hover(long applicationHandle, int hovered, float x, float y, int hoveredLink);

    static native void repaint(long applicationHandle);

    static native void conformance(boolean enabled);

    static native void attackScan(boolean enabled);

    static native void answerRequest(long applicationHandle, long id, int port, byte[] data);

    static native void filterPixels(Bitmap bitmap, byte[] source, float sliderValue);

    /**
     * Returns the arbiter handle that the other arbiter methods take, until it is passed to
     * arbiterDestroy.
     */
    static native long arbiterCreate();

    static native void arbiterDestroy(long arbiter);

    static native int arbiterDown(long arbiter, double x, double y, double deadlineSeconds,
                                  boolean touch, boolean draggable, boolean multitouch, boolean selectable, int pointerId);

    static native int arbiterMove(long arbiter, double x, double y, double timestamp);

    static native int arbiterUp(long arbiter, double x, double y, double timestamp);

    static native int arbiterTick(long arbiter, double timestamp);

    static native double arbiterHoldDeadline(long arbiter);

    static native void arbiterCancel(long arbiter);
}
