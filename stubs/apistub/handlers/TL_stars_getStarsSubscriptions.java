// Stand-in for the API server's Stars subscriptions (the server can't be reached here): answers
// TL_stars.getStarsSubscriptions from stubs/apistub/data/stars.json.
package apistub.handlers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.tl.TL_stars;

import apistub.ApiServer;

/** The peer's subscriptions (all of them: one page). */
public class TL_stars_getStarsSubscriptions implements ApiServer.Handler<TL_stars.getStarsSubscriptions> {
    @Override
    public TLObject handle(ApiServer server, int account, TL_stars.getStarsSubscriptions request) throws ApiServer.RpcError {
        long owner = StarsLedger.owner(server, request.peer);
        TL_stars.starsStatus status = new TL_stars.starsStatus();
        status.balance = StarsLedger.sum(StarsLedger.history(server, owner, false, false));
        JSONArray list = StarsLedger.section(server, "subscriptions");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o.optLong("owner") == owner) {
                TL_stars.StarsSubscription s = new TL_stars.StarsSubscription();
                s.id = o.optString("id");
                s.peer = StarsLedger.peer(o.optLong("peer"));
                s.until_date = o.optInt("until_date");
                s.pricing = StarsLedger.amount(o.optLong("amount"), 0);
                status.subscriptions.add(s);
            }
        }
        status.subscriptions_next_offset = "";
        return status;
    }
}
