/*
 * Presents a UniversalFragment whose list has two groups of rows, separated by a space item, with
 * sections turned on. The test draws the list into a bitmap under both decoration styles and
 * samples pixels. The side strip beside a row and the gap row must be grey background. Each
 * section must be white inside and grey just outside its rounded corners.
 */
package org.telegram.ui.Components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.LaunchActivity;

import java.time.Duration;
import java.util.ArrayList;

/** J60: grouped sections of a list screen: rounded white sections around their rows, grey around them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SectionsDecorationTest {

    /** A settings-like screen: a header and three buttons, a gap, then two switches. */
    public static final class GroupedFragment extends UniversalFragment {
        @Override
        protected CharSequence getTitle() {
            return "Grouped";
        }

        @Override
        protected void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
            // The resulting positions are: 0 header, 1–3 buttons, 4 space, 5–6 checks; the test
            // finds rows by these positions, so reordering items breaks it.
            items.add(UItem.asHeader("Engines"));
            items.add(UItem.asButton(1, 0, "Steam"));
            items.add(UItem.asButton(2, 0, "Diesel"));
            items.add(UItem.asButton(3, 0, "Electric"));
            items.add(UItem.asSpace(24));
            items.add(UItem.asCheck(4, "Night shift"));
            items.add(UItem.asCheck(5, "Weekends"));
            // Sections are switched on in each fill pass, after all rows have been added.
            adapter.setSections(true);
        }

        @Override
        protected void onClick(UItem item, View view, int position, float x, float y) {
        }

        @Override
        protected boolean onLongClick(UItem item, View view, int position, float x, float y) {
            return false;
        }
    }

    private static Bitmap draw(View view) {
        // The bitmap takes the view's current size, so the view must already be laid out; a zero
        // width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void sectionsAreDrawnAroundTheirRows() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        GroupedFragment fragment = new GroupedFragment();
        assertTrue(activity.presentFragment(fragment));
        // 500 ms of looper time lets the push transition finish and the list lay out its rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        GlassRecyclerView list = fragment.listView;
        SectionsDecoration decoration = list.getSectionsDecoration();
        assertNotNull(decoration);
        int white = Theme.getColor(Theme.key_windowBackgroundWhite), grey = Theme.getColor(Theme.key_windowBackgroundGray);
        // The 12 dp side inset and 14 dp corner radius are the geometry every sample below is
        // computed from, so they must match the decoration's own values.
        int inset = AndroidUtilities.dp(12), radius = AndroidUtilities.dp(14);

        // Both styles are drawn with the same decoration instance, and the style name begins every
        // assertion message, so a failure shows which drawing path broke.
        for (GlassRecyclerView.BackgroundStyle style : new GlassRecyclerView.BackgroundStyle[]{GlassRecyclerView.BackgroundStyle.DEFAULT, GlassRecyclerView.BackgroundStyle.DRAW_VERTICES}) {
            decoration.setStyle(style);
            Bitmap bitmap = draw(list);
            View steam = list.findViewByAdapterPosition(1), electric = list.findViewByAdapterPosition(3);
            View gap = list.findViewByAdapterPosition(4), night = list.findViewByAdapterPosition(5);
            // rows are inset from the sides; the strips beside them are background
            assertEquals(inset, steam.getLeft());
            assertEquals(style + " side", grey, bitmap.getPixel(inset / 2, (int) steam.getY() + steam.getHeight() / 2));
            // the gap row between two sections is background
            assertEquals(style + " gap", grey, bitmap.getPixel(list.getWidth() / 2, (int) gap.getY() + gap.getHeight() / 2));
            // the second section's corners are rounded off: background at the very corner, section colour inside
            int top = (int) night.getY();
            // One pixel inside the corner lies outside the arc and must be grey, while
            // inset+radius on both axes is the arc's centre and must be section white.
            assertEquals(style + " corner", grey, bitmap.getPixel(inset + 1, top + 1));
            assertEquals(style + " inside", white, bitmap.getPixel(inset + radius, top + radius));
            // Two pixels above the last button's bottom edge and two in from the right inset is
            // outside the first section's rounded bottom-right arc, so it must be grey.
            int bottom = (int) (electric.getY() + electric.getHeight()) - 2;
            assertEquals(style + " bottom corner", grey, bitmap.getPixel(list.getWidth() - inset - 2, bottom));
        }
    }
}
