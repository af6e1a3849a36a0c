/*
 * Predicate wrapping one stored tonConnectSession; test casts each argument to that type, so other
 * types throw ClassCastException, and delegates matching to WalletUtils.matchesSession.
 */
package org.telegram.ui.Wallet;

import java.util.function.Predicate;

import org.telegram.tgnet.tl.TL_wallet;

public final class TonConnectSessionPredicate implements Predicate {
    public final TL_wallet.tonConnectSession session;

    public TonConnectSessionPredicate(TL_wallet.tonConnectSession session) {
        this.session = session;
    }

    @Override
    public final boolean test(Object obj) {
        return WalletUtils.matchesSession(this.session, (TL_wallet.tonConnectSession) obj);
    }
}
