/*
 * Returns a message's caption as a String, falling back to messageText when the caption is null or
 * empty, and to "" when both are; a null msg fails the Intrinsics check.
 */
package app.chat;

import kotlin.jvm.internal.Intrinsics;

import org.telegram.messenger.MessageObject;

public final class MessageTextHelper {
    public static final MessageTextHelper instance = new MessageTextHelper();

    private MessageTextHelper() {
    }

    public static final String getMessageText(MessageObject msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        CharSequence text = msg.caption;
        if (text == null || text.length() == 0) {
            text = msg.messageText;
            if (text == null || text.length() <= 0) {
                return "";
            }
        }
        return text.toString();
    }
}
