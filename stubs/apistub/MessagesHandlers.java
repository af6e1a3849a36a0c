// Stand-in for the app's API server (which can't be reached here): handlers for messages,
// dialogs, chats, channels, forum topics, join requests and poll statistics.
package apistub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stats;
import org.telegram.tgnet.tl.TL_stories;

import static apistub.ApiServer.error;

final class MessagesHandlers {

    private MessagesHandlers() {
    }

    static void register(ApiServer server) {
        server.register(TLRPC.TL_messages_search.class, MessagesHandlers::search);
        server.register(TLRPC.TL_messages_getHistory.class, MessagesHandlers::getHistory);
        server.register(TL_stories.getPeerStories.class, MessagesHandlers::getPeerStories);
        server.register(TLRPC.TL_messages_getMessages.class, MessagesHandlers::getMessages);
        server.register(TLRPC.TL_channels_getMessages.class, MessagesHandlers::getChannelMessages);
        server.register(TLRPC.TL_messages_getDialogs.class, MessagesHandlers::getDialogs);
        server.register(TLRPC.TL_channels_getFullChannel.class, MessagesHandlers::getFullChannel);
        server.register(TLRPC.TL_messages_getFullChat.class, MessagesHandlers::getFullChat);
        server.register(TLRPC.TL_messages_deleteMessages.class, MessagesHandlers::deleteMessages);
        server.register(TLRPC.TL_channels_deleteMessages.class, MessagesHandlers::deleteChannelMessages);
        server.register(TLRPC.TL_messages_deleteScheduledMessages.class, MessagesHandlers::deleteScheduledMessages);
        server.register(TLRPC.TL_messages_forwardMessages.class, MessagesHandlers::forwardMessages);
        server.register(TLRPC.TL_channels_getForumTopics.class, MessagesHandlers::getForumTopics);
        server.register(TLRPC.TL_messages_getChatInviteImporters.class, MessagesHandlers::getChatInviteImporters);
        server.register(TL_stats.TL_statsGetPollStats.class, MessagesHandlers::getPollStats);
    }

    /** The thread (forum topic) a message belongs to: its top message id. */
    static int threadOf(TLRPC.Message m) {
        TLRPC.MessageReplyHeader r = m.reply_to;
        if (r == null) {
            return m.id;
        }
        return r.reply_to_top_id != 0 ? r.reply_to_top_id : r.reply_to_msg_id != 0 ? r.reply_to_msg_id : m.id;
    }

    /**
     * One page of matches (in id order), newest first: from below offset_id (all when 0), moved by
     * add_offset, at most limit (1..100, 20 when unset).
     */
    private static TLRPC.messages_Messages page(ApiState state, ArrayList<TLRPC.Message> matches, int offsetId, int addOffset, int limit) {
        ArrayList<TLRPC.Message> newestFirst = new ArrayList<>(matches);
        Collections.reverse(newestFirst);
        int start = 0;
        if (offsetId != 0) {
            while (start < newestFirst.size() && newestFirst.get(start).id >= offsetId) {
                start++;
            }
        }
        start = Math.max(0, start + addOffset);
        int count = limit <= 0 ? 20 : Math.min(limit, 100);
        TLRPC.TL_messages_messages res = new TLRPC.TL_messages_messages();
        for (int i = start; i < newestFirst.size() && res.messages.size() < count; i++) {
            res.messages.add(newestFirst.get(i));
        }
        res.count = matches.size();
        state.collectMessagePeers(res.messages, res.users, res.chats);
        return res;
    }

    private static TLObject search(ApiServer s, int account, TLRPC.TL_messages_search req) throws ApiServer.RpcError {
        long dialogId = s.dialogId(req.peer);
        if (dialogId == 0) {
            throw error(400, "PEER_ID_INVALID");
        }
        long fromId = (req.flags & 1) != 0 ? s.dialogId(req.from_id) : 0;
        String q = req.q == null ? "" : req.q.toLowerCase(Locale.ROOT);
        ArrayList<TLRPC.Message> matches = new ArrayList<>();
        for (TLRPC.Message m : s.state.messagesOf(dialogId)) {
            // req.filter is never checked, so a media filter such as photos-only still returns
            // every message that passes the other tests. The real server applies the filter.
            if (!q.isEmpty() && (m.message == null || !m.message.toLowerCase(Locale.ROOT).contains(q))
                    || fromId != 0 && ApiState.dialogId(m.from_id) != fromId
                    || req.top_msg_id != 0 && threadOf(m) != req.top_msg_id
                    || req.min_date != 0 && m.date < req.min_date || req.max_date != 0 && m.date > req.max_date
                    || req.max_id != 0 && m.id >= req.max_id || req.min_id != 0 && m.id <= req.min_id) {
                continue;
            }
            matches.add(m);
        }
        return page(s.state, matches, req.offset_id, req.add_offset, req.limit);
    }

    /** The peer's active stories, oldest first, with the peer. */
    private static TLObject getPeerStories(ApiServer s, int account, TL_stories.getPeerStories req) throws ApiServer.RpcError {
        long dialogId = s.dialogId(req.peer);
        TL_stories.peerStories res = new TL_stories.peerStories();
        res.stories.addAll(s.state.stories.getOrDefault(dialogId, new ArrayList<>()));
        if (dialogId > 0) {
            res.users.add(s.state.users.get(dialogId));
        } else {
            res.chats.add(s.state.chats.get(-dialogId));
        }
        return res;
    }

    private static TLObject getHistory(ApiServer s, int account, TLRPC.TL_messages_getHistory req) throws ApiServer.RpcError {
        long dialogId = s.dialogId(req.peer);
        if (dialogId == 0) {
            throw error(400, "PEER_ID_INVALID");
        }
        ArrayList<TLRPC.Message> matches = new ArrayList<>();
        for (TLRPC.Message m : s.state.messagesOf(dialogId)) {
            if ((req.max_id == 0 || m.id < req.max_id) && (req.min_id == 0 || m.id > req.min_id)
                    && (req.offset_date == 0 || m.date < req.offset_date)) {
                matches.add(m);
            }
        }
        return page(s.state, matches, req.offset_id, req.add_offset, req.limit);
    }

    /** Messages by id from user dialogs and basic groups; unknown ids are left out. */
    private static TLObject getMessages(ApiServer s, int account, TLRPC.TL_messages_getMessages req) {
        TLRPC.TL_messages_messages res = new TLRPC.TL_messages_messages();
        // Ids that are not found are dropped, so later results shift position against req.id. The
        // real server keeps the list aligned by returning messageEmpty for such ids.
        for (int id : req.id) {
            for (Map.Entry<Long, ArrayList<TLRPC.Message>> e : s.state.messages.entrySet()) {
                TLRPC.Message m = s.state.isChannel(e.getKey()) ? null : s.state.findMessage(e.getKey(), id);
                if (m != null) {
                    res.messages.add(m);
                    break;
                }
            }
        }
        res.count = res.messages.size();
        s.state.collectMessagePeers(res.messages, res.users, res.chats);
        return res;
    }

    private static TLObject getChannelMessages(ApiServer s, int account, TLRPC.TL_channels_getMessages req) throws ApiServer.RpcError {
        long dialogId = -s.channel(req.channel).id;
        TLRPC.TL_messages_messages res = new TLRPC.TL_messages_messages();
        for (int id : req.id) {
            TLRPC.Message m = s.state.findMessage(dialogId, id);
            if (m != null) {
                res.messages.add(m);
            }
        }
        res.count = res.messages.size();
        s.state.collectMessagePeers(res.messages, res.users, res.chats);
        return res;
    }

    private static TLRPC.Message topMessage(ApiState state, long dialogId) {
        ArrayList<TLRPC.Message> list = state.messagesOf(dialogId);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** Pinned dialogs first, then by the date of the top message, newest first. */
    private static TLObject getDialogs(ApiServer s, int account, TLRPC.TL_messages_getDialogs req) {
        ApiState state = s.state;
        ArrayList<TLRPC.Dialog> all = new ArrayList<>(state.dialogs.values());
        all.sort(Comparator.comparing((TLRPC.Dialog d) -> !d.pinned).thenComparing(d -> {
            TLRPC.Message top = topMessage(state, d.id);
            return top == null ? 0 : -top.date;
        }));
        // folder_id, exclude_pinned, offset_id and offset_peer are ignored, and a partial page
        // still comes back as plain messages.dialogs with the full count. The real server applies
        // those parameters and answers a partial page with messages.dialogsSlice.
        TLRPC.TL_messages_dialogs res = new TLRPC.TL_messages_dialogs();
        ArrayList<Long> ids = new ArrayList<>();
        int limit = req.limit <= 0 ? 100 : req.limit;
        for (TLRPC.Dialog d : all) {
            TLRPC.Message top = topMessage(state, d.id);
            if (req.offset_date != 0 && !d.pinned && (top == null || top.date >= req.offset_date) || res.dialogs.size() >= limit) {
                continue;
            }
            d.top_message = top != null ? top.id : 0;
            res.dialogs.add(d);
            ids.add(d.id);
            if (top != null) {
                res.messages.add(top);
            }
        }
        res.count = all.size();
        state.collectPeers(ids, res.users, res.chats);
        state.collectMessagePeers(res.messages, res.users, res.chats);
        return res;
    }

    /** The full info with what changes: pending join requests and the share theme. */
    private static TLRPC.TL_messages_chatFull chatFull(ApiState state, TLRPC.Chat chat) {
        TLRPC.ChatFull full = state.chatFulls.get(chat.id);
        ArrayList<TLRPC.TL_chatInviteImporter> requests = new ArrayList<>();
        for (TLRPC.TL_chatInviteImporter importer : state.importers.getOrDefault(chat.id, new ArrayList<>())) {
            if (importer.requested) {
                requests.add(importer);
            }
        }
        requests.sort(Comparator.comparingInt((TLRPC.TL_chatInviteImporter i) -> -i.date));
        full.requests_pending = requests.size();
        full.recent_requesters.clear();
        for (int i = 0; i < Math.min(3, requests.size()); i++) {
            full.recent_requesters.add(requests.get(i).user_id);
        }
        full.flags = requests.isEmpty() ? full.flags & ~131072 : full.flags | 131072;
        full.share_theme = state.shareThemes.get(-chat.id);
        TLRPC.TL_messages_chatFull res = new TLRPC.TL_messages_chatFull();
        res.full_chat = full;
        ArrayList<Long> ids = new ArrayList<>(full.recent_requesters);
        ids.add(-chat.id);
        if (full.migrated_from_chat_id != 0) {
            ids.add(-full.migrated_from_chat_id);
        }
        for (TLRPC.Peer peer : full.linked_peers) {
            ids.add(ApiState.dialogId(peer));
        }
        state.collectPeers(ids, res.users, res.chats);
        return res;
    }

    private static TLObject getFullChannel(ApiServer s, int account, TLRPC.TL_channels_getFullChannel req) throws ApiServer.RpcError {
        return chatFull(s.state, s.channel(req.channel));
    }

    private static TLObject getFullChat(ApiServer s, int account, TLRPC.TL_messages_getFullChat req) throws ApiServer.RpcError {
        TLRPC.Chat chat = s.state.chats.get(req.chat_id);
        if (!(chat instanceof TLRPC.TL_chat)) {
            throw error(400, "CHAT_ID_INVALID");
        }
        return chatFull(s.state, chat);
    }

    private static TLObject deleteMessages(ApiServer s, int account, TLRPC.TL_messages_deleteMessages req) {
        int count = 0;
        for (Map.Entry<Long, ArrayList<TLRPC.Message>> e : s.state.messages.entrySet()) {
            if (!s.state.isChannel(e.getKey())) {
                for (Iterator<TLRPC.Message> it = e.getValue().iterator(); it.hasNext(); ) {
                    if (req.id.contains(it.next().id)) {
                        it.remove();
                        count++;
                    }
                }
            }
        }
        TLRPC.TL_messages_affectedMessages res = new TLRPC.TL_messages_affectedMessages();
        res.pts_count = count;
        res.pts = s.state.nextPts(s.state.selfId, count);
        return res;
    }

    /** Deletes channel messages; others' messages only by the channel's creator. */
    private static TLObject deleteChannelMessages(ApiServer s, int account, TLRPC.TL_channels_deleteMessages req) throws ApiServer.RpcError {
        TLRPC.Chat chat = s.channel(req.channel);
        ArrayList<TLRPC.Message> list = s.state.messagesOf(-chat.id);
        ArrayList<TLRPC.Message> found = new ArrayList<>();
        for (TLRPC.Message m : list) {
            if (req.id.contains(m.id)) {
                if (!m.out && !chat.creator) {
                    throw error(403, "MESSAGE_DELETE_FORBIDDEN");
                }
                found.add(m);
            }
        }
        list.removeAll(found);
        TLRPC.TL_messages_affectedMessages res = new TLRPC.TL_messages_affectedMessages();
        res.pts_count = found.size();
        res.pts = s.state.nextPts(-chat.id, found.size());
        return res;
    }

    private static TLObject deleteScheduledMessages(ApiServer s, int account, TLRPC.TL_messages_deleteScheduledMessages req) throws ApiServer.RpcError {
        long dialogId = s.dialogId(req.peer);
        TLRPC.TL_updateDeleteScheduledMessages update = new TLRPC.TL_updateDeleteScheduledMessages();
        update.peer = s.state.peer(dialogId);
        ArrayList<TLRPC.Message> list = s.state.scheduled.getOrDefault(dialogId, new ArrayList<>());
        for (Iterator<TLRPC.Message> it = list.iterator(); it.hasNext(); ) {
            TLRPC.Message m = it.next();
            if (req.id.contains(m.id)) {
                it.remove();
                update.messages.add(m.id);
            }
        }
        TLRPC.TL_updates updates = new TLRPC.TL_updates();
        updates.date = s.now();
        updates.updates.add(update);
        return updates;
    }

    /** Copies messages to another dialog as new messages of the signed-in user. */
    private static TLObject forwardMessages(ApiServer s, int account, TLRPC.TL_messages_forwardMessages req) throws ApiServer.RpcError {
        ApiState state = s.state;
        long from = s.dialogId(req.from_peer);
        long to = s.dialogId(req.to_peer);
        if (from == 0 || to == 0) {
            throw error(400, "PEER_ID_INVALID");
        }
        if (req.random_id.size() != req.id.size()) {
            throw error(400, "RANDOM_ID_INVALID");
        }
        TLRPC.Chat target = to < 0 ? state.chats.get(-to) : null;
        if (target != null && target.broadcast && !target.creator) {
            throw error(403, "CHAT_WRITE_FORBIDDEN");
        }
        TLRPC.TL_updates updates = new TLRPC.TL_updates();
        updates.date = s.now();
        ArrayList<TLRPC.Message> copies = new ArrayList<>();
        for (int i = 0; i < req.id.size(); i++) {
            TLRPC.Message original = state.findMessage(from, req.id.get(i));
            if (original == null || original instanceof TLRPC.TL_messageService) {
                continue;
            }
            // req.schedule_date is never read, so each copy is posted at once. The real server
            // would add it to the scheduled messages instead.
            TLRPC.Message copy = new TLRPC.TL_message();
            copy.id = state.nextMessageId(to);
            copy.peer_id = state.peer(to);
            copy.from_id = target != null && target.broadcast ? state.peer(to) : state.peer(state.selfId);
            copy.out = true;
            copy.date = updates.date;
            copy.message = original.message;
            copy.media = original.media;
            copy.entities = original.entities;
            if (!req.drop_author) {
                copy.fwd_from = new TLRPC.MessageFwdHeader();
                copy.fwd_from.from_id = original.from_id != null ? original.from_id : original.peer_id;
                copy.fwd_from.date = original.date;
            }
            if (req.top_msg_id != 0) {
                copy.reply_to = new TLRPC.MessageReplyHeader();
                copy.reply_to.reply_to_msg_id = req.top_msg_id;
                copy.reply_to.reply_to_top_id = req.top_msg_id;
                copy.reply_to.forum_topic = target != null && target.forum;
            }
            state.addMessage(to, copy);
            copies.add(copy);
            TLRPC.TL_updateMessageID idUpdate = new TLRPC.TL_updateMessageID();
            idUpdate.id = copy.id;
            idUpdate.random_id = req.random_id.get(i);
            updates.updates.add(idUpdate);
            if (state.isChannel(to)) {
                TLRPC.TL_updateNewChannelMessage update = new TLRPC.TL_updateNewChannelMessage();
                update.message = copy;
                update.pts_count = 1;
                update.pts = state.nextPts(to, 1);
                updates.updates.add(update);
            } else {
                TLRPC.TL_updateNewMessage update = new TLRPC.TL_updateNewMessage();
                update.message = copy;
                update.pts_count = 1;
                update.pts = state.nextPts(to, 1);
                updates.updates.add(update);
            }
        }
        if (copies.isEmpty()) {
            throw error(400, "MESSAGE_ID_INVALID");
        }
        if (!state.dialogs.containsKey(to)) {
            TLRPC.Dialog dialog = new TLRPC.Dialog();
            dialog.id = to;
            dialog.peer = state.peer(to);
            state.dialogs.put(to, dialog);
        }
        state.collectMessagePeers(copies, updates.users, updates.chats);
        return updates;
    }

    /** A forum's topics, the most recently active first. */
    private static TLObject getForumTopics(ApiServer s, int account, TLRPC.TL_channels_getForumTopics req) throws ApiServer.RpcError {
        TLRPC.Chat chat = s.channel(req.channel);
        if (!chat.forum) {
            throw error(400, "CHANNEL_FORUM_MISSING");
        }
        ApiState state = s.state;
        ArrayList<TLRPC.Message> list = state.messagesOf(-chat.id);
        ArrayList<TLRPC.TL_forumTopic> matches = new ArrayList<>();
        String q = req.q == null ? "" : req.q.toLowerCase(Locale.ROOT);
        for (TLRPC.TL_forumTopic topic : state.topics.getOrDefault(chat.id, new ArrayList<>())) {
            topic.top_message = topic.id;
            for (TLRPC.Message m : list) {
                if (threadOf(m) == topic.id) {
                    topic.top_message = Math.max(topic.top_message, m.id);
                }
            }
            if (q.isEmpty() || topic.title.toLowerCase(Locale.ROOT).contains(q)) {
                matches.add(topic);
            }
        }
        matches.sort(Comparator.comparingInt((TLRPC.TL_forumTopic t) -> -t.top_message));
        TLRPC.TL_messages_forumTopics res = new TLRPC.TL_messages_forumTopics();
        int start = 0;
        if (req.offset_topic != 0) {
            while (start < matches.size() && matches.get(start++).id != req.offset_topic) {
                // skip up to and including the offset topic
            }
        }
        int limit = req.limit <= 0 ? 100 : req.limit;
        for (int i = start; i < matches.size() && res.topics.size() < limit; i++) {
            TLRPC.TL_forumTopic topic = matches.get(i);
            res.topics.add(topic);
            TLRPC.Message top = state.findMessage(-chat.id, topic.top_message);
            if (top != null) {
                res.messages.add(top);
            }
        }
        res.count = matches.size();
        ArrayList<Long> ids = new ArrayList<>();
        ids.add(-chat.id);
        state.collectPeers(ids, res.users, res.chats);
        state.collectMessagePeers(res.messages, res.users, res.chats);
        return res;
    }

    /**
     * Join requests (requested) or link importers of a chat, newest first, after the importer
     * offset_user/offset_date, filtered by q on the user's name.
     */
    private static TLObject getChatInviteImporters(ApiServer s, int account, TLRPC.TL_messages_getChatInviteImporters req) throws ApiServer.RpcError {
        ApiState state = s.state;
        long dialogId = s.dialogId(req.peer);
        TLRPC.Chat chat = dialogId < 0 ? state.chats.get(-dialogId) : null;
        if (chat == null) {
            throw error(400, "PEER_ID_INVALID");
        }
        if (!chat.creator) {
            throw error(400, "CHAT_ADMIN_REQUIRED");
        }
        String q = (req.flags & 4) != 0 && req.q != null ? req.q.toLowerCase(Locale.ROOT) : "";
        ArrayList<TLRPC.TL_chatInviteImporter> matches = new ArrayList<>();
        for (TLRPC.TL_chatInviteImporter importer : state.importers.getOrDefault(chat.id, new ArrayList<>())) {
            TLRPC.User user = state.users.get(importer.user_id);
            String name = user == null ? "" : (user.first_name + " " + user.last_name + " " + (user.username != null ? user.username : "")).toLowerCase(Locale.ROOT);
            if (importer.requested == req.requested && (q.isEmpty() || name.contains(q))) {
                matches.add(importer);
            }
        }
        matches.sort(Comparator.comparingInt((TLRPC.TL_chatInviteImporter i) -> -i.date).thenComparingLong(i -> -i.user_id));
        int start = 0;
        if (req.offset_user != null && !(req.offset_user instanceof TLRPC.TL_inputUserEmpty)) {
            long offsetUser = s.user(req.offset_user).id;
            for (int i = 0; i < matches.size(); i++) {
                if (matches.get(i).user_id == offsetUser && matches.get(i).date == req.offset_date) {
                    start = i + 1;
                    break;
                }
            }
        }
        TLRPC.TL_messages_chatInviteImporters res = new TLRPC.TL_messages_chatInviteImporters();
        int limit = req.limit <= 0 ? 30 : Math.min(req.limit, 100);
        ArrayList<Long> ids = new ArrayList<>();
        for (int i = start; i < matches.size() && res.importers.size() < limit; i++) {
            res.importers.add(matches.get(i));
            ids.add(matches.get(i).user_id);
        }
        res.count = matches.size();
        state.collectPeers(ids, res.users, new ArrayList<>());
        return res;
    }

    /**
     * The votes of a poll per day and option, as a line chart: {"columns": [["x", day ms...],
     * ["y0", votes...]...], "types": {...}, "names": {"y0": option...}}.
     */
    private static TLObject getPollStats(ApiServer s, int account, TL_stats.TL_statsGetPollStats req) throws ApiServer.RpcError {
        long dialogId = s.dialogId(req.peer);
        ApiState.Poll poll = null;
        for (ApiState.Poll p : s.state.polls) {
            if (p.dialogId == dialogId && p.msgId == req.msg_id) {
                poll = p;
            }
        }
        if (poll == null) {
            throw error(400, "MESSAGE_ID_INVALID");
        }
        TreeMap<Long, int[]> perDay = new TreeMap<>();
        int optionCount = poll.options.size();
        for (ApiState.Vote vote : poll.votes) {
            long day = vote.date / 86400 * 86400000L;
            perDay.computeIfAbsent(day, k -> new int[optionCount])[vote.option]++;
        }
        try {
            JSONArray x = new JSONArray().put("x");
            JSONObject types = new JSONObject().put("x", "x");
            JSONObject names = new JSONObject();
            JSONArray columns = new JSONArray().put(x);
            for (long day : perDay.keySet()) {
                x.put(day);
            }
            for (int option = 0; option < poll.options.size(); option++) {
                JSONArray y = new JSONArray().put("y" + option);
                for (int[] counts : perDay.values()) {
                    y.put(counts[option]);
                }
                columns.put(y);
                types.put("y" + option, "line");
                names.put("y" + option, poll.options.get(option));
            }
            TLRPC.TL_statsGraph graph = new TLRPC.TL_statsGraph();
            graph.json = new TLRPC.TL_dataJSON();
            graph.json.data = new JSONObject().put("columns", columns).put("types", types).put("names", names).toString();
            TL_stats.TL_statsPollStats res = new TL_stats.TL_statsPollStats();
            res.votes_graph = graph;
            return res;
        } catch (JSONException e) {
            throw error(500, "INTERNAL_ERROR");
        }
    }
}
