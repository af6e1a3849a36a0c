/*
 * Declares an abstract holder whose only static method does nothing.
 */
package org.telegram.ui.Wallet;

public abstract class AppStateHelper {

    public static void noOp() {
    }
}
