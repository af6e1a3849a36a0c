// Stand-in for the widget part of the API server (which can't be reached here): the public data
// of a widget in a message, kept in the loaded data (data/twidget.json) as its bot changes it.
package apistub.handlers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import apistub.ApiServer;

/**
 * messages.getWidgetPublicData: the widget's "public_data" and its hash, or not-modified when the
 * caller already has that hash; either way with the poll period ("period" seconds, 30 when
 * absent). A message is a "messages" entry (dialog, id) with a "widget" object.
 */
public final class TLRPC_TL_messages_getWidgetPublicData implements ApiServer.Handler<TLRPC.TL_messages_getWidgetPublicData> {

    static final int DEFAULT_PERIOD = 30;

    /** The "widget" object of message msgId in the peer's dialog, or MESSAGE_ID_INVALID. */
    public static JSONObject widgetOf(ApiServer server, TLRPC.InputPeer peer, int msgId) throws ApiServer.RpcError {
        long dialogId = server.dialogId(peer);
        JSONArray messages = server.state.data.optJSONArray("messages");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message != null && message.optLong("dialog") == dialogId && message.optInt("id") == msgId && message.has("widget")) {
                return message.optJSONObject("widget");
            }
        }
        throw ApiServer.error(400, "MESSAGE_ID_INVALID");
    }

    @Override
    public TLObject handle(ApiServer server, int account, TLRPC.TL_messages_getWidgetPublicData request) throws ApiServer.RpcError {
        synchronized (server) {
            JSONObject widget = widgetOf(server, request.peer, request.msg_id);
            long hash = widget.optLong("public_data_hash");
            TLRPC.messages_WidgetPublicData answer;
            if (request.hash == hash) {
                answer = new TLRPC.TL_messages_widgetPublicDataNotModified();
            } else {
                TLRPC.TL_messages_widgetPublicData data = new TLRPC.TL_messages_widgetPublicData();
                data.data = widget.optString("public_data", "");
                data.hash = hash;
                answer = data;
            }
            answer.period = widget.optInt("period", DEFAULT_PERIOD);
            return answer;
        }
    }
}
