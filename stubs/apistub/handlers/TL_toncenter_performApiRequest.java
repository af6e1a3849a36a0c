// Stand-in for the TON Center HTTP API reached through the API server (can't be reached here).
package apistub.handlers;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_toncenter;

import apistub.ApiServer;

/**
 * Answers the endpoints the app uses from the ledger: dns/records (domain, limit),
 * walletInformation (address), estimateFee (address, body = base64 message), transactions
 * (account, limit). Others are 404 ENDPOINT_NOT_FOUND.
 */
public class TL_toncenter_performApiRequest implements ApiServer.Handler<TL_toncenter.performApiRequest> {
    @Override
    public TLObject handle(ApiServer server, int account, TL_toncenter.performApiRequest request) throws ApiServer.RpcError {
        WalletLedger ledger = WalletLedger.of(server);
        Uri query = Uri.parse("q://api/?" + (request.query != null ? request.query : ""));
        JSONObject answer;
        try {
            switch (String.valueOf(request.endpoint)) {
                case "/api/v3/dns/records": {
                    String domain = query.getQueryParameter("domain");
                    int limit = parseInt(query.getQueryParameter("limit"), 100);
                    JSONArray records = new JSONArray();
                    for (JSONObject record : ledger.dns) {
                        if (records.length() < limit && record.optString("domain").equals(domain)) {
                            records.put(new JSONObject().put("domain", domain).put("dns_wallet", record.optString("wallet")));
                        }
                    }
                    answer = new JSONObject().put("records", records);
                    break;
                }
                case "/api/v3/walletInformation":
                    answer = ledger.walletInformation(required(query, "address"));
                    break;
                case "/api/v3/estimateFee": {
                    WalletLedger.Transfer transfer = ledger.parse(android.util.Base64.decode(required(query, "body"), android.util.Base64.DEFAULT));
                    long fee = ledger.fee(transfer);
                    answer = new JSONObject()
                            .put("source_fees", new JSONObject().put("in_fwd_fee", ledger.inFwdFee).put("storage_fee", ledger.storageFee)
                                    .put("gas_fee", ledger.gasFee).put("fwd_fee", fee - ledger.inFwdFee - ledger.storageFee - ledger.gasFee))
                            .put("destination_fees", new JSONArray())
                            .put("success", transfer.wallet.balance >= ledger.total(transfer));
                    break;
                }
                case "/api/v3/transactions": {
                    WalletLedger.Account wallet = ledger.account(required(query, "account"));
                    int limit = parseInt(query.getQueryParameter("limit"), 20);
                    JSONArray list = new JSONArray();
                    for (int i = 0; i < wallet.transactions.size() && i < limit; i++) {
                        list.put(wallet.transactions.get(i));
                    }
                    answer = new JSONObject().put("transactions", list);
                    break;
                }
                default:
                    throw ApiServer.error(404, "ENDPOINT_NOT_FOUND");
            }
        } catch (JSONException e) {
            throw ApiServer.error(500, "INTERNAL");
        }
        TL_toncenter.apiResponse response = new TL_toncenter.apiResponse();
        response.response = new TLRPC.TL_dataJSON();
        response.response.data = answer.toString();
        return response;
    }

    private static String required(Uri query, String name) throws ApiServer.RpcError {
        String value = query.getQueryParameter(name);
        if (value == null) {
            throw ApiServer.error(400, name.toUpperCase() + "_MISSING");
        }
        return value;
    }

    private static int parseInt(String value, int fallback) {
        try {
            return value != null ? Integer.parseInt(value) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
