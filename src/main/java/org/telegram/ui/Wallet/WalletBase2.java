/*
 * Declares an empty abstract public class with no members.
 */
package org.telegram.ui.Wallet;

public abstract class WalletBase2 {
}
