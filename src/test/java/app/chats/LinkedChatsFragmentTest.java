/*
 * Links chats into community 2400 through LinkedChatsFragment in three ways and checks the outcome
 * on the server. The chats are linked by an invite link, by tapping the community's row, and, for
 * basic group 3401, through an upgrade to a supergroup before linking. open presents the fragment
 * and waits for the community row before any tap, and list reads the fragment's private list by
 * reflection. linkedPeers re-fetches the community's full info on every call and is shared with
 * CommunityDetailsSheetTest. A last test delivers chat info to a fragment that sits in the stack
 * but has never been shown.
 */
package app.chats;

import static app.chats.ScreenTests.*;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.LaunchActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;

/** J49: a chat is linked into the community "Library Commons" (2400) by its link and by picking it. */
@RunWith(RobolectricTestRunner.class)
public class LinkedChatsFragmentTest {

    /**
     * Turns each linked peer into a dialog-style id: users stay positive, while chats and channels
     * are negated. For example, channel_id 2402 gives -2402. Every call sends a new request, so
     * polling it sees server changes.
     */
    static ArrayList<Long> linkedPeers(long communityId) {
        TLRPC.TL_channels_getFullChannel req = new TLRPC.TL_channels_getFullChannel();
        req.channel = MessagesController.getInstance(0).getInputChannel(communityId);
        TLRPC.TL_messages_chatFull full = rpc(req);
        ArrayList<Long> ids = new ArrayList<>();
        for (TLRPC.Peer peer : full.full_chat.linked_peers) {
            ids.add(peer.user_id != 0 ? peer.user_id : -(peer.chat_id != 0 ? peer.chat_id : peer.channel_id));
        }
        return ids;
    }

    /**
     * Waits until the community's row is listed, so callers can use its position straight away.
     */
    private static LinkedChatsFragment open(long dialogId) throws Exception {
        Bundle args = new Bundle();
        args.putLong("dialog_id", dialogId);
        LinkedChatsFragment fragment = new LinkedChatsFragment(args);
        LaunchActivity.instance.presentFragment(fragment);
        UniversalRecyclerView list = list(fragment);
        waitFor(() -> find(list, item -> item.object instanceof TLRPC.Chat && ((TLRPC.Chat) item.object).id == 2400) >= 0);
        return fragment;
    }

    /**
     * Reflection reaches the private listView field; renaming that field makes this throw
     * NoSuchFieldException.
     */
    static UniversalRecyclerView list(LinkedChatsFragment fragment) throws Exception {
        Field field = LinkedChatsFragment.class.getDeclaredField("listView");
        field.setAccessible(true);
        return (UniversalRecyclerView) field.get(fragment);
    }

    /**
     * Returns the row index of community 2400, or a negative value when it is not listed yet.
     */
    private static int communityRow(UniversalRecyclerView list) {
        return find(list, item -> item.object instanceof TLRPC.Chat && ((TLRPC.Chat) item.object).id == 2400);
    }

    @Test
    public void chatsAddedByLinkAndByPickShowInTheCommunity() throws Exception {
        start();
        UniversalRecyclerView list = list(open(-2402));
        // Row 1 opens a dialog with a text field. The invite link goes into it, and the "Link"
        // dialog that follows confirms the choice.
        tap(list, find(list, item -> item.id == 1), false);
        ((EditText) findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView())).setText("https://link.example/+LiBr4ry1");
        confirm();
        clickInLatestDialog("Link");
        waitFor(() -> linkedPeers(2400).contains(-2402L));
        assertTrue(linkedPeers(2400).contains(-2402L));

        UniversalRecyclerView picked = list(open(-2403));
        // Second route: tapping the community's row directly, with no link typed.
        tap(picked, communityRow(picked), false);
        clickInLatestDialog("Link");
        waitFor(() -> linkedPeers(2400).contains(-2403L));
        // the community's row shows its new number of chats once its full info comes back
        String count = linkedPeers(2400).size() + " chats";
        waitFor(() -> rowShows(picked, communityRow(picked), count));
        assertTrue(rowShows(picked, communityRow(picked), count));
    }

    /** A basic group is upgraded to a supergroup first; the supergroup is what joins the community. */
    @Test
    public void basicGroupIsUpgradedBeforeItIsLinked() throws Exception {
        start();
        UniversalRecyclerView list = list(open(-3401));
        tap(list, communityRow(list), false);
        clickInLatestDialog("Link");
        // The old basic group's deactivated flag is taken as the sign that the upgrade has
        // happened.
        waitFor(() -> MessagesController.getInstance(0).getChat(3401L).deactivated);
        TLRPC.Chat upgraded = null;
        // linkedPeers negates chat ids, so -id gives the chat id back. The upgraded chat's new id
        // is not known in advance, so it is found by title.
        for (long id : linkedPeers(2400)) {
            TLRPC.Chat chat = MessagesController.getInstance(0).getChat(-id);
            if (chat != null && "Poetry Circle".equals(chat.title)) {
                upgraded = chat;
            }
        }
        assertNotNull("the upgraded group is linked", upgraded);
        assertTrue(upgraded.megagroup);
        // The supergroup that joined must have an id other than the basic group's.
        assertNotEquals(3401, upgraded.id);
    }

    /** Chat info that arrives while the screen waits in the stack, not yet shown, is taken without a crash. */
    @Test
    public void chatInfoBeforeTheScreenIsShown() throws Exception {
        LaunchActivity activity = start();
        Bundle args = new Bundle();
        args.putLong("dialog_id", -2402);
        LinkedChatsFragment fragment = new LinkedChatsFragment(args);
        // The fragment is only added to the stack, never presented, so it has no view when the
        // chat info arrives.
        assertTrue(activity.getMainLayout().addFragmentToStack(fragment, 0));
        boolean[] loaded = {false};
        // This observer only records that the notification was posted. Reaching the assertion
        // without an exception is what shows the unshown fragment took the info.
        NotificationCenter.getInstance(0).addObserver((id, account, info) -> loaded[0] = true, NotificationCenter.chatInfoDidLoad);
        // Loads the community's full info, whose chatInfoDidLoad notification is posted while the
        // fragment is still unshown.
        MessagesController.getInstance(0).loadFullChat(2400, 0, true);
        waitFor(() -> loaded[0]);
        assertTrue(loaded[0]);
    }

    /**
     * Searches depth-first and returns the first EditText under root, or null if there is none.
     */
    static android.view.View findEditText(android.view.View root) {
        if (root instanceof EditText) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                android.view.View found = findEditText(((android.view.ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
