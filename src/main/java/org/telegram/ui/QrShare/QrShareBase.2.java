package org.telegram.ui.QrShare;

/**
 * Empty abstract base that declares no members or behavior of its own.
 */
public abstract class QrShareBase {
}
