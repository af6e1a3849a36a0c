package app.ui.misc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BaseController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stars;

import ton.TonAmount;
import ton.TonCurrency;

/**
 * The account's Stars: balance (and TON balance), transaction history by dialog (0: the
 * account's own), subscriptions and top-up options, loaded from the server and announced through
 * NotificationCenter (starBalanceUpdated, starTransactionsLoaded, starSubscriptionsLoaded,
 * starsUpdated).
 */
public class StarsController extends BaseController {

    private static final int PAGE = 50;
    private static final HashMap<Integer, StarsController> instances = new HashMap<>();

    public static synchronized StarsController getInstance(int account) {
        return instances.computeIfAbsent(account, StarsController::new);
    }

    private TL_stars.StarsAmount balance = new TL_stars.StarsAmount();
    private boolean balanceLoaded, balanceLoading;
    private long tonBalance;
    private boolean tonLoaded, tonLoading;
    private final HashMap<Long, ArrayList<TL_stars.StarsTransaction>> transactions = new HashMap<>();
    private final HashMap<Long, String> nextOffsets = new HashMap<>();
    private final HashSet<Long> loadingTransactions = new HashSet<>();
    private int ownTransactionsGeneration;
    private final ArrayList<TL_stars.StarsSubscription> subscriptions = new ArrayList<>();
    private final ArrayList<TL_stars.StarsTopupOption> options = new ArrayList<>();

    private StarsController(int account) {
        super(account);
    }

    private TLRPC.InputPeer peer(long dialogId) {
        return dialogId == 0 ? new TLRPC.TL_inputPeerSelf() : getMessagesController().getInputPeer(dialogId);
    }

    /** The Stars balance as last loaded (zero until then; asking starts the load). */
    public TL_stars.StarsAmount getBalance() {
        if (!balanceLoaded) {
            loadBalance(false);
        }
        return balance;
    }

    public TonAmount getTonBalance() {
        if (!tonLoaded) {
            loadBalance(true);
        }
        return TonAmount.of(tonBalance, TonCurrency.TON);
    }

    public void invalidateTonBalance() {
        tonLoaded = false;
        loadBalance(true);
    }

    private void loadBalance(boolean ton) {
        if (ton ? tonLoading : balanceLoading) {
            return;
        }
        if (ton) {
            tonLoading = true;
        } else {
            balanceLoading = true;
        }
        TL_stars.getStarsStatus req = new TL_stars.getStarsStatus();
        req.ton = ton;
        req.peer = new TLRPC.TL_inputPeerSelf();
        getConnectionsManager().sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) -> {
            if (ton) {
                tonLoading = false;
            } else {
                balanceLoading = false;
            }
            if (res == null) {
                return;
            }
            if (ton) {
                tonLoaded = true;
                tonBalance = res.balance.amount;
            } else {
                balanceLoaded = true;
                balance = res.balance;
            }
            getNotificationCenter().postNotificationName(NotificationCenter.starBalanceUpdated);
        });
    }

    /** Whether the account's own history has any transaction (as loaded so far). */
    public boolean hasTransactions() {
        ArrayList<TL_stars.StarsTransaction> list = transactions.get(0L);
        return list != null && !list.isEmpty();
    }

    /** The dialog's transactions loaded so far, newest first (null until the first page comes). */
    public ArrayList<TL_stars.StarsTransaction> getTransactions(long dialogId, boolean bot) {
        long key = dialogId == getUserConfig().getClientUserId() ? 0 : dialogId;
        if (!transactions.containsKey(key)) {
            loadTransactions(key);
        }
        return transactions.get(key);
    }

    /** The next page of the account's own history. */
    public void loadMoreTransactions() {
        loadTransactions(0);
    }

    /** Forgets the account's own history; reload loads its first page again. */
    public void invalidateTransactions(boolean reload) {
        transactions.remove(0L);
        nextOffsets.remove(0L);
        ownTransactionsGeneration++;
        loadingTransactions.remove(0L);
        if (reload) {
            loadTransactions(0);
        }
    }

    private void loadTransactions(long key) {
        String offset = nextOffsets.get(key);
        if (loadingTransactions.contains(key) || transactions.containsKey(key) && offset == null) {
            return;
        }
        loadingTransactions.add(key);
        TL_stars.getStarsTransactions req = new TL_stars.getStarsTransactions();
        req.peer = peer(key);
        req.offset = offset == null ? "" : offset;
        req.limit = PAGE;
        final int generation = ownTransactionsGeneration;
        getConnectionsManager().sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) -> {
            if (key == 0 && generation != ownTransactionsGeneration) {
                return;
            }
            loadingTransactions.remove(key);
            if (res == null) {
                return;
            }
            getMessagesController().putUsers(res.users, false);
            getMessagesController().putChats(res.chats, false);
            transactions.computeIfAbsent(key, k -> new ArrayList<>()).addAll(res.history);
            nextOffsets.put(key, res.next_offset == null || res.next_offset.isEmpty() ? null : res.next_offset);
            if (key == 0) {
                balance = res.balance;
                balanceLoaded = true;
            }
            getNotificationCenter().postNotificationName(NotificationCenter.starTransactionsLoaded);
        });
    }

    /** Forgets the subscriptions; reload loads them again. */
    public void invalidateSubscriptions(boolean reload) {
        subscriptions.clear();
        if (!reload) {
            return;
        }
        TL_stars.getStarsSubscriptions req = new TL_stars.getStarsSubscriptions();
        req.peer = new TLRPC.TL_inputPeerSelf();
        req.offset = "";
        getConnectionsManager().sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) -> {
            if (res != null) {
                subscriptions.clear();
                subscriptions.addAll(res.subscriptions);
                getNotificationCenter().postNotificationName(NotificationCenter.starSubscriptionsLoaded);
            }
        });
    }

    /** Loads the top-up options (Stars for an amount of money). */
    public void loadOptions() {
        getConnectionsManager().sendRequestTyped(new TL_stars.getStarsTopupOptions(), AndroidUtilities::runOnUIThread, (res, err) -> {
            if (res != null) {
                options.clear();
                options.addAll(res.options);
                getNotificationCenter().postNotificationName(NotificationCenter.starsUpdated);
            }
        });
    }
}
