/*
 * Declares an abstract class with no members, fields or behavior.
 */
package org.telegram.ui.Components;

public abstract class EmptyBase {
}
