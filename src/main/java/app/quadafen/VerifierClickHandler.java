/*
 * Forwards a dialog-list selection to VerifierActionHandler, together with the activity, account
 * id, peer id and settings captured at construction. The two enablement checks only defer to the
 * interface defaults, so selection is the one path this handler changes.
 */
package app.quadafen;

import java.util.ArrayList;

import org.telegram.tgnet.tl.TL_bots;
import org.telegram.ui.DialogSelection;
import org.telegram.ui.DialogsActivity;

public final class VerifierClickHandler implements DialogsActivity.Delegate {

    public final DialogsActivity owner;
    public final int accountId;
    public final long peerId;
    public final TL_bots.QuadaFenSettings settings;

    public VerifierClickHandler(DialogsActivity owner, int accountId, long peerId, TL_bots.QuadaFenSettings settings) {
        this.owner = owner;
        this.accountId = accountId;
        this.peerId = peerId;
        this.settings = settings;
    }

    @Override public boolean isEnabled() { return DialogsActivity.Delegate.super.isEnabled(); }
    @Override public boolean isEnabledFor(DialogsActivity f) { return DialogsActivity.Delegate.super.isEnabledFor(f); }
    @Override public final boolean onDialogsSelected(DialogsActivity f, ArrayList chosen, CharSequence str,
                                     boolean userClick, boolean incoming, int account, int topic,
                                     DialogSelection clickCtx) {
        // The fields captured at construction go first, followed by every callback argument in its
        // original order; the handler's boolean result is returned unchanged.
        return VerifierActionHandler.handleAction(owner, accountId, peerId, settings, f, chosen,
            str, userClick, incoming, account, topic, clickCtx);
    }
}
