/*
 * Defines rich-message buttons: a PageButton pairs a TL_iv.RichText label with an InlineButtonType
 * whose subclasses carry a URL, text to copy or a user id.
 */
package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLObject;

/** Buttons of rich messages and what pressing them does. */
public class TL_keyboard {

    public static abstract class InlineButtonType extends TLObject {
    }

    public static class TL_inlineButtonTypeUrl extends InlineButtonType {
        public String url;
    }

    public static class TL_inlineButtonTypeCopy extends InlineButtonType {
        public String copy_text;
    }

    public static class TL_inlineButtonTypeUserProfile extends InlineButtonType {
        public long user_id;
    }

    public static class PageButton extends TLObject {
        public TL_iv.RichText text;
        public InlineButtonType type;
    }
}
