/*
 * An empty final class with no members or behaviour.
 */
package org.telegram.utils.twidget;

public final class WidgetStub {
}
