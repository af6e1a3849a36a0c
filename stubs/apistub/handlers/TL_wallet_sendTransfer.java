// Stand-in for the wallet service's transfer sending (server-side, can't be reached here).
package apistub.handlers;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.tl.TL_wallet;

import apistub.ApiServer;

/** Checks the signed message against its wallet, moves the amounts and answers with the message hash. */
public class TL_wallet_sendTransfer implements ApiServer.Handler<TL_wallet.sendTransfer> {
    @Override
    public TLObject handle(ApiServer server, int account, TL_wallet.sendTransfer request) throws ApiServer.RpcError {
        if (request.data_normal == null) {
            throw ApiServer.error(400, "MESSAGE_INVALID");
        }
        WalletLedger ledger = WalletLedger.of(server);
        WalletLedger.Transfer transfer = ledger.parse(request.data_normal);
        return ledger.sentUpdate(ledger.apply(transfer, server.now()), server.now());
    }
}
