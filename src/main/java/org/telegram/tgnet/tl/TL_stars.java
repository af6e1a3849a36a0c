package org.telegram.tgnet.tl;

import java.util.ArrayList;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

/** Star gifts and Stars amounts. */
public class TL_stars {

    public static abstract class StarGift extends TLObject {
        public long id;
        public String slug;
        public String title;
        public ArrayList<StarGiftAttribute> attributes = new ArrayList<>();

        /** The gift's sticker: the document of its model attribute, or null. */
        public TLRPC.Document getDocument() {
            for (StarGiftAttribute attribute : attributes) {
                if (attribute instanceof starGiftAttributeModel) {
                    return ((starGiftAttributeModel) attribute).document;
                }
            }
            return null;
        }
    }

    public static class TL_starGiftUnique extends StarGift {
    }

    public static abstract class StarGiftAttribute extends TLObject {
        public String name;
    }

    public static class starGiftAttributeBackdrop extends StarGiftAttribute {
        public int backdrop_id;
        public int center_color;
        public int edge_color;
        public int pattern_color;
        public int text_color;
    }

    public static class starGiftAttributeModel extends StarGiftAttribute {
        public TLRPC.Document document;
    }

    public static class starGiftAttributePattern extends StarGiftAttribute {
        public TLRPC.Document document;
    }

    public static class SavedStarGift extends TLObject {
        public StarGift gift;
    }

    public static abstract class InputSavedStarGift extends TLObject {
    }

    public static class TL_inputSavedStarGiftSlug extends InputSavedStarGift {
        public String slug;
    }

    public static class TL_inputSavedStarGiftChat extends InputSavedStarGift {
        public TLRPC.InputPeer peer;
        public long saved_id;
    }

    public static class StarsTransaction extends TLObject {
        public String id;
        public StarsAmount amount;
        public int date;
        public String title;
    }

    public static class StarsAmount extends TLObject {
        public long amount;
        public int nanos;

        public boolean positive() {
            return amount > 0 || amount == 0 && nanos > 0;
        }
    }
}
