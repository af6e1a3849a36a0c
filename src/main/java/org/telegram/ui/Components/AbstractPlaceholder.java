/*
 * Declares an empty abstract class with no members or behavior.
 */
package org.telegram.ui.Components;

public abstract class AbstractPlaceholder {
}
