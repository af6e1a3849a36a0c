/*
 * Identifies a chat theme by either an emoticon or a gift slug, and converts between that pair,
 * prefixed key strings and TLRPC theme objects. Equality and hashing compare both fields, so
 * instances can serve as map keys.
 */
package chattheme;

import android.text.TextUtils;

import org.telegram.tgnet.TLRPC;

public class ChatThemeKey {

    public final String emoticon;
    public final String giftSlug;

    private ChatThemeKey(String emoticon, String giftSlug) {
        this.emoticon = emoticon;
        this.giftSlug = giftSlug;
    }

    /**
     * The prefix decides the field: gift_abc gives slug abc, emoticon_x gives emoticon x, any
     * other non-empty string is taken whole as an emoticon, and null or empty gives null.
     */
    public static ChatThemeKey parse(String key) {
        if (key == null) return null;
        if (key.startsWith("gift_")) {
            return new ChatThemeKey(null, key.substring(5));
        }
        if (key.startsWith("emoticon_")) {
            return new ChatThemeKey(key.substring(9), null);
        }
        if (!TextUtils.isEmpty(key)) {
            return new ChatThemeKey(key, null);
        }
        return null;
    }

    /**
     * Other ChatTheme subtypes and null give null.
     */
    public static ChatThemeKey fromChatTheme(TLRPC.ChatTheme theme) {
        if (theme instanceof TLRPC.TL_chatTheme) {
            return new ChatThemeKey(((TLRPC.TL_chatTheme) theme).emoticon, null);
        } else if (theme instanceof TLRPC.TL_chatThemeUniqueGift) {
            return new ChatThemeKey(null, ((TLRPC.TL_chatThemeUniqueGift) theme).gift.slug);
        }
        return null;
    }

    public static ChatThemeKey fromTheme(TLRPC.TL_theme theme) {
        return new ChatThemeKey(theme.emoticon, null);
    }

    public static ChatThemeKey fromEmoticon(String emoticon) {
        return new ChatThemeKey(emoticon, null);
    }

    public static ChatThemeKey fromGiftSlug(String slug) {
        return new ChatThemeKey(null, slug);
    }

    /**
     * Emoticon wins over slug here, while toKeyString prefers the slug; a null key or both fields
     * empty give the empty input theme.
     */
    public static TLRPC.InputChatTheme toInputChatTheme(ChatThemeKey keyObject) {
        if (keyObject != null && !TextUtils.isEmpty(keyObject.emoticon)) {
            TLRPC.TL_inputChatTheme i = new TLRPC.TL_inputChatTheme();
            i.emoticon = keyObject.emoticon;
            return i;
        }
        if (keyObject != null && !TextUtils.isEmpty(keyObject.giftSlug)) {
            TLRPC.TL_inputChatThemeUniqueGift i = new TLRPC.TL_inputChatThemeUniqueGift();
            i.slug = keyObject.giftSlug;
            return i;
        }
        return new TLRPC.TL_inputChatThemeEmpty();
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(emoticon) && TextUtils.isEmpty(giftSlug);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ChatThemeKey) {
            ChatThemeKey key = (ChatThemeKey) obj;
            return TextUtils.equals(emoticon, key.emoticon) && TextUtils.equals(giftSlug, key.giftSlug);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Null fields count as 0, and XOR keeps the hash consistent with equals.
        return (emoticon != null ? emoticon.hashCode() : 0) ^
                (giftSlug != null ? giftSlug.hashCode() : 0);
    }

    /**
     * For a key with one field set, parsing this output gives back an equal key; with neither set
     * it returns null.
     */
    public String toKeyString() {
        if (giftSlug != null) {
            return "gift_" + giftSlug;
        } else if (emoticon != null) {
            return "emoticon_" + emoticon;
        }
        return null;
    }

    /**
     * Null-safe: two nulls match, and one null does not.
     */
    public static boolean equalKeys(ChatThemeKey key1, ChatThemeKey key2) {
        if (key1 == key2) return true;
        if (key1 == null || key2 == null) return false;
        return key1.equals(key2);
    }
}
