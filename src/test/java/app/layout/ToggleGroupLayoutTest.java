package app.layout;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.voip.CallToggleButton;
import org.telegram.ui.LaunchActivity;


@RunWith(RobolectricTestRunner.class)
public class ToggleGroupLayoutTest {

    private static void measure(View v, int w, int h) {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
    }

    /** J62: call buttons stack in a centred column, move into a bottom row in landscape, and close up when one is deselected. */
    @Test
    public void buttonsAreLaidOutAndMoveWhenDeselected() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        ToggleGroupLayout layout = new ToggleGroupLayout(activity) {};
        CallToggleButton[] buttons = new CallToggleButton[3];
        for (int i = 0; i < 3; i++) {
            layout.addItem(buttons[i] = new CallToggleButton(activity));
        }
        int dp50 = AndroidUtilities.dp(50), dp76 = AndroidUtilities.dp(76);

        // Portrait: a column at the right edge, slots of min(dp50 + spacing, height / 3).
        int w = 4 * dp76, h = 12 * dp76;
        measure(layout, w, h);
        int spacing = Math.max((int) ((h - dp50 * 3) / 3.333f), 0);
        int slot = Math.min(dp50 + spacing, h / 3), gap = (h - 3 * slot) / 2;
        for (int i = 0; i < 3; i++) {
            assertEquals((w - dp76) / 2, buttons[i].getTranslationX(), 0f);
            assertEquals(i * slot + gap, buttons[i].getTranslationY(), 0f);
            assertEquals(dp76, buttons[i].getMeasuredWidth());
        }

        // Deselecting the middle one scales it out and moves the last one up into its slot.
        layout.setItemSelected(buttons[1], false, true);
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        slot = Math.min(dp50 + Math.max((int) ((h - dp50 * 2) / 2.333f), 0), h / 2);
        gap = (h - 2 * slot) / 2;
        assertEquals(gap, buttons[0].getTranslationY(), 0.5f);
        assertEquals(slot + gap, buttons[2].getTranslationY(), 0.5f);
        assertEquals(View.GONE, buttons[1].getVisibility());

        // Unchecked buttons dim to half alpha and stop taking touches.
        layout.setItemChecked(buttons[0], false, false);
        assertEquals(0.5f, buttons[0].getAlpha(), 0.001f);
        assertEquals(false, buttons[0].isEnabled());

        // Landscape: a row along the bottom.
        w = 12 * dp76;
        h = 4 * dp76;
        measure(layout, w, h);
        int itemWidth = Math.min(dp50 + Math.max((int) ((w - dp50 * 2) / 2.333f), 0), w / 2);
        gap = (w - 2 * itemWidth) / 2;
        assertEquals(gap + (itemWidth - dp76) / 2, buttons[0].getTranslationX(), 0f);
        assertEquals(itemWidth + gap + (itemWidth - dp76) / 2, buttons[2].getTranslationX(), 0f);
        assertEquals(h - dp76, buttons[2].getTranslationY(), 0f);
    }
}
