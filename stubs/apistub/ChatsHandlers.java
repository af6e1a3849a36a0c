// Stand-in for the app's API server (which can't be reached here): handlers for chat upgrades and
// communities (chats whose full info lists linked peers).
package apistub;

import java.util.ArrayList;
import java.util.Collections;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import static apistub.ApiServer.error;

final class ChatsHandlers {

    private ChatsHandlers() {
    }

    static void register(ApiServer server) {
        server.register(TLRPC.TL_messages_migrateChat.class, ChatsHandlers::migrateChat);
        server.register(TLRPC.TL_channels_getLinkedChats.class, ChatsHandlers::getLinkedChats);
        server.register(TLRPC.TL_channels_getAdminedPublicChannels.class, ChatsHandlers::getAdminedChannels);
        server.register(TLRPC.TL_channels_linkChatByInvite.class, ChatsHandlers::linkChatByInvite);
        server.register(TLRPC.TL_channels_addChatToCommunity.class, ChatsHandlers::addChatToCommunity);
        server.register(TLRPC.TL_channels_removeChatFromCommunity.class, ChatsHandlers::removeChatFromCommunity);
        server.register(TLRPC.TL_channels_toggleCollapsed.class, ChatsHandlers::toggleCollapsed);
        server.register(TLRPC.TL_channels_joinChannel.class, ChatsHandlers::joinChannel);
        server.register(TLRPC.TL_messages_importChatInvite.class, ChatsHandlers::importChatInvite);
        server.register(TLRPC.TL_channels_getCommunityRequests.class, ChatsHandlers::getCommunityRequests);
        server.register(TLRPC.TL_channels_hideCommunityRequests.class, ChatsHandlers::hideCommunityRequests);
    }

    /** The chats suggested to a community, newest first, offset of them skipped. */
    private static TLObject getCommunityRequests(ApiServer s, int account, TLRPC.TL_channels_getCommunityRequests req) throws ApiServer.RpcError {
        TLRPC.Chat community = s.channel(req.community);
        ArrayList<long[]> pending = new ArrayList<>();
        for (long[] r : s.state.communityRequests) {
            if (r[0] == community.id) {
                pending.add(r);
            }
        }
        pending.sort((a, b) -> Long.compare(b[3], a[3]));
        TLRPC.TL_channels_communityRequests res = new TLRPC.TL_channels_communityRequests();
        res.count = pending.size();
        for (int i = Math.max(0, req.offset); i < pending.size() && res.requests.size() < req.limit; i++) {
            long[] r = pending.get(i);
            TLRPC.TL_communityRequest request = new TLRPC.TL_communityRequest();
            request.chat_id = r[1];
            request.user_id = r[2];
            request.date = (int) r[3];
            res.requests.add(request);
            TLRPC.Chat chat = s.state.chats.get(r[1]);
            if (chat != null && !res.chats.contains(chat)) {
                res.chats.add(chat);
            }
            TLRPC.User user = s.state.users.get(r[2]);
            if (user != null && !res.users.contains(user)) {
                res.users.add(user);
            }
        }
        return res;
    }

    /** Approves (links each suggested chat into the community) or declines all pending requests; creator only. */
    private static TLObject hideCommunityRequests(ApiServer s, int account, TLRPC.TL_channels_hideCommunityRequests req) throws ApiServer.RpcError {
        TLRPC.Chat community = s.channel(req.community);
        if (!community.creator) {
            throw error(400, "CHAT_ADMIN_REQUIRED");
        }
        ArrayList<TLRPC.Peer> linked = s.state.chatFulls.get(community.id).linked_peers;
        for (java.util.Iterator<long[]> it = s.state.communityRequests.iterator(); it.hasNext(); ) {
            long[] r = it.next();
            if (r[0] != community.id) {
                continue;
            }
            it.remove();
            if (req.approved && linked.stream().noneMatch(peer -> ApiState.dialogId(peer) == -r[1])) {
                linked.add(s.state.peer(-r[1]));
            }
        }
        return new TLRPC.TL_boolTrue();
    }

    private static TLRPC.TL_updates chatUpdates(ApiServer s, TLRPC.Chat... chats) {
        TLRPC.TL_updates updates = new TLRPC.TL_updates();
        updates.date = s.now();
        Collections.addAll(updates.chats, chats);
        return updates;
    }

    /**
     * A new supergroup with the basic group's title and members; the group is deactivated and the
     * supergroup's full info names it (migrated_from_chat_id, up to its last message).
     */
    private static TLObject migrateChat(ApiServer s, int account, TLRPC.TL_messages_migrateChat req) throws ApiServer.RpcError {
        ApiState state = s.state;
        TLRPC.Chat old = state.chats.get(req.chat_id);
        if (!(old instanceof TLRPC.TL_chat) || old.deactivated) {
            throw error(400, "CHAT_ID_INVALID");
        }
        if (!old.creator) {
            throw error(400, "CHAT_ADMIN_REQUIRED");
        }
        TLRPC.Chat chat = new TLRPC.TL_channel();
        chat.id = Collections.max(state.chats.keySet()) + 1;
        chat.title = old.title;
        chat.megagroup = true;
        chat.creator = true;
        chat.participants_count = old.participants_count;
        state.chats.put(chat.id, chat);
        TLRPC.ChatFull full = new TLRPC.ChatFull();
        full.id = chat.id;
        full.about = state.chatFulls.get(old.id).about;
        full.participants_count = chat.participants_count;
        full.migrated_from_chat_id = old.id;
        ArrayList<TLRPC.Message> history = state.messagesOf(-old.id);
        full.migrated_from_max_id = history.isEmpty() ? 0 : history.get(history.size() - 1).id;
        state.chatFulls.put(chat.id, full);
        // Only deactivated is set on the old group. The real server also fills the old chat's
        // migrated_to and adds migrate service messages to both histories. Here migrated_to stays
        // unset and no service messages are added.
        old.deactivated = true;
        state.dialogs.remove(-old.id);
        TLRPC.Dialog dialog = new TLRPC.Dialog();
        dialog.id = -chat.id;
        dialog.peer = state.peer(dialog.id);
        state.dialogs.put(dialog.id, dialog);
        return chatUpdates(s, chat, old);
    }

    /**
     * The signed-in user joins the chat: it becomes a member with a dialog, or, where members
     * need approval, a join request is filed (INVITE_REQUEST_SENT).
     */
    private static TLObject join(ApiServer s, TLRPC.Chat chat) throws ApiServer.RpcError {
        ApiState state = s.state;
        if (!chat.left) {
            throw error(400, "USER_ALREADY_PARTICIPANT");
        }
        if (state.joinByRequest.contains(chat.id)) {
            ArrayList<TLRPC.TL_chatInviteImporter> requests = state.importers.computeIfAbsent(chat.id, k -> new ArrayList<>());
            if (requests.stream().noneMatch(i -> i.requested && i.user_id == state.selfId)) {
                TLRPC.TL_chatInviteImporter request = new TLRPC.TL_chatInviteImporter();
                request.user_id = state.selfId;
                request.date = s.now();
                request.requested = true;
                requests.add(request);
            }
            throw error(400, "INVITE_REQUEST_SENT");
        }
        chat.left = false;
        chat.participants_count++;
        state.chatFulls.get(chat.id).participants_count = chat.participants_count;
        TLRPC.Dialog dialog = new TLRPC.Dialog();
        dialog.id = -chat.id;
        dialog.peer = state.peer(dialog.id);
        state.dialogs.putIfAbsent(dialog.id, dialog);
        return chatUpdates(s, chat);
    }

    /** Public chats only: those with a username. */
    private static TLObject joinChannel(ApiServer s, int account, TLRPC.TL_channels_joinChannel req) throws ApiServer.RpcError {
        TLRPC.Chat chat = s.channel(req.channel);
        if (chat.username == null || chat.username.isEmpty()) {
            throw error(400, "CHANNEL_PRIVATE");
        }
        return join(s, chat);
    }

    private static TLObject importChatInvite(ApiServer s, int account, TLRPC.TL_messages_importChatInvite req) throws ApiServer.RpcError {
        Long chatId = req.hash == null ? null : s.state.inviteHashes.get(req.hash);
        if (chatId == null) {
            throw error(400, "INVITE_HASH_INVALID");
        }
        return join(s, s.state.chats.get(chatId));
    }

    /** Communities: chats whose full info lists linked peers. */
    private static TLObject getLinkedChats(ApiServer s, int account, TLRPC.TL_channels_getLinkedChats req) {
        TLRPC.TL_messages_chats res = new TLRPC.TL_messages_chats();
        for (TLRPC.Chat chat : s.state.chats.values()) {
            if (!s.state.chatFulls.get(chat.id).linked_peers.isEmpty()) {
                res.chats.add(chat);
            }
        }
        return res;
    }

    /** Channels and supergroups the signed-in user created. */
    private static TLObject getAdminedChannels(ApiServer s, int account, TLRPC.TL_channels_getAdminedPublicChannels req) {
        TLRPC.TL_messages_chats res = new TLRPC.TL_messages_chats();
        for (TLRPC.Chat chat : s.state.chats.values()) {
            if (chat instanceof TLRPC.TL_channel && chat.creator) {
                res.chats.add(chat);
            }
        }
        return res;
    }

    private static boolean isLinked(ApiState state, long communityId, long dialogId) {
        for (TLRPC.Peer peer : state.chatFulls.get(communityId).linked_peers) {
            if (ApiState.dialogId(peer) == dialogId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Links dialogId into the community (or unlinks it). Only the community's creator links at
     * once; anyone else files a request, answered with COMMUNITY_REQUEST_CREATED.
     */
    private static TLObject link(ApiState state, TLRPC.Chat community, long dialogId, boolean enabled, boolean requestOnly) throws ApiServer.RpcError {
        ArrayList<TLRPC.Peer> linked = state.chatFulls.get(community.id).linked_peers;
        if (!enabled) {
            if (!community.creator && !(dialogId < 0 && state.chats.get(-dialogId).creator)) {
                throw error(400, "CHAT_ADMIN_REQUIRED");
            }
            if (!linked.removeIf(peer -> ApiState.dialogId(peer) == dialogId)) {
                throw error(400, "PEER_ID_INVALID");
            }
            return new TLRPC.TL_boolTrue();
        }
        if (isLinked(state, community.id, dialogId)) {
            throw error(400, "CHAT_ALREADY_LINKED");
        }
        if (!community.creator || requestOnly) {
            state.communityRequests.add(new long[]{community.id, -dialogId, state.selfId, System.currentTimeMillis() / 1000});
            throw error(400, "COMMUNITY_REQUEST_CREATED");
        }
        linked.add(state.peer(dialogId));
        return new TLRPC.TL_boolTrue();
    }

    /** The link is https://HOST/+HASH (an invite) or https://HOST/USERNAME (a public chat). */
    private static TLObject linkChatByInvite(ApiServer s, int account, TLRPC.TL_channels_linkChatByInvite req) throws ApiServer.RpcError {
        ApiState state = s.state;
        String link = req.link == null ? "" : req.link.trim();
        String name = link.substring(link.lastIndexOf('/') + 1);
        Long communityId = name.startsWith("+") ? state.inviteHashes.get(name.substring(1)) : null;
        for (TLRPC.Chat chat : state.chats.values()) {
            if (communityId == null && !name.isEmpty() && name.equalsIgnoreCase(chat.username)) {
                communityId = chat.id;
            }
        }
        if (communityId == null) {
            throw error(400, "INVITE_HASH_INVALID");
        }
        long dialogId = s.dialogId(req.peer);
        if (dialogId == 0 || dialogId == -communityId) {
            throw error(400, "PEER_ID_INVALID");
        }
        return link(state, state.chats.get(communityId), dialogId, req.enabled, false);
    }

    private static TLObject addChatToCommunity(ApiServer s, int account, TLRPC.TL_channels_addChatToCommunity req) throws ApiServer.RpcError {
        TLRPC.Chat community = s.channel(req.community);
        TLRPC.Chat chat = s.channel(req.channel);
        if (!chat.creator) {
            throw error(400, "CHAT_ADMIN_REQUIRED");
        }
        if (chat.id == community.id) {
            throw error(400, "PEER_ID_INVALID");
        }
        return link(s.state, community, -chat.id, true, req.request_join);
    }

    private static TLObject removeChatFromCommunity(ApiServer s, int account, TLRPC.TL_channels_removeChatFromCommunity req) throws ApiServer.RpcError {
        return link(s.state, s.channel(req.community), s.dialogId(req.peer), false, false);
    }

    private static TLObject toggleCollapsed(ApiServer s, int account, TLRPC.TL_channels_toggleCollapsed req) throws ApiServer.RpcError {
        TLRPC.Chat chat = s.channel(req.channel);
        chat.collapsed_in_dialogs = req.collapsed;
        return chatUpdates(s, chat);
    }
}
