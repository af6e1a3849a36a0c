package org.telegram.ui.Components;

import android.os.Bundle;

import org.telegram.messenger.MessageObject;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Cells.DialogCell;
import org.telegram.ui.ChatFragment;

/** Opening a chat from a preview of it (e.g. a found message). */
public final class ChatPreviewView {

    private ChatPreviewView() {
    }

    /** Told about a chat preview shown over a list. */
    public interface PreviewDelegate {
        /** How far the preview has opened (0..1). */
        void onPreviewProgress(float progress);

        /** A dialog row of the list was chosen for a preview. */
        void onOpenPreview(GlassRecyclerView listView, DialogCell cell);

        /** The preview was closed. */
        void finish();
    }

    /** The chat screen of the message's dialog, opened at that message. */
    public static BaseFragment createChatFragment(int account, MessageObject message) {
        long dialogId = message.getDialogId();
        Bundle args = new Bundle();
        if (dialogId > 0) {
            args.putLong("user_id", dialogId);
        } else {
            args.putLong("chat_id", -dialogId);
        }
        args.putInt("message_id", message.getId());
        ChatFragment fragment = new ChatFragment(args);
        fragment.setCurrentAccount(account);
        return fragment;
    }
}
