/*
 * Tests the insets package in two parts. First, InsetsCallbacks forwards an IME window-insets
 * animation, dispatched on the app's main layout, to each registered listener, with the IME inset
 * rebased to that listener's view. Second, InsetsAnimationController derives a panel offset from
 * the navigation-bar inset and the panel height, animates toward it on the main looper, and delays
 * hiding after a keyboard hide. Both tests set up LaunchActivity before touching these classes.
 */
package app.insets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Insets;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.widget.FrameLayout;

import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.LaunchActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class InsetsTest {

    /**
     * Records each callback as a string, so the whole order of start, progress and end can be
     * checked with one list comparison.
     */
    static class Recorder implements InsetsAnimationCallback.InsetsAnimationListener {
        final View view;
        final List<String> events = new ArrayList<>();

        Recorder(View view) {
            this.view = view;
        }

        @Override public void onAnimationEnd() { events.add("end"); }
        @Override public void onAnimationStart() { events.add("start"); }
        /**
         * Only the IME bottom inset is recorded: that is the value the rebasing changes per view.
         */
        @Override public void applyInsets(View v, WindowInsetsCompat insets) {
            events.add("ime=" + insets.getInsets(WindowInsetsCompat.Type.ime()).bottom);
        }
        /**
         * The dispatcher uses this view to rebase the insets for this listener.
         */
        @Override public View getView() { return view; }
    }

    /** J61: an IME animation on the started app reaches the listeners, its insets re-based to each listener's view. */
    @Test
    public void imeAnimationReachesListenersRebasedToTheirViews() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        FrameLayout main = (FrameLayout) activity.getMainLayout();
        View bottomPanel = new View(activity), topBar = new View(activity);
        // Both views are 200 px tall and match the parent's width. The panel sits on the bottom
        // edge and the bar on the top edge.
        main.addView(bottomPanel, new FrameLayout.LayoutParams(-1, 200, Gravity.BOTTOM));
        main.addView(topBar, new FrameLayout.LayoutParams(-1, 200, Gravity.TOP));
        View decor = activity.getWindow().getDecorView();
        // Exact 1080 x 1920 measure and layout give the added views real positions. Without them,
        // every view would sit at 0 and the rebasing could not tell them apart.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        // removed shares topBar with top. An empty record for it can then come only from
        // removeListener, not from where its view sits.
        Recorder bottom = new Recorder(bottomPanel), top = new Recorder(topBar), removed = new Recorder(topBar);
        InsetsCallbacks.addListener(bottom);
        InsetsCallbacks.addListener(top);
        InsetsCallbacks.addListener(removed);
        InsetsCallbacks.removeListener(removed);

        // The interpolator is null and the duration is 250 ms.
        WindowInsetsAnimation ime = new WindowInsetsAnimation(WindowInsets.Type.ime(), null, 250);
        // An 800 px IME bottom inset, which reaches up to y 1120 on the 1920 px window.
        WindowInsets insets = new WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 800)).build();
        // The window hands the IME animation to the app's root layout, where the app installed the callback.
        main.dispatchWindowInsetsAnimationPrepare(ime);
        // The bounds run from no inset up to the full 800 px keyboard.
        main.dispatchWindowInsetsAnimationStart(ime, new WindowInsetsAnimation.Bounds(Insets.NONE, Insets.of(0, 0, 0, 800)));
        main.dispatchWindowInsetsAnimationProgress(insets, Collections.singletonList(ime));
        // Prepare, start, progress and end are dispatched in the order the platform uses, so
        // listeners see start before the progress values.
        main.dispatchWindowInsetsAnimationEnd(ime);

        // The panel spans y 1720 to 1920, inside the keyboard's band from the bottom, so it keeps
        // the full 800.
        assertEquals(List.of("start", "ime=800", "end"), bottom.events);
        // The top bar is 1720 px above the bottom edge, more than the keyboard's 800.
        assertEquals(List.of("start", "ime=0", "end"), top.events);
        // The removed listener gets no start or end either, not just no progress.
        assertTrue(removed.events.isEmpty());
    }

    /**
     * Builds insets that carry only bottom values: navigation bar and IME.
     */
    private static WindowInsetsCompat insets(int navBottom, int imeBottom) {
        return new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.navigationBars(), androidx.core.graphics.Insets.of(0, 0, 0, navBottom))
                .setInsets(WindowInsetsCompat.Type.ime(), androidx.core.graphics.Insets.of(0, 0, 0, imeBottom)).build();
    }

    /** The keyboard-synced panel: an offset animates in, a keyboard hide waits 1 s, then the panel hides and goes idle. */
    @Test
    public void panelOffsetAnimatesAndAutoHides() {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        AtomicInteger changes = new AtomicInteger();
        // changes counts each call of the controller's callback. The test's last assertion only
        // requires that at least one happened.
        InsetsAnimationController controller = new InsetsAnimationController(changes::incrementAndGet);
        // With a 48 px navigation bar and no IME, the target and the primary fraction are already
        // 48 with no animation, and the controller stays inactive.
        controller.updateInsets(insets(48, 0));
        assertEquals(48, controller.getTargetOffset());
        assertEquals(48f, controller.getPrimaryFraction(), 0f);
        assertFalse(controller.isActive());

        // After setHeight, the target is computed from AndroidUtilities.navigationBarHeight, not
        // from the 48 passed to updateInsets.
        controller.setHeight(300);
        int offset = 300 + AndroidUtilities.navigationBarHeight;
        assertTrue(controller.isActive());
        assertEquals(offset, controller.getTargetOffset());
        // 400 ms of looper time is enough for both fractions to reach the target within half a
        // pixel.
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(offset, controller.getPrimaryFraction(), 0.5f);
        assertEquals(offset, controller.getSecondaryFraction(), 0.5f);
        assertEquals(offset, controller.getLastOffset());

        // After 900 ms the offset is unchanged, and only by 1600 ms in total has the hide run.
        // This brackets the delay of about 1 s.
        controller.animateHide(true);
        assertEquals(offset, controller.getCurrentOffset());
        ShadowLooper.idleMainLooper(900, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(offset, controller.getCurrentOffset());
        ShadowLooper.idleMainLooper(700, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(0, controller.getCurrentOffset());
        // Once hidden, the primary fraction falls back to the 48 px navigation inset while the
        // last offset drops to 0.
        assertEquals(48f, controller.getPrimaryFraction(), 0.5f);
        assertEquals(0, controller.getLastOffset());
        assertFalse(controller.isActive());
        assertTrue(changes.get() > 0);
    }
}
