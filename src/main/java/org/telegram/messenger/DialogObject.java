package org.telegram.messenger;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

/**
 * Dialog ids: users by their positive id, chats by their negated id, secret chats by their chat id
 * with the secret-chat bit set.
 */
public class DialogObject {

    private static final long ENCRYPTED_DIALOG_BIT = 1L << 62;

    public static long getPeerDialogId(TLRPC.Peer peer) {
        if (peer == null) {
            return 0;
        }
        if (peer.user_id != 0) {
            return peer.user_id;
        }
        return peer.channel_id != 0 ? -peer.channel_id : -peer.chat_id;
    }

    public static boolean isEncryptedDialog(long dialogId) {
        return dialogId > 0 && (dialogId & ENCRYPTED_DIALOG_BIT) != 0;
    }

    public static int getEncryptedChatId(long dialogId) {
        return (int) dialogId;
    }

    public static boolean isUserDialog(long dialogId) {
        return dialogId > 0 && !isEncryptedDialog(dialogId);
    }

    public static boolean isChatDialog(long dialogId) {
        return dialogId < 0;
    }

    /** The name to show for a user or chat. */
    public static String getDialogTitle(TLObject peer) {
        if (peer instanceof TLRPC.User) {
            return UserObject.getUserName((TLRPC.User) peer);
        }
        if (peer instanceof TLRPC.Chat) {
            String title = ((TLRPC.Chat) peer).title;
            return title != null ? title : "";
        }
        return "";
    }
}
