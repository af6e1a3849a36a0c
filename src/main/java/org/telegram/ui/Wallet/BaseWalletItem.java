/*
 * Empty abstract base type for wallet items, with no members.
 */
package org.telegram.ui.Wallet;

public abstract class BaseWalletItem {
}
