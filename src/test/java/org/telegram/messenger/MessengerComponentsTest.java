/*
 * Exercises four messenger components on a fully started LaunchActivity: paging and update
 * handling of join requests, screen on/off broadcasts, smoothing in TransferSpeedMeter, and
 * RichQuote selection over a rich message laid out in a ChatMessageCell. The join-request test
 * drives ChatInviteImporterManager through the load helper, then feeds an update to
 * MessagesController and checks the shared ChatFull object and the manager's cache. The screen
 * test reads ApiServer's state by reflection. The speed test moves the shadowed system clock so
 * that samples fall inside or outside the one-minute window. All network answers come from
 * ApiServer, and waitFor keeps the main looper running while they arrive.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.LongSparseArray;
import android.view.View;

import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_iv;
import org.telegram.tgnet.tl.TL_update;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.LaunchActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import apistub.ApiServer;

/** J54 join requests, J55 screen state, J56 transfer speed, J57 rich quotes, on the started app. */
@RunWith(RobolectricTestRunner.class)
public class MessengerComponentsTest {

    /**
     * The same number serves as the chat id for lookups and as the channel_id of the update's
     * peer, so both must name the one chat.
     */
    private static final long CHAT = 2201; // stubs/apistub/data/msg_components.json: 32 join requests

    /**
     * Polls the condition and idles the main looper between checks, so callbacks posted to the UI
     * thread run; after 20 s of wall time it fails the test through the assertion instead of
     * returning.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Idling runs the posted work that delivers responses; the short sleep gives
            // background threads time to produce the next one.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * Fetches one page of join requests for CHAT: query filters by name (null for all), and last
     * is the final importer of the previous page (null for the first page). It blocks until the
     * callback stores a response, then merges the page's users into users so that later pages can
     * resolve them; a response of any other type fails with ClassCastException.
     */
    private static TLRPC.TL_messages_chatInviteImporters load(String query, TLRPC.TL_chatInviteImporter last, LongSparseArray<TLRPC.User> users) throws InterruptedException {
        AtomicReference<TLObject> answer = new AtomicReference<>();
        ChatInviteImporterManager.getInstance(0).loadImporters(CHAT, query, last, users, (response, error) -> {
            assertNull(error);
            answer.set(response);
        });
        waitFor(() -> answer.get() != null);
        TLRPC.TL_messages_chatInviteImporters page = (TLRPC.TL_messages_chatInviteImporters) answer.get();
        for (TLRPC.User user : page.users) {
            users.put(user.id, user);
        }
        return page;
    }

    @Test
    public void joinRequestsPageInAndAnUpdateRefreshesTheCounters() throws Exception {
        // Full activity setup signs in and loads chats; the wait ensures CHAT is known before the
        // manager is queried.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        MessagesController messages = MessagesController.getInstance(0);
        waitFor(() -> messages.getChat(CHAT) != null);
        ChatInviteImporterManager manager = ChatInviteImporterManager.getInstance(0);

        LongSparseArray<TLRPC.User> users = new LongSparseArray<>();
        TLRPC.TL_messages_chatInviteImporters first = load(null, null, users);
        // 32 requests exist but a page holds 30, so the second page must carry the remaining 2.
        assertEquals(32, first.count);
        assertEquals(30, first.importers.size());
        assertEquals(1232, first.importers.get(0).user_id); // newest first
        // The first unfiltered page is what the manager keeps as its cache for the chat.
        assertEquals(first, manager.getCachedImporters(CHAT));
        // Paging from the 30th importer returns the last 2, and 30 + 2 = 32 accounts for every
        // request.
        TLRPC.TL_messages_chatInviteImporters second = load(null, first.importers.get(29), users);
        assertEquals(2, second.importers.size());
        HashSet<Long> seen = new HashSet<>();
        for (TLRPC.TL_chatInviteImporter importer : first.importers) seen.add(importer.user_id);
        // HashSet.add returns false for a duplicate, so any user on both pages fails here.
        for (TLRPC.TL_chatInviteImporter importer : second.importers) assertTrue(seen.add(importer.user_id));
        assertEquals(32, seen.size());
        // a search page isn't cached over the first page
        TLRPC.TL_messages_chatInviteImporters found = load("zoe", null, new LongSparseArray<>());
        assertEquals(1, found.importers.size());
        assertEquals(1226, found.importers.get(0).user_id);
        assertEquals(first, manager.getCachedImporters(CHAT));

        messages.loadFullChat(CHAT, 0, true);
        waitFor(() -> messages.getChatFull(CHAT) != null);
        TLRPC.ChatFull full = messages.getChatFull(CHAT);
        // The chat's full info reports the same pending count as the importer list.
        assertEquals(32, full.requests_pending);

        // Collects the arguments of every chatInfoDidLoad post so the test can wait for the
        // update's effect.
        ArrayList<Object[]> posted = new ArrayList<>();
        NotificationCenter.NotificationCenterDelegate observer = (id, account, args) -> posted.add(args);
        NotificationCenter.getInstance(0).addObserver(observer, NotificationCenter.chatInfoDidLoad);
        // An update as the server would send it after one request is handled: 31 pending, with
        // user 1231 as the most recent requester.
        TL_update.TL_updatePendingJoinRequests update = new TL_update.TL_updatePendingJoinRequests();
        update.peer = new TLRPC.TL_peerChannel();
        update.peer.channel_id = CHAT;
        update.requests_pending = 31;
        update.recent_requesters.add(1231L);
        TLRPC.TL_updates updates = new TLRPC.TL_updates();
        updates.updates.add(update);
        messages.processUpdates(updates, false);
        waitFor(() -> !posted.isEmpty());
        // Removed before the assertions so that a failing assertion does not leave the observer
        // registered.
        NotificationCenter.getInstance(0).removeObserver(observer, NotificationCenter.chatInfoDidLoad);
        // The update changes the existing ChatFull in place and posts that same object as the
        // first argument.
        assertEquals(full, posted.get(0)[0]);
        assertEquals(31, full.requests_pending);
        assertEquals(1231L, (long) full.recent_requesters.get(0));
        assertTrue((full.flags & 131072) != 0);
        // After the update the cached page is dropped, so the next load fetches fresh data.
        assertNull(manager.getCachedImporters(CHAT));
    }

    @Test
    public void screenOffPausesTheConnectionAndScreenOnResumesIt() throws Exception {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        int[] changes = {0};
        NotificationCenter.NotificationCenterDelegate observer = (id, account, args) -> changes[0]++;
        // Counts screenStateChanged posts on the global center; each broadcast should produce
        // exactly one.
        NotificationCenter.getGlobalInstance().addObserver(observer, NotificationCenter.screenStateChanged);
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Comparing with Boolean.TRUE treats a null field (no status sent yet) as not done, so the
        // wait covers both the broadcast and the request that reaches ApiServer.
        waitFor(() -> changes[0] == 1 && serverSeesOffline() == Boolean.TRUE);
        assertFalse(AppContext.screenOn);
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitFor(() -> changes[0] == 2 && serverSeesOffline() == Boolean.FALSE);
        assertTrue(AppContext.screenOn);
        NotificationCenter.getGlobalInstance().removeObserver(observer, NotificationCenter.screenStateChanged);
    }

    /** The online state the API server stand-in keeps for the signed-in user (account.updateStatus). */
    private static Boolean serverSeesOffline() {
        try {
            // Reads the private selfOffline field of ApiServer's state; any reflection failure
            // becomes an AssertionError so the test fails instead of silently passing.
            java.lang.reflect.Field field = ApiServer.getInstance().state.getClass().getDeclaredField("selfOffline");
            field.setAccessible(true);
            return (Boolean) field.get(ApiServer.getInstance().state);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void transferSpeedIsTheSmoothedRateOfRecentSamples() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Moving 61 s ahead pushes every sample taken during startup out of the one-minute window.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        // no sample in the last minute: the network's bandwidth estimate, in bytes per second
        assertEquals(DefaultBandwidthMeter.getSingletonInstance(activity).getBitrateEstimate() / 8, TransferSpeedMeter.getSpeed());

        // 1,500,000 bytes in 500 ms is 3,000,000 bytes per second; with no recent average this
        // rate is taken as it is.
        TransferSpeedMeter.addSample(1_500_000, 500);
        assertEquals(3_000_000, TransferSpeedMeter.getSpeed());
        // 3,000,000 counts as high speed and 2,400,000 does not, so the threshold lies between
        // them.
        assertTrue(TransferSpeedMeter.isHighSpeed());
        // A sample with zero bytes or zero duration must leave the average alone; otherwise the
        // smoothed value below would not be 2,400,000.
        TransferSpeedMeter.addSample(0, 10);
        TransferSpeedMeter.addSample(10, 0);
        // 30 s is still within the minute, so the next sample is blended with the earlier average.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        TransferSpeedMeter.addSample(1_000_000, 1000);
        assertEquals(2_400_000, TransferSpeedMeter.getSpeed()); // 0.7 * 3,000,000 + 0.3 * 1,000,000
        assertFalse(TransferSpeedMeter.isHighSpeed());

        // A gap of more than a minute makes the average stale, so 500,000 bytes in 1000 ms gives
        // 500,000 directly.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        TransferSpeedMeter.addSample(500_000, 1000);
        assertEquals(500_000, TransferSpeedMeter.getSpeed()); // a stale average is not smoothed in
    }
    /**
     * These helpers build rich-text trees; wrap stores the inner text in the wrapper and returns
     * the wrapper, so nested styles read from the inside out.
     */
    private static TL_iv.RichText plain(String text) {
        TL_iv.textPlain plain = new TL_iv.textPlain();
        plain.text = text;
        return plain;
    }

    private static TL_iv.RichText wrap(TL_iv.RichText wrapper, TL_iv.RichText inner) {
        wrapper.text = inner;
        return wrapper;
    }

    private static TL_iv.PageBlock block(TL_iv.PageBlock block, TL_iv.RichText text) {
        block.text = text;
        return block;
    }

    @Test
    public void aQuoteOfARichMessageGivesItsBlocksAndRange() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // "Hello world" / "Gear ratios" (bold heading) / "Press [Start] now" / closed details "More": "Hidden teeth"
        TL_iv.RichMessage rich = new TL_iv.RichMessage();
        rich.blocks.add(block(new TL_iv.pageBlockParagraph(), plain("Hello world")));
        rich.blocks.add(block(new TL_iv.pageBlockHeading1(), wrap(new TL_iv.textBold(), plain("Gear ratios"))));
        TL_iv.textConcat press = new TL_iv.textConcat();
        press.texts.add(plain("Press "));
        press.texts.add(wrap(new TL_iv.textButton(), plain("Start")));
        press.texts.add(plain(" now"));
        rich.blocks.add(block(new TL_iv.pageBlockParagraph(), press));
        TL_iv.pageBlockDetails details = new TL_iv.pageBlockDetails();
        details.title = plain("More");
        details.blocks.add(block(new TL_iv.pageBlockParagraph(), plain("Hidden teeth")));
        rich.blocks.add(details);
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.id = 7;
        // An empty message text leaves the rich blocks as the message's only content.
        message.message = "";
        message.rich_message = rich;
        MessageObject messageObject = new MessageObject(0, message);
        ChatMessageCell cell = new ChatMessageCell(activity, null);
        cell.setMessageObject(messageObject);
        activity.setContentView(cell);
        // Measuring at an exact width of 1080 and an unbounded height lays out the cell before
        // RichQuote is asked whether the rich message is shown.
        cell.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertTrue(RichQuote.isRichMessageShown(messageObject));

        // from "world" (offset 6) to "Press St" (12 + 12 + 8): three blocks, the button as plain text
        RichQuote quote = RichQuote.createQuote(messageObject, 32, 6);
        assertEquals(6, quote.offset);
        assertEquals(3, quote.items.size());
        assertEquals("world\nGear ratios\nPress Start", RichQuote.toPlainText(quote.items, null));
        assertTrue(quote.items.get(2) instanceof TL_iv.textConcat);
        for (Object part : ((TL_iv.RichText) quote.items.get(2)).texts) {
            assertFalse(part instanceof TL_iv.textButton);
        }
        // "world\nGear" is 10 characters, so its match at offset 6 spans 6 to 16.
        assertArrayEquals(new int[]{6, 16}, RichQuote.getQuoteRange(messageObject, "world\nGear", 0));
        // the closed details block holding a quoted text is the group to open
        ArrayList groups = RichQuote.findQuotedBlocks(messageObject, "Hidden", 0);
        assertEquals(1, groups.size());
        assertFalse(((BlockHostCell.GroupItem) groups.get(0)).isExpanded());

        // a reply with the quote gets its plain text and the bold heading as an entity
        TLRPC.MessageReplyHeader reply = new TLRPC.MessageReplyHeader();
        reply.quote_rich = quote.items;
        // Builds quote_text and quote_entities from the rich items set above.
        RichQuote.fillQuoteText(reply);
        assertEquals("world\nGear ratios\nPress Start", reply.quote_text);
        assertEquals(1, reply.quote_entities.size());
        assertTrue(reply.quote_entities.get(0) instanceof TLRPC.TL_messageEntityBold);
        // The bold heading begins after "world\n" (6 characters) and "Gear ratios" is 11
        // characters long.
        assertEquals(6, reply.quote_entities.get(0).offset);
        assertEquals(11, reply.quote_entities.get(0).length);

        // a quote longer than the server's limit is cut to it (in code points)
        MessagesController messages = MessagesController.getInstance(0);
        // The limit lives on the shared controller, so it is restored in finally even when the
        // assertion fails.
        int limit = messages.quoteLengthMax;
        messages.quoteLengthMax = 8;
        try {
            // The 0 to 30 range would reach into the third block, but with a limit of 8 code
            // points only "Hello wo" is left.
            RichQuote cut = RichQuote.createQuote(messageObject, 0, 30);
            assertEquals("Hello wo", RichQuote.toPlainText(cut.items, null));
        } finally {
            messages.quoteLengthMax = limit;
        }
    }
}
