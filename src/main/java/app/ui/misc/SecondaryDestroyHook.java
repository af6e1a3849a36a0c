/*
 * A ChatFragment that shows a ReopenableSheet again when the fragment is destroyed, unless it was
 * created with keepShown set.
 */
package app.ui.misc;

import android.os.Bundle;

import org.telegram.ui.ChatFragment;

class SecondaryDestroyHook extends ChatFragment {
    final ReopenableSheet outer;
    /**
     * When true, destruction leaves the outer sheet as it is.
     */
    final boolean keepShown;

    SecondaryDestroyHook(ReopenableSheet outer, Bundle bundle, boolean keepShown) {
        super(bundle);
        this.outer = outer;
        this.keepShown = keepShown;
    }

    @Override
    public void onFragmentDestroy() {
        // Superclass teardown runs first, so the sheet reappears only after this fragment has
        // finished cleaning up.
        super.onFragmentDestroy();
        // Bring the outer sheet back once this fragment closes.
        if (!keepShown) {
            outer.show();
        }
    }
}
