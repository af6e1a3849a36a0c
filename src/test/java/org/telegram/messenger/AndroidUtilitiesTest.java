package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The rules other code stands on: dp from density, strings by key, the UI thread, queues. */
@RunWith(RobolectricTestRunner.class)
public class AndroidUtilitiesTest {

    @Before
    public void setUp() {
        AppContext.init(RuntimeEnvironment.getApplication());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void dpFollowsDisplayDensity() {
        assertEquals(3f, AndroidUtilities.density, 0f);
        assertEquals(48, AndroidUtilities.dp(16));
        assertEquals(4, AndroidUtilities.dp(1.1f)); // rounded up
        assertEquals(1.5f, AndroidUtilities.dpf(0.5f), 0f);
        assertTrue(AndroidUtilities.displaySize.x > 0 && AndroidUtilities.statusBarHeight > 0);
    }

    @Test
    public void stringsComeFromResources() {
        assertEquals("Send", LocaleController.getString(R.string.WalletSend));
        assertEquals("nL0", LocaleController.getString(R.string.nL0));
        assertEquals("Balance: 5 TON", LocaleController.formatString(R.string.WalletBalance, "5 TON"));
        assertEquals("24 words", LocaleController.formatPluralString("WalletPhraseWords", 24));
        assertEquals("1 chat", LocaleController.formatPluralString("Chats", 1));
        assertEquals("1.2K", LocaleController.formatShortNumber(1234, null));
        Spanned tagged = AndroidUtilities.replaceTags(LocaleController.getString(R.string.CameraPermissionText));
        assertFalse(tagged.toString().contains("**"));
        assertNotNull(AndroidUtilities.getTypeface("fonts/rmono.ttf"));
        assertNotNull(RuntimeEnvironment.getApplication().getDrawable(R.drawable.ICON_MORE));
    }

    @Test
    public void runOnUIThreadRunsOnTheMainLooperInOrderAndCancels() throws Exception {
        StringBuilder order = new StringBuilder();
        Runnable cancelled = () -> order.append('x');
        CountDownLatch posted = new CountDownLatch(1);
        Utilities.globalQueue.postRunnable(() -> {
            AndroidUtilities.runOnUIThread(() -> order.append(Looper.myLooper() == Looper.getMainLooper() ? 'b' : '?'), 100);
            AndroidUtilities.runOnUIThread(() -> order.append('a'));
            AndroidUtilities.runOnUIThread(cancelled, 50);
            posted.countDown();
        });
        assertTrue(posted.await(5, TimeUnit.SECONDS));
        AndroidUtilities.cancelRunOnUIThread(cancelled);
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        assertEquals("ab", order.toString());
    }
}
