/*
 * Declares an empty abstract class with no fields or methods.
 */
package org.telegram.ui.QrShare;

public abstract class QrShareBase {
}
