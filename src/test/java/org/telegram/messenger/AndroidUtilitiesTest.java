/*
 * Checks AndroidUtilities.runOnUIThread and cancelRunOnUIThread with posts made from
 * Utilities.globalQueue, then moves Robolectric's main-looper clock so that the posts run.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The rule other code stands on: posts to the UI thread run in order and can be cancelled. */
@RunWith(RobolectricTestRunner.class)
public class AndroidUtilitiesTest {

    @Before
    public void setUp() {
        // AppContext is set to the test application before any utility call runs.
        AppContext.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void runOnUIThreadRunsOnTheMainLooperInOrderAndCancels() throws Exception {
        StringBuilder order = new StringBuilder();
        Runnable cancelled = () -> order.append('x');
        CountDownLatch posted = new CountDownLatch(1);
        Utilities.globalQueue.postRunnable(() -> {
            // Appends 'b' only when run on the main looper and '?' otherwise, so a wrong thread
            // shows up in the string.
            AndroidUtilities.runOnUIThread(() -> order.append(Looper.myLooper() == Looper.getMainLooper() ? 'b' : '?'), 100);
            AndroidUtilities.runOnUIThread(() -> order.append('a'));
            AndroidUtilities.runOnUIThread(cancelled, 50);
            posted.countDown();
        });
        // Waiting here ensures all three posts exist before the cancel below; a cancel issued
        // earlier would find nothing to remove.
        assertTrue(posted.await(5, TimeUnit.SECONDS));
        AndroidUtilities.cancelRunOnUIThread(cancelled);
        // 200 ms covers both the 50 and 100 ms delays. 'a' has no delay and runs first, 'b' runs
        // at 100 ms, and the cancelled post never runs, giving "ab".
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        assertEquals("ab", order.toString());
    }
}
