// Stand-in for the API server's Stars history (the server can't be reached here): answers
// TL_stars.getStarsTransactions from the transactions of stubs/apistub/data/stars.json.
package apistub.handlers;

import java.util.ArrayList;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.tl.TL_stars;

import apistub.ApiServer;

/** A page of the peer's history, newest first; offset is the index of the page's first entry. */
public class TL_stars_getStarsTransactions implements ApiServer.Handler<TL_stars.getStarsTransactions> {
    @Override
    public TLObject handle(ApiServer server, int account, TL_stars.getStarsTransactions request) throws ApiServer.RpcError {
        ArrayList<TL_stars.StarsTransaction> history = StarsLedger.history(server, StarsLedger.owner(server, request.peer), request.ton, false);
        int start;
        try {
            start = request.offset == null || request.offset.isEmpty() ? 0 : Integer.parseInt(request.offset);
        } catch (NumberFormatException e) {
            throw ApiServer.error(400, "OFFSET_INVALID");
        }
        int end = Math.min(history.size(), start + (request.limit <= 0 ? 20 : request.limit));
        TL_stars.starsStatus status = new TL_stars.starsStatus();
        status.balance = StarsLedger.sum(history);
        if (start < end) {
            status.history.addAll(history.subList(start, end));
        }
        status.next_offset = end < history.size() ? Integer.toString(end) : "";
        return status;
    }
}
