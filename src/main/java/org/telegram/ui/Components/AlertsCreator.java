/*
 * Builds two kinds of AlertDialog from a context and theme provider: a one-line text prompt and a
 * confirm-or-cancel question. The text prompt attaches its positive-button handler only after the
 * dialog is shown, so that an empty entry can be rejected while the dialog stays open. The confirm
 * dialog is recoloured after show() when the action is destructive.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

/** Common dialogs. */
public class AlertsCreator {

    /** Told when an operation the dialog started has finished. */
    public interface CompletionCallback {
        void onCompleted(boolean needImagePaddings, int rippleWidth, int rippleHeight);
    }

    /**
     * A dialog asking for one line of text; the button hands the trimmed text on (an empty text
     * keeps the dialog open and shakes the field).
     */
    public static AlertDialog showTextInputDialog(Context context, BaseFragment fragment, String title, String message, String hint,
                                                  String defaultText, int maxLength, String buttonText,
                                                  Theme.ResourcesProvider resourcesProvider, Utilities.Callback<String> onDone) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, resourcesProvider);
        builder.setTitle(title);
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        EditTextBoldCursor editText = new EditTextBoldCursor(context);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        editText.setTextColor(Theme.getColor(Theme.key_dialogText, resourcesProvider));
        editText.setHintText(hint);
        editText.setHintColor(Theme.getColor(Theme.key_windowBackgroundWhiteHintText, resourcesProvider));
        editText.setColors(Theme.getColor(Theme.key_inputLine, resourcesProvider), Theme.getColor(Theme.key_inputLineActive, resourcesProvider), Theme.getColor(Theme.key_textRed, resourcesProvider));
        editText.setCursorColor(Theme.getColor(Theme.key_accent, resourcesProvider));
        editText.setSingleLine(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setBackground(null);
        // A length filter is added only for a positive limit below Integer.MAX_VALUE, so 0,
        // negative or MAX_VALUE leave the length unlimited.
        if (maxLength > 0 && maxLength < Integer.MAX_VALUE) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        if (defaultText != null) {
            editText.setText(defaultText);
            // The cursor is placed after the default text, so typing appends to it instead of
            // inserting at the start.
            editText.setSelection(defaultText.length());
        }
        FrameLayout container = new FrameLayout(context);
        // The field is 36dp tall and fills the width, with 24dp side margins and 6dp above.
        container.addView(editText, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 36, 0, 24, 6, 24, 0));
        builder.setView(container);
        // No listener is set here; the real click handler is attached in the show listener below,
        // where it can return without dismissing.
        builder.setPositiveButton(buttonText, null);
        builder.setNegativeButton(LocaleController.getString(R.string.Cancel), (d, w) -> d.dismiss());
        AlertDialog dialog = builder.create();
        // getButton is read only once the dialog is showing, and a null button leaves the positive
        // button without this handler.
        dialog.setOnShowListener(d -> {
            editText.requestFocus();
            AndroidUtilities.showKeyboard(editText);
            android.view.View button = dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                button.setOnClickListener(v -> {
                    // Surrounding spaces are dropped before the check: "  ab " is passed on as
                    // "ab", while "   " becomes empty and only shakes the field.
                    String text = editText.getText().toString().trim();
                    if (text.isEmpty()) {
                        AndroidUtilities.shakeView(editText, 2);
                        return;
                    }
                    AndroidUtilities.hideKeyboard(editText);
                    dialog.dismiss();
                    // onDone runs only after the keyboard is hidden and the dialog is dismissed.
                    onDone.run(text);
                });
            }
        });
        // With a fragment the dialog is shown through it, otherwise directly; the same dialog
        // object is returned either way.
        if (fragment != null) {
            fragment.showDialog(dialog);
        } else {
            dialog.show();
        }
        return dialog;
    }

    /** A yes/cancel question; the button (red when destructive) runs onConfirm. */
    public static AlertDialog showConfirmAlert(Context context, Theme.ResourcesProvider resourcesProvider, String title, String message,
                                               String buttonText, boolean destructive, Runnable onConfirm) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, resourcesProvider);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(buttonText, (d, w) -> {
            d.dismiss();
            // onConfirm may be null, in which case the button only dismisses.
            if (onConfirm != null) {
                onConfirm.run();
            }
        });
        builder.setNegativeButton(LocaleController.getString(R.string.Cancel), (d, w) -> d.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();
        // The tint is applied after show(), to the button of the shown dialog; the instanceof
        // check skips it when that button is null or not a TextView.
        if (destructive) {
            android.view.View button = dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE);
            if (button instanceof android.widget.TextView) {
                ((android.widget.TextView) button).setTextColor(Theme.getColor(Theme.key_textRed, resourcesProvider));
            }
        }
        return dialog;
    }
}
