// Stand-in for the app's API server (which can't be reached here): handlers for the signed-in
// account: its user, privacy, status, share links and tokens, share themes and backdrops.
package apistub;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Locale;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.tgnet.SerializedData;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stars;

import static apistub.ApiServer.error;

final class AccountHandlers {

    private static final SecureRandom random = new SecureRandom();

    private AccountHandlers() {
    }

    static void register(ApiServer server) {
        server.register(TLRPC.TL_help_getAppConfig.class, AccountHandlers::getAppConfig);
        server.register(TLRPC.TL_users_getFullUser.class, AccountHandlers::getFullUser);
        server.register(TLRPC.TL_contacts_resolveUsername.class, AccountHandlers::resolveUsername);
        server.register(TLRPC.TL_contacts_getTopPeers.class, AccountHandlers::getTopPeers);
        server.register(TLRPC.TL_contacts_search.class, AccountHandlers::search);
        server.register(TLRPC.TL_messages_getStickerSet.class, AccountHandlers::getStickerSet);
        server.register(TLRPC.TL_account_getGlobalPrivacySettings.class, AccountHandlers::getGlobalPrivacySettings);
        server.register(TLRPC.TL_account_getPrivacy.class, AccountHandlers::getPrivacy);
        server.register(TLRPC.TL_account_updateStatus.class, AccountHandlers::updateStatus);
        server.register(TLRPC.TL_contacts_exportContactToken.class, AccountHandlers::exportContactToken);
        server.register(TLRPC.TL_contacts_exportNoPaidMessagesToken.class, AccountHandlers::exportNoPaidMessagesToken);
        server.register(TLRPC.TL_messages_setShareTheme.class, AccountHandlers::setShareTheme);
        server.register(TLRPC.TL_messages_getShareThemeBackdrops.class, AccountHandlers::getShareThemeBackdrops);
    }

    /** The data's "app_config" object, with the link host. */
    private static TLObject getAppConfig(ApiServer s, int account, TLRPC.TL_help_getAppConfig req) throws ApiServer.RpcError {
        // req.hash is never read here, so the full config always comes back; the real
        // help.getAppConfig answers appConfigNotModified when the client's hash matches.
        JSONObject config = s.state.data.optJSONObject("app_config");
        try {
            config = new JSONObject(config != null ? config.toString() : "{}").put("link_host", s.state.linkHost);
        } catch (JSONException e) {
            throw error(500, "INTERNAL_ERROR");
        }
        TLRPC.TL_help_appConfig res = new TLRPC.TL_help_appConfig();
        res.config = new TLRPC.TL_dataJSON();
        res.config.data = config.toString();
        CRC32 crc = new CRC32();
        crc.update(res.config.data.getBytes(StandardCharsets.UTF_8));
        res.hash = crc.getValue();
        return res;
    }

    /** A user or chat by its public username, case-insensitively. */
    private static TLObject resolveUsername(ApiServer s, int account, TLRPC.TL_contacts_resolveUsername req) throws ApiServer.RpcError {
        ApiState state = s.state;
        ArrayList<Long> found = new ArrayList<>();
        for (TLRPC.User user : state.users.values()) {
            if (req.username != null && req.username.equalsIgnoreCase(user.username)) {
                found.add(user.id);
            }
        }
        for (TLRPC.Chat chat : state.chats.values()) {
            if (req.username != null && req.username.equalsIgnoreCase(chat.username)) {
                found.add(-chat.id);
            }
        }
        if (found.isEmpty()) {
            throw error(400, "USERNAME_NOT_OCCUPIED");
        }
        TLRPC.TL_contacts_resolvedPeer res = new TLRPC.TL_contacts_resolvedPeer();
        res.peer = state.peer(found.get(0));
        state.collectPeers(found, res.users, res.chats);
        return res;
    }

    /**
     * Peers whose name, title or username holds q: contacts and dialogs go to my_results, other
     * users and chats with a username to results.
     */
    private static TLObject search(ApiServer s, int account, TLRPC.TL_contacts_search req) throws ApiServer.RpcError {
        ApiState state = s.state;
        String q = req.q == null ? "" : req.q.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) {
            throw error(400, "SEARCH_QUERY_EMPTY");
        }
        int limit = req.limit <= 0 ? 50 : req.limit;
        TLRPC.TL_contacts_found res = new TLRPC.TL_contacts_found();
        ArrayList<Long> ids = new ArrayList<>();
        for (TLRPC.User user : state.users.values()) {
            String name = (user.first_name + " " + user.last_name).toLowerCase(Locale.ROOT);
            boolean byName = name.contains(q), byUsername = user.username != null && user.username.toLowerCase(Locale.ROOT).contains(q);
            if (user.contact || state.dialogs.containsKey(user.id) ? byName || byUsername : byUsername) {
                ids.add(user.id);
            }
        }
        for (TLRPC.Chat chat : state.chats.values()) {
            boolean byTitle = chat.title.toLowerCase(Locale.ROOT).contains(q), byUsername = chat.username != null && chat.username.toLowerCase(Locale.ROOT).contains(q);
            if (!chat.deactivated && (state.dialogs.containsKey(-chat.id) ? byTitle || byUsername : byUsername)) {
                ids.add(-chat.id);
            }
        }
        for (long id : ids.subList(0, Math.min(limit, ids.size()))) {
            boolean mine = state.dialogs.containsKey(id) || id > 0 && state.users.get(id).contact;
            (mine ? res.my_results : res.results).add(state.peer(id));
        }
        state.collectPeers(ids.subList(0, Math.min(limit, ids.size())), res.users, res.chats);
        return res;
    }

    /**
     * Correspondents: the users of user dialogs (bots aside), rated by the messages exchanged,
     * each counting less the older it is (half a point per week of age).
     */
    private static TLObject getTopPeers(ApiServer s, int account, TLRPC.TL_contacts_getTopPeers req) {
        ApiState state = s.state;
        TLRPC.TL_contacts_topPeers res = new TLRPC.TL_contacts_topPeers();
        if (!req.correspondents) {
            return res;
        }
        TLRPC.TL_topPeerCategoryPeers category = new TLRPC.TL_topPeerCategoryPeers();
        category.category = new TLRPC.TL_topPeerCategoryCorrespondents();
        int now = s.now();
        for (long dialogId : state.dialogs.keySet()) {
            TLRPC.User user = state.users.get(dialogId);
            if (user == null || user.bot || user.self) {
                continue;
            }
            TLRPC.TL_topPeer top = new TLRPC.TL_topPeer();
            top.peer = state.peer(dialogId);
            for (TLRPC.Message m : state.messagesOf(dialogId)) {
                top.rating += 1.0 / (1 + Math.max(0, now - m.date) / (7 * 86400.0) / 2);
            }
            category.peers.add(top);
        }
        category.peers.sort((a, b) -> Double.compare(b.rating, a.rating));
        category.count = category.peers.size();
        int limit = req.limit <= 0 ? 20 : req.limit;
        ArrayList<TLRPC.TL_topPeer> page = new ArrayList<>(category.peers.subList(Math.min(req.offset, category.count), Math.min(req.offset + limit, category.count)));
        category.peers = page;
        ArrayList<Long> ids = new ArrayList<>();
        for (TLRPC.TL_topPeer top : page) {
            ids.add(ApiState.dialogId(top.peer));
        }
        state.collectPeers(ids, res.users, res.chats);
        res.categories.add(category);
        return res;
    }

    private static TLObject getStickerSet(ApiServer s, int account, TLRPC.TL_messages_getStickerSet req) throws ApiServer.RpcError {
        // Only a short-name input is looked up in this stub; the real method also finds a set by
        // its id, which here fails with STICKERSET_INVALID.
        if (req.stickerset instanceof TLRPC.TL_inputStickerSetShortName) {
            String name = ((TLRPC.TL_inputStickerSetShortName) req.stickerset).short_name;
            for (TLRPC.TL_messages_stickerSet set : s.state.stickerSets) {
                if (set.set.short_name.equalsIgnoreCase(name)) {
                    return set;
                }
            }
        }
        throw error(400, "STICKERSET_INVALID");
    }

    private static TLObject getFullUser(ApiServer s, int account, TLRPC.TL_users_getFullUser req) throws ApiServer.RpcError {
        TLRPC.User user = s.user(req.id);
        TLRPC.TL_users_userFull res = new TLRPC.TL_users_userFull();
        res.full_user = new TLRPC.UserFull();
        res.full_user.id = user.id;
        res.full_user.about = s.state.abouts.get(user.id);
        res.full_user.share_theme = s.state.shareThemes.get(user.id);
        res.full_user.wallet_card = apistub.handlers.TL_wallet_setCardStickers.cardOf(s, user.id);
        res.users.add(user);
        return res;
    }

    private static TLObject getGlobalPrivacySettings(ApiServer s, int account, TLRPC.TL_account_getGlobalPrivacySettings req) {
        TLRPC.GlobalPrivacySettings res = new TLRPC.GlobalPrivacySettings();
        res.noncontact_peers_paid_stars = s.state.noncontactPaidStars;
        return res;
    }

    /** The rule of a privacy key from the data: "everybody", "contacts" or "nobody". */
    private static TLObject getPrivacy(ApiServer s, int account, TLRPC.TL_account_getPrivacy req) throws ApiServer.RpcError {
        String key;
        // This stub knows only the phone-number and added-by-phone keys; the real getPrivacy also
        // answers the other privacy keys, which here give PRIVACY_KEY_INVALID.
        if (req.key instanceof TLRPC.TL_inputPrivacyKeyPhoneNumber) {
            key = "phone_number";
        } else if (req.key instanceof TLRPC.TL_inputPrivacyKeyAddedByPhone) {
            key = "added_by_phone";
        } else {
            throw error(400, "PRIVACY_KEY_INVALID");
        }
        String value = s.state.privacy.getOrDefault(key, "everybody");
        TLRPC.TL_account_privacyRules res = new TLRPC.TL_account_privacyRules();
        res.rules.add("nobody".equals(value) ? new TLRPC.TL_privacyValueDisallowAll()
                : "contacts".equals(value) ? new TLRPC.TL_privacyValueAllowContacts() : new TLRPC.TL_privacyValueAllowAll());
        return res;
    }

    private static TLObject updateStatus(ApiServer s, int account, TLRPC.TL_account_updateStatus req) {
        s.state.selfOffline = req.offline;
        s.state.selfStatusDate = s.now();
        return new TLRPC.TL_boolTrue();
    }

    private static String newToken() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static TLObject exportContactToken(ApiServer s, int account, TLRPC.TL_contacts_exportContactToken req) {
        String token = newToken();
        TLRPC.TL_exportedContactToken res = new TLRPC.TL_exportedContactToken();
        res.url = "https://" + s.state.linkHost + "/contact/" + token;
        res.expires = s.now() + s.state.contactTokenTtl;
        s.state.tokens.put(token, res.expires);
        return res;
    }

    /**
     * A token that lets others message the signed-in user without paying: one permanent token
     * (replaced on revoke), or a new temporary one each time. Only while messages from non-contacts
     * cost Stars.
     */
    private static TLObject exportNoPaidMessagesToken(ApiServer s, int account, TLRPC.TL_contacts_exportNoPaidMessagesToken req) throws ApiServer.RpcError {
        ApiState state = s.state;
        if (state.noncontactPaidStars <= 0) {
            throw error(400, "PAID_MESSAGES_DISABLED");
        }
        TLRPC.TL_exportedNoPaidMessagesToken res = new TLRPC.TL_exportedNoPaidMessagesToken();
        if (req.temporary) {
            res.token = newToken();
            res.expires = s.now() + state.noPaidTokenTtl;
        } else {
            if (state.permanentNoPaidToken == null || req.revoke) {
                if (state.permanentNoPaidToken != null) {
                    state.tokens.remove(state.permanentNoPaidToken);
                }
                state.permanentNoPaidToken = newToken();
            }
            res.token = state.permanentNoPaidToken;
        }
        state.tokens.put(res.token, res.expires);
        String username = state.users.get(state.selfId).username;
        res.url = username != null && !username.isEmpty() ? "https://" + state.linkHost + "/" + username + "?free=" + res.token : "";
        return res;
    }

    /**
     * Stores the share theme of the signed-in user or of a chat it created. A gift is named by
     * slug (own gifts) or by the chat's saved id, and stored as the full gift.
     */
    private static TLObject setShareTheme(ApiServer s, int account, TLRPC.TL_messages_setShareTheme req) throws ApiServer.RpcError {
        ApiState state = s.state;
        long dialogId = s.dialogId(req.peer);
        if (dialogId == 0 || dialogId > 0 && dialogId != state.selfId) {
            throw error(400, "PEER_ID_INVALID");
        }
        if (dialogId < 0 && !state.chats.get(-dialogId).creator) {
            throw error(400, "CHAT_ADMIN_REQUIRED");
        }
        TLRPC.ShareTheme theme = req.theme;
        if (theme instanceof TLRPC.TL_inputShareThemeGift) {
            TL_stars.InputSavedStarGift input = ((TLRPC.TL_inputShareThemeGift) theme).stargift;
            TLRPC.TL_shareThemeGift stored = new TLRPC.TL_shareThemeGift();
            for (ApiState.OwnedGift owned : state.gifts) {
                if (input instanceof TL_stars.TL_inputSavedStarGiftSlug
                        ? owned.ownerId == state.selfId && owned.gift.slug.equals(((TL_stars.TL_inputSavedStarGiftSlug) input).slug)
                        : input instanceof TL_stars.TL_inputSavedStarGiftChat
                        && owned.ownerId == s.dialogId(((TL_stars.TL_inputSavedStarGiftChat) input).peer)
                        && owned.savedId == ((TL_stars.TL_inputSavedStarGiftChat) input).saved_id) {
                    stored.stargift = owned.gift;
                }
            }
            if (stored.stargift == null) {
                throw error(400, "STARGIFT_NOT_FOUND");
            }
            theme = stored;
        } else if (theme instanceof TLRPC.TL_shareThemeEmojiBackdrop) {
            TLRPC.TL_shareThemeEmojiBackdrop custom = (TLRPC.TL_shareThemeEmojiBackdrop) theme;
            boolean known = (custom.flags & 1) == 0;
            for (TLRPC.TL_shareThemeBackdropOption option : state.backdrops) {
                known |= option.backdrop_id == custom.backdrop_id;
            }
            if (!known) {
                throw error(400, "BACKDROP_ID_INVALID");
            }
        } else if (!(theme instanceof TLRPC.TL_shareThemeDefault)) {
            throw error(400, "THEME_INVALID");
        }
        if (theme instanceof TLRPC.TL_shareThemeDefault) {
            state.shareThemes.remove(dialogId);
        } else {
            state.shareThemes.put(dialogId, theme);
        }
        return new TLRPC.TL_boolTrue();
    }

    /** The stored backdrops, or notModified when the client's hash is the list's. */
    private static TLObject getShareThemeBackdrops(ApiServer s, int account, TLRPC.TL_messages_getShareThemeBackdrops req) {
        TLRPC.TL_shareThemeBackdrops res = new TLRPC.TL_shareThemeBackdrops();
        res.backdrops.addAll(s.state.backdrops);
        SerializedData data = new SerializedData(res.getObjectSize());
        res.serializeToStream(data);
        CRC32 crc = new CRC32();
        crc.update(data.toByteArray());
        res.hash = crc.getValue();
        if (req.hash != 0 && req.hash == res.hash) {
            return new TLRPC.TL_shareThemeBackdropsNotModified();
        }
        return res;
    }
}
