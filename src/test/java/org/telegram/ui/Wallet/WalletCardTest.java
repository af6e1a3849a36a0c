package org.telegram.ui.Wallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.LaunchActivity;

/** The card renderer (J19) and the card colours it takes from a background gift (J20). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WalletCardTest {

    static TL_stars.starGiftAttributeBackdrop backdrop(int center, int edge, int pattern, int text) {
        TL_stars.starGiftAttributeBackdrop b = new TL_stars.starGiftAttributeBackdrop();
        b.center_color = center;
        b.edge_color = edge;
        b.pattern_color = pattern;
        b.text_color = text;
        return b;
    }

    /** The style the sticker editor hands the card once a background gift has fully come in. */
    static float[] styleFor(TL_stars.starGiftAttributeBackdrop to) {
        float[] from = StarGiftPalette.fromBackdrop(null), colors = StarGiftPalette.fromBackdrop(to);
        float[] style = new float[18];
        System.arraycopy(new float[]{from[0], from[1], from[2], colors[0], colors[1], colors[2], 0.5f, 0.5f, 1f, 0f}, 0, style, 0, 10);
        StarGiftPalette.writeBackdrop(style, 0, null);
        StarGiftPalette.writeBackdrop(style, 1, to);
        return style;
    }

    private static float hue(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return hsv[0];
    }

    /**
     * J19 + J20: the card view loads the renderer's packaged textures off the UI thread, paints a
     * blue card, and once the editor's style names a green background gift, a green one.
     */
    @Test
    public void cardIsPaintedInTheBackgroundGiftsColours() throws Exception {
        LaunchActivity activity = WalletViewsApp.start();
        WalletCardView card = new WalletCardView(activity);
        boolean[] ready = {false};
        card.whenReady(() -> ready[0] = true);
        WalletViewsApp.layout(card, 720, 0);
        WalletViewsApp.waitFor(() -> ready[0]);
        assertTrue("the renderer's assets decode", ready[0]);
        assertFalse(card.isBusy());
        assertEquals(Math.round((720 - card.getPaddingLeft() - card.getPaddingRight()) * 205f / 336f), card.getFrontFace().getHeight());

        int x = card.getFrontFace().getLeft() + card.getFrontFace().getWidth() * 100 / 336, y = card.getFrontFace().getTop() + card.getFrontFace().getHeight() * 150 / 205;
        int plain = WalletViewsApp.draw(card).getPixel(x, y);
        assertTrue("default card is blue: " + Integer.toHexString(plain), hue(plain) > 195 && hue(plain) < 235);

        card.setStickerStyle(styleFor(backdrop(0x5BAA5C, 0x1F5E2E, 0xA7D9A0, 0xF0FFEC)));
        Bitmap green = WalletViewsApp.draw(card);
        int tinted = green.getPixel(x, y);
        assertTrue("card follows the green gift: " + Integer.toHexString(tinted), hue(tinted) > 80 && hue(tinted) < 160);
    }

    /** J19: a balance under a millionth of a TON is shown in plain digits, not as 1E-7. */
    @Test
    public void smallBalanceIsShownInPlainDigits() throws Exception {
        LaunchActivity activity = WalletViewsApp.start();
        WalletCardView card = new WalletCardView(activity);
        TL_wallet.card walletCard = new TL_wallet.card();
        walletCard.balance = 100;
        card.setCard(0, null, walletCard);
        assertEquals("0.0000001 TON", card.getBalanceView().getText().toString());
    }

    /** J20 rules: absent layers, the identity triple, the fixed gradient colours and the accent fallback. */
    @Test
    public void paletteRules() {
        float[] identity = StarGiftPalette.fromBackdrop(null);
        assertArrayEquals(new float[]{0f, 1f, 1f}, identity, 0f);
        assertEquals(0x802368d5, StarGiftPalette.adjustBackdrop(0x802368d5, identity, 0));

        TL_stars.starGiftAttributeBackdrop ocean = backdrop(0xff2A9DF2, 0x0B4DA5, 0x8ECDFB, 0xE8F6FF);
        float[] style = styleFor(ocean);
        assertEquals(-1f, style[10], 0f);
        assertEquals(0x2A9DF2, (int) style[14]);
        // A present layer swaps the renderer's known gradient colours for the gift's own, keeping alpha.
        assertEquals(0xff0B4DA5, StarGiftPalette.adjustBackdrop(0xff088fee, style, 3));
        assertEquals(0x7f8ECDFB, StarGiftPalette.adjustBackdrop(0x7f0285d4, style, 3));
        assertEquals(0xff2A9DF2, StarGiftPalette.adjustBackdrop(0xff229af0, style, 3));
        assertEquals(0xffE8F6FF, StarGiftPalette.adjustBackdrop(0xff123456, style, 3));
        // The absent first layer shifts nothing.
        assertEquals(0xff2368d5, StarGiftPalette.adjustBackdrop(0xff2368d5, style, 0));

        int mixed = StarGiftPalette.mixColors(0xff088fee, 0x5BAA5C, 0x1F5E2E);
        assertTrue(Integer.toHexString(mixed), hue(mixed) > 80 && hue(mixed) < 160);
        assertEquals(0xff000000, mixed & 0xff000000);
        assertEquals(-14184457, StarGiftPalette.pickAccent(0xff16abf9, new float[3]));
        float[] none = new float[18];
        StarGiftPalette.writeBackdrop(none, 0, null);
        StarGiftPalette.writeBackdrop(none, 1, null);
        assertEquals(-14456619, StarGiftPalette.pickAccent(-16216082, none));
        assertEquals(StarGiftPalette.mixColors(-16216082, 0x2A9DF2, 0x0B4DA5), StarGiftPalette.pickAccent(-16216082, style));
    }
}
