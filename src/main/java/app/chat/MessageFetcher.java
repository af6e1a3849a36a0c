package app.chat;

import j6.p;

import java.util.ArrayList;

import k6.k_2;

import org.telegram.messenger.a_2;
import org.telegram.messenger.j00;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

public final class MessageFetcher {
    public static final MessageFetcher instance = new MessageFetcher();

    private MessageFetcher() {
    }

    public static final void fetchFullChannel(int accountNum, long channelId, j6.l_2 finish) {
        k_2.e(finish, "finish");
        if (channelId == 0) return;
        a_2 instances = a_2.i(accountNum);
        ConnectionsManager manager = instances.b();
        TLRPC.TL_channels_getFullChannel req = new TLRPC.TL_channels_getFullChannel();
        req.channel = instances.m().yc(channelId);
        manager.sendRequest(req, (response, error) -> deliverFullChannel(finish, response, error));
    }

    private static final void deliverFullChannel(j6.l_2 finish, TLObject response, TLRPC.TL_error error) {
        if (response != null) finish.a((TLRPC.TL_messages_chatFull) response);
    }

    public static final void searchAllMessages(int accountNum, TLRPC.InputPeer peer, TLRPC.InputPeer from, j6.l_2 step, j6.a_2 finish) {
        k_2.e(peer, "peer");
        k_2.e(from, "from");
        k_2.e(step, "step");
        k_2.e(finish, "finish");
        a_2 instances = a_2.i(accountNum);
        ConnectionsManager manager = instances.b();
        searchPage(peer, from, manager, finish, new ArrayList<>(), step, 0);
    }

    private static final void searchPage(TLRPC.InputPeer peer, TLRPC.InputPeer from, ConnectionsManager manager, j6.a_2 finish, ArrayList<TLRPC.Message> list, j6.l_2 step, int offsetId) {
        TLRPC.TL_messages_search req = new TLRPC.TL_messages_search();
        req.peer = peer;
        req.q = "";
        req.flags |= 1;
        req.from_id = from;
        req.filter = new TLRPC.TL_inputMessagesFilterEmpty();
        req.limit = 100;
        req.offset_id = offsetId;
        manager.sendRequest(req, (response, error) -> onSearchPage(finish, list, step, peer, from, manager, response, error));
    }

    private static final void onSearchPage(j6.a_2 finish, ArrayList<TLRPC.Message> list, j6.l_2 step, TLRPC.InputPeer peer, TLRPC.InputPeer from, ConnectionsManager manager, TLObject response, TLRPC.TL_error error) {
        TLRPC.messages_Messages res = response instanceof TLRPC.messages_Messages ? (TLRPC.messages_Messages) response : null;
        if (res == null) res = new TLRPC.TL_messages_messagesNotModified();
        if (res.messages.isEmpty()) {
            finish.b();
            return;
        }
        int lastId = res.messages.get(0).id;
        for (TLRPC.Message message : res.messages) {
            list.add(message);
            lastId = Math.min(lastId, message.id);
        }
        step.a(list);
        list.clear();
        searchPage(peer, from, manager, finish, list, step, lastId);
    }

    public static final void fetchMessages(int accountNum, ArrayList<j00> messages, p finish) {
        k_2.e(messages, "messages");
        k_2.e(finish, "finish");
        if (messages.isEmpty()) return;
        a_2 instances = a_2.i(accountNum);
        long channelId = messages.get(0).e1();
        ConnectionsManager manager = instances.b();
        if (channelId != 0) {
            TLRPC.TL_channels_getMessages req = new TLRPC.TL_channels_getMessages();
            req.channel = instances.m().yc(channelId);
            req.id = new ArrayList<Integer>(y5.n_2.m(messages, 10));
            for (j00 message : messages) {
                req.id.add(message.W2());
            }
            manager.sendRequest(req, (response, error) -> deliverChannelMessages(finish, response, error));
        } else {
            TLRPC.TL_messages_getMessages req = new TLRPC.TL_messages_getMessages();
            req.id = new ArrayList<Integer>(y5.n_2.m(messages, 10));
            for (j00 message : messages) {
                req.id.add(message.W2());
            }
            manager.sendRequest(req, (response, error) -> deliverMessages(finish, response, error));
        }
    }

    private static final void deliverChannelMessages(p finish, TLObject response, TLRPC.TL_error error) {
        TLRPC.messages_Messages res = response instanceof TLRPC.messages_Messages ? (TLRPC.messages_Messages) response : null;
        if (res == null) res = new TLRPC.TL_messages_messagesNotModified();
        finish.c(res.messages, error);
    }

    private static final void deliverMessages(p finish, TLObject response, TLRPC.TL_error error) {
        TLRPC.messages_Messages res = response instanceof TLRPC.messages_Messages ? (TLRPC.messages_Messages) response : null;
        if (res == null) res = new TLRPC.TL_messages_messagesNotModified();
        finish.c(res.messages, error);
    }
}
