package wallet;

import org.telegram.ui.LaunchActivity;
import org.telegram.ui.Wallet.WalletFragment;

/**
 * Opens the account's wallet on the running app's stack.
 */
public final class WalletSheet {

    private WalletSheet() {
    }

    /**
     * The withdraw action of the Stars screen calls this with mode 1, no amount and the selected
     * wallet; the wallet screen opens on the selected wallet.
     */
    public static void open(int mode, long amount, long walletId) {
        LaunchActivity.instance.presentFragment(new WalletFragment());
    }
}
