/*
 * Robolectric tests of basic UI flows on a started LaunchActivity: presenting a BaseFragment and
 * closing it with the action bar's back button, an AlertDialog button calling back and closing,
 * and a BottomSheet closing on a downward drag. The tests idle the main looper for 500 ms of
 * virtual time after each step so that open and close animations finish before the state is
 * checked.
 */
package org.telegram.ui.ActionBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.ui.LaunchActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FragmentStackTest {

    /**
     * Counts createView calls so the test can check the view is built exactly once on
     * presentation.
     */
    public static class SampleFragment extends BaseFragment {
        int createViewCalls;

        @Override
        public View createView(Context context) {
            createViewCalls++;
            actionBar.setBackButtonDrawable(new BackDrawable(false));
            actionBar.setTitle("Sample");
            actionBar.setActionBarMenuOnItemClick(id -> {
                // The back button's click arrives here as item -1; finishing the fragment removes
                // it from the stack.
                if (id == -1) {
                    finishFragment();
                }
            });
            // fragmentView must be set, since the test checks that this view is attached and
            // shares a parent with the action bar.
            fragmentView = new FrameLayout(context);
            return fragmentView;
        }
    }

    @Test
    public void presentedFragmentShowsWithActionBarAndBackClosesIt() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        SampleFragment fragment = new SampleFragment();
        assertTrue(activity.presentFragment(fragment));
        // Advancing 500 ms of virtual time lets the presentation animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(1, fragment.createViewCalls);
        assertSame(fragment, LaunchActivity.getLastFragment());
        assertTrue(fragment.fragmentView.isAttachedToWindow());
        assertSame(fragment.fragmentView.getParent(), fragment.actionBar.getParent());
        assertEquals("Sample", fragment.actionBar.getTitleTextView().getText().toString());
        assertFalse(fragment.isPaused());

        fragment.actionBar.getBackButton().performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(fragment.isFinished);
        // Finishing must also take the fragment off the layout's stack, not just set isFinished.
        assertFalse(activity.getMainLayout().getFragmentStack().contains(fragment));
    }

    @Test
    public void alertDialogButtonCallsBackAndCloses() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        int[] clicked = {0};
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Title")
                .setMessage("Message")
                .setPositiveButton("OK", (d, which) -> clicked[0] = which)
                .setNegativeButton("Cancel", null)
                .show();
        assertTrue(dialog.isShowing());
        View positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(positive);
        positive.performClick();
        // The listener receives the button's id, BUTTON_POSITIVE.
        assertEquals(DialogInterface.BUTTON_POSITIVE, clicked[0]);
        assertFalse(dialog.isShowing());
    }

    /** A downward drag that starts on a plain part of a sheet (no view there takes the press) closes it. */
    @Test
    public void sheetClosesOnASwipeDownFromAPlainArea() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        BottomSheet sheet = new BottomSheet(activity, false, null);
        sheet.setCustomView(new View(activity), 200);
        sheet.show();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View sheetView = sheet.getContainerView();
        int[] location = new int[2];
        sheetView.getLocationInWindow(location);
        // The drag starts 10 px below the container's top edge at its horizontal centre, where no
        // child view takes the press.
        float x = location[0] + sheetView.getWidth() / 2f, y = location[1] + 10;
        View root = sheet.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        // Down, three moves and up, 16 ms apart; the offset min(i, 3) × height / 5 puts the moves
        // at 1/5, 2/5 and 3/5 of the sheet's height and the up at the last of them.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent event = MotionEvent.obtain(down, down + i * 16L, actions[i], x, y + Math.min(i, 3) * sheetView.getHeight() / 5f, 0);
            // Dispatched from the window's decor view so the events pass through the sheet's own
            // touch handling as real input would.
            root.dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(sheet.isShowing());
    }
}
