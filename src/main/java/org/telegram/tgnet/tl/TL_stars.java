/*
 * Holds the data and request classes for star gifts and Stars amounts. A StarGift carries a list
 * of attributes, and getDocument scans it for the model attribute to find the gift's sticker
 * document. SavedStarGift pairs a gift with its saved id, the shape getSavedStarGifts returns.
 * Three request classes share starsStatus as their result. StarsAmount splits a value into a whole
 * amount and nanos, and positive() checks the pair.
 */
package org.telegram.tgnet.tl;

import java.util.ArrayList;

import org.telegram.tgnet.TLMethod;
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
            // The first model attribute in list order decides the result, even when its document
            // is null; later model attributes are not looked at. Example: [backdrop, model(A),
            // model(B)] gives A, and an empty list gives null.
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
        /**
         * Every attribute kind carries a name. Backdrop colours are plain ints, while model and
         * pattern each hold a Document.
         */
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
        public long saved_id;
    }

    public static class savedStarGifts extends TLObject {
        public int count;
        public ArrayList<SavedStarGift> gifts = new ArrayList<>();
    }

    /** The unique gifts a user or chat keeps, each with its saved id. */
    public static class getSavedStarGifts extends TLMethod<savedStarGifts> {
        public TLRPC.InputPeer peer;
    }

    public static abstract class InputSavedStarGift extends TLObject {
    }

    /**
     * A saved gift is addressed either by its slug alone or by the owning peer together with
     * saved_id.
     */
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

    public static class StarsSubscription extends TLObject {
        public String id;
        public TLRPC.Peer peer;
        public int until_date;
        public StarsAmount pricing;
    }

    /** A peer's balance, a page of its history or of its subscriptions, with the peers they name. */
    public static class starsStatus extends TLObject {
        /**
         * Shared result of getStarsStatus, getStarsTransactions and getStarsSubscriptions. The one
         * class therefore holds a balance, a history and subscriptions, each list with its own
         * next-offset field, plus the chats and users referenced.
         */
        public StarsAmount balance;
        public ArrayList<StarsTransaction> history = new ArrayList<>();
        public String next_offset;
        public ArrayList<StarsSubscription> subscriptions = new ArrayList<>();
        public String subscriptions_next_offset;
        public ArrayList<TLRPC.Chat> chats = new ArrayList<>();
        public ArrayList<TLRPC.User> users = new ArrayList<>();
    }

    /** The peer's balance (in nanotons in balance.amount when ton). */
    public static class getStarsStatus extends TLMethod<starsStatus> {
        public boolean ton;
        public TLRPC.InputPeer peer;
    }

    /** A page of the peer's history, newest first. */
    public static class getStarsTransactions extends TLMethod<starsStatus> {
        public boolean ton;
        public TLRPC.InputPeer peer;
        public String offset;
        /**
         * offset is a String cursor and limit caps the page size.
         */
        public int limit;
    }

    public static class getStarsSubscriptions extends TLMethod<starsStatus> {
        public TLRPC.InputPeer peer;
        public String offset;
    }

    public static class StarsTopupOption extends TLObject {
        /**
         * Each option sets a Stars count against a price given as currency and amount.
         */
        public long stars;
        public String currency;
        public long amount;
    }

    public static class starsTopupOptions extends TLObject {
        public ArrayList<StarsTopupOption> options = new ArrayList<>();
    }

    public static class getStarsTopupOptions extends TLMethod<starsTopupOptions> {
    }

    public static class StarsAmount extends TLObject {
        public long amount;
        public int nanos;

        public boolean positive() {
            // && binds tighter than ||, so this reads amount > 0 || (amount == 0 && nanos > 0).
            // Examples: (0, 5) gives true, (0, 0) gives false, and (-1, 900) gives false because
            // the nanos are checked only when amount is exactly 0.
            return amount > 0 || amount == 0 && nanos > 0;
        }
    }
}
