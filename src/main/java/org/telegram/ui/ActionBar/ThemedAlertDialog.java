package org.telegram.ui.ActionBar;

import android.content.Context;
import android.widget.TextView;

/**
 * An {@link AlertDialog} whose texts are bound to their theme keys (ThemeColorHelper), so they are
 * repainted when the theme changes while the dialog is open.
 */
public class ThemedAlertDialog extends AlertDialog {

    public ThemedAlertDialog(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context, 0, resourcesProvider);
    }

    @Override
    protected void applyTextColor(TextView view, int key) {
        ThemeColorHelper.setTextColorWith(view, key, resourcesProvider);
    }

    public static class ThemedAlertBuilder extends AlertDialog.Builder {
        public ThemedAlertBuilder(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(new ThemedAlertDialog(context, resourcesProvider));
        }
    }
}
