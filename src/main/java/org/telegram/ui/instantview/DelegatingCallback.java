/*
 * Serves as a dialog picker's delegate. The picker asks isEnabled and isEnabledFor whether
 * selection is allowed. When dialogs are chosen, every picker argument goes unchanged, together
 * with the stored callback, to InlineButtonActions.onUserSelected, and its boolean is returned.
 */
package org.telegram.ui.instantview;

import java.util.ArrayList;

import org.telegram.ui.DialogSelection;
import org.telegram.ui.DialogsActivity;

/**
 * Adapts a UserPickCallback to DialogsActivity.Delegate. Enabling checks use the default helpers,
 * and a selection is forwarded with target to InlineButtonActions.onUserSelected.
 */
public final class DelegatingCallback implements DialogsActivity.Delegate {
    /**
     * Set once in the constructor and public, so callers can read which callback this delegate
     * forwards to.
     */
    public final InlineButtonActions.UserPickCallback target;

    public DelegatingCallback(InlineButtonActions.UserPickCallback target) {
        this.target = target;
    }

    @Override
    public boolean isEnabled() {
        return DialogsActivity.Delegate.super.isEnabled();
    }

    @Override
    public boolean isEnabledFor(DialogsActivity fragment) {
        return DialogsActivity.Delegate.super.isEnabledFor(fragment);
    }

    @Override
    public final boolean onDialogsSelected(DialogsActivity fragment, ArrayList dialogs, CharSequence message, boolean param, boolean notify, int scheduleDate, int id, DialogSelection topic) {
        return InlineButtonActions.onUserSelected(target, fragment, dialogs, message, param, notify, scheduleDate, id, topic);
    }
}
