/*
 * Binds a ForumTopicsController, a topic row, an action, a topic index and a topic into an
 * IntConsumer, so that a later int can be handled without passing those values again. Each call to
 * accept forwards all five stored values, plus the int it receives, to
 * ForumTopicsController.handleTopicAction.
 */
package org.telegram.ui.Components;

import java.util.function.IntConsumer;

import org.telegram.tgnet.TLRPC;

import forum.ForumTopicAction;

public final class ForumTopicConsumer implements IntConsumer {
    public final ForumTopicsController host;
    public final ForumTopicsController.ForumTopicRow listener;
    public final ForumTopicAction action;
    public final int topicIndex;
    public final TLRPC.TL_forumTopic topic;

    /**
     * Stores the arguments as public final fields without checking them, so a null argument is
     * passed on to handleTopicAction unchanged.
     */
    public ForumTopicConsumer(ForumTopicsController forumTopicsController, ForumTopicsController.ForumTopicRow forumTopicRow, ForumTopicAction forumTopicAction, int i, TLRPC.TL_forumTopic tL_forumTopic) {
        this.host = forumTopicsController;
        this.listener = forumTopicRow;
        this.action = forumTopicAction;
        this.topicIndex = i;
        this.topic = tL_forumTopic;
    }

    @Override // java.util.function.IntConsumer
    public final void accept(int i) {
        ForumTopicsController.handleTopicAction(this.host, this.listener, this.action, this.topicIndex, this.topic, i);
    }

    /**
     * Delegates to IntConsumer's default andThen, which runs this consumer and then the given one.
     */
    public IntConsumer andThen(IntConsumer intConsumer) {
        return IntConsumer.super.andThen(intConsumer);
    }
}
