package org.telegram.messenger;

/**
 * Holds back notifications of the selected account and the global center while an animation runs
 * (between lock and unlock), so observers don't rebuild views mid-animation.
 */
public class AnimationNotificationsLocker {

    private int account = UserConfig.selectedAccount;
    private int index = -1;
    private int globalIndex = -1;

    public void lock() {
        int newAccount = UserConfig.selectedAccount;
        if (newAccount != account) {
            unlock();
            account = newAccount;
        }
        index = NotificationCenter.getInstance(account).setAnimationInProgress(index, null, false);
        globalIndex = NotificationCenter.getGlobalInstance().setAnimationInProgress(globalIndex, null, false);
    }

    public void unlock() {
        if (index >= 0) {
            NotificationCenter.getInstance(account).onAnimationFinish(index);
            index = -1;
        }
        if (globalIndex >= 0) {
            NotificationCenter.getGlobalInstance().onAnimationFinish(globalIndex);
            globalIndex = -1;
        }
    }
}
