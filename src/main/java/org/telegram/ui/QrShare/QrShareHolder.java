/*
 * Declares an empty abstract base type with no members or behavior.
 */
package org.telegram.ui.QrShare;

public abstract class QrShareHolder {
}
