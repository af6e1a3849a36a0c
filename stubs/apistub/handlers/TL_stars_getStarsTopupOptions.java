// Stand-in for the API server's Stars top-up offers (the server can't be reached here): answers
// TL_stars.getStarsTopupOptions from stubs/apistub/data/stars.json.
package apistub.handlers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.tl.TL_stars;

import apistub.ApiServer;

/** The offers, fewest Stars first. */
public class TL_stars_getStarsTopupOptions implements ApiServer.Handler<TL_stars.getStarsTopupOptions> {
    @Override
    public TLObject handle(ApiServer server, int account, TL_stars.getStarsTopupOptions request) {
        TL_stars.starsTopupOptions result = new TL_stars.starsTopupOptions();
        JSONArray list = StarsLedger.section(server, "topup_options");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            TL_stars.StarsTopupOption option = new TL_stars.StarsTopupOption();
            option.stars = o.optLong("stars");
            option.currency = o.optString("currency");
            option.amount = o.optLong("amount");
            result.options.add(option);
        }
        result.options.sort((a, b) -> Long.compare(a.stars, b.stars));
        return result;
    }
}
