/*
 * Shows the wallet screen for the current account, plus the bottom sheets the wallet uses
 * elsewhere. On create the fragment subscribes to walletUpdated and walletEntriesUpdated and asks
 * the controller to refresh. Each notification either rebuilds the whole content, when having an
 * address and having a card no longer agree, or updates the card, the sticker overlay, the pager
 * and both pages in place. The package-level static helpers (fillMainItems, fillNftItems, getPages
 * and the scroll hooks) take a fragment and work on its shared state: the pages array, the pending
 * list and the scroll hint. The sheet methods are static, build their layouts afresh on each call,
 * and present screens through a host fragment or LaunchActivity.instance.
 */
package org.telegram.ui.Wallet;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.GlassRecyclerView;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.Components.ViewPagerFixed;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.Stories.recorder.ActionButton;

/**
 * The wallet's main screen: the card with the balance, Send and Receive, and two pages
 * (transactions, and the NFTs the card's stickers come from). Without a wallet it offers to create
 * or import one. Also the wallet's sheets: info, transfer confirmation, intro, top up, card options.
 */
public class WalletFragment extends BaseFragment implements NotificationCenter.NotificationCenterDelegate, WalletCardStickerView.StickerHost {

    /**
     * Index 0 is the transactions page and index 1 the NFT page. buildContent nulls both entries;
     * they are filled through the live array that getPages returns.
     */
    private final UniversalRecyclerView[] pages = new UniversalRecyclerView[2];
    private ViewPagerFixed viewPager;
    private WalletPagerAdapter pagerAdapter;
    private FrameLayout tabsContainer;
    private SegmentedControl tabs;
    private WalletCardView cardView;
    private WalletCardStickerView stickerView;
    private ScrollHint scrollHint;
    /**
     * Wall-clock milliseconds set by holdFor; isListVisible reports false until this time passes.
     */
    private long holdUntil;
    /**
     * True between onDragFromList and onDragEnd; while it is set, isListVisible reports false.
     */
    private boolean dragging;
    /**
     * Transactions sent from here that the controller's loaded list does not hold yet, newest
     * first. revealTransaction inserts at index 0 and fillMainItems removes the ones that got
     * matched.
     */
    private final ArrayList<TL_wallet.walletTransaction> pending = new ArrayList<>();

    /** A line under the card that tells the list can be scrolled; it goes once the user scrolls. */
    static final class ScrollHint extends TextView {
        ScrollHint(Context context) {
            super(context);
        }

        void hide() {
            // The fade runs for 200 ms and the view goes GONE only at its end, so the layout below
            // shifts after the fade rather than before it.
            animate().alpha(0f).setDuration(200).withEndAction(() -> setVisibility(View.GONE)).start();
        }
    }

    /**
     * Controllers are per account, so each call looks the instance up by currentAccount.
     */
    private WalletController controller() {
        return WalletController.getInstance(currentAccount);
    }

    @Override
    public boolean onFragmentCreate() {
        // Both observers are added before refresh() is asked for, so notifications caused by the
        // refresh reach this fragment.
        getNotificationCenter().addObserver(this, NotificationCenter.walletUpdated);
        getNotificationCenter().addObserver(this, NotificationCenter.walletEntriesUpdated);
        controller().refresh();
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.walletUpdated);
        getNotificationCenter().removeObserver(this, NotificationCenter.walletEntriesUpdated);
        // The overlay is destroyed here because buildContent destroys only the previous overlay
        // when it rebuilds.
        if (stickerView != null) {
            stickerView.destroy();
        }
        super.onFragmentDestroy();
    }

    @Override
    public View createView(Context context) {
        actionBar.setTitle(LocaleController.getString(R.string.WalletTitle));
        actionBar.setBackButtonImage(R.drawable.backIcon);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // -1 is the back button's item id.
                if (id == -1) {
                    finishFragment();
                }
            }
        });
        // The sticker overlay sees every touch first. When handleTouch consumes an event, the
        // card, buttons and lists below never receive it.
        FrameLayout root = new FrameLayout(context) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                if (stickerView != null && stickerView.handleTouch(ev)) {
                    return true;
                }
                return super.dispatchTouchEvent(ev);
            }
        };
        root.setBackgroundColor(getThemedColor(Theme.key_windowBackgroundWhite));
        // fragmentView is assigned before buildContent runs, and didReceivedNotification later
        // casts it back to FrameLayout to rebuild.
        fragmentView = root;
        buildContent(root);
        return fragmentView;
    }

    /** The intro without a wallet, else the card, the buttons and the pages. */
    private void buildContent(FrameLayout root) {
        Context context = root.getContext();
        // buildContent can run again on the same root when the wallet appears or goes away. It
        // therefore drops every old view and reference first, and destroys the old overlay before
        // a new one is created.
        root.removeAllViews();
        cardView = null;
        viewPager = null;
        tabsContainer = null;
        tabs = null;
        scrollHint = null;
        pages[0] = pages[1] = null;
        if (stickerView != null) {
            stickerView.destroy();
            stickerView = null;
        }
        // No address means no wallet, so only the intro is shown, with this fragment as the host
        // for create and import. cardView stays null, and didReceivedNotification relies on that
        // to notice when a wallet appears.
        if (controller().getAddress() == null) {
            root.addView(createIntroView(context, currentAccount, resourceProvider, this), LayoutHelper.createFrame(-1, -1, Gravity.CENTER));
            return;
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        root.addView(layout, LayoutHelper.createFrame(-1, -1));

        cardView = new WalletCardView(context);
        // Tapping the card opens the sheet for copying the address or opening the wallet.
        cardView.setCardOnClickListener(v -> showCardOptions(context, currentAccount, resourceProvider));
        layout.addView(cardView, LayoutHelper.createLinear(-1, -2, 16, 8, 16, 0));
        // The overlay is built from the card view and added to root only at the end, so it sits
        // above the whole layout.
        stickerView = new WalletCardStickerView(this, cardView, this);

        LinearLayout buttons = new LinearLayout(context);
        ActionButton send = new ActionButton(context, resourceProvider).rounded();
        send.setText(LocaleController.getString(R.string.WalletSend));
        send.setOnClickListener(v -> presentFragment(new WalletRecipientFragment()));
        ActionButton receive = new ActionButton(context, resourceProvider).rounded();
        receive.setText(LocaleController.getString(R.string.WalletReceive));
        // Amount 0 means any amount, and there is no callback after copying.
        receive.setOnClickListener(v -> showTopUp(currentAccount, 0, null));
        // Two equal-weight buttons with 6dp of margin on their facing sides, giving a 12dp gap
        // between them.
        buttons.addView(send, LayoutHelper.createLinear(0, 44, 1f, 0, 0, 6, 0));
        buttons.addView(receive, LayoutHelper.createLinear(0, 44, 1f, 6, 0, 0, 0));
        layout.addView(buttons, LayoutHelper.createLinear(-1, -2, 16, 12, 16, 8));

        scrollHint = new ScrollHint(context);
        scrollHint.setText(LocaleController.getString(R.string.WalletScrollHint));
        scrollHint.setGravity(Gravity.CENTER);
        scrollHint.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteGrayText));
        layout.addView(scrollHint, LayoutHelper.createLinear(-1, -2));

        tabsContainer = new FrameLayout(context);
        layout.addView(tabsContainer, LayoutHelper.createLinear(-1, -2, 16, 4, 16, 4));
        // When a swipe animation ends, the tabs are synced to the pager's page. The opposite
        // direction goes through the tabs' listener, which calls scrollToPosition.
        viewPager = new ViewPagerFixed(context) {
            @Override
            protected void onTabAnimationEnd() {
                if (tabs != null) {
                    tabs.select(getCurrentPosition());
                }
            }
        };
        viewPager.setAdapter(pagerAdapter = new WalletPagerAdapter(this, context));
        // Height 0 with weight 1 lets the pager take all the height left under the card, buttons,
        // hint and tabs.
        layout.addView(viewPager, LayoutHelper.createLinear(-1, 0, 1f));
        // This must come after setAdapter, because updateTabs reads the adapter's item count and
        // titles.
        updateTabs();
        // The sticker editor's overlay, over everything: stickers dragged off the list fly in it.
        root.addView(stickerView, LayoutHelper.createFrame(-1, -1));
        updateBalance();
    }

    /** The page tabs (Assets, Collectibles), shown while there is more than one page. */
    private void updateTabs() {
        // Called both on build and after every pager rebuild, so the page count may have changed
        // in between.
        int count = pagerAdapter.getItemCount();
        // If the existing control already has one segment per page it is kept as is, titles and
        // selection included. Repeated notifications then don't recreate it.
        if (tabs != null && tabs.getChildCount() == count) {
            return;
        }
        tabsContainer.removeAllViews();
        tabs = null;
        // With fewer than two pages the container stays empty and tabs stays null.
        if (count < 2) {
            return;
        }
        CharSequence[] titles = new CharSequence[count];
        for (int i = 0; i < count; i++) {
            titles[i] = pagerAdapter.getItemTitle(i);
        }
        // A tab tap scrolls the pager, and when the animation ends onTabAnimationEnd selects the
        // same index again.
        tabs = new SegmentedControl(tabsContainer.getContext(), titles, index -> {
            if (viewPager != null) {
                viewPager.scrollToPosition(index);
            }
        }, resourceProvider);
        // fullWidth must be set before select, because select calls updateColors, which applies
        // the layout params based on fullWidth.
        tabs.fullWidth = true;
        tabs.select(viewPager.getCurrentPosition());
        tabsContainer.addView(tabs, LayoutHelper.createFrame(-1, 36));
    }

    /**
     * Builds a new card holding only the own address and balance, for the card view to display.
     */
    private TL_wallet.card ownCard() {
        TL_wallet.card card = new TL_wallet.card();
        card.address = controller().getAddress();
        card.balance = controller().getBalance();
        return card;
    }

    private void updateBalance() {
        if (cardView != null) {
            // The card view is given the card first; the TON and USD balance texts are then set
            // directly on its views.
            cardView.setCard(currentAccount, getUserConfig().getCurrentUser(), ownCard());
            cardView.getBalanceView().setText(WalletController.formatBalance(controller().getBalance(), false));
            cardView.getUsdBalanceView().setText(controller().formatUsdBalance(controller().getBalance()));
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // The test is true in exactly two cases: an address exists but no card was built (a wallet
        // was just created or imported), or a card exists but the address is gone. Example: the
        // intro is showing (cardView null) and an address is saved, so true == true and the
        // content is rebuilt. A null fragmentView means createView has not run, and nothing is
        // done.
        if (fragmentView != null && (cardView == null) == (controller().getAddress() != null)) {
            // the wallet appeared or went away
            buildContent((FrameLayout) fragmentView);
            return;
        }
        // Both notification ids take the same path; nothing here checks id.
        updateBalance();
        if (stickerView != null) {
            stickerView.onItemsLoaded(controller().nfts);
        }
        if (viewPager != null) {
            // The pager is rebuilt before updateTabs, so a change in page count is reflected in
            // the tabs.
            viewPager.rebuild(true);
            updateTabs();
        }
        for (UniversalRecyclerView page : pages) {
            if (page != null) {
                // Each page that exists regathers its items, with animation.
                page.adapter.update(true);
            }
        }
    }

    /** Reloads the wallet from the network. */
    public void reload() {
        // Results arrive through the notifications this fragment observes.
        controller().refresh();
    }

    // ---- pages -------------------------------------------------------------------------------

    static boolean hasNftTab(WalletFragment fragment) {
        // True when the controller holds at least one NFT item.
        return !fragment.controller().nfts.items.isEmpty();
    }

    static View[] getPages(WalletFragment fragment) {
        // Returns the array itself, so writes into it set the pages this fragment later updates.
        return fragment.pages;
    }

    static void bindPage(WalletFragment fragment, UniversalRecyclerView page, boolean animated) {
        // Regathers the page's items, animated when asked.
        page.adapter.update(animated);
    }

    static ScrollHint getScrollHint(WalletFragment fragment) {
        return fragment.scrollHint;
    }

    static void onMainListScrolled(WalletFragment fragment) {
        // The hint goes once the transactions page is no longer at its top, since
        // canScrollVertically(-1) is then true. The visibility check keeps the fade from starting
        // again on every scroll event.
        if (fragment.scrollHint != null && fragment.scrollHint.getVisibility() == View.VISIBLE && fragment.pages[0] != null && fragment.pages[0].canScrollVertically(-1)) {
            fragment.scrollHint.hide();
        }
    }

    static void onNftListScrolled(WalletFragment fragment) {
        if (fragment.stickerView != null) {
            // Lets the sticker overlay react to the NFT list moving.
            fragment.stickerView.onScrollChanged();
        }
    }

    static void fillMainItems(WalletFragment fragment, ArrayList<UItem> items, UniversalAdapter adapter) {
        WalletController controller = fragment.controller();
        // The header is always added, even when there are no transactions.
        items.add(UItem.asHeader(LocaleController.getString(R.string.WalletTransactions)));
        // A pending transaction leaves once the loaded list has it: same amount and peer, no older
        // than the message's validity allows.
        fragment.pending.removeIf(p -> {
            for (TL_wallet.walletTransaction tx : controller.transactions) {
                if (tx.amount == p.amount && tx.peer != null && p.peer != null && WalletController.isSameAddress(tx.peer.address, p.peer.address)
                        && tx.date >= p.date - WalletEngine2.MESSAGE_TTL) {
                    return true;
                }
            }
            return false;
        });
        // Pending rows come first so the newest unconfirmed sends sit at the top, followed by the
        // loaded list in controller order.
        ArrayList<TL_wallet.walletTransaction> list = new ArrayList<>(fragment.pending);
        list.addAll(controller.transactions);
        for (TL_wallet.walletTransaction tx : list) {
            // The pending flag travels in the item's checked field and becomes the row's spinning
            // state.
            items.add(TransactionRowFactory.create(tx, fragment.pending.contains(tx)));
        }
        // The footer appears only when there are neither pending nor loaded transactions.
        if (list.isEmpty()) {
            items.add(UItem.asFooter(LocaleController.getString(R.string.WalletNoTransactions)));
        }
    }

    static void fillNftItems(WalletFragment fragment, ArrayList<UItem> items, UniversalAdapter adapter) {
        for (TL_wallet.nftItem item : fragment.controller().nfts.items) {
            // Each NFT row gets the current sticker overlay.
            items.add(NftItemCell.NftItemCellFactory.createItem(item, fragment.stickerView));
        }
    }

    void onItemClick(UItem item, View view, int position, float x, float y) {
        if (item.object instanceof TL_wallet.walletTransaction) {
            TL_wallet.walletTransaction tx = (TL_wallet.walletTransaction) item.object;
            // Opens a transfer only when the peer address passes the recipient check. Rows without
            // a peer, or with an invalid address, do nothing.
            if (tx.peer != null && WalletEngine2.isValidRecipientAddress(tx.peer.address)) {
                presentFragment(new WalletTransferFragment(currentAccount, tx.peer.address));
            }
        } else if (item.object instanceof TL_wallet.nftItem) {
            openNftItem((TL_wallet.nftItem) item.object);
        }
    }

    boolean onItemLongClick(UItem item, View view, int position, float x, float y) {
        // Copies the peer address and returns true to consume the press. Other items return false,
        // so normal handling goes on.
        if (item.object instanceof TL_wallet.walletTransaction && ((TL_wallet.walletTransaction) item.object).peer != null) {
            copyText(((TL_wallet.walletTransaction) item.object).peer.address);
            BulletinFactory.of(this).createTextBulletin(LocaleController.getString(R.string.WalletAddressCopied)).show();
            return true;
        }
        return false;
    }

    /** Opens sending the NFT to someone. */
    public void openNftItem(TL_wallet.nftItem item) {
        presentFragment(new WalletRecipientFragment().withNftItem(item));
    }

    /** Shows a just-sent transaction at the top of the list (pending until the network has it). */
    public void revealTransaction(TL_wallet.walletTransaction tx) {
        // Revealing the same transaction twice does not add a second row.
        if (!pending.contains(tx)) {
            pending.add(0, tx);
        }
        if (viewPager != null) {
            // Switches to the transactions page before refreshing it.
            viewPager.scrollToPosition(0);
        }
        if (pages[0] != null) {
            // The update is not animated, so the new row is in place before the list jumps to the
            // top.
            pages[0].adapter.update(false);
            pages[0].scrollToPosition(0);
        }
    }

    public PinnableWalletView findTransactionView(TL_wallet.walletTransaction tx) {
        UniversalRecyclerView page = pages[0];
        // Only attached child views of page 0 are searched, so a transaction scrolled out of view,
        // or not yet laid out, yields null.
        for (int i = 0; page != null && i < page.getChildCount(); i++) {
            View child = page.getChildAt(i);
            if (child instanceof PinnableWalletView && ((PinnableWalletView) child).hasTransaction(tx)) {
                return (PinnableWalletView) child;
            }
        }
        return null;
    }

    // ---- sticker host ------------------------------------------------------------------------

    @Override
    public void holdFor(long duration) {
        // A duration of 0 means the list counts as visible again at once, unless other conditions
        // block it.
        holdUntil = System.currentTimeMillis() + duration;
    }

    @Override
    public void onDragFromList() {
        // Starting a drag from the list also removes the hint.
        dragging = true;
        if (scrollHint != null) {
            scrollHint.hide();
        }
    }

    @Override
    public void onDragEnd() {
        dragging = false;
    }

    @Override
    public boolean isListVisible() {
        // True only on the NFT page (position 1) with no drag in progress and the hold expired.
        // Example: holdFor(300) called at t=1000 keeps this false until t≥1300.
        return viewPager != null && viewPager.getCurrentPosition() == 1 && !dragging && System.currentTimeMillis() >= holdUntil;
    }

    @Override
    public void onPressStart() {
        // The first press on a sticker also dismisses the hint, at most once, because of the
        // visibility check.
        if (scrollHint != null && scrollHint.getVisibility() == View.VISIBLE) {
            scrollHint.hide();
        }
    }

    // ---- transaction rows --------------------------------------------------------------------

    /** A transaction row: peer, comment or date, signed amount; pending ones spin their diamond. */
    public static class TransactionRowFactory extends UItem.ItemFactory {
        static {
            // Runs when the class is initialized, at the latest on the first call to create(). The
            // factory is therefore registered before UItem.ofFactory looks it up.
            UItem.ItemFactory.register(new TransactionRowFactory());
        }

        @Override
        public View createView(Context context, GlassRecyclerView parent, int viewType, int currentAccount, Theme.ResourcesProvider resourceProvider) {
            // Every transaction row uses the same view class, and bindView fills it each time.
            return new PinnableWalletView(context, resourceProvider);
        }

        @Override
        public void bindView(View view, UItem item, boolean last, UniversalAdapter adapter, UniversalRecyclerView list) {
            TL_wallet.walletTransaction tx = (TL_wallet.walletTransaction) item.object;
            // Each bind builds single-slot arrays at position 0 and three detached TextViews. The
            // apply runnable copies their texts and the pending flag into the row, so it must run
            // after the texts are set.
            TextView[] texts = {new TextView(view.getContext()), new TextView(view.getContext()), new TextView(view.getContext())};
            String[] labels = new String[3];
            boolean[] flags = {item.checked};
            Runnable[] apply = {() -> ((PinnableWalletView) view).setTransaction(tx, texts[0].getText(), texts[1].getText(), texts[2].getText(), flags[0])};
            new TransactionRunnable(apply, texts, 0, null, tx, labels, flags, null).run();
        }

        static UItem create(TL_wallet.walletTransaction tx, boolean pending) {
            UItem item = UItem.ofFactory(TransactionRowFactory.class);
            item.object = tx;
            // checked is read back as flags[0] in bindView.
            item.checked = pending;
            return item;
        }
    }

    /**
     * Fills a transaction row's texts (peer name or short address, comment or date, signed amount)
     * into textViews[position..position+2], keeps them in labels and runs runnables[position];
     * flags[position] tells whether the row is pending. data, when given, is the comment's
     * encrypted bytes: the comment then reads as encrypted.
     */
    static void updateTransactionView(Runnable[] runnables, TextView[] textViews, int position, Theme.ResourcesProvider resourcesProvider,
                                      TL_wallet.walletTransaction tx, String[] labels, boolean[] flags, byte[] data) {
        // Uses UserConfig.selectedAccount's MessagesController, not an account passed in. If the
        // user is not cached, the name stays null.
        String peer = null;
        if (tx.peer != null && tx.peer.user_id != 0) {
            TLRPC.User user = MessagesController.getInstance(org.telegram.messenger.UserConfig.selectedAccount).getUser(tx.peer.user_id);
            peer = user != null ? UserObject.getUserName(user) : null;
        }
        if (peer == null) {
            // Falls back to the short address; shortAddress receives null when the transaction has
            // no peer.
            peer = WalletUtils.shortAddress(tx.peer != null ? tx.peer.address : null);
        }
        // Priority: the encrypted label when the transaction is marked encrypted or data is given,
        // then the comment, then the date with medium date and short time. tx.date is in seconds,
        // and multiplying by 1000L keeps the product long; 1,700,000,000 × 1000 is far above the
        // int maximum of 2,147,483,647.
        String subtitle = tx.comment_encrypted || data != null ? LocaleController.getString(R.string.WalletEncryptedComment)
                : !TextUtils.isEmpty(tx.comment) ? tx.comment
                : java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT).format(new java.util.Date(tx.date * 1000L));
        // Writes three consecutive slots from position, so labels and textViews need at least
        // position+3 entries and runnables more than position.
        labels[position] = peer;
        labels[position + 1] = subtitle;
        labels[position + 2] = WalletUtils.formatSignedAmount(tx.amount).toString();
        for (int i = 0; i < 3; i++) {
            textViews[position + i].setText(labels[position + i]);
        }
        // Runs after the texts are set, so the runnable sees the finished values.
        runnables[position].run();
    }

    // ---- links -------------------------------------------------------------------------------

    static Uri parseUri(String data) {
        // Empty or null input gives Uri.EMPTY instead of null, so callers can still query it; its
        // scheme is null, and isTransferLink then returns false.
        return TextUtils.isEmpty(data) ? Uri.EMPTY : Uri.parse(data.trim());
    }

    /** https://LINK_HOST/transfer[/username][?to=...]: a link to send TON. */
    static boolean isTransferLink(Uri uri) {
        String scheme = uri.getScheme();
        List<String> path = uri.getPathSegments();
        return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                && TextUtils.equals(uri.getHost(), MessagesController.getInstance(org.telegram.messenger.UserConfig.selectedAccount).linkHost)
                && !path.isEmpty() && "transfer".equals(path.get(0));
    }

    static String getUsername(Uri uri) {
        List<String> path = uri.getPathSegments();
        // The second segment must be 1 to 32 letters, digits or underscores. "/transfer/alice_1"
        // gives "alice_1" and "/transfer/bad-name" gives null.
        return path.size() >= 2 && path.get(1).matches("[a-zA-Z0-9_]{1,32}") ? path.get(1) : null;
    }

    /** Finds a user by username through the server; the callback gets the user or null. */
    static void resolveUser(int account, String username, Utilities.Callback<TLRPC.User> callback) {
        TLRPC.TL_contacts_resolveUsername request = new TLRPC.TL_contacts_resolveUsername();
        request.username = username;
        // The callback always runs on the UI thread. An error or any response other than
        // resolvedPeer gives null.
        ConnectionsManager.getInstance(account).sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            TLRPC.User found = null;
            if (response instanceof TLRPC.TL_contacts_resolvedPeer) {
                for (TLRPC.User user : ((TLRPC.TL_contacts_resolvedPeer) response).users) {
                    // Every returned user is cached, and the one whose public username matches
                    // case-insensitively is picked; if several match, the last one wins.
                    MessagesController.getInstance(account).putUser(user, false);
                    if (username.equalsIgnoreCase(UserObject.getPublicUsername(user))) {
                        found = user;
                    }
                }
            }
            callback.run(found);
        }));
    }

    /** A column of numbered words, words[from..to). */
    static View createWordColumn(Context context, Theme.ResourcesProvider resourcesProvider, List<String> words, int from, int to) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        for (int i = from; i < to; i++) {
            TextView row = new TextView(context);
            row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            row.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
            SpannableStringBuilder text = new SpannableStringBuilder();
            // Numbers are 1-based, so words.get(0) shows as "1. ". The gray span is set before the
            // word is appended, so it covers only the number prefix.
            text.append(String.valueOf(i + 1)).append(". ");
            text.setSpan(new android.text.style.ForegroundColorSpan(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider)), 0, text.length(), 0);
            text.append(words.get(i));
            row.setText(text);
            column.addView(row, LayoutHelper.createLinear(-1, -2, 0, 4, 0, 4));
        }
        return column;
    }

    private static void copyText(String text) {
        ClipboardManager clipboard = (ClipboardManager) org.telegram.messenger.AppContext.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces the primary clip with a plain-text clip labeled "address".
        clipboard.setPrimaryClip(ClipData.newPlainText("address", text));
    }

    // ---- sheets ------------------------------------------------------------------------------

    private static TextView text(Context context, CharSequence value, int size, boolean bold, Theme.ResourcesProvider rp) {
        // Shared builder for sheet texts; bold switches the typeface after creation.
        TextView view = WalletUtils.createTextView(context, value, size, rp);
        if (bold) {
            view.setTypeface(AndroidUtilities.bold());
        }
        return view;
    }

    /** What TON transfers are: network fees, irreversibility. */
    public static void showInfoSheet(Context context, int account, Theme.ResourcesProvider resourcesProvider) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(text(context, LocaleController.getString(R.string.WalletInfoTitle), 20, true, resourcesProvider), LayoutHelper.createLinear(-1, -2, 24, 24, 24, 8));
        layout.addView(text(context, LocaleController.getString(R.string.WalletInfoText), 14, false, resourcesProvider), LayoutHelper.createLinear(-1, -2, 24, 0, 24, 16));
        // A one-element array lets the OK listener, made before the sheet exists, reach it. The
        // slot is filled before show(), so before any click can happen.
        WalletBottomSheet[] sheet = new WalletBottomSheet[1];
        ActionButton ok = new ActionButton(context, resourcesProvider).rounded();
        ok.setText(LocaleController.getString(R.string.ok));
        ok.setOnClickListener(v -> sheet[0].dismiss());
        layout.addView(ok, LayoutHelper.createLinear(-1, 44, 16, 0, 16, 16));
        sheet[0] = new WalletBottomSheet(context, layout, resourcesProvider);
        sheet[0].show();
    }

    /**
     * Confirms a transfer: recipient, amount, fee and the comment (editable, encrypted when the
     * recipient's key is known and the box is checked). Confirm runs onSend(comment, encrypted,
     * done) and done(error) closes the sheet on null or shows the error; closing the sheet tells
     * onClose the comment as it stands.
     */
    public static void showConfirmSheet(Context context, int account, TL_wallet.walletTransaction tx,
                                        Utilities.Callback3<String, Boolean, Utilities.Callback<String>> onSend,
                                        Utilities.Callback2<String, Boolean> onClose, byte[] publicKey, CharSequence title,
                                        Theme.ResourcesProvider resourcesProvider) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(text(context, title != null ? title : LocaleController.getString(R.string.WalletConfirmTitle), 20, true, resourcesProvider), LayoutHelper.createLinear(-1, -2, 24, 24, 24, 8));
        // Math.abs shows a negative, outgoing amount as positive.
        layout.addView(text(context, WalletController.withCurrencyIcon(WalletController.formatBalance(WalletController.formatAmount(Math.abs(tx.amount), true))), 28, true, resourcesProvider), LayoutHelper.createLinear(-1, -2, 24, 0, 24, 4));
        String recipient = tx.peer != null ? tx.peer.address : null;
        if (tx.peer != null && tx.peer.user_id != 0) {
            TLRPC.User user = MessagesController.getInstance(account).getUser(tx.peer.user_id);
            if (user != null) {
                // With a known user, the name goes on the first line and the address on the
                // second.
                recipient = UserObject.getUserName(user) + "\n" + recipient;
            }
        }
        layout.addView(text(context, LocaleController.formatString(R.string.WalletConfirmRecipient, recipient), 14, false, resourcesProvider), LayoutHelper.createLinear(-1, -2, 24, 4, 24, 4));
        layout.addView(text(context, LocaleController.formatString(R.string.WalletFeeFormat, WalletController.formatFee(tx.fee)), 14, false, resourcesProvider), LayoutHelper.createLinear(-1, -2, 24, 4, 24, 8));
        EditTextBoldCursor comment = new EditTextBoldCursor(context);
        comment.setHint(LocaleController.getString(R.string.WalletCommentHint));
        comment.setText(tx.comment);
        comment.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        layout.addView(comment, LayoutHelper.createLinear(-1, -2, 24, 0, 24, 8));
        android.widget.CheckBox encrypt = new android.widget.CheckBox(context);
        encrypt.setText(LocaleController.getString(R.string.WalletEncryptComment));
        // Checked only when a key is known and the transaction asks for encryption. Without a key
        // the box is disabled, so encryption can't be chosen.
        encrypt.setChecked(publicKey != null && tx.comment_encrypted);
        encrypt.setEnabled(publicKey != null);
        layout.addView(encrypt, LayoutHelper.createLinear(-1, -2, 20, 0, 24, 8));
        ActionButton confirm = new ActionButton(context, resourcesProvider).rounded();
        confirm.setText(LocaleController.getString(R.string.WalletConfirm));
        layout.addView(confirm, LayoutHelper.createLinear(-1, 44, 16, 0, 16, 16));
        WalletBottomSheet sheet = new WalletBottomSheet(context, layout, resourcesProvider);
        // Every close reports the comment (null when blank after trimming) and the box state,
        // including the close after a successful confirm.
        sheet.setOnDismissListener(d -> {
            if (onClose != null) {
                String value = comment.getText().toString().trim();
                onClose.run(TextUtils.isEmpty(value) ? null : value, encrypt.isChecked());
            }
        });
        confirm.setOnClickListener(v -> {
            // While onSend is in flight the button is loading, so further taps are ignored until
            // done runs.
            if (confirm.isLoading()) {
                return;
            }
            confirm.setLoading(true);
            String value = comment.getText().toString().trim();
            // done clears loading. A null error closes the sheet; any other error is shown as a
            // bulletin inside the sheet, which stays open for another try.
            onSend.run(TextUtils.isEmpty(value) ? null : value, encrypt.isChecked(), error -> {
                confirm.setLoading(false);
                if (error == null) {
                    sheet.dismiss();
                } else {
                    BulletinFactory.showError(error, sheet.container, resourcesProvider);
                }
            });
        });
        sheet.show();
    }

    /** The wallet intro for users without one: create a new wallet or import an existing one. */
    public static void showIntro(Context context, Theme.ResourcesProvider resourcesProvider) {
        // A one-element array lets the intro's buttons reach the sheet through the view's tag.
        WalletBottomSheet[] sheet = new WalletBottomSheet[1];
        LinearLayout intro = createIntroView(context, org.telegram.messenger.UserConfig.selectedAccount, resourcesProvider, null);
        sheet[0] = new WalletBottomSheet(context, intro, resourcesProvider);
        // Only this sheet path sets the tag. The intro built inline by buildContent has none, so
        // dismissIntro does nothing there.
        intro.setTag(sheet);
        sheet[0].show();
    }

    private static LinearLayout createIntroView(Context context, int account, Theme.ResourcesProvider resourcesProvider, BaseFragment host) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.addView(text(context, LocaleController.getString(R.string.WalletIntroTitle), 20, true, resourcesProvider), LayoutHelper.createLinear(-1, -2, 24, 24, 24, 8));
        layout.addView(text(context, LocaleController.getString(R.string.WalletIntroText), 14, false, resourcesProvider), LayoutHelper.createLinear(-1, -2, 24, 0, 24, 16));
        ActionButton create = new ActionButton(context, resourcesProvider).rounded();
        create.setText(LocaleController.getString(R.string.WalletCreate));
        ActionButton importButton = new ActionButton(context, resourcesProvider).rounded().secondary();
        importButton.setText(LocaleController.getString(R.string.WalletImport));
        layout.addView(create, LayoutHelper.createLinear(-1, 44, 16, 0, 16, 8));
        layout.addView(importButton, LayoutHelper.createLinear(-1, 44, 16, 0, 16, 16));
        create.setOnClickListener(v -> {
            dismissIntro(layout);
            // A new phrase is created, and the public key is derived before the words screen
            // opens. Keys are saved only when that screen finishes; whatever error the save
            // reports, the phrase is closed and a refresh is asked for, whose notifications let an
            // open WalletFragment rebuild.
            WalletController.SecretPhrase phrase = WalletController.createSecretPhrase();
            byte[] publicKey = WalletEngine2.secretPhraseToPublicKey(phrase);
            WalletWordsFragment words = new WalletWordsFragment().setWords(phrase);
            words.setOnFinishListener(() -> WalletController.getInstance(account).keyStore.saveKeys(
                    org.telegram.messenger.UserConfig.getInstance(account).getClientUserId(), publicKey, phrase, error -> {
                        phrase.close();
                        WalletController.getInstance(account).refresh();
                    }));
            present(host, words);
        });
        importButton.setOnClickListener(v -> {
            dismissIntro(layout);
            // The import screen is told to check for an existing wallet.
            present(host, new WalletImportFragment().setCheckExisting(true));
        });
        return layout;
    }

    private static void dismissIntro(View layout) {
        if (layout.getTag() instanceof WalletBottomSheet[]) {
            ((WalletBottomSheet[]) layout.getTag())[0].dismiss();
        }
    }

    private static void present(BaseFragment host, BaseFragment fragment) {
        // Without a host the launch activity presents; if neither is available, nothing opens.
        if (host != null) {
            host.presentFragment(fragment);
        } else if (LaunchActivity.instance != null) {
            LaunchActivity.instance.presentFragment(fragment);
        }
    }

    /** The own address to receive on, with the amount wanted (0: any); copying it reports done(null). */
    public static void showTopUp(int account, long amount, Utilities.Callback<String> done) {
        // The launch activity serves as the context; without it no sheet is shown.
        if (LaunchActivity.instance == null) {
            return;
        }
        Context context = LaunchActivity.instance;
        WalletController controller = WalletController.getInstance(account);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(text(context, LocaleController.getString(R.string.WalletTopUp), 20, true, null), LayoutHelper.createLinear(-1, -2, 24, 24, 24, 8));
        // The amount line appears only for amounts above 0.
        if (amount > 0) {
            layout.addView(text(context, WalletController.formatTonAmount(amount), 16, false, null), LayoutHelper.createLinear(-1, -2, 24, 0, 24, 8));
        }
        // The address is laid out through formatPhrase and drawn in a monospace font.
        TextView address = text(context, WalletImportFragment.formatPhrase(controller.getAddress()), 14, false, null);
        address.setTypeface(AndroidUtilities.getTypeface("fonts/rmono.ttf"));
        layout.addView(address, LayoutHelper.createLinear(-1, -2, 24, 0, 24, 16));
        WalletBottomSheet sheet = new WalletBottomSheet(context, layout, null);
        ActionButton copy = new ActionButton(context, null).rounded();
        copy.setText(LocaleController.getString(R.string.WalletCopyAddress));
        // Copies first, then closes, then reports done(null).
        copy.setOnClickListener(v -> {
            copyText(controller.getAddress());
            sheet.dismiss();
            if (done != null) {
                done.run(null);
            }
        });
        layout.addView(copy, LayoutHelper.createLinear(-1, 44, 16, 0, 16, 16));
        sheet.show();
    }

    /** The own card's menu: copy the address, or open the wallet. */
    public static void showCardOptions(Context context, int account, Theme.ResourcesProvider resourcesProvider) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        WalletBottomSheet sheet = new WalletBottomSheet(context, layout, resourcesProvider);
        ActionButton copy = new ActionButton(context, resourcesProvider).rounded();
        copy.setText(LocaleController.getString(R.string.WalletCopyAddress));
        copy.setOnClickListener(v -> {
            copyText(WalletController.getInstance(account).getAddress());
            sheet.dismiss();
        });
        ActionButton open = new ActionButton(context, resourcesProvider).rounded().secondary();
        open.setText(LocaleController.getString(R.string.WalletOpen));
        open.setOnClickListener(v -> {
            sheet.dismiss();
            // A null host means the launch activity presents the new wallet screen.
            present(null, new WalletFragment());
        });
        layout.addView(copy, LayoutHelper.createLinear(-1, 44, 16, 24, 16, 8));
        layout.addView(open, LayoutHelper.createLinear(-1, 44, 16, 0, 16, 16));
        sheet.show();
    }

    // ---- segmented control -------------------------------------------------------------------

    /** A row of choices, one selected; the listener gets the chosen index. */
    public static class SegmentedControl extends LinearLayout {
        private final TextView[] segments;
        private final Theme.ResourcesProvider resourcesProvider;
        /**
         * Starts at 0, but colors and backgrounds are applied only by select or a tap, never by
         * the constructor.
         */
        private int selected;
        /** Segments share the whole width instead of wrapping their texts. */
        public boolean fullWidth;

        public SegmentedControl(Context context, CharSequence[] texts, Utilities.Callback<Integer> onSelect, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            this.resourcesProvider = resourcesProvider;
            segments = new TextView[texts.length];
            for (int i = 0; i < texts.length; i++) {
                int index = i;
                TextView segment = new TextView(context);
                segment.setText(texts[i]);
                segment.setGravity(Gravity.CENTER);
                segment.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                segment.setTypeface(AndroidUtilities.bold());
                segment.setOnClickListener(v -> {
                    // Tapping the selected segment again does nothing. A change updates the colors
                    // first and then calls onSelect.
                    if (selected != index) {
                        selected = index;
                        updateColors();
                        onSelect.run(index);
                    }
                });
                segments[i] = segment;
                addView(segment, LayoutHelper.createLinear(0, 36, 1f));
            }
        }

        public int getSelected() {
            return selected;
        }

        /**
         * Does not call the listener, so the pager syncing the tabs can't loop back into
         * scrollToPosition.
         */
        public void select(int index) {
            selected = index;
            updateColors();
        }

        public void updateColors() {
            for (int i = 0; i < segments.length; i++) {
                boolean on = i == selected;
                // Layout params are reassigned on every update: equal weights when fullWidth is
                // set, wrap-content otherwise.
                segments[i].setLayoutParams(fullWidth ? LayoutHelper.createLinear(0, 36, 1f) : LayoutHelper.createLinear(-2, 36));
                segments[i].setTextColor(Theme.getColor(on ? Theme.key_windowBackgroundWhiteBlackText : Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
                // The selected segment gets a gray rounded background with a 10dp radius; the
                // others get none.
                segments[i].setBackground(on ? Theme.createRoundRectDrawable(AndroidUtilities.dp(10), Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider)) : null);
            }
        }
    }
}
