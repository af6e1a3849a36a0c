/*
 * Declares an empty abstract class with no members in the wallet package.
 */
package org.telegram.ui.Wallet;

public abstract class WalletBase {
}
