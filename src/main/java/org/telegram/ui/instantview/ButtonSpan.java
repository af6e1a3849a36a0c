package org.telegram.ui.instantview;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

import org.telegram.tgnet.tl.TL_iv;
import org.telegram.tgnet.tl.TL_keyboard;

/**
 * A text button inside rich text: the run it covers is the button's label, drawn in the link
 * color. It is also the target the button's action dialogs (InlineButtonActions) edit: they
 * change the textButton node, which parseRichText returns for the run.
 */
public class ButtonSpan extends CharacterStyle implements UpdateAppearance, InlineButtonHost.ButtonTarget {

    private final TL_iv.textButton button;

    public ButtonSpan(TL_iv.textButton button) {
        this.button = button;
    }

    /** Button actions the editor can show and edit: URL, copy text and user profile. */
    public static boolean isSupported(TL_keyboard.InlineButtonType type) {
        return type instanceof TL_keyboard.TL_inlineButtonTypeUrl
                || type instanceof TL_keyboard.TL_inlineButtonTypeCopy
                || type instanceof TL_keyboard.TL_inlineButtonTypeUserProfile;
    }

    public TL_iv.textButton getRichText() {
        return button;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setColor(tp.linkColor);
    }

    @Override
    public TL_keyboard.InlineButtonType getType() {
        return button.type;
    }

    @Override
    public boolean isEditing() {
        return button.type != null;
    }

    @Override
    public String getText() {
        return RichTextUtils.toPlainString(button.text);
    }

    @Override
    public long getUserId() {
        return button.type instanceof TL_keyboard.TL_inlineButtonTypeUserProfile ? ((TL_keyboard.TL_inlineButtonTypeUserProfile) button.type).user_id : 0;
    }

    /** A changed label replaces the button's text (and its styles) with the plain label. */
    @Override
    public void setType(String text, TL_keyboard.InlineButtonType type) {
        if (text != null && !text.equals(getText())) {
            TL_iv.textPlain label = new TL_iv.textPlain();
            label.text = text;
            button.text = label;
        }
        button.type = type;
    }

    @Override
    public void remove() {
        button.type = null;
    }
}
