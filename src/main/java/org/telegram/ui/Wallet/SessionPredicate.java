/*
 * Predicate that checks whether a tonConnectSession matches the stored session through
 * WalletUtils.matchesSession; the tested object must be a tonConnectSession or the cast fails.
 */
package org.telegram.ui.Wallet;

import java.util.function.Predicate;

import org.telegram.tgnet.tl.TL_wallet;

public final class SessionPredicate implements Predicate {
    public final TL_wallet.tonConnectSession session;

    public SessionPredicate(TL_wallet.tonConnectSession session) {
        this.session = session;
    }

    @Override
    public final boolean test(Object obj) {
        return WalletUtils.matchesSession(session, (TL_wallet.tonConnectSession) obj);
    }
}
