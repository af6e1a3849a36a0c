/*
 * Declares an empty abstract base class with no members at all.
 */
package org.telegram.utils.twidget;

public abstract class BaseMarker {
}
