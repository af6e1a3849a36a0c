/*
 * Declares an abstract class with no members at all.
 */
package org.telegram.ui.Wallet;

public abstract class WalletHelper {

}
