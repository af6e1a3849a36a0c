/*
 * Drives QrShareFragment against ApiServer and reads results from what is actually drawn. The
 * screen is rendered to a bitmap and decoded with ZXing. Card buttons are found by reflecting
 * QrCodeView's private RectF bounds and are tapped at their centres. Server state maps are read by
 * reflection. The tests cover sharing as JPEG and saving as PNG, turning on a free link and
 * storing a chosen theme and emoji, and scanning a chat's code to open its profile. waitFor mixes
 * looper time with real sleeps because some of this work finishes off the main thread.
 */
package org.telegram.ui.QrShare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.ProfileActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import apistub.ApiServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrShareTest {

    /**
     * open() sets this field, and screen() and the tests read it, so every test must call open()
     * first.
     */
    private LaunchActivity activity;

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 300 rounds of 20 ms looper time plus a 5 ms sleep, then returns silently on
        // timeout, so callers assert afterwards.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    /**
     * Each call measures, lays out and draws the decor at 1080×1920, so calling it inside a wait
     * condition also pushes layout forward.
     */
    private Bitmap screen() {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Returns null for a null bitmap or for any decode failure, so callers can poll it until it
     * succeeds.
     */
    static String decode(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        } catch (Exception e) {
            return null;
        }
    }

    private QrShareFragment open(Bundle args) {
        activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        QrShareFragment fragment = new QrShareFragment(args);
        activity.presentFragment(fragment);
        return fragment;
    }

    /** The code read from the screen's pixels once it starts with prefix (null if it never does). */
    private String readQr(String prefix) throws InterruptedException {
        String[] text = {null};
        // Every round redraws the whole screen and decodes it again, so the code is picked up as
        // soon as it appears.
        waitFor(() -> (text[0] = decode(screen())) != null && text[0].startsWith(prefix));
        return text[0];
    }

    private static QrCodeView card(QrShareFragment fragment) {
        // The card is taken to be child 0 of the fragment's root view.
        return (QrCodeView) ((ViewGroup) fragment.fragmentView).getChildAt(0);
    }

    /** A tap in the middle of one of the card's buttons (named by the view's field for its bounds) once it shows. */
    private void tap(QrShareFragment fragment, String button) throws Exception {
        // The name must match a RectF field declared in QrCodeView; any other name throws
        // NoSuchFieldException.
        Field field = QrCodeView.class.getDeclaredField(button);
        field.setAccessible(true);
        RectF bounds = (RectF) field.get(card(fragment));
        // The RectF is fetched once, so the wait depends on the view filling in that same instance
        // when it lays out its buttons; screen() forces a layout each round.
        waitFor(() -> screen() != null && !bounds.isEmpty());
        long now = SystemClock.uptimeMillis();
        // The down and up share one timestamp and go straight to the card at the button's centre.
        card(fragment).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bounds.centerX(), bounds.centerY(), 0));
        card(fragment).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bounds.centerX(), bounds.centerY(), 0));
    }

    private static Map<?, ?> serverState(String name) throws Exception {
        // The field is looked up on the state object's runtime class and cast to Map.
        Field field = ApiServer.getInstance().state.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (Map<?, ?>) field.get(ApiServer.getInstance().state);
    }

    @Test
    public void ownQrSharesJpegAndSavesPng() throws Exception {
        QrShareFragment fragment = open(new Bundle());
        // An empty prefix accepts whichever code decodes first.
        assertEquals("https://link.example/ada", readQr(""));

        tap(fragment, "shareRect");
        // The started activity carries the actual SEND intent in EXTRA_INTENT, and the image URI
        // travels in that intent's EXTRA_STREAM.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri jpeg = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(jpeg.getPath().endsWith(".jpg"));
        // The shared file is reopened through the content resolver and must decode to the same
        // text as the screen.
        try (InputStream in = activity.getContentResolver().openInputStream(jpeg)) {
            assertEquals("https://link.example/ada", decode(BitmapFactory.decodeStream(in)));
        }

        tap(fragment, "saveRect");
        String[] saved = {null};
        waitFor(() -> {
            // The saved file may only appear after later looper rounds, so the wait requires
            // exactly one qr_code_*.png in the album directory that also decodes.
            File[] files = AndroidUtilities.getAlbumDir().listFiles((dir, name) -> name.startsWith("qr_code_") && name.endsWith(".png"));
            return files != null && files.length == 1 && (saved[0] = decode(BitmapFactory.decodeFile(files[0].getPath()))) != null;
        });
        assertEquals("https://link.example/ada", saved[0]);
    }

    @Test
    public void freeLinkAndThemeReachTheServer() throws Exception {
        QrShareFragment fragment = open(new Bundle());
        // Waiting for the first code means the card's buttons are laid out before any tap.
        readQr("https://link.example/ada");

        // the fee pill turns on the temporary free link: the code shows the token the server issued
        tap(fragment, "feeRect");
        String free = readQr("https://link.example/ada?free=");
        // The token is the text after "?free=", which is 6 characters long; it must exist as a key
        // in the server's token map.
        assertTrue(serverState("tokens").containsKey(free.substring(free.indexOf("?free=") + 6)));

        // the stepper's next theme (the first server backdrop) and the first emoji of the picker are saved for the user
        tap(fragment, "customizeRect");
        tap(fragment, "nextRect");
        ViewGroup views = (ViewGroup) fragment.fragmentView;
        // The picker must be child 1 of the root and its grid must hold more than one child before
        // child 1 of the grid is clicked.
        waitFor(() -> screen() != null && views.getChildAt(1) instanceof AvatarViews && ((AvatarViews) views.getChildAt(1)).getGrid().getChildCount() > 1);
        ((AvatarViews) views.getChildAt(1)).getGrid().getChildAt(1).performClick();
        Map<?, ?> themes = serverState("shareThemes");
        // Saving reaches the server asynchronously, so the test waits until the entry for key 1001
        // is an emoji backdrop holding exactly one emoji.
        waitFor(() -> themes.get(1001L) instanceof TLRPC.TL_shareThemeEmojiBackdrop && ((TLRPC.TL_shareThemeEmojiBackdrop) themes.get(1001L)).emojis.size() == 1);
        TLRPC.TL_shareThemeEmojiBackdrop theme = (TLRPC.TL_shareThemeEmojiBackdrop) themes.get(1001L);
        // The expected backdrop id is looked up through the palette's display order at index 0.
        assertEquals(QrBackdropPalette.backdropIds[QrBackdropPalette.getDisplayIndex(0)], theme.backdrop_id);
        assertEquals(7201L, ((TLRPC.TL_reactionCustomEmoji) theme.emojis.get(0)).document_id);
    }

    @Test
    public void scannedChatQrOpensTheChat() throws Exception {
        Bundle args = new Bundle();
        // chat_id in the arguments makes the fragment show that chat's code, and the same id must
        // reach the opened profile.
        args.putLong("chat_id", 2001);
        QrShareFragment fragment = open(args);
        assertEquals("https://link.example/engineroom", readQr(""));

        // the camera stand-in films the chat's share picture
        File image = new File(activity.getCacheDir(), "camera.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            card(fragment).createQrBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The image path is handed over through a system property and cleared in finally, so later
        // tests do not see it.
        System.setProperty("camera.stub.image", image.getPath());
        try {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            // The scanner is opened only after the fragment's push transition has ended.
            waitFor(() -> !fragment.getParentLayout().isTransitionAnimationInProgress());
            QrShareFragment.openScanner(fragment);
            // Success means a ProfileActivity becomes the top fragment; its chat_id argument is
            // checked below.
            waitFor(() -> LaunchActivity.getLastFragment() instanceof ProfileActivity);
        } finally {
            System.clearProperty("camera.stub.image");
        }
        BaseFragment profile = LaunchActivity.getLastFragment();
        assertTrue(profile instanceof ProfileActivity);
        assertEquals(2001, profile.arguments.getLong("chat_id"));
    }
}
