/*
 * Robolectric tests with native graphics that run the whole app: each starts LaunchActivity, signs
 * in where the wallet is needed, presents a fragment and then pumps the looper with
 * WalletViewsApp.waitFor. Inside the wait the window is laid out again on every pass, so views
 * that appear later get a size. The tests then assert on the view tree, on drawn pixels, on text
 * captured by TextCanvas, or on the card that ApiServer stores for a user id. Users 1001 and 1002
 * and the chat messages 301 and 302 come from the server's data; openChat and openCollectibles are
 * shared setup that also asserts on what it waits for.
 */
package org.telegram.ui.Wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telegram.ui.Wallet.WalletFlowsTest.find;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import apistub.ApiServer;
import apistub.handlers.TL_wallet_setCardStickers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ChatFragment;
import org.telegram.ui.Cells.MessageCell;
import org.telegram.ui.Components.CardEjectView;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.ProfileActivity;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * The wallet screen's tabs and NFT cells, the card sticker editor, the card preview, the transfer
 * card in a chat, the send flights and the sheets, on the started app against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WalletViewsTest {

    /**
     * Used as the peer of the sent transaction in the flight test and, uppercased, to find its
     * drawn address on the outgoing transfer card.
     */
    static final String CHARLES_ADDRESS = "UQB2JjpnVx-K79egi8U4CXAZNAsOSxu_sU7Bl1cakqvMRwhW";
    /** The first of the two NFTs the signed-in user's wallet holds (stubs/apistub/data/wallet_cards.json). */
    static final String GEAR_NFT = "EQDQpA3Rm75FSYfclYYDvcxZ817b8inPZOXBCbOWnVKriSHa";

    /** The screen in px (Robolectric's default one unless a test configures another); windows are laid out at its size. */
    static int width() {
        // Read on each call, so a test's @Config qualifiers change the size that windows are laid
        // out at.
        return org.robolectric.RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
    }

    static int height() {
        return org.robolectric.RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Called inside wait conditions, so views added since the last pass are measured and placed
     * before they are looked for.
     */
    static void layoutWindow(LaunchActivity activity) {
        WalletViewsApp.layout(activity.getWindow().getDecorView(), width(), height());
    }

    /**
     * A linear search of the chat's message cells. Cells without a message are skipped, and null
     * means the message is not shown yet.
     */
    static MessageCell cellOf(ChatFragment chat, int messageId) {
        for (MessageCell cell : find(chat.fragmentView, MessageCell.class)) {
            if (cell.getMessageObject() != null && cell.getMessageObject().messageOwner.id == messageId) {
                return cell;
            }
        }
        return null;
    }

    /**
     * Waits until message 301 has a cell. The chat is returned even if that wait ran out, so a
     * later cellOf call can still give null.
     */
    static ChatFragment openChat(LaunchActivity activity, long userId) throws InterruptedException {
        Bundle args = new Bundle();
        args.putLong("user_id", userId);
        ChatFragment chat = new ChatFragment(args);
        activity.presentFragment(chat);
        WalletViewsApp.waitFor(() -> {
            layoutWindow(activity);
            return cellOf(chat, 301) != null;
        });
        return chat;
    }

    /** Opens the wallet screen of the signed-in user and its Collectibles tab; returns the NFT cells. */
    static List<NftItemCell> openCollectibles(LaunchActivity activity, WalletFragment wallet) throws InterruptedException {
        // Two waits: first for the tab control, then, after the second tab is clicked, for exactly
        // two NFT cells. The tab label and the selected index 1 are asserted along the way.
        activity.presentFragment(wallet);
        WalletViewsApp.waitFor(() -> {
            layoutWindow(activity);
            return !find(wallet.fragmentView, WalletFragment.SegmentedControl.class).isEmpty();
        });
        WalletFragment.SegmentedControl tabs = find(wallet.fragmentView, WalletFragment.SegmentedControl.class).get(0);
        assertEquals("Collectibles", ((TextView) tabs.getChildAt(1)).getText().toString());
        tabs.getChildAt(1).performClick();
        WalletViewsApp.waitFor(() -> {
            layoutWindow(activity);
            // Exactly two, matching the two NFTs the signed-in wallet holds, so a page that is
            // still filling in does not end the wait.
            return find(wallet.fragmentView, NftItemCell.class).size() == 2;
        });
        assertEquals(1, tabs.getSelected());
        return find(wallet.fragmentView, NftItemCell.class);
    }

    /**
     * J15, J16: once the wallet's NFTs have loaded, the wallet screen has the Assets and
     * Collectibles tabs; the Collectibles page shows each NFT as a gift cell that draws its gift
     * and is joined to the card's sticker editor.
     */
    @Test
    public void walletTabsShowNftCells() throws Exception {
        LaunchActivity activity = WalletViewsApp.start();
        WalletViewsApp.signIn();
        WalletFragment wallet = new WalletFragment();
        List<NftItemCell> cells = openCollectibles(activity, wallet);
        NftItemCell gear = cells.get(0);
        assertEquals(GEAR_NFT, gear.nftItem.address);
        // Each NFT cell holds the editor as its host; assertSame checks it is that very instance
        // on the screen, not a copy.
        assertSame(find(wallet.fragmentView, WalletCardStickerView.class).get(0), gear.host);
        boolean[] drawn = {false};
        // The pixel's int shifted right unsigned by 24 is its alpha; for 0x80FF0000 that is 0x80.
        // A nonzero alpha at the image's centre counts as drawn. The image may load later, so the
        // check is repeated, and the lambda keeps its last result in drawn[0].
        WalletViewsApp.waitFor(() -> drawn[0] = (WalletViewsApp.draw(gear.imageView).getPixel(gear.imageView.getWidth() / 2, gear.imageView.getHeight() / 2) >>> 24) != 0);
        assertTrue("the gift's image is drawn", drawn[0]);
    }

    /**
     * J17: "Add to Card" from an NFT's menu puts its gift on the card; the editor saves the card
     * with wallet.setCardStickers; after a restart (the full user loaded again from the server)
     * the sticker is back on the card.
     */
    @Test
    public void stickerPlacedInEditorIsSavedAndComesBack() throws Exception {
        LaunchActivity activity = WalletViewsApp.start();
        WalletViewsApp.signIn();
        NftItemCell gear = openCollectibles(activity, new WalletFragment()).get(0);
        WalletCardStickerView editor = gear.host;
        // The menu opens in the window, so the "Add to Card" label is found from the decor view;
        // its parent row is clicked, and performClick returns true only if that row has a click
        // listener.
        editor.showMenu(gear);
        TextView add = find(activity.getWindow().getDecorView(), TextView.class).stream()
                .filter(t -> "Add to Card".contentEquals(t.getText())).findFirst().get();
        assertTrue(((View) add.getParent()).performClick());
        WalletViewsApp.waitFor(() -> {
            layoutWindow(activity);
            // Polls the card that the server stores for user 1001 until the editor's save has
            // reached it.
            TL_wallet.card card = TL_wallet_setCardStickers.cardOf(ApiServer.getInstance(), 1001);
            return !card.stickers.isEmpty();
        });
        assertTrue(editor.isPlaced(gear.nftItem));
        TL_wallet.card saved = TL_wallet_setCardStickers.cardOf(ApiServer.getInstance(), 1001);
        assertEquals(1, saved.stickers.size());
        assertEquals(GEAR_NFT, saved.stickers.get(0).nft.address);
        double x = saved.stickers.get(0).coordinates.x, y = saved.stickers.get(0).coordinates.y;
        // Coordinates are percentages of the card, so both must lie strictly between 0 and 100.
        assertTrue("placed on the card (percent of it): " + x + "," + y, x > 0 && x < 100 && y > 0 && y < 100);

        MessagesController messages = MessagesController.getInstance(0);
        boolean[] reloaded = {false};
        // Starts the full-user reload before the second activity, then waits for its callback, so
        // the restarted wallet reads the card as the server now holds it.
        messages.loadFullUser(messages.getUser(UserConfig.getInstance(0).getClientUserId()), 0, true, full -> reloaded[0] = true);
        LaunchActivity restarted = WalletViewsApp.start();
        WalletViewsApp.waitFor(() -> reloaded[0]);
        WalletFragment wallet = new WalletFragment();
        NftItemCell again = openCollectibles(restarted, wallet).get(0);
        // The sticker is restored after the cells appear, so placement gets its own wait.
        WalletViewsApp.waitFor(() -> again.host.isPlaced(again.nftItem));
        assertTrue("the saved sticker is on the card again", again.host.isPlaced(again.nftItem));
    }

    /**
     * J18: the profile's card chip opens the card preview over a blurred screen; for another user's
     * card its button leads to the transfer screen for that card's address.
     */
    @Test
    public void cardPreviewButtonLeadsToTransfer() throws Exception {
        LaunchActivity activity = WalletViewsApp.start();
        Bundle args = new Bundle();
        // User 1002 is someone else, so the preview's button leads to a transfer instead of the
        // user's own wallet.
        args.putLong("user_id", 1002);
        ProfileActivity profile = new ProfileActivity(args);
        activity.presentFragment(profile);
        WalletViewsApp.waitFor(() -> {
            layoutWindow(activity);
            return !find(profile.fragmentView, CardEjectView.class).isEmpty();
        });
        CardEjectView chip = find(profile.fragmentView, CardEjectView.class).get(0);
        assertTrue(chip.performClick());
        // getLatestDialog is the dialog shown most recently; the wait ends once that dialog is the
        // card preview.
        WalletViewsApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CardPreviewDialog);
        CardPreviewDialog dialog = (CardPreviewDialog) ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        WalletViewsApp.waitFor(() -> {
            WalletViewsApp.layout(root, width(), height());
            // The card fades in, so alpha 1 marks the end of its show animation.
            return find(root, WalletCardView.class).get(0).getAlpha() == 1f;
        });
        WalletCardView card = find(root, WalletCardView.class).get(0);
        assertTrue("the card shows the holder", card.getCardHolderView().getText().toString().startsWith("Charles"));
        long balance = TL_wallet_setCardStickers.cardOf(ApiServer.getInstance(), 1002).balance;
        // The balance is read as an unscaled value with scale 9: 1500000000 becomes 1.500000000,
        // stripTrailingZeros gives 1.5, and the text is "1.5 TON". toPlainString keeps a round 10
        // as "10", where the stripped value would otherwise print as "1E+1".
        assertEquals(BigDecimal.valueOf(balance, 9).stripTrailingZeros().toPlainString() + " TON", card.getBalanceView().getText().toString());
        // One simulated second passes before the button's visibility is asserted.
        WalletViewsApp.idle(1000);
        ProfileActivity.ButtonFrame button = find(root, ProfileActivity.ButtonFrame.class).get(0);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertTrue(button.performClick());
        WalletViewsApp.waitFor(() -> LaunchActivity.getLastFragment() instanceof WalletTransferFragment);
        assertTrue(LaunchActivity.getLastFragment() instanceof WalletTransferFragment);
        // Moving on to the transfer screen also closes the preview.
        assertFalse(dialog.isShowing());
    }

    /**
     * J21: a transfer message in the chat is drawn as the transfer card: sign and amount, the
     * recipient address on two lines, the comment; the sender's card background colours it; a
     * tap reaches the card's click action.
     */
    @Test
    public void transferCardDrawsAmountAndAddressInChat() throws Exception {
        LaunchActivity activity = WalletViewsApp.start();
        ChatFragment chat = openChat(activity, 1002);
        MessageCell incoming = cellOf(chat, 301);
        // The sender's (1002) full info loads for the card's background gift colours.
        WalletViewsApp.waitFor(() -> MessagesController.getInstance(0).getUserFull(1002) != null);
        // It fades in over 400 ms from the first frame drawn after it came.
        incoming.draw(new Canvas(Bitmap.createBitmap(width(), height(), Bitmap.Config.ARGB_8888)));
        WalletViewsApp.idle(600);
        WalletViewsApp.TextCanvas canvas = new WalletViewsApp.TextCanvas(width(), height());
        incoming.draw(canvas);
        String drawn = canvas.all();
        // "+1|.5" shows that the integer part and the fraction are drawn as two separate texts.
        assertTrue(drawn, drawn.contains("+1|.5"));
        String address = "UQBBurq70Dy807G9i3qPEmnc-SjaHarD8mpJ21KSV1gbv9uR".toUpperCase();
        // The uppercased address is split after 24 characters, and each half must appear, matching
        // the two-line layout.
        assertTrue(drawn, drawn.contains(address.substring(0, 24)) && drawn.contains(address.substring(24)));
        assertTrue(drawn, drawn.contains("For the gears"));
        // Text drawn as the address's first line must use the colour that blendSolid makes from
        // the sender's two background colours.
        assertEquals("the sender's background gift colours the address", StarGiftPalette.blendSolid(0x8ECDFB, 0x0B4DA5), canvas.colorOf(address.substring(0, 24)));

        MessageCell outgoing = cellOf(chat, 302);
        WalletViewsApp.TextCanvas out = new WalletViewsApp.TextCanvas(width(), height());
        outgoing.draw(out);
        assertTrue(out.all(), out.all().contains("0|.25"));
        // Message 302 is the user's own transfer, so the address is drawn in a fixed opaque
        // colour.
        assertEquals("own card has no background gift", 0xFF0145D0, out.colorOf(CHARLES_ADDRESS.toUpperCase().substring(0, 24)));

        boolean[] clicked = {false};
        // The card's click action is replaced with a flag, so the tap can be checked without
        // leaving the chat.
        incoming.content.setClickAction(() -> clicked[0] = true);
        // x is the middle of the content, offset by 8 dp; y is 74 dp down, on the card.
        float x = AndroidUtilities.dp(8) + incoming.content.getWidth() / 2f;
        long now = SystemClock.uptimeMillis();
        float y = AndroidUtilities.dp(4 + 70);
        // A down and an up at the same point 50 ms apart make a tap.
        incoming.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        incoming.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(clicked[0]);
    }

    /** J21: a transfer card taken out of the window stops observing its sender's full info. */
    @Test
    public void detachedTransferCardStopsObserving() throws Exception {
        LaunchActivity activity = WalletViewsApp.start();
        Field field = NotificationCenter.class.getDeclaredField("observers");
        field.setAccessible(true);
        // Reads NotificationCenter's private observer lists, keyed by notification id, to count
        // userInfoDidLoad observers directly.
        SparseArray<?> observers = (SparseArray<?>) field.get(NotificationCenter.getInstance(0));
        List<?> list = (List<?>) observers.get(NotificationCenter.userInfoDidLoad);
        // The list may not exist before anyone observes, so a missing list counts as 0.
        int before = list == null ? 0 : list.size();
        MessageCell cell = new MessageCell(activity, null);
        FrameLayout root = (FrameLayout) activity.getWindow().getDecorView();
        root.addView(cell);
        // Giving an attached cell an owner (account 0, user 1002) adds exactly one observer.
        cell.content.setOwner(0, 1002);
        assertEquals(before + 1, ((List<?>) observers.get(NotificationCenter.userInfoDidLoad)).size());
        // Taking the cell out of the window must bring the count back to what it was.
        root.removeView(cell);
        assertEquals(before, ((List<?>) observers.get(NotificationCenter.userInfoDidLoad)).size());
    }

    /**
     * J22: after a send the diamond flies from the amount screen into the wallet list's new
     * pending row and lands on that row's diamond; the flight into the chat's
     * transfer card, whose 3D diamond can't render here, ends after its wait; both give the
     * source back and take their overlays away.
     */
    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void sendFlightsLandAndEnd() throws Exception {
        // The qualifiers fix the screen at 360×800 dp, so flight geometry does not depend on the
        // default display.
        LaunchActivity activity = WalletViewsApp.start();
        WalletViewsApp.signIn();
        ChatFragment chat = openChat(activity, 1002);
        WalletFragment wallet = new WalletFragment();
        activity.presentFragment(wallet);
        ViewGroup container = activity.getMainLayout().getView();
        FrameLayout sheet = new FrameLayout(activity);
        RotatingLoaderView diamond = new RotatingLoaderView(activity, 60, true);
        // A 180×180 px diamond at the bottom of a full-screen sheet is the flights' starting
        // point.
        sheet.addView(diamond, new FrameLayout.LayoutParams(180, 180, Gravity.BOTTOM));
        container.addView(sheet, new FrameLayout.LayoutParams(-1, -1));
        diamond.prepare();
        WalletViewsApp.waitFor(() -> {
            layoutWindow(activity);
            // The flight needs the diamond loaded and the wallet laid out, since it targets a row
            // there.
            return diamond.isLoaded() && wallet.fragmentView.getWidth() > 0;
        });
        // Taken before any flight, to check later that every overlay was removed.
        int children = container.getChildCount();

        TL_wallet.walletTransaction tx = new TL_wallet.walletTransaction();
        tx.amount = -1_000_000_000L;
        tx.peer = new TL_wallet.walletTransactionPeerUser();
        tx.peer.address = CHARLES_ADDRESS;
        boolean[] ended = {false};
        // Flies from the sheet's diamond into the wallet's row for tx; the runnable marks the end.
        StickerFlyAnimator fly = new StickerFlyAnimator(container, sheet, diamond, wallet, tx, () -> ended[0] = true);
        WalletViewsApp.waitFor(() -> {
            layoutWindow(activity);
            return ended[0];
        });
        assertTrue(ended[0]);
        // getDuration returns -1 when the set has no duration of its own, so its child animations
        // set the timing; the fade without a target uses 180 instead.
        assertEquals("a full flight onto the row's diamond, not the 180 ms fade of one without a target", -1, fly.getAnimatorSet().getDuration());
        // The pending row's own diamond is fully shown after landing.
        assertEquals(1f, wallet.findTransactionView(tx).getPendingDiamond().getAlpha(), 0f);
        assertEquals("the source gets its alpha back", 1f, diamond.getAlpha(), 0f);

        TL_wallet.walletTransaction toChat = new TL_wallet.walletTransaction();
        // Points the flight at message 302 in the open chat.
        toChat.localMessageId = 302;
        boolean[] chatEnded = {false};
        long start = SystemClock.uptimeMillis();
        WalletFlight flight = new WalletFlight(container, sheet, diamond, chat, toChat, () -> chatEnded[0] = true);
        WalletViewsApp.waitFor(() -> chatEnded[0]);
        // SystemClock follows the looper's simulated clock, so this proves at least 700 ms passed
        // in simulated time.
        assertTrue("without a 3D target the flight ends after its wait", chatEnded[0] && SystemClock.uptimeMillis() - start >= 700);
        assertEquals(180, flight.getAnimatorSet().getDuration());
        assertEquals(1f, diamond.getAlpha(), 0f);
        assertEquals(0f, sheet.getTranslationY(), 0f);
        // Overlays may leave after their last animation, so more idling comes before the child
        // count is compared.
        WalletViewsApp.idle(700);
        assertEquals("the flights' overlays are gone", children, container.getChildCount());
    }

    /**
     * J23: the paged sheet pages forward and back and takes a footer; the single-view sheet shows
     * its view; the helper views expand, load and draw; the tilt tracker follows the rotation sensor.
     */
    @Test
    public void sheetsAndHelperViewsRun() throws Exception {
        SensorManager sensors = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The rotation sensor is added, and the tracker singleton is cleared by reflection, so
        // getInstance builds a new tracker that sees this sensor.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR));
        Field instance = RotationSensorTracker.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        LaunchActivity activity = WalletViewsApp.start();

        PagedSheet.SheetPageFrame first = new PagedSheet.SheetPageFrame(activity);
        first.getContent().addView(new TextView(activity), new FrameLayout.LayoutParams(-1, 300));
        PagedSheet.SheetPageFrame second = new PagedSheet.SheetPageFrame(activity);
        PagedSheet sheet = new PagedSheet(activity, null, first, second);
        TextView footer = new TextView(activity);
        sheet.setFooter(footer);
        sheet.show();
        WalletViewsApp.idle(500);
        assertTrue(sheet.isShowing());
        assertTrue(footer.isAttachedToWindow());
        // Going back from the first page is refused.
        assertFalse("nothing before the first page", sheet.goBack());
        assertTrue(sheet.setCurrentPage(1));
        WalletViewsApp.idle(600);
        // Asking for the current page again returns false.
        assertFalse("already there", sheet.setCurrentPage(1));
        assertTrue(sheet.goBack());
        WalletViewsApp.idle(600);
        assertFalse(sheet.goBack());
        sheet.dismiss();
        WalletViewsApp.idle(500);

        FrameLayout anchor = new FrameLayout(activity);
        WalletBottomSheet bottom = new WalletBottomSheet(activity, anchor, null);
        bottom.show();
        WalletViewsApp.waitFor(() -> {
            WalletViewsApp.layout(bottom.getWindow().getDecorView(), width(), height());
            return anchor.isAttachedToWindow();
        });
        assertTrue(anchor.isAttachedToWindow());
        bottom.dismiss();

        ArrayList<Object> expanded = new ArrayList<>(), progress = new ArrayList<>();
        // The callbacks collect the expanded flags and the progress values, so their order and
        // final values can be asserted.
        ExpandableSearchView search = new ExpandableSearchView(activity, new TextView(activity), null, expanded::add, text -> { }, progress::add);
        search.setExpanded(true);
        WalletViewsApp.idle(500);
        assertTrue(search.isExpanded());
        assertEquals(true, expanded.get(0));
        // After expanding, the last reported progress is exactly 1.
        assertEquals(1f, (Float) progress.get(progress.size() - 1), 0f);

        AnimatedButtonLayout button = new AnimatedButtonLayout(activity);
        // Progress 1 creates the loading diamond, and progress 0 takes it away again.
        button.setProgress(1f);
        assertNotNull("loading shows the diamond", button.getLoadingView());
        button.setProgress(0f);
        assertNull(button.getLoadingView());

        ShadowDrawable shadow = new ShadowDrawable(120, 120);
        shadow.setBounds(0, 0, 120, 120);
        shadow.setTintRgb(0.2f, 0.5f, 1f);
        Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        shadow.draw(new Canvas(bitmap));
        // A nonzero alpha at the centre shows the shadow drew something there.
        assertTrue("the shadow is drawn", (bitmap.getPixel(60, 60) >>> 24) > 0);

        FrameLayout root = (FrameLayout) activity.getWindow().getDecorView();
        View tilted = new View(activity);
        root.addView(tilted, new FrameLayout.LayoutParams(100, 100));
        RotationSensorTracker tracker = RotationSensorTracker.getInstance(activity);
        // Adding the first view makes the tracker register for the sensor.
        tracker.addView(tilted);
        assertTrue(shadowOf(sensors).hasListener(tracker));
        Sensor rotation = sensors.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        // The first event is the unrotated pose; the second is a small turn about the x axis.
        // Either offset may change for the test to pass.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[]{0, 0, 0, 1}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[]{0.1f, 0, 0, 0.995f}).build());
        assertTrue("the tilt follows the device", tracker.offsetX != 0 || tracker.offsetY != 0);
        tracker.removeView(tilted);
        // Removing the last view unregisters the listener and resets the offsets to 0.
        assertFalse(shadowOf(sensors).hasListener(tracker));
        assertEquals(0f, tracker.offsetX, 0f);
    }
}
