package org.telegram.ui.instantview;

import java.util.ArrayList;

import org.telegram.ui.DialogsPicker;
import org.telegram.ui.DialogsPickerDelegateDefaults;
import org.telegram.ui.PickerPage;

/**
 * Adapts a UserPickCallback to DialogsPicker.Delegate. Enabling checks use the default helpers,
 * and a selection is forwarded with target to InlineButtonActions.onUserSelected.
 */
public final class DelegatingCallback implements DialogsPicker.Delegate {
    public final InlineButtonActions.UserPickCallback target;

    public DelegatingCallback(InlineButtonActions.UserPickCallback target) {
        this.target = target;
    }

    @Override
    public boolean isEnabled() {
        return DialogsPickerDelegateDefaults.isEnabled(this);
    }

    @Override
    public boolean isEnabledFor(DialogsPicker dialog) {
        return DialogsPickerDelegateDefaults.isEnabledFor(this, dialog);
    }

    @Override
    public final boolean onDialogsSelected(DialogsPicker dialog, ArrayList dialogs, CharSequence topic, boolean param, boolean param2, int notify, int scheduleDate, PickerPage page) {
        // The forwarded call's result is returned unchanged.
        return InlineButtonActions.onUserSelected(target, dialog, dialogs, topic, param, param2, notify, scheduleDate, page);
    }
}
