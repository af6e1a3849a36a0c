/*
 * Feeds a fake MediaStore provider of four solid-colour 64×64 pictures to the app's gallery
 * loader, opens a chat and long-presses its attach button to bring up a CardFanPopup. The first
 * test waits for the album to load and checks that the three cards show the three newest colours
 * from left to right. It then checks that sliding onto the middle card and lifting attaches that
 * picture and removes the popup. The second test pauses the Choreographer to catch the fan half
 * open, then checks that cards still at zero alpha stay invisible through a release. Both tests
 * share pressAttach and idle, which touch the attach button and advance the main looper's clock.
 */
package org.telegram.ui.Components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.telegram.messenger.MediaController;
import org.telegram.ui.ChatFragment;
import org.telegram.ui.LaunchActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;

/** J59: the chat's quick-attach fan shows the three newest gallery pictures; a release on one attaches it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardFanPopupTest {

    /** The device's gallery: four pictures in solid colours, taken one after another. */
    public static final class Gallery extends ContentProvider {
        /**
         * Index i becomes file p<i>.png, row id 100+i and taken time 1000*(i+1), so a higher index
         * is a newer picture and YELLOW (index 3) is the newest.
         */
        static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        /**
         * The field is static because Robolectric creates the provider itself, so the test must
         * set it before the first query.
         */
        static File dir;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Columns follow the caller's projection while each row supplies eight values by
            // position, so a row only lines up if the loader asks for that column shape; any other
            // URI gets an empty cursor.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                // Rows run from index 3 down to 0, newest first: ids 103, 102, 101, 100 with times
                // 4000, 3000, 2000, 1000.
                for (int i = COLORS.length - 1; i >= 0; i--) {
                    cursor.addRow(new Object[]{100 + i, 1, new File(dir, "p" + i + ".png").getPath(), 1000L * (i + 1), 64, 64, 100, 0});
                }
            }
            return cursor;
        }

        /**
         * The gallery is only ever read, so the write and type methods return null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Presses the chat's attach button for holdMs and returns the fan it opened. */
    private static CardFanPopup pressAttach(ChatFragment chat, int[] at, long time, long holdMs) {
        ImageView attach = chat.getInputView().attachButton;
        // The button's window position is written into at, which the caller reuses for later
        // events; the down event lands 10 px in from the button's top-left corner.
        attach.getLocationInWindow(at);
        attach.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0));
        // No up event is sent, so advancing the looper by holdMs lets the long-press timeout fire.
        idle(holdMs);
        CardFanPopup popup = null;
        ViewGroup screen = (ViewGroup) chat.fragmentView;
        // If the fragment's root holds several CardFanPopup children, the last one wins; if it
        // holds none, the assertion fails.
        for (int i = 0; i < screen.getChildCount(); i++) {
            if (screen.getChildAt(i) instanceof CardFanPopup) {
                popup = (CardFanPopup) screen.getChildAt(i);
            }
        }
        assertNotNull(popup);
        return popup;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void theFanShowsTheNewestPicturesAndAReleasePicksOne() throws Exception {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The directory must be set before the provider is registered, because its first query
        // builds file paths from it.
        Gallery.dir = activity.getCacheDir();
        for (int i = 0; i < Gallery.COLORS.length; i++) {
            Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Gallery.COLORS[i]);
            try (FileOutputStream out = new FileOutputStream(new File(Gallery.dir, "p" + i + ".png"))) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // Registering under the MediaStore authority routes the loader's EXTERNAL_CONTENT_URI
        // query to Gallery.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        MediaController.loadGalleryPhotosAlbums();
        // The loader may finish on another thread, so the test alternates 10 ms of looper time
        // with short real sleeps, for up to 400 rounds, until the primary album holds all four
        // entries.
        for (int i = 0; i < 400 && (MediaController.primaryAlbum == null || MediaController.primaryAlbum.entries.size() != 4); i++) {
            idle(10);
            Thread.sleep(5);
        }
        ChatFragment chat = ChatFragment.of(1002);
        assertTrue(activity.presentFragment(chat));
        // 300 ms of looper time lets the fragment's opening transition finish before any touch.
        idle(300);

        // a long press on the chat's attach button opens the fan
        ImageView attach = chat.getInputView().attachButton;
        int[] at = new int[2];
        long time = SystemClock.uptimeMillis();
        // Holding 50 ms past the long-press timeout makes sure the long press has already fired.
        CardFanPopup popup = pressAttach(chat, at, time, ViewConfiguration.getLongPressTimeout() + 50);
        ArrayList<View> cards = new ArrayList<>();
        for (int i = 0; i < popup.getChildCount(); i++) {
            View child = popup.getChildAt(i);
            // A card is a FrameLayout whose first child is an AvatarImageView; any other popup
            // children are skipped.
            if (child instanceof FrameLayout && ((FrameLayout) child).getChildAt(0) instanceof AvatarImageView) {
                cards.add(child);
            }
        }
        // These 100 rounds give the fan animation and the thumbnail loads time to settle before
        // any pixel is read.
        for (int i = 0; i < 100; i++) {
            idle(20);
            Thread.sleep(5);
        }
        // Sorting by x gives on-screen order no matter how the popup orders its children.
        cards.sort(Comparator.comparingDouble(View::getX));
        assertEquals(3, cards.size());
        // left to right: the third newest, the second newest, the newest picture
        int[] expected = {Color.GREEN, Color.BLUE, Color.YELLOW};
        // The pictures are solid colours, so one centre pixel per card is enough; the three newest
        // are indices 1 to 3, which gives GREEN, BLUE and YELLOW.
        for (int i = 0; i < 3; i++) {
            Bitmap shown = ((AvatarImageView) ((ViewGroup) cards.get(i)).getChildAt(0)).getImageReceiver().getBitmap();
            assertNotNull(shown);
            assertEquals(expected[i], shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        }

        // the finger moves onto the middle card and lifts: that picture is attached to the message
        View middle = cards.get(1);
        middle.getLocationInWindow(at);
        // The events keep the original down time and still go to the attach button, so they
        // continue the gesture that opened the fan rather than starting a new one.
        float x = at[0] + middle.getWidth() / 2f, y = at[1] + middle.getHeight() / 2f;
        attach.dispatchTouchEvent(MotionEvent.obtain(time, time + 900, MotionEvent.ACTION_MOVE, x, y, 0));
        attach.dispatchTouchEvent(MotionEvent.obtain(time, time + 950, MotionEvent.ACTION_UP, x, y, 0));
        idle(1000);
        // The middle card shows BLUE, index 2, so the attached file must be p2.png.
        assertTrue(chat.getInputView().getAttachedMedia().path.endsWith("p2.png"));
        assertEquals(View.VISIBLE, attach.getVisibility());
        assertNull(popup.getParent());
    }

    /** A release before the later cards have fanned out closes the fan without those cards flashing up. */
    @Test
    public void anEarlyReleaseKeepsTheUnshownCardsHidden() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        ChatFragment chat = ChatFragment.of(1002);
        assertTrue(activity.presentFragment(chat));
        idle(300);
        // frames come only as the clock moves, so the fan can be caught half open
        ShadowChoreographer.setPaused(true);

        ImageView attach = chat.getInputView().attachButton;
        int[] at = new int[2];
        long time = SystemClock.uptimeMillis();
        // Holding only 40 ms past the timeout keeps the fan early in its opening, before the later
        // cards appear.
        CardFanPopup popup = pressAttach(chat, at, time, ViewConfiguration.getLongPressTimeout() + 40);
        ArrayList<View> hidden = new ArrayList<>();
        for (int i = 0; i < popup.getChildCount(); i++) {
            // Cards that have not fanned out yet sit at exactly alpha 0; at least two must
            // qualify, or the release would not be early.
            if (popup.getChildAt(i).getAlpha() == 0f) {
                hidden.add(popup.getChildAt(i));
            }
        }
        assertTrue(hidden.size() >= 2);

        // The up event lands back on the press point, so the gesture ends without choosing any
        // card.
        attach.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at[0] + 10, at[1] + 10, 0));
        // Alpha is checked on every one of 30 frames of 16 ms, about 480 ms, so even a one-frame
        // flash of a hidden card fails the test.
        for (int frame = 0; frame < 30; frame++) {
            idle(16);
            for (View view : hidden) {
                assertEquals(0f, view.getAlpha(), 0f);
            }
        }
        assertNull(popup.getParent());
    }
}
