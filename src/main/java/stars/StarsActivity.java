/*
 * Formats star amounts and builds a tabbed transaction list. formatAmount turns a whole-plus-nanos
 * amount into grouped text with a smaller fraction. TransactionsTabs creates three tab labels and
 * three RecyclerView pages in step, and each page's adapter filters the controller's transactions
 * by direction; tapping a tab shows its page through Pager. While the pager is attached to a
 * window the tabs listen for star notifications, and each notification or attach reloads all three
 * pages from StarsController. The tab strip and the pager are separate views for the caller to
 * place.
 */
package stars;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.ui.misc.StarsController;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.GlassContainer;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.ParticlesHeaderFragment;

/**
 * Stars: formatting of amounts and the tabbed list of the account's star transactions.
 */
public final class StarsActivity {

    /**
     * Page types. Each also equals the index of its tab, its page in Pager and its title in the
     * constructor.
     */
    public static final int TRANSACTIONS_ALL = 0;
    public static final int TRANSACTIONS_INCOMING = 1;
    public static final int TRANSACTIONS_OUTGOING = 2;

    private StarsActivity() {
    }

    /**
     * The amount with digit groups split by separator and a fraction (if any) shrunk to
     * fractionSize of the text size, e.g. "12 500.25".
     */
    public static CharSequence formatAmount(TL_stars.StarsAmount amount, float fractionSize, char separator) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        // A null amount reads as a plain 0.
        if (amount == null) {
            return text.append('0');
        }
        long whole = amount.amount;
        // The sign is written once, before the digits. When the whole part is 0, only negative
        // nanos make the amount negative: 0 with -500000000 gives -0.5.
        if (whole < 0 || whole == 0 && amount.nanos < 0) {
            text.append('-');
        }
        String digits = Long.toString(Math.abs(whole));
        for (int i = 0; i < digits.length(); i++) {
            // A separator goes before each digit that starts a group of three counted from the
            // right. For 12500, which has five digits, it falls before index 2, giving 12 500.
            if (i > 0 && (digits.length() - i) % 3 == 0) {
                text.append(separator);
            }
            text.append(digits.charAt(i));
        }
        int nanos = Math.abs(amount.nanos);
        if (nanos != 0) {
            // Nanos padded to nine digits are the decimal fraction. Trailing zeros are trimmed and
            // at most two digits are kept, so 250000000 becomes 25 and the text ends in .25.
            String fraction = String.format(Locale.US, "%09d", nanos);
            int end = fraction.length();
            while (end > 0 && fraction.charAt(end - 1) == '0') {
                end--;
            }
            fraction = fraction.substring(0, Math.min(end, 2));
            if (!fraction.isEmpty()) {
                int start = text.length();
                text.append('.').append(fraction);
                // The dot and the fraction are shrunk together. EXCLUSIVE_EXCLUSIVE keeps any text
                // appended afterwards at full size.
                text.setSpan(new RelativeSizeSpan(fractionSize), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return text;
    }

    /**
     * Tabs (all, incoming, outgoing) over pages listing the account's star transactions, newest
     * first; the pages refresh when transactions are loaded.
     */
    public static class TransactionsTabs implements NotificationCenter.NotificationCenterDelegate {

        /**
         * Shows one page at a time.
         */
        public static class Pager extends FrameLayout {
            /**
             * Index of the visible child; the children are expected in tab order.
             */
            private int currentPage;

            Pager(Context context) {
                super(context);
            }

            public boolean isFirstPage() {
                return currentPage == 0;
            }

            void setCurrentPage(int page) {
                currentPage = page;
                // Every child but the chosen one is GONE, so hidden pages take no layout space. A
                // page index out of range hides all of them.
                for (int i = 0; i < getChildCount(); i++) {
                    getChildAt(i).setVisibility(i == page ? VISIBLE : GONE);
                }
            }
        }

        private final int currentAccount;
        /**
         * Passed with dialogId to StarsController.getTransactions to choose which list is read.
         */
        private final boolean bot;
        private final long dialogId;
        private final Theme.ResourcesProvider resourcesProvider;
        private final LinearLayout tabsContainer;
        private final Pager viewPager;
        private final ArrayList<TextView> tabs = new ArrayList<>();
        private final ArrayList<RecyclerView> pages = new ArrayList<>();

        /**
         * dialogId 0 lists the account's own transactions; bot marks a bot's balance.
         */
        public TransactionsTabs(Context context, int currentAccount, boolean bot, long dialogId, int classGuid,
                                Theme.ResourcesProvider resourcesProvider, GlassContainer container) {
            this.currentAccount = currentAccount;
            this.bot = bot;
            this.dialogId = dialogId;
            this.resourcesProvider = resourcesProvider;

            tabsContainer = new LinearLayout(context);
            tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
            tabsContainer.setPadding(AndroidUtilities.dp(12), 0, AndroidUtilities.dp(12), 0);
            viewPager = new Pager(context);
            // Titles are in type order, so the loop index serves as the tab index, the page index
            // and the adapter's filter type.
            int[] titles = {R.string.StarsTransactionsAll, R.string.StarsTransactionsIncoming, R.string.StarsTransactionsOutgoing};
            for (int type = 0; type < titles.length; type++) {
                TextView tab = new TextView(context);
                tab.setText(LocaleController.getString(titles[type]));
                tab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                tab.setTypeface(AndroidUtilities.bold());
                tab.setGravity(Gravity.CENTER);
                final int page = type;
                tab.setOnClickListener(v -> selectPage(page));
                tabs.add(tab);
                // Equal weights split the strip into three 44dp tall tabs.
                tabsContainer.addView(tab, LayoutHelper.createLinear(0, 44, 1f));

                RecyclerView list = new RecyclerView(context);
                list.setLayoutManager(new LinearLayoutManager(context));
                list.setAdapter(new TransactionsAdapter(type));
                pages.add(list);
                viewPager.addView(list, LayoutHelper.createFrame(-1, -1));
            }
            // Shows the first page and colours its tab before the views are on screen.
            selectPage(0);
            // Observers are tied to the pager's window attachment, so they are removed when it
            // leaves the window. The refresh on attach picks up transactions loaded while it was
            // detached.
            viewPager.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    NotificationCenter.getInstance(currentAccount).addObserver(TransactionsTabs.this, NotificationCenter.starTransactionsLoaded);
                    NotificationCenter.getInstance(currentAccount).addObserver(TransactionsTabs.this, NotificationCenter.starsUpdated);
                    refresh();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    NotificationCenter.getInstance(currentAccount).removeObserver(TransactionsTabs.this, NotificationCenter.starTransactionsLoaded);
                    NotificationCenter.getInstance(currentAccount).removeObserver(TransactionsTabs.this, NotificationCenter.starsUpdated);
                }
            });
        }

        /**
         * Returned apart from the pager; the caller places both.
         */
        public View getTabsContainer() {
            return tabsContainer;
        }

        public Pager getViewPager() {
            return viewPager;
        }

        /**
         * Shifts the tab strip by offset pixels (the glass panel moves it with the list).
         */
        public void updateTabsOffset(float offset) {
            // Only the drawn position moves; the strip's layout bounds stay where they are.
            tabsContainer.setTranslationY(offset);
        }

        /**
         * Gives the tab strip a glass background.
         */
        public void setGlassEngine(ParticlesHeaderFragment.GlassEngine engine) {
            // The glass drawable is filled with the window background colour at 70% alpha, with
            // 18dp corners.
            tabsContainer.setBackground(engine.createDrawable(tabsContainer)
                    .setColor(Theme.multAlpha(Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider), 0.7f))
                    .setRadius(AndroidUtilities.dp(18)));
        }

        private void selectPage(int page) {
            viewPager.setCurrentPage(page);
            for (int i = 0; i < tabs.size(); i++) {
                // The selected tab takes the accent colour and the rest grey.
                tabs.get(i).setTextColor(Theme.getColor(i == page ? Theme.key_accent : Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
            }
        }

        private void refresh() {
            // All three pages reload, hidden ones included, so switching tabs shows current data
            // without another load.
            for (RecyclerView page : pages) {
                ((TransactionsAdapter) page.getAdapter()).reload();
            }
        }

        @Override
        public void didReceivedNotification(int id, int account, Object... args) {
            // Both notifications lead to the same full reload; the arguments are not read.
            if (id == NotificationCenter.starTransactionsLoaded || id == NotificationCenter.starsUpdated) {
                refresh();
            }
        }

        private class TransactionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
            private final int type;
            private final ArrayList<TL_stars.StarsTransaction> items = new ArrayList<>();

            TransactionsAdapter(int type) {
                this.type = type;
            }

            void reload() {
                items.clear();
                // The list is read again from the controller on each reload and filtered into
                // items. A null list leaves the page empty.
                ArrayList<TL_stars.StarsTransaction> all = StarsController.getInstance(currentAccount).getTransactions(dialogId, bot);
                if (all != null) {
                    for (TL_stars.StarsTransaction transaction : all) {
                        // An amount counts as incoming when it is above zero, judged by the whole
                        // part first and by nanos only when the whole part is 0. A null amount is
                        // not incoming.
                        boolean incoming = transaction.amount != null && (transaction.amount.amount > 0 || transaction.amount.amount == 0 && transaction.amount.nanos > 0);
                        // All keeps everything. The incoming page keeps incoming ones and the
                        // outgoing page everything else, so zero and null amounts land on the
                        // outgoing page.
                        if (type == TRANSACTIONS_ALL || (type == TRANSACTIONS_INCOMING) == incoming) {
                            items.add(transaction);
                        }
                    }
                }
                // Rebinds the whole page.
                notifyDataSetChanged();
            }

            @Override
            public int getItemCount() {
                return items.size();
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Child order matters: onBindViewHolder reads the text column at index 0, holding
                // title then date, and the amount at index 1.
                LinearLayout row = new LinearLayout(parent.getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(AndroidUtilities.dp(20), AndroidUtilities.dp(10), AndroidUtilities.dp(20), AndroidUtilities.dp(10));
                LinearLayout texts = new LinearLayout(parent.getContext());
                texts.setOrientation(LinearLayout.VERTICAL);
                TextView title = new TextView(parent.getContext());
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                title.setSingleLine(true);
                title.setEllipsize(TextUtils.TruncateAt.END);
                title.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
                TextView date = new TextView(parent.getContext());
                date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                date.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
                texts.addView(title);
                texts.addView(date);
                row.addView(texts, LayoutHelper.createLinear(0, -2, 1f));
                TextView amount = new TextView(parent.getContext());
                amount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                amount.setTypeface(AndroidUtilities.bold());
                row.addView(amount, LayoutHelper.createLinear(-2, -2));
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // ViewHolder is abstract, so an empty anonymous subclass wraps the row.
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                TL_stars.StarsTransaction transaction = items.get(position);
                LinearLayout row = (LinearLayout) holder.itemView;
                // The title falls back to a default string when empty. The date is stored in
                // seconds and multiplied by 1000L into the milliseconds Date needs, then shown in
                // the device locale.
                LinearLayout texts = (LinearLayout) row.getChildAt(0);
                ((TextView) texts.getChildAt(0)).setText(TextUtils.isEmpty(transaction.title) ? LocaleController.getString(R.string.StarsTransactionDefault) : transaction.title);
                ((TextView) texts.getChildAt(1)).setText(new SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault()).format(new Date(transaction.date * 1000L)));
                TextView amount = (TextView) row.getChildAt(1);
                // formatAmount already writes the minus sign for negative amounts, so only
                // incoming rows get a prefix, +. A null amount shows as a red 0.
                boolean incoming = transaction.amount != null && (transaction.amount.amount > 0 || transaction.amount.amount == 0 && transaction.amount.nanos >= 0);
                amount.setText(new SpannableStringBuilder(incoming ? "+" : "").append(formatAmount(transaction.amount, 0.8f, ' ')));
                // Incoming amounts use the confirmed colour, all others red.
                amount.setTextColor(Theme.getColor(incoming ? Theme.key_transferConfirmed : Theme.key_textRed, resourcesProvider));
            }
        }
    }
}
