package org.telegram.ui;

/**
 * Where a pick in DialogsActivity came from: the kind of list (DialogsActivity.DIALOGS_TYPE_*)
 * the dialog was picked in.
 */
public final class DialogSelection {

    public final int dialogsType;

    public DialogSelection(int dialogsType) {
        this.dialogsType = dialogsType;
    }
}
