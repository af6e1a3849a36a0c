// Stand-in for the wallet service's NFT lookup (server-side, can't be reached here): the NFTs of
// data/wallet_cards.json "wallet_nfts" held by the user whose ledger wallet has the address.
package apistub.handlers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.tl.TL_wallet;

import apistub.ApiServer;

/** The NFTs a wallet address holds, each with its gift; none for a wallet nobody known owns. */
public class TL_wallet_getNftItems implements ApiServer.Handler<TL_wallet.getNftItems> {
    @Override
    public TLObject handle(ApiServer server, int account, TL_wallet.getNftItems request) throws ApiServer.RpcError {
        synchronized (server) {
            long owner = WalletLedger.of(server).account(request.address).userId;
            TL_wallet.nftItems result = new TL_wallet.nftItems();
            JSONArray list = server.state.data.optJSONArray("wallet_nfts");
            for (int i = 0; owner != 0 && list != null && i < list.length(); i++) {
                JSONObject nft = list.optJSONObject(i);
                if (nft != null && nft.optLong("owner") == owner) {
                    result.items.add(TL_wallet_setCardStickers.nftItem(server, nft.optString("address")));
                }
            }
            return result;
        }
    }
}
