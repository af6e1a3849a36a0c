// Stand-in for the wallet service's TON Connect bridge (server-side, can't be reached here).
package apistub.handlers;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.tl.TL_wallet;

import apistub.ApiServer;

/** The apps connected to the signed-in user's wallet. */
public class TL_wallet_getTonConnectSessions implements ApiServer.Handler<TL_wallet.getTonConnectSessions> {
    @Override
    public TLObject handle(ApiServer server, int account, TL_wallet.getTonConnectSessions request) throws ApiServer.RpcError {
        TL_wallet.tonConnectSessions result = new TL_wallet.tonConnectSessions();
        result.sessions.addAll(WalletLedger.of(server).sessions);
        return result;
    }
}
