/*
 * Checks the data layer beneath the UI: NotificationCenter delivery per account, per thread and
 * during animations; sign-in, user loading and link resolution through MessagesController against
 * ApiServer; loading of app config when sign-in returns no user; a round trip of widget state
 * through MessagesStorage; and how BlockHostCell lays out rich text and builds plain text from it.
 * setUp points AppContext at the Robolectric application before any singleton is used. Native
 * graphics mode lets text layout and view heights be computed for real.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.telegram.tgnet.TLRPC;

import android.view.View;

import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessengerDataTest {

    @Before
    public void setUp() {
        AppContext.init(RuntimeEnvironment.getApplication());
    }

    /** Waits (up to 10 s) for answers of the stand-in, running the UI thread's posts meanwhile. */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Unlike a failing wait, this one just stops after the deadline and leaves the verdict to
        // the assertions that follow; the final idle runs work queued by the last answer.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void notificationCenterDeliversPerAccount() throws Exception {
        ArrayList<Object[]> received = new ArrayList<>();
        NotificationCenter.NotificationCenterDelegate observer = (id, account, args) -> received.add(new Object[]{id, account, args});
        NotificationCenter.getInstance(0).addObserver(observer, NotificationCenter.walletUpdated);

        // A post for another account, or with another id on this account, must not reach the
        // observer.
        NotificationCenter.getInstance(1).postNotificationName(NotificationCenter.walletUpdated, "other");
        NotificationCenter.getInstance(0).postNotificationName(NotificationCenter.closeChats, "other id");
        assertTrue(received.isEmpty());

        // On the main thread the post is delivered at once, with the id, the account and the args
        // array as the three arguments.
        NotificationCenter.getInstance(0).postNotificationName(NotificationCenter.walletUpdated, "a", 7);
        assertEquals(1, received.size());
        assertEquals(NotificationCenter.walletUpdated, received.get(0)[0]);
        assertEquals(0, received.get(0)[1]);
        assertEquals("a", ((Object[]) received.get(0)[2])[0]);

        // A post from another thread arrives on the UI thread.
        Thread poster = new Thread(() -> NotificationCenter.getInstance(0).postNotificationName(NotificationCenter.walletUpdated, "b"));
        poster.start();
        poster.join();
        assertEquals(1, received.size());
        ShadowLooper.idleMainLooper();
        assertEquals(2, received.size());

        // Posts wait while an animation holds the center.
        int hold = NotificationCenter.getInstance(0).setAnimationInProgress(-1, null, false);
        NotificationCenter.getInstance(0).postNotificationName(NotificationCenter.walletUpdated, "c");
        assertEquals(2, received.size());
        NotificationCenter.getInstance(0).onAnimationFinish(hold);
        assertEquals(3, received.size());

        NotificationCenter.getInstance(0).removeObserver(observer, NotificationCenter.walletUpdated);
        NotificationCenter.getInstance(0).postNotificationName(NotificationCenter.walletUpdated, "d");
        assertEquals(3, received.size());
        // The test body runs on the main looper, which is why direct posts were delivered without
        // idling.
        assertEquals(Looper.getMainLooper(), Looper.myLooper());
    }

    @Test
    public void signInAndRequestsKeepWhatComesBack() throws Exception {
        UserConfig config = UserConfig.getInstance(0);
        // ApiServer's data signs the account in as user 1001, "Ada".
        config.loadConfig();
        assertTrue(config.isClientActivated());
        assertEquals(1001, config.getClientUserId());
        MessagesController controller = MessagesController.getInstance(0);
        assertEquals("Ada", controller.getUser(1001L).first_name);
        assertEquals("link.example", controller.linkHost);

        TLRPC.UserFull[] full = new TLRPC.UserFull[1];
        ArrayList<Object[]> infos = new ArrayList<>();
        NotificationCenter.NotificationCenterDelegate observer = (id, account, args) -> infos.add(args);
        NotificationCenter.getInstance(0).addObserver(observer, NotificationCenter.userInfoDidLoad);
        // Loading the full user both calls the callback and posts userInfoDidLoad with the user id
        // first.
        controller.loadFullUser(controller.getUser(1001L), 0, true, result -> full[0] = result);
        waitFor(() -> full[0] != null);
        assertNotNull(full[0]);
        assertEquals(1001L, full[0].id);
        assertEquals(full[0], controller.getUserFull(1001));
        assertEquals(1001L, infos.get(0)[0]);
        NotificationCenter.getInstance(0).removeObserver(observer, NotificationCenter.userInfoDidLoad);

        Long[] resolved = {null};
        boolean[] done = {false};
        // A username that names a channel resolves to the negated chat id: -2003 for chat 2003.
        controller.getLinkResolver().resolve("weeklynotes", id -> {
            resolved[0] = id;
            done[0] = true;
        });
        waitFor(() -> done[0]);
        assertEquals(Long.valueOf(-2003), resolved[0]);
        TLRPC.Chat chat = controller.getChat(2003L);
        assertEquals("Weekly Notes", chat.title);
        assertTrue(ChatObject.isChannelAndNotMegaGroup(chat));

        // The dialog list fills in the background after sign-in, so it is waited for.
        waitFor(() -> !controller.getAllDialogs().isEmpty());
        assertTrue(controller.getAllDialogs().size() > 0);

        // The sentinel "start" lets the wait tell "not yet called" from "called with null"; an
        // unknown name resolves to null.
        Object[] unknown = {"start"};
        controller.getLinkResolver().resolve("nobody_here", id -> unknown[0] = id);
        waitFor(() -> !"start".equals(unknown[0]));
        assertNull(unknown[0]);
    }

    @Test
    public void aSavedAccountLoadsItsAppConfigWhenSignInGetsNoUser() throws Exception {
        // commit writes synchronously, so loadConfig below finds a saved user id as if from an
        // earlier session.
        AppContext.applicationContext.getSharedPreferences("userconfig", android.content.Context.MODE_PRIVATE)
                .edit().putLong("clientUserId", 1001).commit();
        MessagesController controller = MessagesController.getInstance(0);
        String linkHost = controller.linkHost;
        // Cleared so that a non-null value later shows the app config really was loaded.
        controller.linkHost = null;
        UserConfig config = new UserConfig(0);
        apistub.ApiState state = apistub.ApiServer.getInstance().state;
        long self = state.selfId;
        state.selfId = 0; // the sign-in answers USER_ID_INVALID
        try {
            config.loadConfig();
            // Restored right after sign-in so later requests see the real user; the finally
            // restores it again if an assertion fails first.
            state.selfId = self;
            // The account stays inactive because no user came back, yet the app config still
            // arrives.
            assertTrue(!config.isClientActivated());
            waitFor(() -> controller.linkHost != null);
            assertEquals("link.example", controller.linkHost);
        } finally {
            state.selfId = self;
            controller.linkHost = linkHost;
        }
    }

    @Test
    public void storageReadsBackWhatWasStored() throws Exception {
        MessagesStorage storage = MessagesStorage.getInstance(0);
        storage.saveWidgetFrame(-2001, 5, 320, 180, 1, 4);
        storage.saveLocalData(-2001, 5, "{\"k\":1}");
        // The frame and local data were saved under id 5 and are loaded under 6, so renumbering
        // must carry both.
        storage.updateWidgetId(-2001, 5, 6);
        Object[][] state = new Object[1][];
        // loadWidgetState runs on the storage queue's thread; this thread polls until the result
        // is set.
        storage.getStorageQueue().postRunnable(() -> state[0] = storage.loadWidgetState(-2001, 6));
        waitFor(() -> state[0] != null);
        assertEquals("{\"k\":1}", state[0][0]);
        // The second element is a list of int arrays; the first entry starts with 320, 180, 1 as
        // saved above.
        int[] size = ((ArrayList<int[]>) state[0][1]).get(0);
        assertEquals(320, size[0]);
        assertEquals(180, size[1]);
        assertEquals(1, size[2]);
    }

    private static org.telegram.tgnet.tl.TL_iv.RichText plain(String text) {
        org.telegram.tgnet.tl.TL_iv.textPlain plain = new org.telegram.tgnet.tl.TL_iv.textPlain();
        plain.text = text;
        return plain;
    }

    /**
     * The tree is a paragraph "Hello " plus bold "world", followed by a closed details block
     * titled "More" that holds a paragraph "Hidden".
     */
    @Test
    public void blockHostLaysOutRichTextInDocumentOrder() {
        org.telegram.tgnet.tl.TL_iv.pageBlockParagraph first = new org.telegram.tgnet.tl.TL_iv.pageBlockParagraph();
        org.telegram.tgnet.tl.TL_iv.textBold bold = new org.telegram.tgnet.tl.TL_iv.textBold();
        bold.text = plain("world");
        org.telegram.tgnet.tl.TL_iv.textConcat concat = new org.telegram.tgnet.tl.TL_iv.textConcat();
        concat.texts.add(plain("Hello "));
        concat.texts.add(bold);
        first.text = concat;
        org.telegram.tgnet.tl.TL_iv.pageBlockDetails details = new org.telegram.tgnet.tl.TL_iv.pageBlockDetails();
        details.title = plain("More");
        org.telegram.tgnet.tl.TL_iv.pageBlockParagraph inner = new org.telegram.tgnet.tl.TL_iv.pageBlockParagraph();
        inner.text = plain("Hidden");
        details.blocks.add(inner);
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.peer_id = new TLRPC.TL_peerUser();
        message.peer_id.user_id = 1002;
        message.rich_message = new org.telegram.tgnet.tl.TL_iv.RichMessage();
        message.rich_message.blocks.add(first);
        message.rich_message.blocks.add(details);
        MessageObject messageObject = new MessageObject(0, message);

        BlockHostCell host = new BlockHostCell(new View(RuntimeEnvironment.getApplication()), null, null, null);
        // Laid out at a width of 600; setMessageObject also links the host back onto the message
        // object.
        host.setMessageObject(messageObject, 600);
        assertEquals(host, messageObject.blockHostCell);
        // Four items, with the group at index 1 and its child paragraph at index 3.
        assertEquals(4, host.blockItems.size());
        // the closed group's child is not laid out: no text line for it
        assertEquals(2, host.textLines.size());
        assertEquals("Hello world", host.textLines.get(0).getText().toString());
        // The second line starts at 12: "Hello world" is 11 characters plus one separator.
        assertEquals(Integer.valueOf(12), host.textLineOffsets.get(1));
        BlockHostCell.GroupItem group = (BlockHostCell.GroupItem) host.blockItems.get(1);
        assertEquals(group, host.blockItems.get(3).parent);
        assertTrue(!group.isExpanded());
        int closed = host.getTotalHeight();
        // Opening the group lays out its child, which adds a third text line and makes the host
        // taller.
        group.setExpanded(true);
        assertTrue(host.getTotalHeight() > closed);
        assertEquals(3, host.textLines.size());

        java.util.IdentityHashMap map = new java.util.IdentityHashMap();
        // Starting at offset 6 skips "Hello ", so only "world" is built, and the map records the
        // bold span's range within the built text as 0 to 5.
        CharSequence built = host.buildText(concat, 6, map);
        assertEquals("world", built.toString());
        assertEquals(0, ((int[]) map.get(bold))[0]);
        assertEquals(5, ((int[]) map.get(bold))[1]);
        assertEquals("Hello world", BlockHostCell.getPlainText(concat));
    }
}
