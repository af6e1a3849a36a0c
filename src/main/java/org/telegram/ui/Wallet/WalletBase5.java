/*
 * Declares an empty abstract type in the wallet UI package, with no members.
 */
package org.telegram.ui.Wallet;

public abstract class WalletBase5 {
}
