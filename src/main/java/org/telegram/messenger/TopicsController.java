/*
 * Caches forum topics per chat in a concurrent map; a cache miss in getTopics sends one
 * channels.getForumTopics request, and the reply fills the cache for later calls. The callback
 * posts no notification, so callers see the topics only by asking again.
 */
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/** The topics of forum supergroups, loaded from the server per chat. */
public class TopicsController extends BaseController {

    /**
     * Keyed by chat id; each list is the server's reply, stored whole and replaced on each new
     * load.
     */
    private final ConcurrentHashMap<Long, ArrayList<TLRPC.TL_forumTopic>> topicsByChat = new ConcurrentHashMap<>();
    /**
     * Chat ids with a request in flight, so repeated misses send only one request.
     */
    private final ConcurrentHashMap<Long, Boolean> loading = new ConcurrentHashMap<>();

    public TopicsController(int num) {
        super(num);
    }

    /** The forum's known topics, or null while they are not loaded (the first miss loads them). */
    public ArrayList<TLRPC.TL_forumTopic> getTopics(long chatId) {
        // The first call returns null and starts the load; findTopic reads the same cache but
        // never triggers a load.
        ArrayList<TLRPC.TL_forumTopic> topics = topicsByChat.get(chatId);
        if (topics == null) {
            loadTopics(chatId);
        }
        return topics;
    }

    public TLRPC.TL_forumTopic findTopic(long chatId, long topicId) {
        ArrayList<TLRPC.TL_forumTopic> topics = topicsByChat.get(chatId);
        if (topics != null) {
            for (TLRPC.TL_forumTopic topic : topics) {
                if (topic.id == topicId) {
                    return topic;
                }
            }
        }
        return null;
    }

    private void loadTopics(long chatId) {
        // putIfAbsent is atomic, so of two threads missing at once only one sends the request.
        if (loading.putIfAbsent(chatId, true) != null) {
            return;
        }
        TLRPC.TL_channels_getForumTopics req = new TLRPC.TL_channels_getForumTopics();
        req.channel = getMessagesController().getInputChannel(chatId);
        // Only the first 100 topics are requested.
        req.limit = 100;
        getConnectionsManager().sendRequest(req, (response, error) -> {
            // The flag is cleared on every outcome, so a failed load is retried on the next miss.
            loading.remove(chatId);
            if (response instanceof TLRPC.TL_messages_forumTopics) {
                TLRPC.TL_messages_forumTopics res = (TLRPC.TL_messages_forumTopics) response;
                getMessagesController().putUsers(res.users, false);
                getMessagesController().putChats(res.chats, false);
                topicsByChat.put(chatId, res.topics);
            }
        });
    }
}
