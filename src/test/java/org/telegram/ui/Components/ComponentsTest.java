/*
 * Tests UniversalRecyclerView and its adapter with a custom row type that LabelFactory registers.
 * The list's fill callback builds a header plus a factory row whose text comes from a mutable
 * one-element array. The test checks binding, refilling after update(false), and that a tap
 * reports the adapter's own item instance. Views are laid out by hand at 1080×1920 through
 * layout().
 */
package org.telegram.ui.Components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.AppContext;
import org.telegram.ui.ActionBar.Theme;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {

    public static class LabelFactory extends UItem.ItemFactory<TextView> {
        static {
            // The static block registers one instance when the class is initialised, so
            // registration happens once per class load.
            register(new LabelFactory());
        }

        @Override
        public TextView createView(Context context, GlassRecyclerView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
            TextView view = new TextView(context);
            // The 48 dp minimum height gives the row a real tappable area, even though it holds
            // only a short label.
            view.setMinHeight(AndroidUtilities.dp(48));
            return view;
        }

        @Override
        public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
            ((TextView) view).setText((CharSequence) item.object);
        }
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** The adapter makes and binds factory rows, refills on update, and clicks report the row's item. */
    @Test
    public void universalAdapterBindsFactoryItemsAndReportsClicks() {
        AppContext.init(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The label is wrapped in an array so that the fill lambda reads its current value on each
        // refill, which lets the test change it later.
        String[] label = {"first"};
        ArrayList<UItem> clicked = new ArrayList<>();
        // The fill callback runs on every refill and builds position 0 as a header with id 1 and
        // position 1 as the factory row with id 2; the click callback records whichever item was
        // tapped.
        UniversalRecyclerView list = new UniversalRecyclerView(activity, 0, 0, (items, adapter) -> {
            items.add(UItem.asHeader(1, "Header"));
            UItem row = UItem.ofFactory(LabelFactory.class);
            row.id = 2;
            row.object = label[0];
            items.add(row);
        }, (item, view, position, x, y) -> clicked.add(item), null, null);
        FrameLayout root = new FrameLayout(activity);
        root.addView(list);
        activity.setContentView(root);
        layout(root);

        assertEquals(2, list.adapter.getItemCount());
        assertEquals(UniversalAdapter.VIEW_TYPE_HEADER, list.adapter.getItemViewType(0));
        View row = list.findViewByItemId(2);
        assertTrue(row instanceof TextView);
        assertEquals("first", ((TextView) row).getText().toString());

        label[0] = "second";
        // update(false) reruns the fill callback, which picks up "second"; laying out again
        // rebinds the visible row.
        list.adapter.update(false);
        layout(root);
        assertEquals("second", ((TextView) list.findViewByItemId(2)).getText().toString());

        View target = list.findViewByItemId(2);
        float x = target.getX() + target.getWidth() / 2f, y = target.getY() + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the row's centre make a tap; idling the main looper then
        // runs any work the tap posted before the count is checked.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(1, clicked.size());
        // The reported item must be the same object the adapter holds at position 1, not an equal
        // copy.
        assertSame(list.adapter.getItem(1), clicked.get(0));
    }
}
