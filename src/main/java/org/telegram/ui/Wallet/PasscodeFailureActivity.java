package org.telegram.ui.Wallet;

import org.telegram.messenger.Utilities;
import org.telegram.ui.PasscodeActivity;

/**
 * Reports "PASSCODE_FAILED" when the screen is destroyed unless passed[0] was set. The caller
 * shares the array, so it can set the flag after construction.
 */
class PasscodeFailureActivity extends PasscodeActivity {
    final boolean[] passed;
    final Utilities.Callback callback;

    PasscodeFailureActivity(WalletController controller, int type, boolean[] passed, Utilities.Callback callback) {
        super(type);
        this.passed = passed;
        this.callback = callback;
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        if (!passed[0] && callback != null)
            callback.run("PASSCODE_FAILED");
    }
}
