/*
 * Empty final class with no members in the widget package.
 */
package org.telegram.utils.twidget;

public final class PlaceholderA2 {
}
