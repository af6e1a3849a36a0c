package org.telegram.ui.ActionBar;

import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

/**
 * An {@link AlertDialog} shown while the keyboard is open: its window doesn't take the input method,
 * so the keyboard of the screen below stays up and the dialog sits above it.
 */
public class AlertDialogDecor extends AlertDialog {

    public AlertDialogDecor(Context context, int progressStyle, Theme.ResourcesProvider resourcesProvider) {
        super(context, progressStyle, resourcesProvider);
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        if (window != null) {
            // The dialog's own fields take input once shown; the keyboard moves to them without closing.
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    public static class Builder extends AlertDialog.Builder {
        public Builder(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(new AlertDialogDecor(context, 0, resourcesProvider));
        }
    }
}
