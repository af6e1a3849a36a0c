/*
 * Holds, per account, the users, chats and full infos that came back from server requests, in
 * concurrent maps filled by putUser, putChat and their list and full variants. Every request
 * method sends through the connections manager, stores what the answer carries, and moves list
 * changes, callbacks and most notifications onto the UI thread. The server app config is applied
 * from saved settings when the controller is built and replaced by loadAppConfig, which also saves
 * it. Peers for requests are built from the cached users and chats, so a peer must have been put
 * before its access hash can be sent.
 */
package org.telegram.messenger;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import org.json.JSONObject;
import org.telegram.tgnet.RequestDelegate;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_update;
import org.telegram.ui.ActionBar.BaseFragment;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The account's view of the server: users, chats, their full infos and the dialog list as they
 * came back from requests, the server-given app config, and the requests that change them.
 */
public class MessagesController extends BaseController {

    /**
     * Bit flags for the updateInterfaces notification; in this class only UPDATE_MASK_CHAT is
     * posted, by processUpdates.
     */
    public static final int UPDATE_MASK_AVATAR = 2;
    public static final int UPDATE_MASK_CHAT_AVATAR = 8;
    public static final int UPDATE_MASK_CHAT_NAME = 16;
    public static final int UPDATE_MASK_CHAT = 8192;

    /**
     * One controller per account index, made lazily by getInstance under the class lock with a
     * second check inside the lock.
     */
    private static final MessagesController[] instances = new MessagesController[UserConfig.MAX_ACCOUNT_COUNT];

    /**
     * Users by id; each put replaces the whole entry, with no merging of fields.
     */
    private final ConcurrentHashMap<Long, TLRPC.User> users = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TLRPC.Chat> chats = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TLRPC.UserFull> fullUsers = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TLRPC.ChatFull> fullChats = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, TLRPC.EncryptedChat> encryptedChats = new ConcurrentHashMap<>();
    /**
     * In-flight markers: putIfAbsent returning non-null means a request for that id is already
     * running.
     */
    private final ConcurrentHashMap<Long, Boolean> loadingFullUsers = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, Boolean> loadingFullChats = new ConcurrentHashMap<>();

    /** The dialog list, newest first, as loaded by loadDialogs (UI thread). */
    public final ArrayList<TLRPC.Dialog> allDialogs = new ArrayList<>();
    /**
     * Guards loadDialogs against overlap; set and cleared only on the UI thread, on success and on
     * failure alike.
     */
    private boolean loadingDialogs;

    /** The values of the server-given app config. */
    public final AccountConfig appConfig;
    /**
     * These fields are overwritten together by applyAppConfig, each falling back to its default
     * when the key is missing.
     */
    public String linkHost;
    public int mapProvider;
    public int quoteLengthMax;
    public int walletRequestFlags;
    /** How long (seconds) own messages in chats, and messages in private chats, can be deleted for both sides. */
    public int revokeTimeLimit;
    public int revokeTimePmLimit;
    /** Whether messages received in private chats can be deleted for both sides. */
    public boolean revokePmInbox;

    /**
     * Last exported contact token, kept even after it expires; getCachedContactToken hides expired
     * ones.
     */
    private TLRPC.TL_exportedContactToken cachedContactToken;
    private boolean loadingContactToken;
    /**
     * Callers waiting for the token request in flight; all are answered by one response.
     */
    private final ArrayList<Utilities.Callback<TLObject>> contactTokenCallbacks = new ArrayList<>();
    /**
     * Null until loadLinkedChats first succeeds.
     */
    private ArrayList<TLRPC.Chat> linkedChats;
    private final TopicsController topicsController;
    private final StoriesController storiesController;
    /**
     * An inner class, so it reads this controller's user and chat maps directly.
     */
    private final LinkResolver linkResolver = new LinkResolver();

    public static MessagesController getInstance(int num) {
        MessagesController local = instances[num];
        if (local == null) {
            synchronized (MessagesController.class) {
                local = instances[num];
                if (local == null) {
                    instances[num] = local = new MessagesController(num);
                }
            }
        }
        return local;
    }

    public MessagesController(int num) {
        super(num);
        // appConfig must exist before applyAppConfig runs below, since that method writes into it.
        appConfig = new AccountConfig();
        topicsController = new TopicsController(num);
        storiesController = new StoriesController(num);
        // With nothing saved, the null makes applyAppConfig use an empty object, so every field
        // starts at its default.
        String saved = getMainSettings(num).getString("appConfig", null);
        applyAppConfig(saved);
    }

    public static SharedPreferences getMainSettings(int account) {
        // Each account has its own preferences file, named mainconfig plus the account index, e.g.
        // mainconfig1 for account 1.
        return AppContext.applicationContext.getSharedPreferences("mainconfig" + account, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getGlobalMainSettings() {
        // The file without a suffix is shared by all accounts.
        return AppContext.applicationContext.getSharedPreferences("mainconfig", Context.MODE_PRIVATE);
    }

    // ---- app config

    /** Asks the server for the app config and keeps it (also in the account's settings). */
    public void loadAppConfig() {
        // The callback runs off the UI thread; errors and empty answers are ignored, so the
        // current values stay.
        getConnectionsManager().sendRequest(new TLRPC.TL_help_getAppConfig(), (response, error) -> {
            if (response instanceof TLRPC.TL_help_appConfig) {
                TLRPC.TL_dataJSON config = ((TLRPC.TL_help_appConfig) response).config;
                if (config != null && config.data != null) {
                    AndroidUtilities.runOnUIThread(() -> {
                        applyAppConfig(config.data);
                        // The raw JSON is saved after it was applied, so the constructor restores
                        // the same values next time.
                        getMainSettings(currentAccount).edit().putString("appConfig", config.data).apply();
                    });
                }
            }
        });
    }

    private void applyAppConfig(String json) {
        JSONObject object;
        try {
            // Malformed JSON is logged and replaced by an empty object, so every field below is
            // reset to its default rather than keeping the old value.
            object = json != null ? new JSONObject(json) : new JSONObject();
        } catch (Exception e) {
            FileLog.e(e);
            object = new JSONObject();
        }
        appConfig.apply(object);
        linkHost = object.optString("link_host", "link.example");
        mapProvider = object.optInt("map_provider", 2);
        quoteLengthMax = object.optInt("quote_length_max", 1024);
        walletRequestFlags = object.optInt("wallet_request_flags", 0);
        // Default 2 * 24 * 60 * 60 = 172800 seconds, two days.
        revokeTimeLimit = object.optInt("revoke_time_limit", 2 * 24 * 60 * 60);
        // Default Integer.MAX_VALUE, so without the key private-chat messages have no practical
        // time limit.
        revokeTimePmLimit = object.optInt("revoke_pm_time_limit", Integer.MAX_VALUE);
        revokePmInbox = object.optBoolean("revoke_pm_inbox", true);
    }

    /** True when the signed-in account is restricted by the server. */
    public boolean isRestricted() {
        TLRPC.User self = getUserConfig().getCurrentUser();
        return self != null && self.restricted;
    }

    // ---- users and chats

    public TLRPC.User getUser(Long id) {
        // The null check matters: ConcurrentHashMap.get throws on a null key.
        return id == null ? null : users.get(id);
    }

    public TLRPC.Chat getChat(Long id) {
        return id == null ? null : chats.get(id);
    }

    public TLRPC.EncryptedChat getEncryptedChat(Integer id) {
        return id == null ? null : encryptedChats.get(id);
    }

    public void putUsers(ArrayList<TLRPC.User> list, boolean fromCache) {
        if (list == null) {
            return;
        }
        for (TLRPC.User user : list) {
            putUser(user, fromCache);
        }
    }

    public void putUser(TLRPC.User user, boolean fromCache) {
        if (user == null) {
            return;
        }
        users.put(user.id, user);
        // The current user is replaced only when the object is flagged as self and its id matches
        // the signed-in account.
        if (user.self && user.id == getUserConfig().getClientUserId()) {
            getUserConfig().setCurrentUser(user);
        }
    }

    public void putChats(ArrayList<TLRPC.Chat> list, boolean fromCache) {
        if (list == null) {
            return;
        }
        for (TLRPC.Chat chat : list) {
            putChat(chat, fromCache);
        }
    }

    public void putChat(TLRPC.Chat chat, boolean fromCache) {
        if (chat != null) {
            // Replaces any earlier object with the same id.
            chats.put(chat.id, chat);
        }
    }

    public TLRPC.UserFull getUserFull(long userId) {
        return fullUsers.get(userId);
    }

    public TLRPC.ChatFull getChatFull(long chatId) {
        return fullChats.get(chatId);
    }

    public void putUserFull(TLRPC.UserFull full) {
        if (full != null) {
            fullUsers.put(full.id, full);
        }
    }

    public void putChatFull(TLRPC.ChatFull full) {
        if (full != null) {
            fullChats.put(full.id, full);
        }
    }

    /** The peer to name a dialog in requests: users by positive ids, chats by negative ones. */
    public TLRPC.InputPeer getInputPeer(long dialogId) {
        // Example: dialog 42 gives a user peer with user_id 42; dialog -77 gives channel_id 77 or
        // chat_id 77, depending on the cached chat.
        TLRPC.InputPeer peer;
        if (dialogId > 0) {
            // The own account is always sent as inputPeerSelf, with no id or hash.
            if (dialogId == getUserConfig().getClientUserId()) {
                return new TLRPC.TL_inputPeerSelf();
            }
            TLRPC.User user = getUser(dialogId);
            peer = new TLRPC.TL_inputPeerUser();
            peer.user_id = dialogId;
            // A user missing from the cache keeps the default access hash.
            if (user != null) {
                peer.access_hash = user.access_hash;
            }
        } else {
            TLRPC.Chat chat = getChat(-dialogId);
            if (ChatObject.isChannel(chat)) {
                peer = new TLRPC.TL_inputPeerChannel();
                peer.channel_id = -dialogId;
                peer.access_hash = chat.access_hash;
            } else {
                peer = new TLRPC.TL_inputPeerChat();
                peer.chat_id = -dialogId;
            }
        }
        return peer;
    }

    public TLRPC.InputUser getInputUser(TLRPC.User user) {
        if (user == null) {
            // A null user becomes inputUserEmpty rather than failing.
            return new TLRPC.TL_inputUserEmpty();
        }
        if (user.id == getUserConfig().getClientUserId()) {
            return new TLRPC.TL_inputUserSelf();
        }
        TLRPC.InputUser inputUser = new TLRPC.TL_inputUser();
        inputUser.user_id = user.id;
        inputUser.access_hash = user.access_hash;
        return inputUser;
    }

    public TLRPC.InputChannel getInputChannel(long chatId) {
        TLRPC.Chat chat = getChat(chatId);
        TLRPC.InputChannel channel = new TLRPC.TL_inputChannel();
        channel.channel_id = chatId;
        // An unknown chat keeps the default access hash; the id is set either way.
        if (chat != null) {
            channel.access_hash = chat.access_hash;
        }
        return channel;
    }

    // ---- full infos

    public void loadFullUser(TLRPC.User user, int classGuid, boolean force) {
        loadFullUser(user, classGuid, force, null);
    }

    /**
     * Asks the server for the user's full info (unless cached and not forced), keeps and stores
     * it, posts userInfoDidLoad (user id, full info, classGuid) and hands it to the callback on
     * the UI thread.
     */
    public void loadFullUser(TLRPC.User user, int classGuid, boolean force, Utilities.Callback<TLRPC.UserFull> callback) {
        // A null user is answered with null on the UI thread, so a callback still fires exactly
        // once.
        if (user == null) {
            if (callback != null) {
                AndroidUtilities.runOnUIThread(() -> callback.run(null));
            }
            return;
        }
        TLRPC.UserFull cached = fullUsers.get(user.id);
        // The cache answers without a request unless forced; the callback still runs later on the
        // UI thread, never inline.
        if (cached != null && !force) {
            if (callback != null) {
                AndroidUtilities.runOnUIThread(() -> callback.run(cached));
            }
            return;
        }
        // Duplicate suppression applies only to calls without a callback; a call with one always
        // sends and, because of the short-circuit, never sets the marker.
        if (callback == null && loadingFullUsers.putIfAbsent(user.id, true) != null) {
            return;
        }
        TLRPC.TL_users_getFullUser req = new TLRPC.TL_users_getFullUser();
        req.id = getInputUser(user);
        getConnectionsManager().sendRequest(req, (response, error) -> {
            // The marker is cleared first, on any outcome, so the next call can retry after a
            // failure.
            loadingFullUsers.remove(user.id);
            TLRPC.UserFull full = null;
            if (response instanceof TLRPC.TL_users_userFull) {
                TLRPC.TL_users_userFull res = (TLRPC.TL_users_userFull) response;
                putUsers(res.users, false);
                putChats(res.chats, false);
                full = res.full_user;
                putUserFull(full);
                // The full info is also written to storage before anyone is told.
                getMessagesStorage().updateUserInfo(full, false);
            }
            TLRPC.UserFull result = full;
            AndroidUtilities.runOnUIThread(() -> {
                // userInfoDidLoad is posted only on success; the callback runs either way, with
                // null after a failure.
                if (result != null) {
                    getNotificationCenter().postNotificationName(NotificationCenter.userInfoDidLoad, user.id, result, classGuid);
                }
                if (callback != null) {
                    callback.run(result);
                }
            });
        });
    }

    /**
     * Asks the server for the chat's full info (channels.getFullChannel for channels,
     * messages.getFullChat for basic groups), keeps and stores it and posts chatInfoDidLoad
     * (full info, classGuid, false, false).
     */
    public void loadFullChat(long chatId, int classGuid, boolean force) {
        // Grouped as (not forced and cached) or already loading, so even force waits for a running
        // request; putIfAbsent runs only when the first part is false, and marks the request that
        // is about to be sent.
        if (!force && fullChats.containsKey(chatId) || loadingFullChats.putIfAbsent(chatId, true) != null) {
            return;
        }
        TLObject req;
        TLRPC.Chat chat = getChat(chatId);
        // Channels and supergroups use channels.getFullChannel with their input channel; other
        // chats use messages.getFullChat with the bare id.
        if (ChatObject.isChannel(chat)) {
            TLRPC.TL_channels_getFullChannel request = new TLRPC.TL_channels_getFullChannel();
            request.channel = getInputChannel(chatId);
            req = request;
        } else {
            TLRPC.TL_messages_getFullChat request = new TLRPC.TL_messages_getFullChat();
            request.chat_id = chatId;
            req = request;
        }
        getConnectionsManager().sendRequest(req, (response, error) -> {
            loadingFullChats.remove(chatId);
            // Both requests are answered with messages.chatFull, so one branch handles either; on
            // failure the marker is cleared and nothing is posted.
            if (response instanceof TLRPC.TL_messages_chatFull) {
                TLRPC.TL_messages_chatFull res = (TLRPC.TL_messages_chatFull) response;
                putUsers(res.users, false);
                putChats(res.chats, false);
                putChatFull(res.full_chat);
                getMessagesStorage().updateChatInfo(res.full_chat, false);
                getNotificationCenter().postNotificationName(NotificationCenter.chatInfoDidLoad, res.full_chat, classGuid, false, false);
            }
        });
    }

    // ---- dialogs

    public ArrayList<TLRPC.Dialog> getAllDialogs() {
        return allDialogs;
    }

    /** Loads a page of the dialog list and keeps its dialogs, users and chats. */
    public void loadDialogs(int offset, int count) {
        if (loadingDialogs) {
            return;
        }
        loadingDialogs = true;
        TLRPC.TL_messages_getDialogs req = new TLRPC.TL_messages_getDialogs();
        // The page is chosen by offset_id alone, with an empty offset peer.
        req.offset_peer = new TLRPC.TL_inputPeerEmpty();
        req.offset_id = offset;
        req.limit = count;
        getConnectionsManager().sendRequest(req, (response, error) -> {
            if (response instanceof TLRPC.messages_Dialogs) {
                TLRPC.messages_Dialogs res = (TLRPC.messages_Dialogs) response;
                // Users and chats are put before the UI hop, so they can be found once
                // dialogsNeedReload is handled.
                putUsers(res.users, false);
                putChats(res.chats, false);
                AndroidUtilities.runOnUIThread(() -> {
                    loadingDialogs = false;
                    // Offset 0 replaces the list; any other offset appends, e.g. loadDialogs(0,
                    // 20) then loadDialogs(n, 20) gives up to 40 entries.
                    if (offset == 0) {
                        allDialogs.clear();
                    }
                    for (TLRPC.Dialog dialog : res.dialogs) {
                        // The dialog id is derived from the peer, so each entry carries a usable
                        // id.
                        dialog.id = DialogObject.getPeerDialogId(dialog.peer);
                        allDialogs.add(dialog);
                    }
                    getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
                });
            } else {
                // A failure only clears the flag, so the list stays as it was and the next call
                // can retry.
                AndroidUtilities.runOnUIThread(() -> loadingDialogs = false);
            }
        });
    }

    // ---- messages

    /**
     * Deletes messages of one dialog on the server (for both sides when forAll; mode 1 deletes
     * scheduled ones) and posts messagesDeleted (ids, channel id, scheduled). Messages of a secret
     * chat are only deleted here.
     */
    public void deleteMessages(ArrayList<Integer> ids, ArrayList<Long> randomIds, TLRPC.EncryptedChat encryptedChat, long dialogId, long topicId, boolean forAll, int mode) {
        // Null or empty ids do nothing, with no request and no notification.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        boolean scheduled = mode == 1;
        // Example: dialog -55 of a cached channel gives channel id 55; private chats, basic groups
        // and unknown chats give 0.
        long channelId = dialogId < 0 && ChatObject.isChannel(getChat(-dialogId)) ? -dialogId : 0;
        // A copy, so later changes to the caller's list touch neither the request nor the
        // notification.
        ArrayList<Integer> list = new ArrayList<>(ids);
        // Secret-chat messages get no server request; only the notification is posted.
        if (encryptedChat != null || DialogObject.isEncryptedDialog(dialogId)) {
            getNotificationCenter().postNotificationName(NotificationCenter.messagesDeleted, list, channelId, scheduled);
            return;
        }
        TLObject req;
        // Scheduled mode wins over the channel case; only the last branch sends revoke, and it
        // names no peer.
        if (scheduled) {
            TLRPC.TL_messages_deleteScheduledMessages request = new TLRPC.TL_messages_deleteScheduledMessages();
            request.peer = getInputPeer(dialogId);
            request.id = list;
            req = request;
        } else if (channelId != 0) {
            TLRPC.TL_channels_deleteMessages request = new TLRPC.TL_channels_deleteMessages();
            request.channel = getInputChannel(channelId);
            request.id = list;
            req = request;
        } else {
            TLRPC.TL_messages_deleteMessages request = new TLRPC.TL_messages_deleteMessages();
            request.revoke = forAll;
            request.id = list;
            req = request;
        }
        getConnectionsManager().sendRequest(req, (response, error) -> {
            // On error only a log line is written; messagesDeleted is not posted, so screens keep
            // showing the messages.
            if (error == null) {
                if (response instanceof TLRPC.Updates) {
                    processUpdates((TLRPC.Updates) response, false);
                }
                getNotificationCenter().postNotificationName(NotificationCenter.messagesDeleted, list, channelId, scheduled);
            } else {
                FileLog.e("delete messages: " + error.text);
            }
        });
    }

    /** Removes a message that never reached the server: it is only dropped here. */
    public void deleteUnsentMessage(long dialogId, long topicId, MessageObject message) {
        // No server request is sent; the message is dropped from screens through the notification,
        // flagged as scheduled when it was.
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(message.getId());
        long channelId = dialogId < 0 && ChatObject.isChannel(getChat(-dialogId)) ? -dialogId : 0;
        getNotificationCenter().postNotificationName(NotificationCenter.messagesDeleted, ids, channelId, message.scheduled);
    }

    /** Keeps the users and chats of an update batch and hands its updates to their controllers. */
    public void processUpdates(TLRPC.Updates updates, boolean fromQueue) {
        if (updates == null) {
            return;
        }
        // Users and chats are put on the calling thread, before the UI-thread work below reads
        // them.
        putUsers(updates.users, false);
        putChats(updates.chats, false);
        // The batch list and the single update field are merged into one list.
        ArrayList<TLRPC.Update> list = new ArrayList<>(updates.updates);
        if (updates.update != null) {
            list.add(updates.update);
        }
        AndroidUtilities.runOnUIThread(() -> {
            for (TLRPC.Update update : list) {
                // Of all update types, only pending join requests are handled here, and only by
                // the invite importer manager.
                if (update instanceof TL_update.TL_updatePendingJoinRequests) {
                    ChatInviteImporterManager.getInstance(currentAccount).processPendingJoinRequestsUpdate((TL_update.TL_updatePendingJoinRequests) update);
                }
            }
            // Screens are told to refresh chats only when the batch carried any.
            if (!updates.chats.isEmpty()) {
                getNotificationCenter().postNotificationName(NotificationCenter.updateInterfaces, UPDATE_MASK_CHAT);
            }
        });
    }

    // ---- links and contact tokens

    public LinkResolver getLinkResolver() {
        return linkResolver;
    }

    /** Turns a public username into a dialog id: known peers first, then the server. */
    public class LinkResolver {
        /** The callback gets the dialog id, or null when the name is not found (UI thread). */
        public void resolve(String username, Utilities.Callback<Long> callback) {
            // An empty name answers null without a lookup or request.
            if (TextUtils.isEmpty(username)) {
                AndroidUtilities.runOnUIThread(() -> callback.run(null));
                return;
            }
            // A linear, case-insensitive scan of every cached user, then every chat, so a user
            // match wins; chats answer with their negated id, e.g. 77 becomes -77.
            for (TLRPC.User user : users.values()) {
                if (username.equalsIgnoreCase(UserObject.getPublicUsername(user))) {
                    AndroidUtilities.runOnUIThread(() -> callback.run(user.id));
                    return;
                }
            }
            for (TLRPC.Chat chat : chats.values()) {
                if (username.equalsIgnoreCase(ChatObject.getPublicUsername(chat))) {
                    AndroidUtilities.runOnUIThread(() -> callback.run(-chat.id));
                    return;
                }
            }
            // Only names no cached peer carries go to the server; a failed lookup answers null.
            TLRPC.TL_contacts_resolveUsername req = new TLRPC.TL_contacts_resolveUsername();
            req.username = username;
            getConnectionsManager().sendRequest(req, (response, error) -> {
                Long dialogId = null;
                if (response instanceof TLRPC.TL_contacts_resolvedPeer) {
                    TLRPC.TL_contacts_resolvedPeer res = (TLRPC.TL_contacts_resolvedPeer) response;
                    putUsers(res.users, false);
                    putChats(res.chats, false);
                    dialogId = DialogObject.getPeerDialogId(res.peer);
                }
                Long result = dialogId;
                AndroidUtilities.runOnUIThread(() -> callback.run(result));
            });
        }
    }

    public TLRPC.TL_exportedContactToken getCachedContactToken() {
        TLRPC.TL_exportedContactToken token = cachedContactToken;
        // Example: a token expiring at 1000 is hidden once the server time reaches 1000, though it
        // stays cached.
        if (token != null && token.expires <= getConnectionsManager().getCurrentTime()) {
            return null;
        }
        return token;
    }

    /** Asks the server for a fresh link to add the own account as a contact; the callback gets it on the UI thread. */
    public void loadContactToken(Utilities.Callback<TLObject> callback) {
        // Queued before the in-flight check, so callers arriving mid-request are answered by the
        // same response; a null callback just starts a refresh.
        if (callback != null) {
            contactTokenCallbacks.add(callback);
        }
        if (loadingContactToken) {
            return;
        }
        loadingContactToken = true;
        getConnectionsManager().sendRequest(new TLRPC.TL_contacts_exportContactToken(), (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            loadingContactToken = false;
            if (response instanceof TLRPC.TL_exportedContactToken) {
                cachedContactToken = (TLRPC.TL_exportedContactToken) response;
            }
            // Copied and cleared before running, so a callback that asks again starts a new
            // request with a new list.
            ArrayList<Utilities.Callback<TLObject>> callbacks = new ArrayList<>(contactTokenCallbacks);
            contactTokenCallbacks.clear();
            for (Utilities.Callback<TLObject> c : callbacks) {
                // On failure every callback gets the previous cached token, which may be null or
                // expired.
                c.run(cachedContactToken);
            }
        }));
    }

    // ---- topics and stories

    public TopicsController getTopicsController() {
        return topicsController;
    }

    public StoriesController getStoriesController() {
        return storiesController;
    }

    /** The topic of a forum that had the latest message, or 0 when no topics are known. */
    public long getLatestTopicId(long chatId) {
        ArrayList<TLRPC.TL_forumTopic> topics = topicsController.getTopics(chatId);
        TLRPC.TL_forumTopic latest = null;
        if (topics != null) {
            for (TLRPC.TL_forumTopic topic : topics) {
                // The topic with the highest top_message wins; with ties the first one listed
                // stays, e.g. 40 and 95 give the topic at 95.
                if (latest == null || topic.top_message > latest.top_message) {
                    latest = topic;
                }
            }
        }
        return latest != null ? latest.id : 0;
    }

    // ---- chats: upgrade, linking and communities

    /**
     * Upgrades a basic group to a supergroup; the callback gets the new supergroup's id, or 0 when
     * the server refused (the reason is shown as a toast).
     */
    public void convertToMegaGroup(Context context, long chatId, BaseFragment fragment, Utilities.Callback<Long> callback) {
        TLRPC.TL_messages_migrateChat req = new TLRPC.TL_messages_migrateChat();
        req.chat_id = chatId;
        getConnectionsManager().sendRequest(req, (response, error) -> {
            long newChatId = 0;
            if (response instanceof TLRPC.Updates) {
                TLRPC.Updates updates = (TLRPC.Updates) response;
                processUpdates(updates, false);
                // The new supergroup is taken as the first channel among the answer's chats.
                for (TLRPC.Chat chat : updates.chats) {
                    if (ChatObject.isChannel(chat)) {
                        newChatId = chat.id;
                        break;
                    }
                }
            }
            // 0 when the request failed or the answer held no channel.
            long result = newChatId;
            AndroidUtilities.runOnUIThread(() -> {
                // The toast is shown only when the context is not a finishing activity.
                if (error != null && context != null && !(context instanceof Activity && ((Activity) context).isFinishing())) {
                    Toast.makeText(context, error.text, Toast.LENGTH_SHORT).show();
                }
                if (callback != null) {
                    callback.run(result);
                }
            });
        });
    }

    /** The chats linked to others (each with its linked peers in its full info), as last loaded. */
    public ArrayList<TLRPC.Chat> getLinkedChats() {
        return linkedChats;
    }

    public void loadLinkedChats(Utilities.Callback<ArrayList<TLRPC.Chat>> callback, int classGuid) {
        // On failure neither the field nor the callback is touched, so a caller waiting on it gets
        // no answer.
        getConnectionsManager().sendRequest(new TLRPC.TL_channels_getLinkedChats(), (response, error) -> {
            if (response instanceof TLRPC.messages_Chats) {
                ArrayList<TLRPC.Chat> list = ((TLRPC.messages_Chats) response).chats;
                putChats(list, false);
                AndroidUtilities.runOnUIThread(() -> {
                    linkedChats = list;
                    if (callback != null) {
                        callback.run(list);
                    }
                });
            }
        });
    }

    /** The chats the account administers, which it can add to a community. */
    public void loadAdminedChats(Utilities.Callback2<ArrayList<TLRPC.Chat>, TLRPC.TL_error> callback) {
        // The callback always runs on the UI thread, with a null list and the error on failure.
        getConnectionsManager().sendRequest(new TLRPC.TL_channels_getAdminedPublicChannels(), (response, error) -> {
            ArrayList<TLRPC.Chat> list = null;
            if (response instanceof TLRPC.messages_Chats) {
                list = ((TLRPC.messages_Chats) response).chats;
                putChats(list, false);
            }
            ArrayList<TLRPC.Chat> result = list;
            AndroidUtilities.runOnUIThread(() -> callback.run(result, error));
        });
    }

    /** Links the dialog to the chat an invite link names (or unlinks it). */
    public void linkChatByInvite(String link, long dialogId, boolean enabled, RequestDelegate callback) {
        TLRPC.TL_channels_linkChatByInvite req = new TLRPC.TL_channels_linkChatByInvite();
        req.link = link;
        req.peer = getInputPeer(dialogId);
        req.enabled = enabled;
        sendOnUi(req, callback);
    }

    /** Adds a supergroup or channel (its dialog id) to a community, or asks to join it with requestJoin. */
    public void addChatToCommunity(long dialogId, long communityId, boolean requestJoin, RequestDelegate callback) {
        TLRPC.TL_channels_addChatToCommunity req = new TLRPC.TL_channels_addChatToCommunity();
        req.community = getInputChannel(communityId);
        // The chat's dialog id is negated into a channel id, e.g. dialog -77 becomes channel 77.
        req.channel = getInputChannel(-dialogId);
        req.request_join = requestJoin;
        sendOnUi(req, callback);
    }

    /** Removes a linked chat or user (its dialog id) from a community. */
    public void removeChatFromCommunity(long dialogId, long communityId, RequestDelegate callback) {
        TLRPC.TL_channels_removeChatFromCommunity req = new TLRPC.TL_channels_removeChatFromCommunity();
        req.community = getInputChannel(communityId);
        // The peer comes from the dialog id, so a user can be named as well as a chat.
        req.peer = getInputPeer(dialogId);
        sendOnUi(req, callback);
    }

    /** Shows or hides a community's chats in the dialog list; kept on the chat and sent to the server. */
    public void setCommunityCollapsed(long chatId, boolean collapsed) {
        TLRPC.Chat chat = getChat(chatId);
        if (chat != null) {
            // The local flag is set at once, before the request, and stays as set whatever the
            // server answers.
            chat.collapsed_in_dialogs = collapsed;
        }
        TLRPC.TL_channels_toggleCollapsed req = new TLRPC.TL_channels_toggleCollapsed();
        req.channel = getInputChannel(chatId);
        req.collapsed = collapsed;
        getConnectionsManager().sendRequest(req, (response, error) -> {
            if (response instanceof TLRPC.Updates) {
                processUpdates((TLRPC.Updates) response, false);
            }
        });
    }

    /**
     * Update batches in the answer are processed first, then the callback gets the raw response
     * and error on the UI thread.
     */
    private void sendOnUi(TLObject req, RequestDelegate callback) {
        getConnectionsManager().sendRequest(req, (response, error) -> {
            if (response instanceof TLRPC.Updates) {
                processUpdates((TLRPC.Updates) response, false);
            }
            if (callback != null) {
                AndroidUtilities.runOnUIThread(() -> callback.run(response, error));
            }
        });
    }
}
