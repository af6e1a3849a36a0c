/*
 * Caches, for each account, the server's share-theme backdrop list. The constructor restores a
 * copy saved in that account's main settings. runWhenLoaded queues callbacks and sends at most one
 * request at a time, passing the cached hash. The response is handled on the UI thread by
 * onBackdropsLoaded, which stores and saves a full list and then runs and clears the queued
 * callbacks.
 */
package org.telegram.ui.QrShare;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.telegram.messenger.Utilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.SerializedData;
import org.telegram.tgnet.TLRPC;

public final class QrBackdropStore {
    /**
     * One slot per account number, created lazily by getInstance; an account outside 0..89 throws.
     */
    private static final QrBackdropStore[] instances = new QrBackdropStore[90];
    private final int accountId;
    private TLRPC.TL_shareThemeBackdrops backdrops;
    private boolean loaded;
    /**
     * Runnables waiting for the request in flight, run and cleared by onBackdropsLoaded.
     */
    private final ArrayList pendingCallbacks = new ArrayList();
    private boolean requesting;

    /**
     * Any decode failure is logged and leaves backdrops null, so callers see no list until the
     * server answers.
     */
    private QrBackdropStore(int account) {
        this.accountId = account;
        String saved = getPreferences().getString("qrBackdrops", null);
        if (TextUtils.isEmpty(saved)) {
            return;
        }
        try {
            SerializedData serializedData = new SerializedData(Utilities.decodeBytes(saved));
            // The first int in the stream is the constructor id that TLdeserialize uses to choose
            // the type.
            TLRPC.ShareThemeBackdrops deserialized = TLRPC.ShareThemeBackdrops.TLdeserialize(serializedData, serializedData.readInt32(false), false);
            // Any other deserialized type is discarded, not cached.
            if (!(deserialized instanceof TLRPC.TL_shareThemeBackdrops)) {
                serializedData.cleanup();
                return;
            }
            TLRPC.TL_shareThemeBackdrops cached = (TLRPC.TL_shareThemeBackdrops) deserialized;
            this.backdrops = cached;
            serializedData.cleanup();
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    public static QrBackdropStore getInstance(int account) {
        QrBackdropStore[] stores = instances;
        if (stores[account] == null) {
            stores[account] = new QrBackdropStore(account);
        }
        return stores[account];
    }

    private SharedPreferences getPreferences() {
        return MessagesController.getMainSettings(this.accountId);
    }

    /**
     * Only a full TL_shareThemeBackdrops replaces and saves the list; another non-null response
     * keeps the cached list but still counts as loaded. A null response leaves loaded false, so
     * the next runWhenLoaded sends a new request. Callbacks run in every case.
     */
    private void onBackdropsLoaded(TLRPC.ShareThemeBackdrops response, TLRPC.TL_error error) {
        this.requesting = false;
        if (response instanceof TLRPC.TL_shareThemeBackdrops) {
            TLRPC.TL_shareThemeBackdrops received = (TLRPC.TL_shareThemeBackdrops) response;
            this.backdrops = received;
            saveToPreferences();
        }
        this.loaded = response != null;
        // Copying before clearing lets a callback call runWhenLoaded again and queue into the
        // emptied list without changing the list being iterated.
        ArrayList callbacks = new ArrayList(this.pendingCallbacks);
        this.pendingCallbacks.clear();
        int size = callbacks.size();
        for (int i = 0; i < size; i++) {
            ((Runnable) callbacks.get(i)).run();
        }
    }

    private void saveToPreferences() {
        try {
            SerializedData serializedData = new SerializedData(this.backdrops.getObjectSize());
            this.backdrops.serializeToStream(serializedData);
            getPreferences().edit().putString("qrBackdrops", Utilities.encodeBytes(serializedData.toByteArray())).apply();
            serializedData.cleanup();
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    public List getBackdrops() {
        TLRPC.TL_shareThemeBackdrops current = this.backdrops;
        if (current != null) {
            return current.backdrops;
        }
        return null;
    }

    /**
     * After a successful load, runs the runnable at once. Before that, queues it and starts a
     * request only if none is already in flight.
     */
    public void runWhenLoaded(Runnable runnable) {
        if (this.loaded) {
            if (runnable != null) {
                runnable.run();
                return;
            }
            return;
        }
        if (runnable != null) {
            this.pendingCallbacks.add(runnable);
        }
        if (this.requesting) {
            return;
        }
        this.requesting = true;
        TLRPC.TL_messages_getShareThemeBackdrops request = new TLRPC.TL_messages_getShareThemeBackdrops();
        TLRPC.TL_shareThemeBackdrops current = this.backdrops;
        // With nothing cached, hash 0 is sent.
        request.hash = current != null ? current.hash : 0;
        // runOnUIThread is passed as the executor, so onBackdropsLoaded and the callbacks run on
        // the UI thread.
        ConnectionsManager.getInstance(this.accountId).sendRequestTyped(request, AndroidUtilities::runOnUIThread, (response, error) -> {
            onBackdropsLoaded(response, error);
        });
    }
}
