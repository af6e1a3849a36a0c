// Stand-in for the API server's list of verifier bots (the server can't be reached here): answers
// TL_bots.getVerifierBots from "verifier_bots" of stubs/apistub/data/app_screens.json.
package apistub.handlers;

import org.json.JSONArray;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_bots;

import apistub.ApiServer;

/** The bots that verify peers, as users. */
public class TL_bots_getVerifierBots implements ApiServer.Handler<TL_bots.getVerifierBots> {
    @Override
    public TLObject handle(ApiServer server, int account, TL_bots.getVerifierBots request) {
        TL_bots.verifierBots result = new TL_bots.verifierBots();
        JSONArray ids = server.state.data.optJSONArray("verifier_bots");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            TLRPC.User user = server.state.users.get(ids.optLong(i));
            if (user != null && user.bot) {
                result.users.add(user);
            }
        }
        return result;
    }
}
