// Stand-in for the wallet service's address lookup (server-side, can't be reached here).
package apistub.handlers;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.tl.TL_wallet;

import apistub.ApiServer;

/** Who owns an address (user_id 0 when no user) and its public key. */
public class TL_wallet_resolveAddress implements ApiServer.Handler<TL_wallet.resolveAddress> {
    @Override
    public TLObject handle(ApiServer server, int account, TL_wallet.resolveAddress request) throws ApiServer.RpcError {
        WalletLedger.Account wallet = WalletLedger.of(server).account(request.address);
        TL_wallet.walletUserAddress result = new TL_wallet.walletUserAddress();
        result.user_id = wallet.userId;
        result.address = request.address;
        result.public_key = wallet.publicKey;
        return result;
    }
}
