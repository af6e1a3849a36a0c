/*
 * Checks how ChatThemeKey converts between key strings, TL theme objects and TL input themes,
 * including empty and prefix-only keys.
 */
package chattheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.tgnet.TLRPC;

@RunWith(RobolectricTestRunner.class)
public class ChatThemeKeyTest {

    /** J67: key strings round-trip, TL themes give keys, keys give input themes (emoticon before slug). */
    @Test
    public void keysRoundTripAndBecomeInputThemes() {
        // The "gift_" prefix puts the rest of the string into giftSlug, and toKeyString adds the
        // prefix back.
        ChatThemeKey gift = ChatThemeKey.parse("gift_abc");
        assertEquals("abc", gift.giftSlug);
        assertEquals("gift_abc", gift.toKeyString());
        assertEquals(ChatThemeKey.fromEmoticon("🌙"), ChatThemeKey.parse(ChatThemeKey.parse("emoticon_🌙").toKeyString()));
        // A string without a known prefix is taken as an emoticon and gains the "emoticon_"
        // prefix.
        assertEquals("emoticon_🌙", ChatThemeKey.parse("🌙").toKeyString());
        // The empty string gives no key at all. Compare "gift_" below, which gives a key that
        // reports itself empty.
        assertNull(ChatThemeKey.parse(""));

        TLRPC.TL_chatThemeUniqueGift unique = new TLRPC.TL_chatThemeUniqueGift();
        unique.gift = new org.telegram.tgnet.tl.TL_stars.TL_starGiftUnique();
        unique.gift.slug = "abc";
        assertTrue(ChatThemeKey.equalKeys(gift, ChatThemeKey.fromChatTheme(unique)));
        // Equal keys must also hash alike for them to work as map or set keys.
        assertEquals(gift.hashCode(), ChatThemeKey.fromChatTheme(unique).hashCode());

        TLRPC.InputChatTheme input = ChatThemeKey.toInputChatTheme(gift);
        assertEquals("abc", ((TLRPC.TL_inputChatThemeUniqueGift) input).slug);
        assertEquals("🌙", ((TLRPC.TL_inputChatTheme) ChatThemeKey.toInputChatTheme(ChatThemeKey.fromEmoticon("🌙"))).emoticon);
        // A gift key with an empty slug maps to the empty input theme, not to a unique-gift input
        // with an empty slug.
        assertTrue(ChatThemeKey.toInputChatTheme(ChatThemeKey.parse("gift_")) instanceof TLRPC.TL_inputChatThemeEmpty);
        assertTrue(ChatThemeKey.parse("gift_").isEmpty());
    }
}
