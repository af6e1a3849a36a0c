package app.quadafen;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.R;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.tl.TL_bots;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.DialogSelection;
import org.telegram.ui.DialogsActivity;
import org.telegram.ui.LaunchActivity;

/**
 * What happens when a dialog is picked for a verifier bot: the bot marks the picked peer as
 * verified, unless the bot was switched off in the verifier settings.
 */
public final class VerifierActionHandler {

    private VerifierActionHandler() {
    }

    /**
     * owner/accountId/botId/settings were bound when the picker opened; fragment (the picker) and
     * the rest are the pick itself. Returns whether the pick was taken; the picker then closes.
     */
    public static boolean handleAction(DialogsActivity owner, int accountId, long botId, TL_bots.QuadaFenSettings settings,
                                       DialogsActivity fragment, ArrayList<MessagesStorage.TopicKey> chosen, CharSequence message,
                                       boolean param, boolean notify, int scheduleDate, int topicId, DialogSelection selection) {
        if (chosen == null || chosen.isEmpty()) {
            return false;
        }
        if (!VerifierSettingsStore.isEnabled(fragment.getContext(), accountId, botId)) {
            BulletinFactory.of(fragment).createSimpleBulletin(R.raw.info, LocaleController.getString(R.string.VerifierDisabled)).show();
            return false;
        }
        MessagesController controller = MessagesController.getInstance(accountId);
        for (MessagesStorage.TopicKey key : chosen) {
            TL_bots.setPeerVerified req = new TL_bots.setPeerVerified();
            req.bot = controller.getInputUser(controller.getUser(botId));
            req.peer = controller.getInputPeer(key.dialogId);
            req.enabled = true;
            ConnectionsManager.getInstance(accountId).sendRequest(req, (res, err) -> AndroidUtilities.runOnUIThread(() -> {
                BulletinFactory bulletins = BulletinFactory.of(LaunchActivity.getLastFragment());
                if (err != null) {
                    bulletins.showForError(err);
                } else {
                    bulletins.createSimpleBulletin(R.raw.info, LocaleController.getString(R.string.VerifierPeerVerified)).show();
                }
            }));
        }
        fragment.finishFragment();
        return true;
    }
}
