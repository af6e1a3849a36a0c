// Stand-in for the API server's Stars accounts (the server can't be reached here): reads the
// "stars" section of the stand-in's data (stubs/apistub/data/stars.json) for the Stars handlers.
package apistub.handlers;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stars;

import apistub.ApiServer;

/** Each owner's Stars (or TON) transactions, newest first, and what they add up to. */
final class StarsLedger {

    private StarsLedger() {
    }

    static JSONArray section(ApiServer server, String name) {
        JSONObject stars = server.state.data.optJSONObject("stars");
        JSONArray list = stars == null ? null : stars.optJSONArray(name);
        return list == null ? new JSONArray() : list;
    }

    /** The owner's transactions (ton: in nanotons), newest first; revenueOnly keeps the earnings. */
    static ArrayList<TL_stars.StarsTransaction> history(ApiServer server, long owner, boolean ton, boolean revenueOnly) {
        JSONArray list = section(server, ton ? "ton_transactions" : "transactions");
        ArrayList<TL_stars.StarsTransaction> result = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o.optLong("owner") != owner || revenueOnly && !o.optBoolean("revenue")) {
                continue;
            }
            TL_stars.StarsTransaction t = new TL_stars.StarsTransaction();
            t.id = o.optString("id");
            t.amount = amount(o.optLong("amount"), o.optInt("nanos"));
            t.date = o.optInt("date");
            t.title = o.optString("title", null);
            result.add(t);
        }
        result.sort((a, b) -> Integer.compare(b.date, a.date));
        return result;
    }

    static TL_stars.StarsAmount amount(long whole, int nanos) {
        TL_stars.StarsAmount amount = new TL_stars.StarsAmount();
        amount.amount = whole;
        amount.nanos = nanos;
        return amount;
    }

    /** The sum of the transactions, carrying whole units out of the nanos. */
    static TL_stars.StarsAmount sum(ArrayList<TL_stars.StarsTransaction> history) {
        long nanos = 0;
        for (TL_stars.StarsTransaction t : history) {
            nanos += t.amount.amount * 1_000_000_000L + t.amount.nanos;
        }
        return amount(nanos / 1_000_000_000L, (int) (nanos % 1_000_000_000L));
    }

    /** The dialog id a request names (0 for none); only users hold Stars here. */
    static long owner(ApiServer server, TLRPC.InputPeer peer) throws ApiServer.RpcError {
        long owner = server.dialogId(peer);
        if (owner <= 0) {
            throw ApiServer.error(400, "PEER_ID_INVALID");
        }
        return owner;
    }

    static TLRPC.Peer peer(long dialogId) {
        TLRPC.Peer peer = dialogId > 0 ? new TLRPC.TL_peerUser() : new TLRPC.TL_peerChannel();
        if (dialogId > 0) {
            peer.user_id = dialogId;
        } else {
            peer.channel_id = -dialogId;
        }
        return peer;
    }
}
