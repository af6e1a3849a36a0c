/*
 * Fetches a chat's pending join requests from the server in pages of 30 and keeps the first
 * unfiltered page for each chat in memory. loadImporters sends the request and, back on the UI
 * thread, fills the cache before handing the response to the caller.
 * processPendingJoinRequestsUpdate clears that chat's entry and refreshes the stored chat info.
 * One instance exists per account index.
 */
package org.telegram.messenger;

import android.text.TextUtils;
import android.util.LongSparseArray;

import org.telegram.tgnet.RequestDelegate;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_update;

public class ChatInviteImporterManager extends BaseController {

    /**
     * Keyed by chat id; a null value means nothing is cached.
     */
    private final LongSparseArray<TLRPC.TL_messages_chatInviteImporters> importersCache = new LongSparseArray<>();

    private static final ChatInviteImporterManager[] instances = new ChatInviteImporterManager[90];

    public ChatInviteImporterManager(int num){
        super(num);
    }

    public static ChatInviteImporterManager getInstance(int num){
        ChatInviteImporterManager localInstance = instances[num];
        if (localInstance == null) {
            synchronized (ChatInviteImporterManager.class) {
                localInstance = instances[num];
                if (localInstance == null) {
                    instances[num] = localInstance = new ChatInviteImporterManager(num);
                }
            }
        }
        return localInstance;
    }

    /**
     * Returns null if the first page was never loaded or was cleared by an update.
     */
    public TLRPC.TL_messages_chatInviteImporters getCachedImporters(long chatId){
        return importersCache.get(chatId);
    }

    public int loadImporters(long chatId, String query, TLRPC.TL_chatInviteImporter last_user, LongSparseArray<TLRPC.User> users, final RequestDelegate callback){
        final boolean query_is_empty = TextUtils.isEmpty(query);
        TLRPC.TL_messages_getChatInviteImporters req = new TLRPC.TL_messages_getChatInviteImporters();
        req.peer = MessagesController.getInstance(currentAccount).getInputPeer(-chatId);
        req.requested = true;
        req.limit = 30;
        if (!query_is_empty) {
            req.q = query;
            // An empty or null query leaves both q and this flag bit unset.
            req.flags |= 4;
        }
        if (last_user == null) {
            req.offset_user = new TLRPC.TL_inputUserEmpty();
        } else {
            // Paging resumes after the last importer seen, using its user and date; users must
            // hold an entry for that user.
            req.offset_user = getMessagesController().getInputUser(users.get(last_user.user_id));
            req.offset_date = last_user.date;
        }

        // Returns the request id from sendRequest; the response is handled on the UI thread, where
        // the cache write happens.
        return getConnectionsManager().sendRequest(req, (TLObject response, TLRPC.TL_error error) ->
                AndroidUtilities.runOnUIThread(() -> {

                    // Only the first page of an unfiltered list is cached.
                    if (error == null) {
                        TLRPC.TL_messages_chatInviteImporters res = (TLRPC.TL_messages_chatInviteImporters) response;
                        if (last_user == null && query_is_empty) {
                            importersCache.put(chatId, res);
                        }
                    }

                    // The callback runs on both success and error, after any cache write.
                    callback.run(response, error);
                })
        );
    }

    public void processPendingJoinRequestsUpdate(TL_update.TL_updatePendingJoinRequests update) {
        final long chatId = DialogObject.getPeerDialogId(update.peer);
        // Negating the peer's dialog id gives the key form loadImporters uses; storing null makes
        // getCachedImporters return null until a new first page loads.
        importersCache.put(-chatId, null);
        TLRPC.ChatFull chatFull = getMessagesController().getChatFull(-chatId);
        if (chatFull != null) {
            chatFull.requests_pending = update.requests_pending;
            chatFull.recent_requesters = update.recent_requesters;
            chatFull.flags |= 131072;
            // The chat info is saved to storage before chatInfoDidLoad is posted to listeners.
            getMessagesStorage().updateChatInfo(chatFull, false);
            getNotificationCenter().postNotificationName(NotificationCenter.chatInfoDidLoad, chatFull, 0, false, false);
        }
    }
}
