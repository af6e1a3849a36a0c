/*
 * Exercises FragmentNavigator.closeFragmentsUntil on the real fragment stack of a launched
 * activity. Three named Screen fragments are pushed. The method is then called from the top one
 * with three predicates: one matching the top, one matching nothing, one matching the bottom. Each
 * boolean result and the stack size, measured against what the activity held before, show what was
 * closed.
 */
package navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.LaunchActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FragmentNavigatorTest {

    static class Screen extends BaseFragment {
        final String name;

        Screen(String name) {
            this.name = name;
        }

        @Override
        public View createView(Context context) {
            // createView has to set fragmentView; a plain View is enough, because only stack
            // position matters in this test.
            return fragmentView = new View(context);
        }
    }

    /** J70: fragments above the topmost match close; a matching top fragment stays; no match closes nothing. */
    @Test
    public void closesDownToTheMatch() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Screen a = new Screen("a"), b = new Screen("b"), c = new Screen("c");
        for (Screen s : new Screen[]{a, b, c}) {
            activity.presentFragment(s);
            // Each push is finished on the main looper before the next one, so the screens land in
            // order a, b, c.
            ShadowLooper.idleMainLooper();
        }
        List<BaseFragment> stack = activity.getMainLayout().getFragmentStack();
        // base counts the fragments the activity had already pushed at setup, so the sizes below
        // are compared against it.
        int base = stack.size() - 3;

        assertTrue(FragmentNavigator.closeFragmentsUntil(c, f -> f == c));
        ShadowLooper.idleMainLooper();
        assertSame(c, stack.get(stack.size() - 1));

        // With no match, the method returns false and the stack keeps all three screens.
        assertFalse(FragmentNavigator.closeFragmentsUntil(c, f -> false));
        assertEquals(base + 3, stack.size());

        assertTrue(FragmentNavigator.closeFragmentsUntil(c, f -> f instanceof Screen && ((Screen) f).name.equals("a")));
        // A plain idle does not finish this close, so the looper's clock is moved on one second to
        // let delayed closing work run before the stack is measured.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(base + 1, stack.size());
        assertSame(a, activity.getMainLayout().getLastFragment());
    }
}
