package org.telegram.ui.Wallet;

/** View tags of the wallet card's layers. */
final class CardTags {
    /** Marks the layer the sticker editor adds under the card face's contents for the background gift's pattern. */
    static final String patternLayerTag = "walletCardPatternLayer";

    private CardTags() {
    }
}
