/*
 * Declares a final class with no fields or methods of its own.
 */
package org.telegram.ui.QrShare;

public final class EmptyStubV {
}
