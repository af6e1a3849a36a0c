/*
 * Holds the arguments of one wallet transfer until an asynchronous step reports back. When it is
 * called with the request, the message hash as hex and an error, it passes everything to
 * WalletController.processTransfer.
 */
package org.telegram.ui.Wallet;

import org.telegram.messenger.MessageObject;
import org.telegram.messenger.PhotoCache;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_wallet;

public final class TransferAuthCallback implements Utilities.Callback3 {
    public final WalletController controller;
    public final Runnable runnable;
    public final PhotoCache photoCache;
    public final MessageObject messageObject;
    public final TL_wallet.walletTransaction transaction;
    public final String text;
    public final WalletController.TransferDelegate delegate;
    public final long value;
    public final TLRPC.User user;

    public TransferAuthCallback(WalletController controller, Runnable runnable, PhotoCache photoCache, MessageObject messageObject, TL_wallet.walletTransaction transaction, String text, WalletController.TransferDelegate delegate, long value, TLRPC.User user) {
        this.controller = controller;
        this.runnable = runnable;
        this.photoCache = photoCache;
        this.messageObject = messageObject;
        this.transaction = transaction;
        this.text = text;
        this.delegate = delegate;
        this.value = value;
        this.user = user;
    }

    /**
     * The three arguments are cast to sendTransfer, String and String, so a caller passing other
     * types gets a ClassCastException. Null values pass through unchanged.
     */
    @Override
    public final void run(Object request, Object msgHashHex, Object error) {
        WalletController.processTransfer(this.controller, this.runnable, this.photoCache, this.messageObject, this.transaction, this.text, this.delegate, this.value, this.user, (TL_wallet.sendTransfer) request, (String) msgHashHex, (String) error);
    }
}
