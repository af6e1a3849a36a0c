package org.telegram.ui.Components;

/**
 * The view side of an EmbedWidget (GestureController): told when a frame or load finished, when
 * the widget asks for a pointer style, when it answered a press, and when it failed.
 */
public interface EmbedWidgetPanel {
    /** A new frame or load is in; contentChanged when the content height changed or a load finished. */
    void finishInteraction(boolean contentChanged);

    /** The widget's CSS cursor for the pointer. */
    void requestAction(String cursor);

    /** The widget's answer to a press (the flags the sandbox reports as x, y and hold). */
    void onGestureInput(boolean x, boolean y, boolean hold);

    /** The widget failed to start. */
    void onCancel();
}
