package app.ui.misc;

import java.util.HashMap;
import java.util.HashSet;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BaseController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.tgnet.TLRPC;

/**
 * Revenue statistics per dialog, loaded from the server; a load posts cyreTixUpdated with the
 * dialog id.
 */
public class RevenueStatsController extends BaseController {

    private static final HashMap<Integer, RevenueStatsController> instances = new HashMap<>();

    public static synchronized RevenueStatsController getInstance(int account) {
        return instances.computeIfAbsent(account, RevenueStatsController::new);
    }

    private final HashMap<Long, TLRPC.TL_payments_cyreTixStats> stats = new HashMap<>();
    private final HashSet<Long> loading = new HashSet<>();

    private RevenueStatsController(int account) {
        super(account);
    }

    /** The dialog's stats as last loaded (null before); load asks the server when none are kept yet. */
    public TLRPC.TL_payments_cyreTixStats getRevenueStats(long dialogId, boolean load) {
        TLRPC.TL_payments_cyreTixStats cached = stats.get(dialogId);
        if (cached == null && load && loading.add(dialogId)) {
            TLRPC.TL_payments_getCyreTixStats req = new TLRPC.TL_payments_getCyreTixStats();
            req.peer = getMessagesController().getInputPeer(dialogId);
            getConnectionsManager().sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) -> {
                loading.remove(dialogId);
                if (res != null) {
                    stats.put(dialogId, res);
                    getNotificationCenter().postNotificationName(NotificationCenter.cyreTixUpdated, dialogId);
                }
            });
        }
        return cached;
    }
}
