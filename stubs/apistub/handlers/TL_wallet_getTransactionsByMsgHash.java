// Stand-in for the wallet service's transaction lookup (server-side, can't be reached here).
package apistub.handlers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.tl.TL_wallet;

import apistub.ApiServer;

/** The wallet transactions sent with any of the given message hashes. */
public class TL_wallet_getTransactionsByMsgHash implements ApiServer.Handler<TL_wallet.getTransactionsByMsgHash> {
    @Override
    public TLObject handle(ApiServer server, int account, TL_wallet.getTransactionsByMsgHash request) throws ApiServer.RpcError {
        WalletLedger ledger = WalletLedger.of(server);
        TL_wallet.walletTransactions result = new TL_wallet.walletTransactions();
        for (JSONObject json : ledger.sentTransactions()) {
            if (!request.msg_hash.contains(json.optString("msg_hash"))) {
                continue;
            }
            JSONArray outs = json.optJSONArray("out_msgs");
            for (int i = 0; outs != null && i < outs.length(); i++) {
                JSONObject out = outs.optJSONObject(i);
                TL_wallet.walletTransaction tx = new TL_wallet.walletTransaction();
                tx.amount = -Long.parseLong(out.optString("value", "0"));
                tx.fee = i == 0 ? json.optLong("total_fees") : 0;
                tx.date = json.optInt("now");
                TL_wallet.walletTransactionPeerUser peer = new TL_wallet.walletTransactionPeerUser();
                peer.address = out.optString("destination");
                WalletLedger.Account to = ledger.account(peer.address);
                peer.user_id = to.userId;
                tx.peer = peer;
                JSONObject content = out.optJSONObject("message_content");
                JSONObject decoded = content != null ? content.optJSONObject("decoded") : null;
                if (decoded != null) {
                    tx.comment = decoded.optString("comment", null);
                    tx.comment_encrypted = "binary_comment".equals(decoded.optString("type"));
                }
                result.transactions.add(tx);
            }
        }
        return result;
    }
}
