// Stand-in for the API server's Stars balance (the server can't be reached here): answers
// TL_stars.getStarsStatus from the transactions of stubs/apistub/data/stars.json.
package apistub.handlers;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.tl.TL_stars;

import apistub.ApiServer;

/** The peer's balance: the sum of its Stars (or, with ton, TON) transactions. */
public class TL_stars_getStarsStatus implements ApiServer.Handler<TL_stars.getStarsStatus> {
    @Override
    public TLObject handle(ApiServer server, int account, TL_stars.getStarsStatus request) throws ApiServer.RpcError {
        TL_stars.starsStatus status = new TL_stars.starsStatus();
        status.balance = StarsLedger.sum(StarsLedger.history(server, StarsLedger.owner(server, request.peer), request.ton, false));
        return status;
    }
}
