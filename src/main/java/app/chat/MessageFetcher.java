/*
 * Wraps three Telegram API calls made through an account's ConnectionsManager: fetching full
 * channel info, fetching messages by id, and a paged search of every message a given sender posted
 * in a peer. The search pages backwards from the newest message, sending each page to a step
 * callback before requesting the next page from inside the response handler. Results are handed on
 * as the response's message list, and failed or unexpected responses are replaced by a
 * not-modified result.
 */
package app.chat;

import kotlin.jvm.functions.Function2;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

import org.telegram.messenger.AccountInstances;
import org.telegram.messenger.MessageObject;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

public final class MessageFetcher {
    public static final MessageFetcher instance = new MessageFetcher();

    private MessageFetcher() {
    }

    public static final void fetchFullChannel(int accountNum, long channelId, kotlin.jvm.functions.Function1<? super TLRPC.TL_messages_chatFull, kotlin.Unit> finish) {
        Intrinsics.checkNotNullParameter(finish, "finish");
        // A zero channel id returns without sending anything and without calling finish.
        if (channelId == 0) return;
        AccountInstances instances = AccountInstances.getInstance(accountNum);
        ConnectionsManager manager = instances.getConnectionsManager();
        TLRPC.TL_channels_getFullChannel req = new TLRPC.TL_channels_getFullChannel();
        req.channel = instances.getMessagesController().getInputChannel(channelId);
        manager.sendRequest(req, (response, error) -> deliverFullChannel(finish, response, error));
    }

    private static final void deliverFullChannel(kotlin.jvm.functions.Function1 finish, TLObject response, TLRPC.TL_error error) {
        // finish is called only for a non-null response, so on error the caller is never notified.
        if (response != null) finish.invoke((TLRPC.TL_messages_chatFull) response);
    }

    public static final void searchAllMessages(int accountNum, TLRPC.InputPeer peer, TLRPC.InputPeer from, kotlin.jvm.functions.Function1<? super ArrayList<TLRPC.Message>, kotlin.Unit> step, kotlin.jvm.functions.Function0<kotlin.Unit> finish) {
        Intrinsics.checkNotNullParameter(peer, "peer");
        Intrinsics.checkNotNullParameter(from, "from");
        Intrinsics.checkNotNullParameter(step, "step");
        Intrinsics.checkNotNullParameter(finish, "finish");
        AccountInstances instances = AccountInstances.getInstance(accountNum);
        ConnectionsManager manager = instances.getConnectionsManager();
        // Offset 0 starts the search from the newest message; one list is reused for every page.
        searchPage(peer, from, manager, finish, new ArrayList<>(), step, 0);
    }

    private static final void searchPage(TLRPC.InputPeer peer, TLRPC.InputPeer from, ConnectionsManager manager, kotlin.jvm.functions.Function0 finish, ArrayList<TLRPC.Message> list, kotlin.jvm.functions.Function1 step, int offsetId) {
        TLRPC.TL_messages_search req = new TLRPC.TL_messages_search();
        req.peer = peer;
        req.q = "";
        // Sets bit 0 of flags, which marks from_id as present so the search is limited to that
        // sender.
        req.flags |= 1;
        req.from_id = from;
        req.filter = new TLRPC.TL_inputMessagesFilterEmpty();
        // Pages are capped at 100 messages, and each new request waits for the previous response.
        req.limit = 100;
        req.offset_id = offsetId;
        manager.sendRequest(req, (response, error) -> onSearchPage(finish, list, step, peer, from, manager, response, error));
    }

    private static final void onSearchPage(kotlin.jvm.functions.Function0 finish, ArrayList<TLRPC.Message> list, kotlin.jvm.functions.Function1 step, TLRPC.InputPeer peer, TLRPC.InputPeer from, ConnectionsManager manager, TLObject response, TLRPC.TL_error error) {
        TLRPC.messages_Messages res = response instanceof TLRPC.messages_Messages ? (TLRPC.messages_Messages) response : null;
        // A null, error or unexpected response becomes a not-modified result, and an empty message
        // list is what ends the search.
        if (res == null) res = new TLRPC.TL_messages_messagesNotModified();
        if (res.messages.isEmpty()) {
            finish.invoke();
            return;
        }
        // The smallest id on the page becomes the next offset_id, e.g. ids 500 down to 401 make
        // the next page start below 401.
        int lastId = res.messages.get(0).id;
        for (TLRPC.Message message : res.messages) {
            list.add(message);
            lastId = Math.min(lastId, message.id);
        }
        // The same list is cleared right after step returns, so step must copy anything it keeps.
        step.invoke(list);
        list.clear();
        // Paging continues from the response handler rather than a loop, so each page is requested
        // only after the previous one has been handled.
        searchPage(peer, from, manager, finish, list, step, lastId);
    }

    public static final void fetchMessages(int accountNum, ArrayList<MessageObject> messages, Function2 finish) {
        Intrinsics.checkNotNullParameter(messages, "messages");
        Intrinsics.checkNotNullParameter(finish, "finish");
        // An empty input returns without calling finish.
        if (messages.isEmpty()) return;
        AccountInstances instances = AccountInstances.getInstance(accountNum);
        // The first message's channel decides the request type for the whole batch, so all
        // messages are assumed to share that chat.
        long channelId = messages.get(0).getChannelId();
        ConnectionsManager manager = instances.getConnectionsManager();
        if (channelId != 0) {
            TLRPC.TL_channels_getMessages req = new TLRPC.TL_channels_getMessages();
            req.channel = instances.getMessagesController().getInputChannel(channelId);
            // The id list is sized to the number of messages and holds each message's real id in
            // input order.
            req.id = new ArrayList<Integer>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(messages, 10));
            for (MessageObject message : messages) {
                req.id.add(message.getRealId());
            }
            manager.sendRequest(req, (response, error) -> deliverChannelMessages(finish, response, error));
        } else {
            TLRPC.TL_messages_getMessages req = new TLRPC.TL_messages_getMessages();
            req.id = new ArrayList<Integer>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(messages, 10));
            for (MessageObject message : messages) {
                req.id.add(message.getRealId());
            }
            manager.sendRequest(req, (response, error) -> deliverMessages(finish, response, error));
        }
    }

    private static final void deliverChannelMessages(Function2 finish, TLObject response, TLRPC.TL_error error) {
        TLRPC.messages_Messages res = response instanceof TLRPC.messages_Messages ? (TLRPC.messages_Messages) response : null;
        if (res == null) res = new TLRPC.TL_messages_messagesNotModified();
        // finish receives the message list together with the error, which is null on success; on
        // failure the list comes from the not-modified substitute.
        finish.invoke(res.messages, error);
    }

    private static final void deliverMessages(Function2 finish, TLObject response, TLRPC.TL_error error) {
        TLRPC.messages_Messages res = response instanceof TLRPC.messages_Messages ? (TLRPC.messages_Messages) response : null;
        if (res == null) res = new TLRPC.TL_messages_messagesNotModified();
        // Same handling as deliverChannelMessages, used for requests that are not in a channel.
        finish.invoke(res.messages, error);
    }
}
