/*
 * Declares an empty abstract base class with no fields or methods.
 */
package org.telegram.ui.Wallet;

public abstract class AbstractWalletCell {

}
