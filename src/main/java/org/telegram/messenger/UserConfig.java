/*
 * Holds per-account-slot sign-in state: loadConfig reads the saved user id and login time from the
 * slot's preferences, then asks the server for the own full user and stores it through
 * setCurrentUser and saveConfig. Privacy settings and rules are fetched on demand, kept in fields
 * updated on the UI thread, and announced through NotificationCenter.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The signed-in account of one slot: its user, when it signed in, and its privacy settings. */
public class UserConfig extends BaseController {

    /**
     * Every per-account static array is sized by this, so valid account numbers run from 0 to 89.
     */
    public static final int MAX_ACCOUNT_COUNT = 90;
    public static int selectedAccount;

    private static final UserConfig[] instances = new UserConfig[MAX_ACCOUNT_COUNT];

    private final Object sync = new Object();
    /**
     * Volatile so the getters can read it without taking sync.
     */
    private volatile TLRPC.User currentUser;
    public long clientUserId;
    /** When the account signed in (seconds); accounts without a custom order are sorted by it. */
    public long loginTime;
    /**
     * Set on the first loadConfig, so the preferences are read only once per instance.
     */
    private boolean configLoaded;

    /**
     * Null until the first successful loadGlobalPrivacySettings.
     */
    private TLRPC.GlobalPrivacySettings globalPrivacySettings;
    private boolean loadingGlobalPrivacySettings;
    /**
     * Keyed by privacy type (6 or 7); a missing entry means not loaded yet.
     */
    private final SparseArray<ArrayList<TLRPC.PrivacyRule>> privacyRules = new SparseArray<>();
    private final SparseArray<Boolean> loadingPrivacyRules = new SparseArray<>();

    public static UserConfig getInstance(int num) {
        UserConfig local = instances[num];
        if (local == null) {
            synchronized (UserConfig.class) {
                local = instances[num];
                if (local == null) {
                    instances[num] = local = new UserConfig(num);
                }
            }
        }
        return local;
    }

    public UserConfig(int num) {
        super(num);
    }

    private SharedPreferences getPreferences() {
        // Account 0 uses "userconfig", account 3 uses "userconfig3".
        String name = currentAccount == 0 ? "userconfig" : "userconfig" + currentAccount;
        return AppContext.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved account and signs it in from the API server: the own user comes back with
     * its full info, is kept in MessagesController, and the dialog list starts loading. Waits up to
     * ten seconds for the answer; without one the saved id stays in force.
     */
    public void loadConfig() {
        // The lock covers only the preference read; it is released before the network wait below.
        synchronized (sync) {
            if (configLoaded) {
                return;
            }
            SharedPreferences preferences = getPreferences();
            clientUserId = preferences.getLong("clientUserId", 0);
            loginTime = preferences.getLong("loginTime", 0);
            configLoaded = true;
        }
        // Blocks the calling thread until the callback counts down; the finally below counts down
        // on success, error or exception.
        CountDownLatch latch = new CountDownLatch(1);
        TLRPC.TL_users_getFullUser req = new TLRPC.TL_users_getFullUser();
        req.id = new TLRPC.TL_inputUserSelf();
        getConnectionsManager().sendRequest(req, (response, error) -> {
            try {
                if (response instanceof TLRPC.TL_users_userFull) {
                    TLRPC.TL_users_userFull res = (TLRPC.TL_users_userFull) response;
                    getMessagesController().putUsers(res.users, false);
                    getMessagesController().putChats(res.chats, false);
                    TLRPC.User self = null;
                    // Picks the user whose id matches full_user.id out of the reply's users; with
                    // no match nothing is stored.
                    for (TLRPC.User user : res.users) {
                        if (user.id == res.full_user.id) {
                            self = user;
                        }
                    }
                    if (self != null) {
                        // A different id than the saved one resets loginTime; saveConfig then
                        // writes both values.
                        setCurrentUser(self);
                        getMessagesController().putUserFull(res.full_user);
                        saveConfig();
                    }
                } else if (error != null) {
                    FileLog.e("sign-in failed: " + error.text);
                }
            } finally {
                latch.countDown();
            }
        });
        try {
            // A timeout or an interrupt ends the wait and the method goes on with whatever is set
            // by then.
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException ignore) {
        }
        // Dialogs load if the server answered with the own user or a non-zero id was saved
        // earlier.
        if (isClientActivated() || clientUserId != 0) {
            getMessagesController().loadAppConfig();
            getMessagesController().loadDialogs(0, 100);
        }
    }

    public void saveConfig() {
        // apply writes in the background, so the method returns before the values reach disk.
        getPreferences().edit().putLong("clientUserId", clientUserId).putLong("loginTime", loginTime).apply();
    }

    public void setCurrentUser(TLRPC.User user) {
        synchronized (sync) {
            // loginTime changes only when the user id changes; a null user sets clientUserId to 0
            // and leaves loginTime as it was.
            if (user != null && clientUserId != user.id) {
                loginTime = ConnectionsManager.getInstance(currentAccount).getCurrentTime();
            }
            currentUser = user;
            clientUserId = user != null ? user.id : 0;
        }
    }

    public TLRPC.User getCurrentUser() {
        return currentUser;
    }

    public long getClientUserId() {
        return clientUserId;
    }

    public boolean isClientActivated() {
        // Depends on the server's user object, not on the saved id alone.
        return currentUser != null;
    }

    public boolean isPremium() {
        // Local copy, so the null check and the field read see the same object.
        TLRPC.User user = currentUser;
        return user != null && user.premium;
    }

    /** The account's global privacy settings, or null until loaded (see loadGlobalPrivacySettings). */
    public TLRPC.GlobalPrivacySettings getGlobalPrivacySettings() {
        return globalPrivacySettings;
    }

    public void loadGlobalPrivacySettings() {
        // Prevents duplicate requests; the flag is cleared in the callback whatever the answer.
        if (loadingGlobalPrivacySettings) {
            return;
        }
        loadingGlobalPrivacySettings = true;
        getConnectionsManager().sendRequest(new TLRPC.TL_account_getGlobalPrivacySettings(), (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            loadingGlobalPrivacySettings = false;
            if (response instanceof TLRPC.GlobalPrivacySettings) {
                globalPrivacySettings = (TLRPC.GlobalPrivacySettings) response;
                // Listeners of privacy changes refresh from the new settings.
                getNotificationCenter().postNotificationName(NotificationCenter.privacyRulesUpdated);
                // the price of messages from non-contacts (in Stars) comes with them
                getNotificationCenter().postNotificationName(NotificationCenter.starsBalanceChanged);
            }
        }));
    }

    /**
     * The rules of one privacy key (6 = phone number, 7 = found by phone number), or null while they
     * are not loaded; the first miss starts loading them.
     */
    public ArrayList<TLRPC.PrivacyRule> getPrivacyRules(int type) {
        // Returns null until loaded; listeners learn of the load through privacyRulesUpdated.
        ArrayList<TLRPC.PrivacyRule> rules = privacyRules.get(type);
        if (rules == null) {
            loadPrivacyRules(type);
        }
        return rules;
    }

    private void loadPrivacyRules(int type) {
        TLRPC.InputPrivacyKey key;
        // Only types 6 and 7 are loaded; any other type returns here, so getPrivacyRules keeps
        // returning null for it.
        if (type == 6) {
            key = new TLRPC.TL_inputPrivacyKeyPhoneNumber();
        } else if (type == 7) {
            key = new TLRPC.TL_inputPrivacyKeyAddedByPhone();
        } else {
            return;
        }
        // A request for this type is already in flight.
        if (loadingPrivacyRules.get(type) != null) {
            return;
        }
        loadingPrivacyRules.put(type, true);
        TLRPC.TL_account_getPrivacy req = new TLRPC.TL_account_getPrivacy();
        req.key = key;
        getConnectionsManager().sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            // Cleared before the response check, so a failed load can be retried on the next miss.
            loadingPrivacyRules.remove(type);
            if (response instanceof TLRPC.TL_account_privacyRules) {
                TLRPC.TL_account_privacyRules res = (TLRPC.TL_account_privacyRules) response;
                getMessagesController().putUsers(res.users, false);
                getMessagesController().putChats(res.chats, false);
                privacyRules.put(type, res.rules);
                getNotificationCenter().postNotificationName(NotificationCenter.privacyRulesUpdated);
            }
        }));
    }
}
