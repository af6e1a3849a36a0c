// Stand-in for the wallet-card part of the API server (which can't be reached here): the NFTs the
// wallets hold and each user's wallet card (address, balance, stickers, background gift), from
// data/wallet_cards.json, kept in the loaded data as stickers change.
package apistub.handlers;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.tgnet.tl.TL_stories;
import org.telegram.tgnet.tl.TL_wallet;

import apistub.ApiServer;

/**
 * wallet.setCardStickers: replaces the signed-in user's card stickers (at most 10, each an NFT
 * the user owns, no address twice) and its background (an NFT among the stickers) and answers
 * the card. Data: "wallet_nfts" [{address, owner (user id), gift (id of a "star_gifts" entry),
 * model_document, pattern_document (ids of "documents")}], "wallet_cards" [{user, address,
 * balance (nanotons; both taken from the user's WalletLedger account when it has one), stickers
 * [{nft, x, y, w, h, rotation}], bg (an nft address or absent)}].
 */
public final class TL_wallet_setCardStickers implements ApiServer.Handler<TL_wallet.setCardStickers> {

    static final int MAX_STICKERS = 10;

    @Override
    public TLObject handle(ApiServer server, int account, TL_wallet.setCardStickers request) throws ApiServer.RpcError {
        synchronized (server) {
            long self = server.state.data.optLong("self");
            JSONObject card = cardData(server, self);
            if (card == null) {
                throw ApiServer.error(400, "WALLET_NOT_FOUND");
            }
            if (request.stickers.size() > MAX_STICKERS) {
                throw ApiServer.error(400, "STICKERS_TOO_MUCH");
            }
            try {
                JSONArray stickers = new JSONArray();
                HashSet<String> seen = new HashSet<>();
                for (TL_wallet.inputWalletCardSticker input : request.stickers) {
                    JSONObject nft = nftData(server, input.nft_address);
                    if (nft == null || nft.optLong("owner") != self || !seen.add(input.nft_address) || input.coordinates == null) {
                        throw ApiServer.error(400, "NFT_INVALID");
                    }
                    stickers.put(new JSONObject().put("nft", input.nft_address).put("x", input.coordinates.x).put("y", input.coordinates.y)
                            .put("w", input.coordinates.w).put("h", input.coordinates.h).put("rotation", input.coordinates.rotation));
                }
                if (request.bg_nft_address != null && !seen.contains(request.bg_nft_address)) {
                    throw ApiServer.error(400, "BG_NFT_INVALID");
                }
                card.put("stickers", stickers);
                if (request.bg_nft_address == null) {
                    card.remove("bg");
                } else {
                    card.put("bg", request.bg_nft_address);
                }
                return cardOf(server, self);
            } catch (JSONException e) {
                throw ApiServer.error(500, "WALLET_DATA_INVALID");
            }
        }
    }

    /** The user's wallet card as the server sends it (in UserFull.wallet_card), or null. */
    public static TL_wallet.card cardOf(ApiServer server, long userId) {
        synchronized (server) {
            JSONObject data = cardData(server, userId);
            if (data == null) {
                return null;
            }
            TL_wallet.card card = new TL_wallet.card();
            card.address = data.optString("address", null);
            card.balance = data.optLong("balance");
            // The user's wallet on the ledger, when there is one, gives the live address and balance.
            try {
                for (WalletLedger.Account account : WalletLedger.of(server).accounts.values()) {
                    if (account.userId == userId) {
                        card.address = account.address;
                        card.balance = account.balance;
                        break;
                    }
                }
            } catch (ApiServer.RpcError ignore) {
            }
            JSONArray stickers = data.optJSONArray("stickers");
            for (int i = 0; stickers != null && i < stickers.length(); i++) {
                JSONObject o = stickers.optJSONObject(i);
                TL_wallet.nftItem item = o == null ? null : nftItem(server, o.optString("nft"));
                if (item == null) {
                    continue;
                }
                TL_wallet.cardSticker sticker = new TL_wallet.cardSticker();
                sticker.nft = item;
                sticker.coordinates = new TL_stories.TL_mediaAreaCoordinates();
                sticker.coordinates.x = o.optDouble("x");
                sticker.coordinates.y = o.optDouble("y");
                sticker.coordinates.w = o.optDouble("w");
                sticker.coordinates.h = o.optDouble("h");
                sticker.coordinates.rotation = o.optDouble("rotation");
                card.stickers.add(sticker);
            }
            if (data.has("bg")) {
                card.bg_nft_item = nftItem(server, data.optString("bg"));
            }
            return card;
        }
    }

    /** The NFT with that address, its gift built from "star_gifts" and "documents", or null. */
    public static TL_wallet.nftItem nftItem(ApiServer server, String address) {
        JSONObject nft = nftData(server, address);
        if (nft == null) {
            return null;
        }
        TL_wallet.nftItem item = new TL_wallet.nftItem();
        item.address = address;
        TL_stars.TL_starGiftUnique gift = new TL_stars.TL_starGiftUnique();
        JSONObject source = find(server.state.data.optJSONArray("star_gifts"), "id", String.valueOf(nft.optLong("gift")));
        if (source != null) {
            gift.id = source.optLong("id");
            gift.slug = source.optString("slug", null);
            gift.title = source.optString("title", "");
            JSONObject backdrop = source.optJSONObject("backdrop");
            if (backdrop != null) {
                TL_stars.starGiftAttributeBackdrop attribute = new TL_stars.starGiftAttributeBackdrop();
                attribute.name = backdrop.optString("name", "");
                attribute.center_color = Integer.parseInt(backdrop.optString("center_color", "000000"), 16);
                attribute.edge_color = Integer.parseInt(backdrop.optString("edge_color", "000000"), 16);
                attribute.pattern_color = Integer.parseInt(backdrop.optString("pattern_color", "000000"), 16);
                attribute.text_color = Integer.parseInt(backdrop.optString("text_color", "ffffff"), 16);
                gift.attributes.add(attribute);
            }
        }
        if (nft.has("model_document")) {
            TL_stars.starGiftAttributeModel model = new TL_stars.starGiftAttributeModel();
            model.name = gift.title;
            model.document = server.state.documents.get(nft.optLong("model_document"));
            gift.attributes.add(model);
        }
        if (nft.has("pattern_document")) {
            TL_stars.starGiftAttributePattern pattern = new TL_stars.starGiftAttributePattern();
            pattern.name = gift.title;
            pattern.document = server.state.documents.get(nft.optLong("pattern_document"));
            gift.attributes.add(pattern);
        }
        item.gift = gift;
        return item;
    }

    private static JSONObject cardData(ApiServer server, long userId) {
        return find(server.state.data.optJSONArray("wallet_cards"), "user", String.valueOf(userId));
    }

    private static JSONObject nftData(ApiServer server, String address) {
        return find(server.state.data.optJSONArray("wallet_nfts"), "address", address);
    }

    private static JSONObject find(JSONArray list, String key, String value) {
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null && value != null && value.equals(o.optString(key, null))) {
                return o;
            }
        }
        return null;
    }
}
