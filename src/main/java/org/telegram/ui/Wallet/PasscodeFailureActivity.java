package org.telegram.ui.Wallet;

import org.telegram.messenger.Utilities;
import org.telegram.ui.PasscodeActivity;

/**
 * Reports "PASSCODE_FAILED" when the screen is destroyed unless failed[0] was set. The caller
 * shares the array, so it can set the flag after construction.
 */
class PasscodeFailureActivity extends PasscodeActivity {
    final boolean[] failed;
    final Utilities.Callback callback;

    PasscodeFailureActivity(WalletController WalletController, int type, boolean[] failed, Utilities.Callback callback) {
        super(type);
        this.failed = failed;
        this.callback = callback;
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        if (!failed[0] && callback != null)
            callback.run("PASSCODE_FAILED");
    }
}
