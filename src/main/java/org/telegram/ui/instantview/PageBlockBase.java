/*
 * Empty abstract base type; it declares no fields or methods for subclasses.
 */
package org.telegram.ui.instantview;

public abstract class PageBlockBase {
}
