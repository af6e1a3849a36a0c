/*
 * Offers a static attachListener method that does nothing with the listener.
 */
package org.telegram.ui.Components;

public abstract class TouchHelper {
    public static void attachListener(TouchTarget.TouchListener listener) {
    }
}
