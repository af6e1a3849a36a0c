package app.quadafen;

import java.util.ArrayList;

import org.telegram.tgnet.tl.TL_bots;
import org.telegram.ui.b01;
import org.telegram.ui.cy0;
import org.telegram.ui.w84;

/**
 * Binds the account, peer and verifier settings at construction, so each forwarded click carries
 * them.
 */
public final class VerifierClickHandler implements cy0.z0_2 {

    public final cy0 owner;
    public final int accountId;
    public final long peerId;
    public final TL_bots.QuadaFenSettings settings;

    public VerifierClickHandler(cy0 owner, int accountId, long peerId, TL_bots.QuadaFenSettings settings) {
        this.owner = owner;
        this.accountId = accountId;
        this.peerId = peerId;
        this.settings = settings;
    }

    @Override public boolean F() { return b01.a(this); }
    @Override public boolean P(cy0 f) { return b01.b(this, f); }
    @Override public final boolean z(cy0 f, ArrayList chosen, CharSequence str,
                                     boolean userClick, boolean incoming, int account, int topic,
                                     w84 clickCtx) {
        // Both the bound owner and account and the call's own f and account are forwarded, so the
        // handler receives both.
        return VerifierActionHandler.handleAction(owner, accountId, peerId, settings, f, chosen,
            str, userClick, incoming, account, topic, clickCtx);
    }
}
