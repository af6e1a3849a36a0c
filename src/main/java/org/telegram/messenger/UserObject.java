package org.telegram.messenger;

import android.text.TextUtils;

import org.telegram.tgnet.TLRPC;

/** Questions about a user: its names and what kind of account it is. */
public class UserObject {

    public static boolean isDeleted(TLRPC.User user) {
        return user == null || user.deleted;
    }

    public static boolean isUserSelf(TLRPC.User user) {
        return user != null && user.self;
    }

    public static boolean isBot(TLRPC.User user) {
        return user != null && user.bot;
    }

    /** Deleted accounts can't be written to or picked. */
    public static boolean isUnavailable(TLRPC.User user) {
        return user == null || user.deleted;
    }

    /** True for the server's own accounts (service notifications, support), as the server marks them. */
    public static boolean isServiceAccount(long userId) {
        TLRPC.User user = MessagesController.getInstance(UserConfig.selectedAccount).getUser(userId);
        return user != null && user.support;
    }

    public static String getPublicUsername(TLRPC.User user) {
        return user == null || TextUtils.isEmpty(user.username) ? null : user.username;
    }

    /** First and last name, the phone number when both are empty, or the deleted-account name. */
    public static String getUserName(TLRPC.User user) {
        if (user == null || user.deleted) {
            return LocaleController.getString(R.string.HiddenName);
        }
        String name = formatName(user.first_name, user.last_name);
        if (name.isEmpty() && !TextUtils.isEmpty(user.phone)) {
            return "+" + user.phone;
        }
        return name.isEmpty() ? LocaleController.getString(R.string.HiddenName) : name;
    }

    private static String formatName(String first, String last) {
        first = first == null ? "" : first.trim();
        last = last == null ? "" : last.trim();
        if (first.isEmpty()) {
            return last;
        }
        return last.isEmpty() ? first : first + " " + last;
    }
}
