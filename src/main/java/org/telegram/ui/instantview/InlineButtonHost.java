package org.telegram.ui.instantview;

import org.telegram.messenger.Utilities;
import org.telegram.tgnet.tl.TL_keyboard;

/**
 * What InlineButtonActions edits: the action (URL, copy text, user profile) of one inline button
 * of a page, either through the host's own text input (ButtonState) or through dialogs
 * (ButtonTarget).
 */
public final class InlineButtonHost {

    private InlineButtonHost() {
    }

    /** A button edited through the host's own text input. */
    public interface ButtonState {
        /** The button's action, or null when it has none yet. */
        TL_keyboard.InlineButtonType getType();

        /** The button's label. */
        String getText();

        /** Called before the text input opens. */
        void prepare();

        /** Opens the host's text input; result gets the entered text (empty when nothing). */
        void showTextInput(String title, String hint, String text, boolean urlInput, boolean withToolbar, Utilities.Callback<String> result);

        void setType(TL_keyboard.InlineButtonType type);

        /** Drops the button's action. */
        void remove();
    }

    /** A button edited through dialogs, label and action together. */
    public interface ButtonTarget {
        TL_keyboard.InlineButtonType getType();

        /** Whether the button already has an action (dialogs then say "edit" and offer Remove). */
        boolean isEditing();

        String getText();

        /** The user of a user-profile action, else 0. */
        long getUserId();

        void setType(String text, TL_keyboard.InlineButtonType type);

        void remove();
    }
}
