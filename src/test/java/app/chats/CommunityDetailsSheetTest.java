/*
 * Drives CommunityDetailsSheet for community 2400, reaching its private pages and lists by
 * reflection through ScreenTests.field. Results are checked by fresh server requests rather than
 * by the sheet's own state. The first test covers collapsing the community in the dialogs,
 * unlinking chat 2401 and approving the pending request for 2404. The second covers picking mode,
 * where a title search narrows three given chats and a tap returns the chosen one. The third
 * covers suggesting an own chat, which files a community request without linking anything.
 */
package app.chats;

import static app.chats.LinkedChatsFragmentTest.linkedPeers;
import static app.chats.ScreenTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.SearchField;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.LaunchActivity;

import java.util.ArrayList;

import rows.ProfileRowData;

/** J50: the sheet of the community "Library Commons" (2400). */
@RunWith(RobolectricTestRunner.class)
public class CommunityDetailsSheetTest {

    /**
     * Matches only rows whose object is a TLRPC.Chat with this id; a row with a null or other
     * object fails the instanceof check and gives false.
     */
    private static boolean isChat(UItem item, long id) {
        return item.object instanceof TLRPC.Chat && ((TLRPC.Chat) item.object).id == id;
    }

    /**
     * Request rows carry a ProfileRowData whose dialogId is the chat id negated; for chat 2404
     * that is -2404.
     */
    private static boolean isRequest(UItem item, long chatId) {
        return item.object instanceof ProfileRowData && ((ProfileRowData) item.object).dialogId == -chatId;
    }

    /**
     * Asks the server for the channel's full info and scans the chats it returns, so the flags
     * read come from the server's copy rather than the local cache. Returns null if the id is not
     * among them.
     */
    private static TLRPC.Chat serverChat(long id) {
        TLRPC.TL_channels_getFullChannel req = new TLRPC.TL_channels_getFullChannel();
        req.channel = MessagesController.getInstance(0).getInputChannel(id);
        TLRPC.TL_messages_chatFull full = rpc(req);
        for (TLRPC.Chat chat : full.chats) {
            if (chat.id == id) {
                return chat;
            }
        }
        return null;
    }

    /**
     * Clicks the parent of the matching text view, which is the row that holds it. A missing text
     * throws a NullPointerException here instead of failing an assertion.
     */
    private static void clickRowOf(View root, String text) {
        ((View) findText(root, text, true).getParent()).performClick();
    }

    @Test
    public void sheetListsCollapsesLeavesAndShowsThePendingRequest() {
        start();
        CommunityDetailsSheet sheet = new CommunityDetailsSheet(LaunchActivity.getLastFragment(), 2400);
        sheet.show();
        UniversalRecyclerView main = field(field(sheet, "mainPage"), "recyclerView");
        // The linked chat and row 100 arrive asynchronously, so both must be present before the
        // taps below use their positions.
        waitFor(() -> find(main, item -> isChat(item, 2401)) >= 0 && find(main, item -> item.id == 100) >= 0);
        assertTrue("a linked chat is listed", find(main, item -> isChat(item, 2401)) >= 0);

        tap(main, find(main, item -> item.id == 101), false);
        // Polls the server copy because the local chat object may not reflect the change yet.
        waitFor(() -> serverChat(2400).collapsed_in_dialogs);
        assertTrue(serverChat(2400).collapsed_in_dialogs);

        // This tap passes true for its last argument and must report success before the menu row
        // is clicked.
        assertTrue(tap(main, find(main, item -> isChat(item, 2401)), true));
        clickRowOf(sheet.getContainerView(), "BJ");
        confirm();
        // linkedPeers gives negated ids for chats and channels, so chat 2401 shows up as -2401.
        waitFor(() -> !linkedPeers(2400).contains(-2401L));
        assertFalse("the chat left the community", linkedPeers(2400).contains(-2401L));

        // the admin opens the pending requests: the chat suggested by Grace waits; approving it links it
        tap(main, find(main, item -> item.id == 100), false);
        UniversalRecyclerView requests = field(field(sheet, "invitePage"), "recyclerView");
        assertTrue(find(requests, item -> isRequest(item, 2404)) >= 0);
        clickRowOf(sheet.getContainerView(), "NJ");
        // Approval must both link chat 2404 and remove row 100 from the main list; waiting on both
        // keeps the later assertions from racing the reload.
        waitFor(() -> linkedPeers(2400).contains(-2404L) && find(main, item -> item.id == 100) < 0);
        assertTrue(linkedPeers(2400).contains(-2404L));
        assertEquals("no request left", -1, find(main, item -> item.id == 100));
    }

    /** Picking mode: the search narrows the chats by title and a tap hands the chat back. */
    @Test
    public void pickingModeSearchesAndReturnsTheChosenChat() {
        start();
        ArrayList<TLRPC.Chat> chats = new ArrayList<>();
        for (long id : new long[]{2401, 2402, 2403}) {
            chats.add(MessagesController.getInstance(0).getChat(id));
        }
        TLRPC.Chat[] chosen = {null};
        // The callback receives an Object and casts it to TLRPC.Chat, which is why chosen holds a
        // chat.
        CommunityDetailsSheet sheet = new CommunityDetailsSheet(LaunchActivity.getLastFragment(), 2400, chats, chat -> chosen[0] = (TLRPC.Chat) chat);
        sheet.show();
        SearchField search = field(sheet, "secondSearchBar");
        // Of the three chats passed in, only 2402 should survive this query, as checked just
        // below.
        search.searchEditText.setText("BOOK");
        UniversalRecyclerView filtered = field(sheet, "mainList");
        waitFor(() -> find(filtered, item -> isChat(item, 2402)) >= 0);
        assertEquals(-1, find(filtered, item -> isChat(item, 2401) || isChat(item, 2403)));
        tap(filtered, find(filtered, item -> isChat(item, 2402)), false);
        // assertSame checks that the callback received the very instance from the list passed in.
        assertSame(chats.get(1), chosen[0]);
    }

    /** Adding an own chat lists the chats the account runs; picking one files a request to the community. */
    @Test
    public void ownChatIsSuggestedToTheCommunity() {
        start();
        CommunityDetailsSheet sheet = new CommunityDetailsSheet(LaunchActivity.getLastFragment(), 2400);
        sheet.show();
        ((View) field(sheet, "loadingView")).performClick();
        UniversalRecyclerView own = field(field(sheet, "infoPage"), "recyclerView");
        waitFor(() -> find(own, item -> isChat(item, 2405)) >= 0);
        tap(own, find(own, item -> isChat(item, 2405)), false);
        clickInLatestDialog("Link");
        // One request object is built and re-sent on each poll; a limit of 20 is enough for the
        // community's few requests.
        TLRPC.TL_channels_getCommunityRequests req = new TLRPC.TL_channels_getCommunityRequests();
        req.community = MessagesController.getInstance(0).getInputChannel(2400);
        req.limit = 20;
        waitFor(() -> hasRequest(rpc(req), 2405));
        assertTrue("the community got the request", hasRequest(rpc(req), 2405));
        // Filing a request must leave the linked peers unchanged until an admin approves it.
        assertFalse("a request links nothing yet", linkedPeers(2400).contains(-2405L));
    }

    /**
     * Scans the returned requests for this chat id, and gives false when the list is empty.
     */
    private static boolean hasRequest(TLRPC.TL_channels_communityRequests res, long chatId) {
        for (TLRPC.TL_communityRequest request : res.requests) {
            if (request.chat_id == chatId) {
                return true;
            }
        }
        return false;
    }
}
