// Stand-in for the API server's peer verification by verifier bots (the server can't be reached
// here): answers TL_bots.setPeerVerified, keeping "verifications" in the stand-in's data.
package apistub.handlers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_bots;

import apistub.ApiServer;

/** A verifier bot marks a peer verified (or takes it back); other bots are BOT_INVALID. */
public class TL_bots_setPeerVerified implements ApiServer.Handler<TL_bots.setPeerVerified> {
    @Override
    public TLObject handle(ApiServer server, int account, TL_bots.setPeerVerified request) throws ApiServer.RpcError {
        long bot = server.user(request.bot).id;
        JSONArray bots = server.state.data.optJSONArray("verifier_bots");
        boolean verifier = false;
        for (int i = 0; bots != null && i < bots.length(); i++) {
            verifier |= bots.optLong(i) == bot;
        }
        if (!verifier) {
            throw ApiServer.error(400, "BOT_INVALID");
        }
        long peer = server.dialogId(request.peer);
        if (peer == 0) {
            throw ApiServer.error(400, "PEER_ID_INVALID");
        }
        JSONArray list = server.state.data.optJSONArray("verifications");
        if (list == null) {
            list = new JSONArray();
        }
        JSONArray kept = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o.optLong("bot") != bot || o.optLong("peer") != peer) {
                kept.put(o);
            }
        }
        try {
            if (request.enabled) {
                kept.put(new JSONObject().put("bot", bot).put("peer", peer));
            }
            server.state.data.put("verifications", kept);
        } catch (JSONException e) {
            throw ApiServer.error(500, "INTERNAL");
        }
        return new TLRPC.TL_boolTrue();
    }
}
