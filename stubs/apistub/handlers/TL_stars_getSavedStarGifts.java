// Stand-in for the API server's list of kept gifts (the server can't be reached here): answers
// TL_stars.getSavedStarGifts from the unique gifts of the stand-in's data.
package apistub.handlers;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.tl.TL_stars;

import apistub.ApiServer;
import apistub.ApiState;

/** The unique gifts the peer keeps, each with its saved id. */
public class TL_stars_getSavedStarGifts implements ApiServer.Handler<TL_stars.getSavedStarGifts> {
    @Override
    public TLObject handle(ApiServer server, int account, TL_stars.getSavedStarGifts request) throws ApiServer.RpcError {
        long owner = server.dialogId(request.peer);
        if (owner == 0) {
            throw ApiServer.error(400, "PEER_ID_INVALID");
        }
        TL_stars.savedStarGifts result = new TL_stars.savedStarGifts();
        for (ApiState.OwnedGift owned : server.state.gifts) {
            if (owned.ownerId == owner) {
                TL_stars.SavedStarGift saved = new TL_stars.SavedStarGift();
                saved.gift = owned.gift;
                saved.saved_id = owned.savedId;
                result.gifts.add(saved);
            }
        }
        result.count = result.gifts.size();
        return result;
    }
}
