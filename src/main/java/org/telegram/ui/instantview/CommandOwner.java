package org.telegram.ui.instantview;

import android.content.Context;
import android.widget.EditText;

/** A text field of the page editor in which a slash command is typed (see CommandPopupController). */
public interface CommandOwner {
    Context getContext();

    /** The field the command popup is anchored to. */
    EditText getEditText();

    /** Marks the command being typed while its popup is open. */
    void setShowCommandBackground(boolean show);

    /** The user picked item from the popup. */
    void selectCommand(CommandItem item);
}
