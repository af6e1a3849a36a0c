/*
 * Unwinds a fragment navigation stack down to the nearest fragment a caller-supplied predicate
 * accepts, and closes the fragments above it.
 */
package navigation;

import java.util.ArrayList;
import java.util.List;

import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.ParentLayout;

public abstract class FragmentNavigator {
    /**
     * The test is applied to each fragment from the top of the stack down; the first fragment it
     * accepts is kept.
     */
    public interface FragmentPredicate {
        boolean matches(BaseFragment fragment);
    }

    // Closes every fragment above the topmost one that matches the predicate.
    public static boolean closeFragmentsUntil(BaseFragment openFragment, FragmentPredicate predicate) {
        // Without a parent layout there is no stack to walk, so nothing is closed.
        if (openFragment == null || openFragment.getParentLayout() == null) {
            return false;
        }
        List<BaseFragment> fragmentsToClose = new ArrayList<>();
        ParentLayout parentLayout = openFragment.getParentLayout();
        BaseFragment rootFragment = openFragment.getParentLayout().getLastFragment();
        List<BaseFragment> fList = rootFragment.getParentLayout().getFragmentStack();
        for (int i = parentLayout.getFragmentStack().size() - 1; i >= 0; i--) {
            if (predicate.matches(fList.get(i))) {
                // Example: stack A,B,C,D where B matches collects D then C; C is removed silently,
                // D (the top) is skipped here and finished below, leaving A,B.
                for (int j = fragmentsToClose.size() - 1; j >= 0; j--) {
                    if (fragmentsToClose.get(j) != rootFragment) {
                        fragmentsToClose.get(j).removeSelfFromStack();
                    }
                }
                // The top fragment is finished last so its closing animation is shown; a matching
                // top fragment stays open.
                if (!fragmentsToClose.isEmpty()) {
                    rootFragment.finishFragment();
                }
                return true;
            }
            fragmentsToClose.add(fList.get(i));
        }
        // With no match nothing is closed, even though every fragment was collected.
        return false;
    }
}
