/*
 * Shows a dialog listing the signed-in accounts and acts on the one tapped. prepare builds the
 * list and the dialog, show builds them on first use, and each row's click goes through onPicked,
 * which closes the dialog before acting. A supplied callback receives the picked account index and
 * takes over; otherwise the sheet switches the app's selected account itself.
 */
package sheets;

import android.app.Activity;
import android.app.Dialog;
import android.widget.LinearLayout;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Cells.GroupCell;
import org.telegram.ui.DialogsActivity;
import org.telegram.ui.LaunchActivity;

/**
 * Lists the signed-in accounts; the one of userId is marked. A picked account goes to the
 * callback, or, without one, becomes the selected account and its chat list opens.
 */
public class AccountPickerSheet {

    private final Activity activity;
    private final int currentAccount;
    private final long userId;
    /**
     * When non-null it receives every pick, including the current account, and no switch happens
     * here.
     */
    private final Utilities.Callback<Integer> callback;
    /**
     * Built by prepare; null until then.
     */
    private Dialog dialog;

    public AccountPickerSheet(Activity activity, int currentAccount, long userId, Utilities.Callback<Integer> callback) {
        this.activity = activity;
        this.currentAccount = currentAccount;
        this.userId = userId;
        this.callback = callback;
    }

    /**
     * Builds the list from the accounts signed in now.
     */
    public void prepare() {
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        // Account slots are scanned by index. A slot that isn't activated or has no loaded user
        // gets no row, so row positions need not match indices.
        for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; account++) {
            UserConfig config = UserConfig.getInstance(account);
            if (!config.isClientActivated() || config.getCurrentUser() == null) {
                continue;
            }
            TLRPC.User user = config.getCurrentUser();
            GroupCell cell = new GroupCell(activity, null);
            // Only the account whose user id equals userId gets the check mark string and a true
            // flag. userId may match none of them, which leaves every row unmarked.
            cell.setData(user, user.id == userId ? "\u2713" : null, null, null, user.id == userId, true);
            // Copied to a final local so each row's listener keeps its own index.
            final int picked = account;
            cell.setOnClickListener(v -> onPicked(picked));
            list.addView(cell);
        }
        dialog = new AlertDialog.Builder(activity, null)
                .setTitle(LocaleController.getString(R.string.SwitchAccountTitle))
                .setView(list)
                .setNegativeButton(LocaleController.getString(R.string.SwitchAccountCancel), null)
                .create();
    }

    public void show() {
        // prepare may be called ahead of time; otherwise the dialog is built on first show and
        // reused after that. Accounts signed in later don't appear until prepare runs again.
        if (dialog == null) {
            prepare();
        }
        dialog.show();
    }

    private void onPicked(int account) {
        dialog.dismiss();
        if (callback != null) {
            callback.run(account);
            return;
        }
        // Without a callback, picking the current account only closes the dialog.
        if (account == currentAccount) {
            return;
        }
        UserConfig.selectedAccount = account;
        // If no fragment is on screen, only selectedAccount changes and no chat list opens.
        BaseFragment top = LaunchActivity.getLastFragment();
        if (top != null) {
            DialogsActivity chats = new DialogsActivity(null);
            chats.setCurrentAccount(account);
            top.presentFragment(chats);
        }
    }
}
