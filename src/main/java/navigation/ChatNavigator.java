package navigation;

import android.os.Bundle;

import org.telegram.messenger.MessagesStorage;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ChatFragment;

/**
 * Opens chats at a forum topic.
 */
public final class ChatNavigator {

    private ChatNavigator() {
    }

    /**
     * Makes a chat that is not presented yet show only the topic of key.
     */
    public static void setTopic(ChatFragment chat, MessagesStorage.TopicKey key) {
        if (chat != null && key != null) {
            chat.setTopicId(key.topicId);
        }
    }

    /**
     * Presents the forum topic of chat chatId on top of fragment; messageId (0 for none) is the
     * message the topic opens at.
     */
    public static void openTopic(BaseFragment fragment, long chatId, TLRPC.TL_forumTopic topic, int messageId) {
        if (fragment == null || topic == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putLong("chat_id", chatId);
        args.putLong("topic_id", topic.id);
        if (messageId != 0) {
            args.putInt("message_id", messageId);
        }
        fragment.presentFragment(new ChatFragment(args));
    }
}
