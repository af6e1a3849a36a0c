// Stand-in for the wallet service's user wallet lookup (server-side, can't be reached here).
package apistub.handlers;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.tl.TL_wallet;

import apistub.ApiServer;

/** The wallet a user receives on; WALLET_USER_UNAVAILABLE when the user has none. */
public class TL_wallet_getUserAddress implements ApiServer.Handler<TL_wallet.getUserAddress> {
    @Override
    public TLObject handle(ApiServer server, int account, TL_wallet.getUserAddress request) throws ApiServer.RpcError {
        long userId = server.user(request.user_id).id;
        WalletLedger.Account wallet = WalletLedger.of(server).accountOfUser(userId);
        if (wallet == null) {
            throw ApiServer.error(400, "WALLET_USER_UNAVAILABLE");
        }
        TL_wallet.walletUserAddress result = new TL_wallet.walletUserAddress();
        result.user_id = userId;
        result.address = wallet.address;
        result.public_key = wallet.publicKey;
        return result;
    }
}
