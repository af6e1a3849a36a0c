/*
 * Runs an action at most once. The trigger is either a direct or UI-thread call to run, or a
 * walletEntriesUpdated notification that finds the controller's root set and no entry still
 * loading.
 */
package org.telegram.ui.Wallet;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.NotificationCenter;

class WaitForLoadRunnable implements Runnable, NotificationCenter.NotificationCenterDelegate {

    final NotificationCenter notificationCenter;
    final Runnable action;
    final WalletController controller;

    private boolean ran;

    WaitForLoadRunnable(NotificationCenter notificationCenter, Runnable action, WalletController controller) {
        this.notificationCenter = notificationCenter;
        this.action = action;
        this.controller = controller;
    }

    // Runs the action once no entry is still loading
    private void runIfAllReady() {
        // With no root the entries are never treated as ready, whatever they contain.
        if (ran || WalletController.getRoot(controller) == null)
            return;
        boolean allReady = true;
        for (WalletController.WalletEntry e : WalletController.getEntries(controller))
            if (e.loading) {
                allReady = false;
                break;
            }
        if (allReady)
            run();
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.walletEntriesUpdated)
            runIfAllReady();
    }

    @Override
    public void run() {
        if (ran)  return;
        ran = true;
        // Whichever trigger comes first disables the other: any pending UI-thread post is
        // cancelled and the observer is removed before the action runs.
        AndroidUtilities.cancelRunOnUIThread(this);
        notificationCenter.removeObserver(this, NotificationCenter.walletEntriesUpdated);
        action.run();
    }
}
