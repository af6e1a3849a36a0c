/*
 * Routes a WidgetHost text result back to GiftPanel. The panel, session, unique star gift, request
 * id and result owner are fixed at construction, and onResult hands them to
 * GiftPanel.onGiftTextResult.
 */
package app.ui.misc;

import widget.WidgetHost;

import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stars;

import common.ResultOwner;

public final class StarGiftResultCallback implements WidgetHost.TextResultCallback {
    public final GiftPanel host;
    public final WidgetHost session;
    public final TL_stars.TL_starGiftUnique gift;
    public final long requestId;
    public final ResultOwner owner;

    public StarGiftResultCallback(GiftPanel host, WidgetHost session, TL_stars.TL_starGiftUnique gift, long requestId, ResultOwner owner) {
        this.host = host;
        this.session = session;
        this.gift = gift;
        this.requestId = requestId;
        this.owner = owner;
    }

    @Override
    public final void onResult(TLRPC.TL_textWithEntities entities, boolean flag) {
        // The five captured values come first in the call, followed by the text entities and flag
        // delivered with the result.
        GiftPanel.onGiftTextResult(host, session, gift, requestId, owner, entities, flag);
    }
}
