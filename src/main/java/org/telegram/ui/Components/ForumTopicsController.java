package org.telegram.ui.Components;

import org.telegram.tgnet.TLRPC;

import forum.ForumTopicAction;

/** Routes actions picked for forum topics (in menus of a topics list) to the row they came from. */
public class ForumTopicsController {

    /** A topics-list row that takes the actions picked for its topic. */
    public interface ForumTopicRow {
        void onTopicAction(ForumTopicAction action, int topicIndex, TLRPC.TL_forumTopic topic, int value);
    }

    /** Hands the action, with the topic and the picked value, to its row. */
    public static void handleTopicAction(ForumTopicsController controller, ForumTopicRow row, ForumTopicAction action, int topicIndex, TLRPC.TL_forumTopic topic, int value) {
        if (row != null) {
            row.onTopicAction(action, topicIndex, topic, value);
        }
    }
}
