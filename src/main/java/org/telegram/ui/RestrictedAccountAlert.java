package org.telegram.ui;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

/**
 * The notice shown when a restricted account tries something it may not do.
 */
public final class RestrictedAccountAlert {

    private RestrictedAccountAlert() {
    }

    /**
     * Shows the notice over the top fragment; does nothing when no screen is open.
     */
    public static void show(int account) {
        BaseFragment fragment = LaunchActivity.getLastFragment();
        if (fragment == null || fragment.getParentActivity() == null || fragment.getCurrentAccount() != account) {
            return;
        }
        fragment.showDialog(new AlertDialog.Builder(fragment.getParentActivity(), fragment.getResourceProvider())
                .setTitle(LocaleController.getString(R.string.RestrictedAccountTitle))
                .setMessage(LocaleController.getString(R.string.RestrictedAccountText))
                .setPositiveButton(LocaleController.getString(R.string.RestrictedAccountOk), null)
                .create());
    }
}
