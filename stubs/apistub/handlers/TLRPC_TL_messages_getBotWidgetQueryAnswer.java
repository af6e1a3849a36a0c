// Stand-in for the bot behind a widget (no bot can be reached here): it keeps the widget's shared
// board in the widget's "public_data" in the loaded data (data/twidget.json) and answers queries
// from it.
package apistub.handlers;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import apistub.ApiServer;

/**
 * messages.getBotWidgetQueryAnswer: the query's data is a JSON object; its numbers are added to
 * the board's (the widget's public data, a JSON object) and its other values replace theirs. The
 * board's hash then moves on, so pollers see the change, and the answer is the new board. Wallet
 * queries (a sign-data or a sent-transaction type) answer the board with the wallet's address
 * and what was signed or sent. Errors: MESSAGE_ID_INVALID, WIDGET_QUERY_FORBIDDEN (the message's
 * widget may not query), WIDGET_QUERY_INVALID (data that is no JSON object).
 */
public final class TLRPC_TL_messages_getBotWidgetQueryAnswer implements ApiServer.Handler<TLRPC.TL_messages_getBotWidgetQueryAnswer> {

    @Override
    public TLObject handle(ApiServer server, int account, TLRPC.TL_messages_getBotWidgetQueryAnswer request) throws ApiServer.RpcError {
        synchronized (server) {
            JSONObject widget = TLRPC_TL_messages_getWidgetPublicData.widgetOf(server, request.peer, request.msg_id);
            if (!widget.optBoolean("can_query")) {
                throw ApiServer.error(403, "WIDGET_QUERY_FORBIDDEN");
            }
            try {
                JSONObject query = new JSONObject(new String(request.data == null ? new byte[0] : request.data, StandardCharsets.UTF_8));
                String stored = widget.optString("public_data", "");
                JSONObject board = stored.isEmpty() ? new JSONObject() : new JSONObject(stored);
                for (Iterator<String> keys = query.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object value = query.get(key);
                    Object present = board.opt(key);
                    if (value instanceof Number && present instanceof Number) {
                        double sum = ((Number) present).doubleValue() + ((Number) value).doubleValue();
                        value = sum == Math.rint(sum) ? (Object) (long) sum : (Object) sum;
                    }
                    board.put(key, value);
                }
                widget.put("public_data", board.toString());
                widget.put("public_data_hash", widget.optLong("public_data_hash") + 1);
                JSONObject result = new JSONObject(board.toString());
                if (request.query_type instanceof TLRPC.TL_widgetQueryTypeSignData) {
                    TLRPC.TL_widgetQueryTypeSignData sign = (TLRPC.TL_widgetQueryTypeSignData) request.query_type;
                    result.put("wallet", sign.wallet.address).put("signed", sign.sign_data.data);
                } else if (request.query_type instanceof TLRPC.TL_widgetQueryTypeSentTransaction) {
                    TLRPC.TL_widgetQueryTypeSentTransaction sent = (TLRPC.TL_widgetQueryTypeSentTransaction) request.query_type;
                    result.put("wallet", sent.wallet.address).put("msg_hash", sent.msg_hash);
                }
                TLRPC.TL_messages_botWidgetQueryAnswer answer = new TLRPC.TL_messages_botWidgetQueryAnswer();
                answer.result = result.toString();
                return answer;
            } catch (JSONException e) {
                throw ApiServer.error(400, "WIDGET_QUERY_INVALID");
            }
        }
    }
}
