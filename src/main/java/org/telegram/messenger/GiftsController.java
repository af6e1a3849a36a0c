package org.telegram.messenger;

/** The account's gift settings from the server: which gift collections are card backgrounds. */
public class GiftsController {

    public static GiftsController getInstance(int num) {
        return AccountConfig.getInstance(num).gifts;
    }

    /** The slugs of the gift collections whose gifts can be placed as backgrounds. */
    public final AccountConfig.StringSetValue backgroundCollections = new AccountConfig.StringSetValue("gift_background_collections");
}
