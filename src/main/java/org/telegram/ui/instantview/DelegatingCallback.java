package org.telegram.ui.instantview;

import java.util.ArrayList;

import org.telegram.ui.DialogSelection;
import org.telegram.ui.DialogsActivity;

/**
 * Adapts a UserPickCallback to DialogsActivity.Delegate. Enabling checks use the default helpers,
 * and a selection is forwarded with target to InlineButtonActions.onUserSelected.
 */
public final class DelegatingCallback implements DialogsActivity.Delegate {
    public final InlineButtonActions.UserPickCallback target;

    public DelegatingCallback(InlineButtonActions.UserPickCallback target) {
        this.target = target;
    }

    @Override
    public boolean isEnabled() {
        return DialogsActivity.Delegate.super.isEnabled();
    }

    @Override
    public boolean isEnabledFor(DialogsActivity dialog) {
        return DialogsActivity.Delegate.super.isEnabledFor(dialog);
    }

    @Override
    public final boolean onDialogsSelected(DialogsActivity dialog, ArrayList dialogs, CharSequence topic, boolean param, boolean param2, int notify, int scheduleDate, DialogSelection page) {
        // The forwarded call's result is returned unchanged.
        return InlineButtonActions.onUserSelected(target, dialog, dialogs, topic, param, param2, notify, scheduleDate, page);
    }
}
