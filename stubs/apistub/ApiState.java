// Stand-in for the app's API server (which can't be reached here): the server's in-memory state.
package apistub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.tgnet.tl.TL_stories;

/**
 * What the stand-in server knows, read once from the data file (see {@code data/messenger.json}
 * for the format). Dialog ids follow the app: a user's id, or minus a chat's or channel's id.
 * Message ids are per channel, and shared by user dialogs and basic groups.
 */
public final class ApiState {

    /** One vote of a poll. */
    static final class Vote {
        long userId;
        int option;
        int date;
    }

    /** A poll message with its options and the votes cast. */
    static final class Poll {
        long dialogId;
        int msgId;
        final ArrayList<String> options = new ArrayList<>();
        final ArrayList<Vote> votes = new ArrayList<>();
    }

    /** A unique gift owned by a user or saved by a chat. */
    public static final class OwnedGift {
        public long ownerId;
        public long savedId;
        public TL_stars.TL_starGiftUnique gift;
    }

    public final JSONObject data;
    public long selfId;
    String linkHost;
    public final LinkedHashMap<Long, TLRPC.User> users = new LinkedHashMap<>();
    final LinkedHashMap<Long, String> abouts = new LinkedHashMap<>();
    final LinkedHashMap<Long, TLRPC.Chat> chats = new LinkedHashMap<>();
    final HashMap<Long, TLRPC.ChatFull> chatFulls = new HashMap<>();
    /** Dialog id to its dialog (peer, pinned, unread count). */
    final LinkedHashMap<Long, TLRPC.Dialog> dialogs = new LinkedHashMap<>();
    /** Dialog id to its messages, in id order. */
    final HashMap<Long, ArrayList<TLRPC.Message>> messages = new HashMap<>();
    /** Dialog id to its scheduled messages. */
    final HashMap<Long, ArrayList<TLRPC.Message>> scheduled = new HashMap<>();
    /** Invite link hash to the chat id it opens. */
    final HashMap<String, Long> inviteHashes = new HashMap<>();
    /** Chats whose new members need approval (a join request is filed instead). */
    final java.util.HashSet<Long> joinByRequest = new java.util.HashSet<>();
    /** Pending requests to add a chat to a community: {community id, chat id, suggesting user id, date}. */
    final ArrayList<long[]> communityRequests = new ArrayList<>();
    final HashMap<Long, ArrayList<TLRPC.TL_forumTopic>> topics = new HashMap<>();
    /** Chat id to its join requests (requested) and link importers. */
    final HashMap<Long, ArrayList<TLRPC.TL_chatInviteImporter>> importers = new HashMap<>();
    /** Dialog id to the share theme set for it (null: default). */
    final HashMap<Long, TLRPC.ShareTheme> shareThemes = new HashMap<>();
    final ArrayList<TLRPC.TL_shareThemeBackdropOption> backdrops = new ArrayList<>();
    public final ArrayList<OwnedGift> gifts = new ArrayList<>();
    /** Documents by id, with their bytes. */
    public final HashMap<Long, TLRPC.Document> documents = new HashMap<>();
    final HashMap<Long, byte[]> documentBytes = new HashMap<>();
    final ArrayList<TLRPC.TL_messages_stickerSet> stickerSets = new ArrayList<>();
    /** Profile photo id to its bytes. */
    final HashMap<Long, byte[]> photoBytes = new HashMap<>();
    /** Web file URL to its MIME type and bytes. */
    final HashMap<String, Object[]> webFiles = new HashMap<>();
    final ArrayList<Poll> polls = new ArrayList<>();
    /** Dialog id to its active stories, oldest first. */
    final HashMap<Long, ArrayList<TL_stories.StoryItem>> stories = new HashMap<>();
    final HashMap<String, String> privacy = new HashMap<>();
    long noncontactPaidStars;
    int noPaidTokenTtl;
    int contactTokenTtl;
    String permanentNoPaidToken;
    /** Issued tokens (no-paid and contact) to their expiry, 0 for none. */
    final HashMap<String, Integer> tokens = new HashMap<>();
    boolean selfOffline;
    int selfStatusDate;
    int pts;
    final HashMap<Long, Integer> channelPts = new HashMap<>();

    ApiState(JSONObject data) throws JSONException {
        this.data = data;
        selfId = data.getLong("self");
        linkHost = data.optString("link_host", "link.example");
        JSONArray list = data.optJSONArray("users");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            TLRPC.User user = new TLRPC.User();
            user.id = o.getLong("id");
            user.first_name = o.optString("first_name", "");
            user.last_name = o.optString("last_name", "");
            user.username = o.optString("username", null);
            user.phone = o.optString("phone", null);
            user.bot = o.optBoolean("bot");
            user.support = o.optBoolean("support");
            user.contact = o.optBoolean("contact");
            user.premium = o.optBoolean("premium");
            user.self = user.id == selfId;
            JSONObject photo = o.optJSONObject("photo");
            if (photo != null) {
                user.photo = new TLRPC.UserProfilePhoto();
                user.photo.photo_id = photo.getLong("id");
                photoBytes.put(user.photo.photo_id, bytes(photo));
            }
            users.put(user.id, user);
            abouts.put(user.id, o.optString("about", null));
        }
        list = data.optJSONArray("chats");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            String type = o.optString("type", "group");
            TLRPC.Chat chat = "group".equals(type) ? new TLRPC.TL_chat() : new TLRPC.TL_channel();
            chat.id = o.getLong("id");
            chat.title = o.optString("title", "");
            chat.username = o.optString("username", null);
            chat.megagroup = "megagroup".equals(type);
            chat.broadcast = "channel".equals(type);
            chat.forum = o.optBoolean("forum");
            chat.creator = o.optBoolean("creator");
            chat.collapsed_in_dialogs = o.optBoolean("collapsed_in_dialogs");
            chat.left = o.optBoolean("left");
            if (o.optBoolean("join_request")) {
                joinByRequest.add(chat.id);
            }
            chat.participants_count = o.optInt("participants_count");
            chats.put(chat.id, chat);
            if (o.has("invite_hash")) {
                inviteHashes.put(o.getString("invite_hash"), chat.id);
            }
            TLRPC.ChatFull full = new TLRPC.ChatFull();
            full.id = chat.id;
            full.about = o.optString("about", "");
            full.participants_count = chat.participants_count;
            full.migrated_from_chat_id = o.optLong("migrated_from_chat_id");
            full.migrated_from_max_id = o.optInt("migrated_from_max_id");
            JSONArray linked = o.optJSONArray("linked_peers");
            for (int j = 0; linked != null && j < linked.length(); j++) {
                full.linked_peers.add(peer(linked.getLong(j)));
            }
            chatFulls.put(chat.id, full);
        }
        list = data.optJSONArray("documents");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            TLRPC.Document document = new TLRPC.Document();
            document.id = o.getLong("id");
            // The access hash here is computed from the id (a document with id 5 gets 5 * 31 + 7 =
            // 162). Every document also gets an empty file reference and data centre 1. The real
            // API server issues access hashes and file references that a client cannot derive from
            // the id, and it stores documents on more than one data centre.
            document.access_hash = document.id * 31 + 7;
            document.file_reference = new byte[0];
            document.dc_id = 1;
            document.mime_type = o.optString("mime_type", "application/octet-stream");
            byte[] bytes = bytes(o);
            document.size = bytes.length;
            if (o.has("file_name")) {
                TLRPC.TL_documentAttributeFilename name = new TLRPC.TL_documentAttributeFilename();
                name.file_name = o.getString("file_name");
                document.attributes.add(name);
            }
            if (o.has("audio_duration")) {
                TLRPC.TL_documentAttributeAudio audio = new TLRPC.TL_documentAttributeAudio();
                audio.duration = o.getInt("audio_duration");
                audio.voice = o.optBoolean("voice");
                document.attributes.add(audio);
            }
            if (o.has("video_duration")) {
                TLRPC.TL_documentAttributeVideo video = new TLRPC.TL_documentAttributeVideo();
                video.duration = o.getDouble("video_duration");
                video.w = o.optInt("w");
                video.h = o.optInt("h");
                document.attributes.add(video);
            }
            if (o.has("sticker_emoji")) {
                TLRPC.TL_documentAttributeSticker sticker = new TLRPC.TL_documentAttributeSticker();
                sticker.alt = o.getString("sticker_emoji");
                document.attributes.add(sticker);
            }
            JSONObject emoji = o.optJSONObject("custom_emoji");
            if (emoji != null) {
                TLRPC.TL_documentAttributeCustomEmoji attribute = new TLRPC.TL_documentAttributeCustomEmoji();
                attribute.free = emoji.optBoolean("free");
                attribute.alt = emoji.optString("alt", null);
                document.attributes.add(attribute);
            }
            documents.put(document.id, document);
            documentBytes.put(document.id, bytes);
        }
        list = data.optJSONArray("sticker_sets");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            TLRPC.TL_messages_stickerSet set = new TLRPC.TL_messages_stickerSet();
            set.set = new TLRPC.TL_stickerSet();
            set.set.id = o.getLong("id");
            set.set.short_name = o.getString("short_name");
            set.set.title = o.optString("title", set.set.short_name);
            JSONArray ids = o.getJSONArray("documents");
            for (int j = 0; j < ids.length(); j++) {
                TLRPC.Document document = documents.get(ids.getLong(j));
                if (document == null) {
                    throw new JSONException("sticker set " + set.set.short_name + ": unknown document " + ids.getLong(j));
                }
                set.documents.add(document);
            }
            set.set.count = set.documents.size();
            stickerSets.add(set);
        }
        list = data.optJSONArray("stories");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            long peerId = o.getLong("peer");
            TL_stories.StoryItem story = new TL_stories.StoryItem();
            story.id = o.getInt("id");
            story.date = o.optInt("date");
            story.caption = o.optString("caption", null);
            story.media = new TLRPC.TL_messageMediaDocument();
            story.media.document = documents.get(o.getLong("document"));
            stories.computeIfAbsent(peerId, k -> new ArrayList<>()).add(story);
            if (peerId > 0 && users.containsKey(peerId)) {
                users.get(peerId).stories_max_id = Math.max(users.get(peerId).stories_max_id, story.id);
            } else if (peerId < 0 && chats.containsKey(-peerId)) {
                chats.get(-peerId).stories_max_id = Math.max(chats.get(-peerId).stories_max_id, story.id);
            }
        }
        list = data.optJSONArray("messages");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            JSONObject transfer = o.optJSONObject("gram_transfer");
            TLRPC.Message m = o.optBoolean("service") || transfer != null ? new TLRPC.TL_messageService() : new TLRPC.TL_message();
            if (transfer != null) {
                TLRPC.TL_messageActionGramTransfer action = new TLRPC.TL_messageActionGramTransfer();
                action.amount = transfer.getLong("amount");
                action.peer_address = transfer.optString("peer_address", null);
                action.comment = transfer.optString("comment", null);
                ((TLRPC.TL_messageService) m).action = action;
            }
            long dialogId = o.getLong("dialog");
            m.id = o.getInt("id");
            m.peer_id = peer(dialogId);
            long from = o.optLong("from", selfId);
            m.from_id = from != 0 ? peer(from) : null;
            m.out = from == selfId;
            m.date = o.optInt("date");
            m.message = o.optString("text", "");
            m.pinned = o.optBoolean("pinned");
            m.views = o.optInt("views");
            if (documents.containsKey(o.optLong("document"))) {
                m.media = new TLRPC.TL_messageMediaDocument();
                m.media.document = documents.get(o.getLong("document"));
            } else if (o.optJSONObject("widget") != null) {
                m.media = widget(o.getJSONObject("widget"));
            } else {
                m.media = new TLRPC.TL_messageMediaEmpty();
            }
            JSONObject reply = o.optJSONObject("reply_to");
            if (reply != null) {
                m.reply_to = new TLRPC.MessageReplyHeader();
                m.reply_to.reply_to_msg_id = reply.optInt("msg_id");
                m.reply_to.reply_to_top_id = reply.optInt("top_id");
                m.reply_to.forum_topic = reply.optBoolean("forum_topic");
            }
            if (o.optBoolean("scheduled")) {
                scheduled.computeIfAbsent(dialogId, k -> new ArrayList<>()).add(m);
            } else {
                addMessage(dialogId, m);
            }
        }
        list = data.optJSONArray("dialogs");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            TLRPC.Dialog dialog = new TLRPC.Dialog();
            dialog.id = o.getLong("id");
            dialog.peer = peer(dialog.id);
            dialog.pinned = o.optBoolean("pinned");
            dialog.unread_count = o.optInt("unread_count");
            dialogs.put(dialog.id, dialog);
        }
        list = data.optJSONArray("topics");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            TLRPC.TL_forumTopic topic = new TLRPC.TL_forumTopic();
            topic.id = o.getInt("id");
            topic.title = o.optString("title", "");
            topic.date = o.optInt("date");
            topics.computeIfAbsent(o.getLong("channel"), k -> new ArrayList<>()).add(topic);
        }
        list = data.optJSONArray("community_requests");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            communityRequests.add(new long[]{o.getLong("community"), o.getLong("chat"), o.optLong("user", selfId), o.optLong("date")});
        }
        list = data.optJSONArray("join_requests");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            TLRPC.TL_chatInviteImporter importer = new TLRPC.TL_chatInviteImporter();
            importer.user_id = o.getLong("user");
            importer.date = o.optInt("date");
            importer.about = o.optString("about", null);
            importer.requested = o.optBoolean("requested", true);
            importers.computeIfAbsent(o.getLong("chat"), k -> new ArrayList<>()).add(importer);
        }
        list = data.optJSONArray("share_theme_backdrops");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            TLRPC.TL_shareThemeBackdropOption option = new TLRPC.TL_shareThemeBackdropOption();
            option.backdrop_id = o.getInt("id");
            option.name = o.getString("name");
            option.center_color = color(o, "center_color");
            option.edge_color = color(o, "edge_color");
            option.pattern_color = color(o, "pattern_color");
            option.text_color = color(o, "text_color");
            backdrops.add(option);
        }
        list = data.optJSONArray("star_gifts");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            OwnedGift owned = new OwnedGift();
            owned.ownerId = o.optLong("owner", selfId);
            owned.savedId = o.optLong("saved_id");
            owned.gift = new TL_stars.TL_starGiftUnique();
            owned.gift.id = o.getLong("id");
            owned.gift.slug = o.getString("slug");
            owned.gift.title = o.optString("title", "");
            JSONObject backdrop = o.optJSONObject("backdrop");
            if (backdrop != null) {
                TL_stars.starGiftAttributeBackdrop attribute = new TL_stars.starGiftAttributeBackdrop();
                attribute.name = backdrop.optString("name", "");
                attribute.center_color = color(backdrop, "center_color");
                attribute.edge_color = color(backdrop, "edge_color");
                attribute.pattern_color = color(backdrop, "pattern_color");
                attribute.text_color = color(backdrop, "text_color");
                owned.gift.attributes.add(attribute);
            }
            gifts.add(owned);
        }
        list = data.optJSONArray("polls");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Poll poll = new Poll();
            poll.dialogId = o.getLong("dialog");
            poll.msgId = o.getInt("msg_id");
            JSONArray options = o.getJSONArray("options");
            for (int j = 0; j < options.length(); j++) {
                poll.options.add(options.getString(j));
            }
            JSONArray votes = o.optJSONArray("votes");
            for (int j = 0; votes != null && j < votes.length(); j++) {
                JSONObject v = votes.getJSONObject(j);
                Vote vote = new Vote();
                vote.userId = v.getLong("user");
                vote.option = v.getInt("option");
                vote.date = v.getInt("date");
                poll.votes.add(vote);
            }
            polls.add(poll);
        }
        list = data.optJSONArray("web_files");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            webFiles.put(o.getString("url"), new Object[]{o.optString("mime_type", "application/octet-stream"), bytes(o)});
        }
        JSONObject privacyData = data.optJSONObject("privacy");
        if (privacyData != null) {
            for (String key : new String[]{"phone_number", "added_by_phone"}) {
                privacy.put(key, privacyData.optString(key, "everybody"));
            }
            noncontactPaidStars = privacyData.optLong("noncontact_peers_paid_stars");
        }
        noPaidTokenTtl = data.optInt("no_paid_token_ttl", 3600);
        contactTokenTtl = data.optInt("contact_token_ttl", 3600);
    }

    /** A file's content: "base64", or "text" as UTF-8. */
    private static byte[] bytes(JSONObject o) throws JSONException {
        return o.has("base64") ? java.util.Base64.getDecoder().decode(o.getString("base64"))
                : o.optString("text", "").getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    private static int color(JSONObject o, String key) throws JSONException {
        String value = o.getString(key);
        return (int) Long.parseLong(value.startsWith("#") ? value.substring(1) : value, 16);
    }

    void addMessage(long dialogId, TLRPC.Message m) {
        ArrayList<TLRPC.Message> list = messages.computeIfAbsent(dialogId, k -> new ArrayList<>());
        int index = list.size();
        while (index > 0 && list.get(index - 1).id > m.id) {
            index--;
        }
        list.add(index, m);
    }

    boolean isChannel(long dialogId) {
        return dialogId < 0 && chats.get(-dialogId) instanceof TLRPC.TL_channel;
    }

    TLRPC.Peer peer(long dialogId) {
        TLRPC.Peer peer;
        if (dialogId > 0) {
            peer = new TLRPC.TL_peerUser();
            peer.user_id = dialogId;
        } else if (isChannel(dialogId)) {
            peer = new TLRPC.TL_peerChannel();
            peer.channel_id = -dialogId;
        } else {
            peer = new TLRPC.TL_peerChat();
            peer.chat_id = -dialogId;
        }
        return peer;
    }

    static long dialogId(TLRPC.Peer peer) {
        if (peer == null) {
            return 0;
        }
        return peer.user_id != 0 ? peer.user_id : -(peer.chat_id != 0 ? peer.chat_id : peer.channel_id);
    }

    /** The dialog a message belongs to: for user dialogs the other user, whoever sent it. */
    long dialogOf(TLRPC.Message m) {
        long id = dialogId(m.peer_id);
        if (id == selfId && m.from_id != null) {
            return dialogId(m.from_id);
        }
        return id;
    }

    /** The next free message id: per channel, else shared by user dialogs and basic groups. */
    int nextMessageId(long dialogId) {
        int max = 0;
        for (java.util.Map.Entry<Long, ArrayList<TLRPC.Message>> e : messages.entrySet()) {
            if (e.getKey() == dialogId || !isChannel(dialogId) && !isChannel(e.getKey())) {
                for (TLRPC.Message m : e.getValue()) {
                    max = Math.max(max, m.id);
                }
            }
        }
        return max + 1;
    }

    int nextPts(long dialogId, int count) {
        if (isChannel(dialogId)) {
            return channelPts.merge(-dialogId, count, Integer::sum);
        }
        return pts += count;
    }

    /** A message's widget: its script ("source") travels zlib-deflated as the payload. */
    private static TLRPC.TL_messageMediaWidget widget(JSONObject o) throws JSONException {
        TLRPC.TL_messageMediaWidget media = new TLRPC.TL_messageMediaWidget();
        media.widget_id = o.getLong("widget_id");
        media.width = o.optInt("width");
        media.height = o.optInt("height");
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.zip.DeflaterOutputStream out = new java.util.zip.DeflaterOutputStream(bytes)) {
            out.write(o.optString("source", "").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new JSONException("widget " + media.widget_id + ": " + e.getMessage());
        }
        media.payload = bytes.toByteArray();
        media.can_query = o.optBoolean("can_query");
        media.background_query = o.optBoolean("background_query");
        media.is_copy = o.optBoolean("is_copy");
        media.chat_data = o.optString("chat_data", null);
        media.public_data = o.optString("public_data", null);
        media.public_data_hash = o.optLong("public_data_hash");
        return media;
    }

    ArrayList<TLRPC.Message> messagesOf(long dialogId) {
        ArrayList<TLRPC.Message> list = messages.get(dialogId);
        return list != null ? list : new ArrayList<>();
    }

    TLRPC.Message findMessage(long dialogId, int id) {
        for (TLRPC.Message m : messagesOf(dialogId)) {
            if (m.id == id) {
                return m;
            }
        }
        return null;
    }

    /** Adds the users and chats that messages, dialogs or ids name to the two lists. */
    void collectPeers(Iterable<Long> dialogIds, ArrayList<TLRPC.User> userList, ArrayList<TLRPC.Chat> chatList) {
        for (Long id : dialogIds) {
            if (id == null || id == 0) {
                continue;
            }
            if (id > 0) {
                TLRPC.User user = users.get(id);
                if (user != null && !userList.contains(user)) {
                    userList.add(user);
                }
            } else {
                TLRPC.Chat chat = chats.get(-id);
                if (chat != null && !chatList.contains(chat)) {
                    chatList.add(chat);
                }
            }
        }
    }

    void collectMessagePeers(Iterable<TLRPC.Message> list, ArrayList<TLRPC.User> userList, ArrayList<TLRPC.Chat> chatList) {
        ArrayList<Long> ids = new ArrayList<>();
        for (TLRPC.Message m : list) {
            ids.add(dialogId(m.peer_id));
            ids.add(dialogId(m.from_id));
            if (m.fwd_from != null) {
                ids.add(dialogId(m.fwd_from.from_id));
            }
        }
        collectPeers(ids, userList, chatList);
    }
}
