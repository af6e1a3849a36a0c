/*
 * Checks that views bound through ThemeColorHelper take new colours from their screen's
 * ResourcesProvider when applyThemeToAll or applyAnimationProgress runs, while a colour set
 * directly on a view after binding is kept. ChangingTheme holds per-key overrides that fall back
 * to Theme.getColor, and each test changes them before triggering a refresh. One fragment binds
 * text, background and image tint; the other checks the action bar, both unbound and bound to
 * another key.
 */
package org.telegram.ui.ActionBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.ui.LaunchActivity;

import java.util.HashMap;

/** J58: views bound through ThemeColorHelper follow a theme change; colours set elsewhere stay. */
@RunWith(RobolectricTestRunner.class)
public class ThemeColorHelperTest {

    /** A screen's theme whose colours can change (as a chat or share theme does). */
    static final class ChangingTheme implements Theme.ResourcesProvider {
        /**
         * Overrides keyed by theme key; an absent key falls back to the global theme colour.
         */
        final HashMap<Integer, Integer> colors = new HashMap<>();

        @Override
        public int getColor(int key) {
            Integer color = colors.get(key);
            return color != null ? color : Theme.getColor(key);
        }
    }

    static final class ThemedFragment extends BaseFragment {
        final ChangingTheme theme = new ChangingTheme();
        TextView title, edited, hint;
        ImageView icon;
        LinearLayout root;

        @Override
        public View createView(Context context) {
            root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            title = new TextView(context);
            edited = new TextView(context);
            hint = new TextView(context);
            icon = new ImageView(context);
            root.addView(title);
            root.addView(edited);
            root.addView(hint);
            root.addView(icon);
            // title and edited share a key; the test later sets edited's colour by hand to check
            // that the helper leaves it alone.
            ThemeColorHelper.setTextColorWith(title, Theme.key_windowBackgroundWhiteBlackText, theme);
            ThemeColorHelper.setTextColorWith(edited, Theme.key_windowBackgroundWhiteBlackText, theme);
            // The hint uses the accent at half alpha: 0xFFFF8800 becomes 0x80FF8800 in the
            // assertion below.
            ThemeColorHelper.setTextColorSpecWith(hint, ThemeColorHelper.scaleSpec(Theme.key_accent, 0.5f), theme);
            ThemeColorHelper.setBackgroundColorWith(root, Theme.key_windowBackgroundWhite, theme);
            ThemeColorHelper.setImageTintWith(icon, Theme.key_accent, theme, PorterDuff.Mode.SRC_IN);
            fragmentView = new FrameLayout(context);
            ((FrameLayout) fragmentView).addView(root);
            return fragmentView;
        }
    }

    static final class BarFragment extends BaseFragment {
        final ChangingTheme theme = new ChangingTheme();
        final boolean bindBar;

        BarFragment(boolean bindBar) {
            this.bindBar = bindBar;
        }

        /**
         * Returning the screen's own theme makes the action bar take actionBarDefault from it on
         * refresh.
         */
        @Override
        public Theme.ResourcesProvider getResourceProvider() {
            return theme;
        }

        @Override
        public View createView(Context context) {
            // Binding the bar to windowBackgroundWhite makes that key, not actionBarDefault,
            // decide the bar's colour.
            if (bindBar) {
                ThemeColorHelper.setBackgroundColorWith(actionBar, Theme.key_windowBackgroundWhite, theme);
            }
            fragmentView = new FrameLayout(context);
            return fragmentView;
        }
    }

    /** The bar's background follows a theme change; a bar the screen bound to another colour follows that one. */
    @Test
    public void aThemeChangeRecoloursTheActionBar() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        BarFragment plain = new BarFragment(false);
        assertTrue(activity.presentFragment(plain));
        shadowOf(Looper.getMainLooper()).idle();
        plain.theme.colors.put(Theme.key_actionBarDefault, 0xFF223344);
        // The override is set after presentation, so only the refresh can bring it to the bar.
        ThemeColorHelper.applyThemeToAll(true, null);
        assertEquals(0xFF223344, plain.actionBar.getBackgroundColor());

        BarFragment bound = new BarFragment(true);
        assertTrue(activity.presentFragment(bound));
        shadowOf(Looper.getMainLooper()).idle();
        bound.theme.colors.put(Theme.key_actionBarDefault, 0xFF223344);
        bound.theme.colors.put(Theme.key_windowBackgroundWhite, 0xFF111111);
        ThemeColorHelper.applyThemeToAll(true, null);
        // Both keys are overridden, and the bound bar takes the windowBackgroundWhite value.
        assertEquals(0xFF111111, bound.actionBar.getBackgroundColor());
    }

    @Test
    public void aThemeChangeRecoloursBoundViews() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        ThemedFragment fragment = new ThemedFragment();
        assertTrue(activity.presentFragment(fragment));
        shadowOf(Looper.getMainLooper()).idle();
        // No overrides yet, so the bound colour equals the global theme's value.
        assertEquals(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText), fragment.title.getCurrentTextColor());
        fragment.edited.setTextColor(0xFF00AA00); // changed by the screen itself after binding

        // a dark theme: the screen's colours change and the app refreshes every window
        fragment.theme.colors.put(Theme.key_windowBackgroundWhiteBlackText, 0xFFEEEEEE);
        fragment.theme.colors.put(Theme.key_windowBackgroundWhite, 0xFF111111);
        fragment.theme.colors.put(Theme.key_accent, 0xFFFF8800);
        ThemeColorHelper.applyThemeToAll(true, null);

        assertEquals(0xFFEEEEEE, fragment.title.getCurrentTextColor());
        assertEquals(0xFF00AA00, fragment.edited.getCurrentTextColor());
        // Half of the new accent's alpha gives 0x80 with the RGB kept, so the scaled spec is
        // recomputed from the new colour.
        assertEquals(0x80FF8800, fragment.hint.getCurrentTextColor());
        assertEquals(0xFF111111, ((ColorDrawable) fragment.root.getBackground()).getColor());
        // PorterDuffColorFilter equality compares both colour and mode.
        assertEquals(new PorterDuffColorFilter(0xFFFF8800, PorterDuff.Mode.SRC_IN), fragment.icon.getColorFilter());

        // a theme animated in steps: each frame applies the colours of that moment
        fragment.theme.colors.put(Theme.key_windowBackgroundWhiteBlackText, 0xFF777777);
        // Each frame applies whatever the provider returns at that moment, so the title shows
        // 0xFF777777 exactly, with no blending at progress 0.5.
        ThemeColorHelper.applyAnimationProgress(0.5f, null);
        assertEquals(0xFF777777, fragment.title.getCurrentTextColor());
        fragment.theme.colors.put(Theme.key_windowBackgroundWhiteBlackText, 0xFF202020);
        ThemeColorHelper.applyAnimationProgress(1f, null);
        assertEquals(0xFF202020, fragment.title.getCurrentTextColor());
        // The hand-set colour also survives animation frames, not just a full refresh.
        assertEquals(0xFF00AA00, fragment.edited.getCurrentTextColor());
    }
}
