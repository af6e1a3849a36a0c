package org.telegram.messenger;

import android.text.TextUtils;

import org.telegram.tgnet.TLRPC;

/** Questions about a chat: its kind and what the account may do in it. */
public class ChatObject {

    /** Supergroups and channels (as opposed to basic groups). */
    public static boolean isChannel(TLRPC.Chat chat) {
        return chat != null && (chat.megagroup || chat.broadcast);
    }

    public static boolean isChannelAndNotMegaGroup(TLRPC.Chat chat) {
        return chat != null && chat.broadcast && !chat.megagroup;
    }

    public static boolean isForum(TLRPC.Chat chat) {
        return chat != null && chat.forum;
    }

    /** A forum the user reads as one message list rather than topic by topic. */
    public static boolean isForumViewAsMessages(TLRPC.Chat chat) {
        return isForum(chat) && chat.view_forum_as_messages;
    }

    public static boolean isInChat(TLRPC.Chat chat) {
        return chat != null && !chat.left && !chat.kicked;
    }

    public static boolean isPublic(TLRPC.Chat chat) {
        return getPublicUsername(chat) != null;
    }

    public static String getPublicUsername(TLRPC.Chat chat) {
        return chat == null || TextUtils.isEmpty(chat.username) ? null : chat.username;
    }

    public static boolean hasAdminRights(TLRPC.Chat chat) {
        return chat != null && (chat.creator || chat.admin_rights != null);
    }

    public static boolean canChangeChatInfo(TLRPC.Chat chat) {
        return chat != null && (chat.creator || chat.admin_rights != null && chat.admin_rights.change_info);
    }

    public static boolean canAddUsers(TLRPC.Chat chat) {
        return chat != null && (chat.creator || chat.admin_rights != null && chat.admin_rights.invite_users);
    }

    /** The chat's look (theme, share theme) belongs to whoever may change its info. */
    public static boolean canEditTheme(TLRPC.Chat chat) {
        return canChangeChatInfo(chat);
    }

    /** A chat leaves a community by its admins or by the community's admins. */
    public static boolean canRemoveFromCommunity(TLRPC.Chat chat, TLRPC.Chat community) {
        return hasAdminRights(community) || hasAdminRights(chat);
    }

    /** A bot leaves a community by the community's admins. */
    public static boolean canRemoveFromCommunity(TLRPC.User user, TLRPC.Chat community) {
        return user != null && hasAdminRights(community);
    }
}
