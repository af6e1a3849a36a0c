/*
 * Shows a one-button alert dialog whose title, text and button label are localized Stars strings.
 * The context passed to the constructor is the only state, and each call to show() builds and
 * displays a new dialog.
 */
package stars;

import android.content.Context;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.AlertDialog;

/**
 * Explains what Stars are and what they can be spent on.
 */
public class StarsInfoSheet {

    private final Context context;

    public StarsInfoSheet(Context context) {
        this.context = context;
    }

    public void show() {
        new AlertDialog.Builder(context, null)
                .setTitle(LocaleController.getString(R.string.StarsInfoTitle))
                .setMessage(LocaleController.getString(R.string.StarsInfoText))
                .setPositiveButton(LocaleController.getString(R.string.StarsInfoOk), null)
                .create()
                .show();
    }
}
