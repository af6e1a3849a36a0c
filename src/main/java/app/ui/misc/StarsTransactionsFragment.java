package app.ui.misc;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BackDrawable;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalRecyclerView;

import stars.StarsActivity;

/**
 * Stars statistics of a dialog: its overall revenue and its transactions of one kind
 * (StarsActivity.TRANSACTIONS_ALL / _INCOMING / _OUTGOING).
 */
public class StarsTransactionsFragment extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {

    private final int type;
    private final long dialogId;
    private UniversalRecyclerView listView;

    public StarsTransactionsFragment(int type, long dialogId) {
        this.type = type;
        this.dialogId = dialogId;
    }

    @Override
    public boolean onFragmentCreate() {
        getNotificationCenter().addObserver(this, NotificationCenter.starTransactionsLoaded);
        getNotificationCenter().addObserver(this, NotificationCenter.cyreTixUpdated);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.starTransactionsLoaded);
        getNotificationCenter().removeObserver(this, NotificationCenter.cyreTixUpdated);
        super.onFragmentDestroy();
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonDrawable(new BackDrawable(false));
        actionBar.setTitle(LocaleController.getString(R.string.StarsStatsTitle));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });
        listView = new UniversalRecyclerView(this, this::fillItems, null, null);
        fragmentView = listView;
        return listView;
    }

    private void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        TLRPC.TL_payments_cyreTixStats stats = RevenueStatsController.getInstance(currentAccount).getRevenueStats(dialogId, true);
        items.add(UItem.asHeader(LocaleController.getString(R.string.StarsStatsRevenue)));
        TL_stars.StarsAmount revenue = stats != null && stats.status != null ? stats.status.overall_revenue : null;
        items.add(UItem.asButton(1, R.drawable.starIcon, StarsActivity.formatAmount(revenue, 0.8f, ' ')));
        items.add(UItem.asHeader(LocaleController.getString(R.string.StarsStatsTransactions)));
        ArrayList<TL_stars.StarsTransaction> list = StarsController.getInstance(currentAccount).getTransactions(dialogId, false);
        if (list != null) {
            for (TL_stars.StarsTransaction transaction : list) {
                boolean incoming = transaction.amount != null && transaction.amount.positive();
                if (type == StarsActivity.TRANSACTIONS_ALL || (type == StarsActivity.TRANSACTIONS_INCOMING) == incoming) {
                    items.add(UItem.asButton(0, 0, TextUtils.concat(incoming ? "+" : "", StarsActivity.formatAmount(transaction.amount, 0.8f, ' '), "  ", transaction.title == null ? "" : transaction.title)));
                }
            }
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (listView != null && (id == NotificationCenter.starTransactionsLoaded || (long) args[0] == dialogId)) {
            listView.adapter.update(true);
        }
    }
}
