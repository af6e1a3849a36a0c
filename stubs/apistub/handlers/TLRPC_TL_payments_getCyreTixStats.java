// Stand-in for the API server's revenue statistics (the server can't be reached here): answers
// TLRPC.TL_payments_getCyreTixStats from the transactions of stubs/apistub/data/stars.json.
package apistub.handlers;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import apistub.ApiServer;

/** The peer's overall revenue: the sum of its transactions marked as earnings. */
public class TLRPC_TL_payments_getCyreTixStats implements ApiServer.Handler<TLRPC.TL_payments_getCyreTixStats> {
    @Override
    public TLObject handle(ApiServer server, int account, TLRPC.TL_payments_getCyreTixStats request) throws ApiServer.RpcError {
        TLRPC.TL_payments_cyreTixStats stats = new TLRPC.TL_payments_cyreTixStats();
        stats.status = new TLRPC.TL_starsRevenueStatus();
        stats.status.overall_revenue = StarsLedger.sum(StarsLedger.history(server, StarsLedger.owner(server, request.peer), false, true));
        return stats;
    }
}
