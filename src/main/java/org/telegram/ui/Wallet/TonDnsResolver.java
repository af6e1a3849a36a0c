/*
 * Checks TON domain names and resolves one to a wallet address through a toncenter API request
 * sent by ConnectionsManager. resolveDnsWallet sends the query, and its response handler passes
 * the JSON body to parseDnsWallet. parseDnsWallet compares the domain exactly, so callers should
 * pass the normalized form.
 */
package org.telegram.ui.Wallet;

import android.net.Uri;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.tl.TL_toncenter;

abstract class TonDnsResolver {

    /**
     * Returns the lowercased domain, or null if it is null, longer than 126 characters, or not
     * dot-separated labels of [a-z0-9_-] ending in ".ton". For example, "My-Name.TON" gives
     * "my-name.ton", while "ton" or "a..ton" give null.
     */
    static String normalizeTonDomain(String domain) {
        if (domain == null || domain.length() > 126) {
            return null;
        }

        final String normalized = domain.toLowerCase(Locale.ROOT);
        return normalized.matches("[a-z0-9_-]+(?:\\.[a-z0-9_-]+)*\\.ton") ? normalized : null;
    }

    static String parseDnsWallet(String domain, JSONObject response) throws JSONException {
        final JSONArray records = response.optJSONArray("records");
        // Zero records and more than one record both mean no result; the query asks for two, so an
        // ambiguous answer is caught here.
        if (records == null || records.length() != 1) {
            return null;
        }

        final JSONObject record = records.getJSONObject(0);
        if (!domain.equals(record.optString("domain"))) {
            return null;
        }

        final String wallet = record.optString("dns_wallet", "");
        return WalletEngine2.isValidAddress(wallet) ? wallet : null;
    }

    static int resolveDnsWallet(int currentAccount, String domain, Utilities.Callback callback) {
        final TL_toncenter.performApiRequest request = new TL_toncenter.performApiRequest();
        request.endpoint = "/api/v3/dns/records";
        request.query = "domain=" + Uri.encode(domain) + "&limit=2";
        return ConnectionsManager.getInstance(currentAccount).sendRequestTyped(
            request,
            AndroidUtilities::runOnUIThread,
            (apiResponse, errorResponse) -> {
                String wallet = null;
                if (errorResponse == null && apiResponse != null && apiResponse.response != null) {
                    try {
                        wallet = parseDnsWallet(domain, new JSONObject(apiResponse.response.data));
                    } catch (JSONException e) {
                        FileLog.e(e);
                    }
                }
                // Runs for every response, passing null on a request error, a missing body, bad
                // JSON or no usable record.
                callback.run(wallet);
            },
            MessagesController.getInstance(currentAccount).walletRequestFlags,
            0
        );
    }
}
