package app.quadafen;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_bots;

/**
 * The account's verifier bots (as the server lists them) and, kept on the device, whether each
 * one is enabled (it is until switched off).
 */
public final class VerifierSettingsStore {

    /** A verifier bot and whether its verifications are taken. */
    public static class VerifierItem {
        public final TLRPC.User user;
        public boolean enabled;

        VerifierItem(TLRPC.User user, boolean enabled) {
            this.user = user;
            this.enabled = enabled;
        }
    }

    private VerifierSettingsStore() {
    }

    private static SharedPreferences prefs(Context context, int account) {
        return context.getSharedPreferences("verifiers" + account, Context.MODE_PRIVATE);
    }

    public static boolean isEnabled(Context context, int account, long botId) {
        return prefs(context, account).getBoolean("enabled_" + botId, true);
    }

    public static void saveEnabled(Context context, int account, long botId, boolean enabled) {
        prefs(context, account).edit().putBoolean("enabled_" + botId, enabled).apply();
    }

    /** Asks the server for the verifier bots; the callback (on the UI thread) gets them with their flags. */
    public static void loadItems(Context context, int account, Utilities.Callback<ArrayList<VerifierItem>> callback) {
        Context appContext = context.getApplicationContext();
        ConnectionsManager.getInstance(account).sendRequestTyped(new TL_bots.getVerifierBots(), AndroidUtilities::runOnUIThread, (res, err) -> {
            ArrayList<VerifierItem> items = new ArrayList<>();
            if (res != null) {
                MessagesController.getInstance(account).putUsers(res.users, false);
                for (TLRPC.User user : res.users) {
                    items.add(new VerifierItem(user, isEnabled(appContext, account, user.id)));
                }
            }
            callback.run(items);
        });
    }
}
