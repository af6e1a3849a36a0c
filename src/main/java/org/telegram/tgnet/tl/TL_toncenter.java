package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

/** TON Center HTTP API reached through the app's server: an endpoint, a query string, a JSON answer. */
public class TL_toncenter {

    public static class apiResponse extends TLObject {
        public TLRPC.TL_dataJSON response;
    }

    public static class performApiRequest extends TLMethod<apiResponse> {
        public String endpoint;
        public String query;
    }
}
