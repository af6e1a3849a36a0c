package adapters;

import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.HashMap;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

/**
 * Searches people and chats on the server by name or username (contacts.search) and keeps the
 * peers found; the delegate hears when a search's results are in.
 */
public class SearchAdapterHelper {

    public interface Delegate {
        void onDataSetChanged(int searchId);

        default void onSetHashtags(ArrayList hashtags, HashMap hashtagsByText) {
        }

        /**
         * Users to leave out of the results because they are in the current call; none by default.
         */
        default LongSparseArray<TLRPC.User> getExcludeCallParticipants() {
            return null;
        }

        /**
         * Users to leave out of the results; none by default.
         */
        default LongSparseArray<TLRPC.User> getExcludeUsers() {
            return null;
        }

        /**
         * Whether the results of the given search may still replace the shown ones.
         */
        default boolean canApplySearchResults(int searchId) {
            return true;
        }
    }

    private final boolean allResults;
    private final int currentAccount = UserConfig.selectedAccount;
    private Delegate delegate;
    private final ArrayList<TLObject> localServerSearch = new ArrayList<>();
    private int reqId;
    private String lastQuery;

    /**
     * allResults: take the server's global results too, not only the user's own contacts.
     */
    public SearchAdapterHelper(boolean allResults) {
        this.allResults = allResults;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * The peers the last search found: users, and chats when they were asked for.
     */
    public ArrayList<TLObject> getLocalServerSearch() {
        return localServerSearch;
    }

    public void queryServerSearch(String query, boolean allowUsername, boolean allowChats, boolean allowBots, boolean allowSelf,
                                  boolean canAddGroupsOnly, long channelId, boolean type, int channelType, int searchId) {
        queryServerSearchWithCallback(query, allowUsername, allowChats, allowBots, allowSelf, canAddGroupsOnly, channelId, type, channelType, searchId, 0, null);
    }

    /**
     * Starts a search for query (a null or empty query clears the results). Users are kept when
     * allowUsername is set, chats when allowChats, bots when allowBots and the own user when
     * allowSelf; onEnd runs once the results are applied.
     */
    public void queryServerSearchWithCallback(String query, boolean allowUsername, boolean allowChats, boolean allowBots, boolean allowSelf,
                                              boolean canAddGroupsOnly, long channelId, boolean type, int channelType, int searchId, int flags, Runnable onEnd) {
        ConnectionsManager connections = ConnectionsManager.getInstance(currentAccount);
        if (reqId != 0) {
            connections.cancelRequest(reqId, true);
            reqId = 0;
        }
        lastQuery = query;
        if (query == null || query.trim().isEmpty()) {
            localServerSearch.clear();
            if (delegate != null) {
                delegate.onDataSetChanged(searchId);
            }
            if (onEnd != null) {
                onEnd.run();
            }
            return;
        }
        TLRPC.TL_contacts_search req = new TLRPC.TL_contacts_search();
        req.q = query.trim();
        req.limit = 50;
        reqId = connections.sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (!query.equals(lastQuery)) {
                return;
            }
            reqId = 0;
            if (response instanceof TLRPC.TL_contacts_found && (delegate == null || delegate.canApplySearchResults(searchId))) {
                TLRPC.TL_contacts_found found = (TLRPC.TL_contacts_found) response;
                MessagesController controller = MessagesController.getInstance(currentAccount);
                controller.putUsers(found.users, false);
                controller.putChats(found.chats, false);
                localServerSearch.clear();
                addPeers(found.my_results, controller, allowUsername, allowChats, allowBots, allowSelf);
                if (allResults) {
                    addPeers(found.results, controller, allowUsername, allowChats, allowBots, allowSelf);
                }
                if (delegate != null) {
                    delegate.onDataSetChanged(searchId);
                }
            }
            if (onEnd != null) {
                onEnd.run();
            }
        }));
    }

    private void addPeers(ArrayList<TLRPC.Peer> peers, MessagesController controller, boolean allowUsers, boolean allowChats, boolean allowBots, boolean allowSelf) {
        LongSparseArray<TLRPC.User> excludeUsers = delegate != null ? delegate.getExcludeUsers() : null;
        LongSparseArray<TLRPC.User> excludeCall = delegate != null ? delegate.getExcludeCallParticipants() : null;
        for (TLRPC.Peer peer : peers) {
            if (peer instanceof TLRPC.TL_peerUser) {
                TLRPC.User user = controller.getUser(peer.user_id);
                if (user == null || !allowUsers || user.bot && !allowBots || user.self && !allowSelf
                        || excludeUsers != null && excludeUsers.containsKey(user.id) || excludeCall != null && excludeCall.containsKey(user.id)
                        || localServerSearch.contains(user)) {
                    continue;
                }
                localServerSearch.add(user);
            } else if (allowChats) {
                TLRPC.Chat chat = controller.getChat(peer.chat_id != 0 ? peer.chat_id : peer.channel_id);
                if (chat != null && !localServerSearch.contains(chat)) {
                    localServerSearch.add(chat);
                }
            }
        }
    }
}
