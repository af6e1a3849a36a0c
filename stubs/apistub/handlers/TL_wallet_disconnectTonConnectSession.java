// Stand-in for the wallet service's TON Connect bridge (server-side, can't be reached here).
package apistub.handlers;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_wallet;

import apistub.ApiServer;

/** Ends a connected app's session; SESSION_NOT_FOUND when there is none with that client id. */
public class TL_wallet_disconnectTonConnectSession implements ApiServer.Handler<TL_wallet.disconnectTonConnectSession> {
    @Override
    public TLObject handle(ApiServer server, int account, TL_wallet.disconnectTonConnectSession request) throws ApiServer.RpcError {
        if (!WalletLedger.of(server).sessions.removeIf(s -> s.dapp_client_id.equals(request.dapp_client_id))) {
            throw ApiServer.error(400, "SESSION_NOT_FOUND");
        }
        return new TLRPC.TL_boolTrue();
    }
}
