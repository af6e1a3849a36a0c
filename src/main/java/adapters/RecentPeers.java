package adapters;

import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.collection.LongSparseArray;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLObject;

/**
 * The peers an account picked last (newest first, at most MAX), kept in the account's settings.
 */
public final class RecentPeers {

    private static final int MAX = 30;
    private static final String KEY = "recentPeers";

    public static class Entry {
        public final long dialogId;
        public final TLObject object;

        Entry(long dialogId, TLObject object) {
            this.dialogId = dialogId;
            this.object = object;
        }
    }

    private RecentPeers() {
    }

    private static ArrayList<Long> readIds(SharedPreferences prefs) {
        ArrayList<Long> ids = new ArrayList<>();
        String saved = prefs.getString(KEY, null);
        if (!TextUtils.isEmpty(saved)) {
            for (String part : saved.split(",")) {
                try {
                    ids.add(Long.parseLong(part));
                } catch (NumberFormatException ignore) {
                }
            }
        }
        return ids;
    }

    /**
     * Moves dialogId (users positive, chats negative) to the front of the account's recent list.
     */
    public static void add(int account, long dialogId) {
        SharedPreferences prefs = MessagesController.getMainSettings(account);
        ArrayList<Long> ids = readIds(prefs);
        ids.remove(dialogId);
        ids.add(0, dialogId);
        while (ids.size() > MAX) {
            ids.remove(ids.size() - 1);
        }
        prefs.edit().putString(KEY, TextUtils.join(",", ids)).apply();
    }

    /**
     * Hands the recent peers from position offset on to callback (on the UI thread): the list
     * and the same entries by dialog id. Peers the account does not know are left out.
     */
    public static void load(int account, int offset, Utilities.Callback2<ArrayList<Entry>, LongSparseArray<Entry>> callback) {
        MessagesController controller = MessagesController.getInstance(account);
        ArrayList<Long> ids = readIds(MessagesController.getMainSettings(account));
        ArrayList<Entry> entries = new ArrayList<>();
        LongSparseArray<Entry> byId = new LongSparseArray<>();
        for (int i = Math.max(0, offset); i < ids.size(); i++) {
            long id = ids.get(i);
            TLObject peer = id > 0 ? controller.getUser(id) : controller.getChat(-id);
            if (peer != null) {
                Entry entry = new Entry(id, peer);
                entries.add(entry);
                byId.put(id, entry);
            }
        }
        AndroidUtilities.runOnUIThread(() -> callback.run(entries, byId));
    }
}
