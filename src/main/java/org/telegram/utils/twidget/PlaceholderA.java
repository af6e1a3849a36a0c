/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package org.telegram.utils.twidget;

public final class PlaceholderA {
}
