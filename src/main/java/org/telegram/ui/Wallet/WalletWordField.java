/*
 * Shows one word of a secret phrase as a grey rounded field with its 1-based number on the left
 * and a single-line edit text. The owner sets three Runnables that the field only forwards: every
 * text change, including those made by setText, runs onTextChanged, the keyboard's Next action
 * runs onNext, and a context-menu paste runs onPaste in place of the normal paste. getWord and
 * isIncomplete let the owner check and read the phrase.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;
import utils.TextWatcherAdapter;

/**
 * One numbered word of a secret phrase. Pasting hands the clipboard to the paste listener, which
 * spreads its words over this field and the ones after it.
 */
public class WalletWordField extends FrameLayout {
    private final EditTextBoldCursor editText;
    private Runnable onTextChanged;
    private Runnable onPaste;
    private Runnable onNext;

    public WalletWordField(Context context, int index, boolean first, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(12), Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider)));
        TextView number = new TextView(context);
        // index is zero-based, so index 0 shows "1:".
        number.setText((index + 1) + ":");
        number.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        number.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        number.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
        addView(number, LayoutHelper.createFrame(30, -1, Gravity.LEFT, 0, 0, 0, 0));

        editText = new EditTextBoldCursor(context) {
            @Override
            public boolean onTextContextMenuItem(int id) {
                // Only the context-menu paste is redirected, and only while a listener is set;
                // without one the normal paste runs.
                if (id == android.R.id.paste && onPaste != null) {
                    onPaste.run();
                    return true;
                }
                return super.onTextContextMenuItem(id);
            }
        };
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        editText.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        editText.setBackground(null);
        editText.setSingleLine(true);
        // Suggestions are switched off and the visible-password variation is used for a plain word
        // field.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        // IME_FLAG_NO_FULLSCREEN keeps the field itself on screen in landscape, not a full-screen
        // input editor.
        editText.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT && onNext != null) {
                onNext.run();
                // Returning true consumes the Next action; returning false leaves it to the
                // default handling.
                return true;
            }
            return false;
        });
        editText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                if (onTextChanged != null) {
                    onTextChanged.run();
                }
            }
        });
        // The left inset of 38 clears the 30-wide number label.
        addView(editText, LayoutHelper.createFrame(-1, -1, Gravity.FILL, 38, 0, 12, 0));
        if (first) {
            // Only the first field shows the hint.
            editText.setHint("\u2026");
        }
    }

    public void setOnTextChangedListener(Runnable listener) {
        onTextChanged = listener;
    }

    public void setOnPasteListener(Runnable listener) {
        onPaste = listener;
    }

    public void setOnNextListener(Runnable listener) {
        onNext = listener;
    }

    public String getWord() {
        return editText.getText().toString().trim();
    }

    public void setText(String word) {
        editText.setText(word);
        // Puts the cursor after the new text.
        editText.setSelection(editText.length());
    }

    public void focus() {
        editText.requestFocus();
        AndroidUtilities.showKeyboard(editText);
    }

    /** A field without a word of letters. */
    public boolean isIncomplete() {
        // Surrounding spaces are trimmed before the check, so " abc " passes, while "", "ab1" and
        // "two words" count as incomplete.
        return !getWord().matches("[a-zA-Z]+");
    }
}
