package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBarMenuSubItem;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ChatFragment;
import org.telegram.ui.LaunchActivity;

import java.util.ArrayList;
import java.util.List;

/** The chat tools that work on the stand-in server's chats (data/chat_tools.json). */
@RunWith(RobolectricTestRunner.class)
public class ChatToolsTest {

    /**
     * J38: after two confirmations, a user's history loses all but its pinned and service messages;
     * in a supergroup my messages go, in it and in the basic group it was migrated from; in a forum,
     * topic by topic, only mine.
     */
    @Test
    public void deleteMyMessagesAfterTwoConfirmations() throws Exception {
        LaunchActivity activity = TestApp.start();
        MessageDeleter.deleteUserMessagesConfirm(0, 1101, activity);
        TestApp.confirm();
        TestApp.confirm();
        TestApp.waitFor(() -> TestApp.ids(1101).equals("[104, 103]"));
        assertEquals("[104, 103]", TestApp.ids(1101));

        MessageDeleter.deleteChatMessagesConfirm(0, -2101, activity);
        TestApp.confirm();
        TestApp.confirm();
        TestApp.waitFor(() -> TestApp.ids(-3101).equals("[106]"));
        assertEquals("[5, 2]", TestApp.ids(-2101));
        assertEquals("[106]", TestApp.ids(-3101));

        MessageDeleter.deleteGroupMessagesConfirm(0, -2102, activity);
        TestApp.confirm();
        TestApp.confirm();
        TestApp.waitFor(() -> TestApp.ids(-2102).equals("[7, 5]"));
        assertEquals("[7, 5]", TestApp.ids(-2102));
    }

    /** J38: the messages deleted are those of the account acting, when another account is selected. */
    @Test
    public void deleteMyMessagesOfTheActingAccount() throws Exception {
        LaunchActivity activity = TestApp.start();
        TLRPC.User other = new TLRPC.User();
        other.id = 1102;
        other.first_name = "Quill";
        UserConfig.getInstance(3).setCurrentUser(other);
        UserConfig.selectedAccount = 3;
        try {
            MessageDeleter.deleteChatMessagesConfirm(0, -2101, activity);
            TestApp.confirm();
            TestApp.confirm();
            TestApp.waitFor(() -> TestApp.ids(-2101).equals("[5, 2]"));
            assertEquals("[5, 2]", TestApp.ids(-2101));
        } finally {
            UserConfig.selectedAccount = 0;
            UserConfig.getInstance(3).setCurrentUser(null);
        }
    }

    /** J39: full channel, messages by id (channel and not) and a paged search, as the stand-in has them. */
    @Test
    public void messageFetcherGetsWhatTheServerHas() throws Exception {
        TestApp.start();
        TLRPC.TL_messages_chatFull[] full = {null};
        MessageFetcher.fetchFullChannel(0, 2101, chatFull -> {
            full[0] = chatFull;
            return kotlin.Unit.INSTANCE;
        });
        ArrayList<String> texts = new ArrayList<>();
        for (TLRPC.Message m : new TLRPC.Message[]{TestApp.history(-2106).get(0), TestApp.history(1102).get(TestApp.history(1102).size() - 1)}) {
            ArrayList<MessageObject> picked = new ArrayList<>();
            picked.add(new MessageObject(0, m));
            MessageFetcher.fetchMessages(0, picked, (messages, error) -> {
                for (Object got : (ArrayList<?>) messages) {
                    texts.add(((TLRPC.Message) got).message);
                }
                return kotlin.Unit.INSTANCE;
            });
        }
        ArrayList<Integer> found = new ArrayList<>();
        boolean[] finished = {false};
        MessageFetcher.searchAllMessages(0, MessagesController.getInstance(0).getInputPeer(1102), new TLRPC.TL_inputPeerEmpty(), page -> {
            for (TLRPC.Message m : page) {
                found.add(m.id);
            }
            return kotlin.Unit.INSTANCE;
        }, () -> {
            finished[0] = true;
            return kotlin.Unit.INSTANCE;
        });
        TestApp.waitFor(() -> full[0] != null && texts.size() == 2 && finished[0]);
        assertEquals(3101, full[0].full_chat.migrated_from_chat_id);
        assertTrue(texts.contains("Parcel C") && texts.contains("Send me the parcels"));
        assertTrue(found.contains(108));
    }

    /**
     * J40: with "delete originals" ticked, the kept messages are deleted once every forwarded copy
     * has reached the server; a send error stops the wait and nothing is deleted.
     */
    @Test
    public void forwardAndDeleteMovesTheMessages() throws Exception {
        LaunchActivity activity = TestApp.start();
        ArrayList<MessageObject> picked = new ArrayList<>();
        for (TLRPC.Message m : TestApp.history(-2106)) {
            picked.add(new MessageObject(0, m));
        }
        ForwardDialogs forward = new ForwardDialogs(0, picked, null);
        ViewGroup content = activity.findViewById(android.R.id.content);
        forward.showMenu(content, null, content);
        assertFalse(forward.canSend());
        ActionBarMenuSubItem deleteOriginals = (ActionBarMenuSubItem) TestApp.findText(content, LocaleController.getString(R.string.pn1)).getParent();
        deleteOriginals.performClick();
        assertTrue(forward.canSend());

        int[] deleted = {0};
        forward.sendWhenReady(list(1102L), 2, count -> deleted[0] = count);
        NotificationCenter.getInstance(0).postNotificationName(NotificationCenter.messageSendError, 1);
        received(1102L);
        received(1102L);
        TestApp.settle();
        assertEquals(0, deleted[0]);
        assertEquals("[3, 2, 1]", TestApp.ids(-2106));

        forward.sendWhenReady(list(1102L), 2, count -> deleted[0] = count);
        // The forward itself (the app's forward screen and its sending, not in this tree): the
        // copies go to the server, and each one that arrives is announced.
        TLRPC.TL_messages_forwardMessages req = new TLRPC.TL_messages_forwardMessages();
        req.from_peer = MessagesController.getInstance(0).getInputPeer(-2106);
        req.to_peer = MessagesController.getInstance(0).getInputPeer(1102);
        req.silent = forward.isSilent();
        for (int i = picked.size() - 1; i >= 0; i--) {
            MessageObject m = picked.get(i);
            if (m.isOut()) {
                req.id.add(m.getId());
                req.random_id.add((long) m.getId() * 7919);
            }
        }
        ConnectionsManager.getInstance(0).sendRequest(req, (response, error) -> {
            for (TLRPC.Update update : ((TLRPC.Updates) response).updates) {
                if (update instanceof TLRPC.TL_updateNewMessage) {
                    AndroidUtilities.runOnUIThread(() -> received(1102L));
                }
            }
        });
        TestApp.waitFor(() -> deleted[0] == 2);
        assertEquals(2, deleted[0]);
        TestApp.settle();
        assertEquals("[3]", TestApp.ids(-2106));
        List<TLRPC.Message> target = TestApp.history(1102);
        assertEquals("Parcel B", target.get(0).message);
        assertEquals("Parcel A", target.get(1).message);
        assertTrue(target.get(0).out && target.get(0).fwd_from != null);
        assertEquals(108, target.get(2).id);
    }

    private static ArrayList<Long> list(long id) {
        ArrayList<Long> list = new ArrayList<>();
        list.add(id);
        return list;
    }

    /** What the sending layer posts when a message reached the server (args[3]: dialog, args[6]: scheduled). */
    private static void received(long dialogId) {
        NotificationCenter.getInstance(0).postNotificationName(NotificationCenter.messageReceivedByServer, 0, 0, null, dialogId, 0L, 0, false);
    }

    /** J41: a tag opens the one chat whose title carries it; none or several are told in a bulletin, no tag lists them all. */
    @Test
    public void hashtagOpensTheOneMatchingChat() throws Exception {
        LaunchActivity activity = TestApp.start();
        BaseFragment dialogs = LaunchActivity.getLastFragment();

        assertTrue(GotoHashtag.goToHashtag(0, " #Gears ", null));
        TestApp.settle();
        BaseFragment opened = LaunchActivity.getLastFragment();
        assertTrue(opened instanceof ChatFragment);
        assertEquals(-2103, ((ChatFragment) opened).getDialogId());
        opened.finishFragment();
        TestApp.waitFor(() -> LaunchActivity.getLastFragment() == dialogs);

        assertFalse(GotoHashtag.goToHashtag(0, "plant", null));
        assertNotNull(TestApp.findText(activity.getWindow().getDecorView(), "#plant matches several chats: channel, supergroup"));
        assertFalse(GotoHashtag.goToHashtag(0, "lathe", "forum"));
        assertNotNull(TestApp.findText(activity.getWindow().getDecorView(), "No chat tagged #lathe (forum)"));
        assertTrue(LaunchActivity.getLastFragment() == dialogs);
        assertFalse(GotoHashtag.goToHashtag(0, null, " "));
        assertNotNull(TestApp.findText(activity.getWindow().getDecorView(), "#gears: supergroup; #plant: channel, supergroup; #night: supergroup"));

        assertTrue(GotoHashtag.goToHashtag(0, "PLANT", "channel"));
        TestApp.settle();
        assertEquals(-2104, ((ChatFragment) LaunchActivity.getLastFragment()).getDialogId());
    }
}
