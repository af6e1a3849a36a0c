/*
 * Captures every argument of WalletFragment.updateTransactionView so that the call can be handed
 * around as a Runnable and made later; run passes them on unchanged and in the same order.
 */
package org.telegram.ui.Wallet;

import android.widget.TextView;

import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.Theme;

public final class TransactionRunnable implements Runnable {
    public final Runnable[] runnables;
    public final TextView[] textViews;
    public final int position;
    public final Theme.ResourcesProvider resourcesProvider;
    public final TL_wallet.walletTransaction transaction;
    public final String[] labels;
    public final boolean[] flags;
    public final byte[] data;

    /**
     * The arrays are kept as given, not copied, so whatever is written into them before run
     * executes is what updateTransactionView receives.
     */
    public TransactionRunnable(Runnable[] runnables, TextView[] textViews, int position, Theme.ResourcesProvider resourcesProvider, TL_wallet.walletTransaction transaction, String[] labels, boolean[] flags, byte[] data) {
        this.runnables = runnables;
        this.textViews = textViews;
        this.position = position;
        this.resourcesProvider = resourcesProvider;
        this.transaction = transaction;
        this.labels = labels;
        this.flags = flags;
        this.data = data;
    }

    @Override
    public final void run() {
        WalletFragment.updateTransactionView(this.runnables, this.textViews, this.position, this.resourcesProvider, this.transaction, this.labels, this.flags, this.data);
    }
}
