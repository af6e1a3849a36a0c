/*
 * Builds a stars balance screen as a glass-styled list: fillItems supplies the rows (particle
 * header, balance block with a USD estimate and action buttons, then a placeholder row where the
 * transaction tabs pager is pinned inside a GlassContainer). Notifications registered in
 * onFragmentCreate and removed in onFragmentDestroy rebuild the list or call updateBalance.
 * updateBalance uses the labels and action rows built in createView, and through setShowingRevenue
 * switches between two stacked action rows depending on whether revenue stats show positive
 * overall revenue. Three TimingAnimation progresses (action bar, tabs panel, header) drive the
 * translation and alpha of a glass overlay strip. A nested bottom sheet shows how much TON is
 * still missing, and runs a callback and closes once the balance reaches the target.
 */
package app.cyretix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.misc.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import wallet.WalletSheet;

import org.telegram.messenger.AccountWallets;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.AppContext;
import org.telegram.messenger.BuildFlags;
import org.telegram.messenger.CurrencyFormatter;
import org.telegram.messenger.R;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeColorHelper;
import org.telegram.ui.ChatFragment;
import org.telegram.ui.Cells.StarsCell;
import org.telegram.ui.Components.BackgroundGlowView;
import org.telegram.ui.Components.BottomSheetBase;
import org.telegram.ui.Components.GlassContainer;
import org.telegram.ui.Components.GlassRecyclerView;
import org.telegram.ui.Components.Interpolators;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.QuoteSpan;
import org.telegram.ui.Components.ThemedTextView;
import org.telegram.ui.Components.Premium.StarParticlesBase;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.ParticlesHeaderFragment;
import org.telegram.ui.RestrictedAccountAlert;
import org.telegram.ui.Stories.recorder.ActionButton;
import org.telegram.ui.Stories.recorder.TextMeasureUtils;
import org.telegram.ui.Wallet.RotatingLoaderView;

import app.ui.misc.RevenueStatsController;
import stars.StarsActivity;
import app.ui.misc.StarsController;
import stars.StarsInfoSheet;
import app.ui.misc.StarsTransactionsFragment;

import org.telegram.ui.ProfileActivity;

import animation.SpringAnimation;
import animation.TimingAnimation;

import glass.GlassSections;
import links.LinkHelper;
import metrics.HeaderMetrics;
import themes.ThemeResolver;
import ton.TonAmount;
import ton.TonCurrency;

public class CyreTixFragment extends ParticlesHeaderFragment
        implements org.telegram.messenger.NotificationCenter.NotificationCenterDelegate {

    /**
     * True for standalone, beta or debug builds. It is evaluated once per fragment in the
     * constructor and once per sheet construction, and it gates the balance section header, the
     * top-up and add-funds buttons, and whether the sheet button tops up or just closes.
     */
    public static boolean isStoriesAvailable() {
        return AppContext.isStandalone() || BuildFlags.isBeta() || BuildFlags.isDebug();
    }

    /**
     * Hosts the list and the tabs pager and owns the panel open/closed state; onPanelChanged from
     * its Geometry feeds tabsProgress, and collapseGlass and onListRestored close the panel
     * through it.
     */
    private GlassContainer contentContainer;
    /**
     * Glass strip inserted just below the tabs container; its height comes from
     * updateOverlayHeight, its translation from the action bar and tabs progresses, and its alpha
     * from headerProgress.
     */
    private View overlayView;
    /**
     * Target is true when the list can scroll up or the action bar is collapsed; together with
     * tabsProgress it sets how far the overlay is shifted up.
     */
    private TimingAnimation actionBarProgress;
    private TimingAnimation tabsProgress;
    private TimingAnimation headerProgress;
    private View topPlaceholder;
    /**
     * Status bar height (or 0 in bubble mode) until onInsets supplies real values; read by the
     * padding, overlay height and Geometry top offset.
     */
    private int topInset;
    private BackgroundGlowView backgroundView;
    private RotatingLoaderView headerStarsView;
    private StarsActivity.TransactionsTabs tabsPager;

    private UniversalAdapter itemAdapter;

    /**
     * Set in saveScrollPosition when the panel was open, consumed and cleared by onListRestored.
     */
    private boolean hadPanelOpen;
    private int bottomInset;
    /**
     * Once onInsets has run, createView keeps the received insets instead of overwriting them with
     * the status and navigation bar defaults.
     */
    private boolean insetsReceived;

    private View spacerView;
    private FrameLayout starsHeaderContainer;
    private LinearLayout balanceContainer;
    private ThemedTextView balanceLabel;
    private ThemedTextView usdLabel;
    private FrameLayout primaryActions;
    private ActionButton primaryButton;
    private LinearLayout secondaryActions;
    private ActionButton secondaryButton;
    private ActionButton tertiaryButton;

    /**
     * hasStars mirrors controller.hasTransactions() from the last fill so didReceivedNotification
     * rebuilds only when it flips; hasRevenue chooses which action row is visible and which one
     * accepts touches.
     */
    private boolean hasStars, hasRevenue;

    /**
     * A single character carrying the star icon span, prepended to the formatted amount on every
     * updateBalance.
     */
    private SpannableStringBuilder balanceText;

    private final boolean storiesEnabled;

    /**
     * Held as a field so the same instance can be removed before being posted again in fillItems
     * and removed in onFragmentDestroy.
     */
    private final Runnable refreshRunnable = this::collapseGlass;

    /**
     * Flipped by the toggle item in onItemAction, followed by an animated adapter update.
     */
    private boolean showAll = false;

    /**
     * Negative ids matched against UItem.id in onItemAction to pick the action for a tapped row.
     */
    private final int itemIdToggle = -1;
    private final int itemIdWithdraw = -2;
    private final int itemIdRefresh = -3;
    private final int itemIdPremium = -4;

    /**
     * storiesEnabled is fixed here, before createView and fillItems read it.
     */
    public CyreTixFragment() {
        storiesEnabled = isStoriesAvailable();
        setWhiteBackground(true);
    }

    /**
     * Pulls the list past the container edges by a negative margin of at least 8dp and pads it
     * back by the same amount. For example, with topInset 24dp, top = min(-8dp, -24dp) = -24dp, so
     * the margin is -24dp, the top padding 24dp and the container top inset 24dp; with topInset
     * 60dp, 60 - 48 = 12dp loses to -8dp. Bottom padding is bottomInset minus the margin, e.g.
     * bottomInset 20dp gives margin -28dp and padding 48dp.
     */
    private void updateContentPadding() {
        updateOverlayHeight();
        if (listView != null && contentContainer != null && listView.getLayoutParams() != null) {
            int top = Math.min(-AndroidUtilities.dp(8), topInset - AndroidUtilities.dp(48));
            int bottom = Math.min(-AndroidUtilities.dp(8), bottomInset - AndroidUtilities.dp(48));
            AndroidUtilities.setMargins(listView, 0, top, 0, bottom);
            listView.setPadding(listView.getPaddingLeft(), -top, listView.getPaddingRight(), bottomInset - bottom);
            contentContainer.setInsets(-top, -bottom);
        }
    }

    /**
     * Wires the glass layer once the base views exist: listView, simpleActionBar, headerLayout and
     * tabsPager must already be built. Header and action bar are brought to front after attach so
     * they draw above the list, and the overlay is added at the tabs container's index so the tabs
     * draw over it.
     */
    private void setupGlassBackground() {
        getBaseSimpleGlass().attach(contentView, listView, simpleActionBar, resourceProvider);
        simpleActionBar.setBackground(null);
        headerLayout.bringToFront();
        simpleActionBar.bringToFront();
        getBaseSimpleGlass().addBlurredView(contentContainer);
        listView.setCaptureSectionsDecoratorAllowed(true);
        tabsPager.setGlassEngine(glassEngine);
        GlassContainer.SectionDrawer callback = (canvas, rectF, view) -> GlassSections.drawSection(
                (GlassRecyclerView) view,
                canvas,
                rectF,
                (GlassRecyclerView) view,
                contentView
        );
        // Every glass draw is routed through the container so it can paint its sections with the
        // shared section drawer.
        getBaseSimpleGlass().setDrawer((canvas, rectF) -> drawGlass(callback, canvas, rectF));
        View tabsContainer = tabsPager.getTabsContainer();
        overlayView = new View(getContext());
        overlayView.setAlpha(0);
        // Width match parent, height 0 and Gravity.TOP; the real height is applied by
        // updateOverlayHeight a few lines below.
        contentContainer.addView(overlayView, contentContainer.indexOfChild(tabsContainer), LayoutHelper.createFrame(
                -1,
                0,
                48
        ));
        overlayView.setBackground(getBaseSimpleGlass().createBackground(overlayView));
        // Ids 0, 1 and 2 distinguish the three progresses, each with EASE_OUT and the same 380
        // timing value; each calls back on every step.
        actionBarProgress = new TimingAnimation(
                0,
                this::onActionBarStateChanged,
                Interpolators.EASE_OUT,
                380
        );
        tabsProgress = new TimingAnimation(
                1,
                this::onTabsStateChanged,
                Interpolators.EASE_OUT,
                380
        );
        headerProgress = new TimingAnimation(
                2,
                this::onOverlayStateChanged,
                Interpolators.EASE_OUT,
                380
        );
        // Initial targets are set without animation so the first frame already matches the list
        // and panel state instead of animating from 0.
        actionBarProgress.set(listView.canScrollVertically(-1) || simpleActionBar.isCollapsed(), false);
        tabsProgress.set(contentContainer.isPanelOpen(), false);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Recomputed on every scroll, so the action bar progress flips as soon as the list
                // leaves or returns to the top.
                actionBarProgress.set(listView.canScrollVertically(-1) || simpleActionBar.isCollapsed(), true);
            }
        });
        updateOverlayHeight();
        // The 9.66dp inset matches the amount subtracted from the action bar bottom in
        // Geometry.getTopOffset.
        tabsContainer.setBackground(getBaseSimpleGlass().engine.createDrawable(tabsContainer)
                .setColor(ThemeResolver.getGlassTint(resourceProvider))
                .setInset(AndroidUtilities.dp(9.66f))
                .setRadius(AndroidUtilities.dp(18)));
    }

    /**
     * Adapter position of topPlaceholder, the row the tabs panel attaches to; -1 means no
     * transactions row exists, and the closing paths skip the panel then.
     */
    private int actionRowIndex = -1;

    /**
     * Supplied to the container in attachList, so the container always reads the index from the
     * latest fill.
     */
    private int getActionRowIndex() {
        return actionRowIndex;
    }

    private void drawGlass(GlassContainer.SectionDrawer callback, Canvas canvas, RectF rectF) {
        contentContainer.drawSection(canvas, rectF, callback);
    }

    /**
     * Action bar and tabs progress both only change how far the overlay is shifted, so they share
     * the translation update.
     */
    private void onActionBarStateChanged(int state, float value, float velocity, SpringAnimation animation) {
        updateOverlayTranslation();
    }

    private void onTabsStateChanged(int state, float value, float velocity, SpringAnimation animation) {
        updateOverlayTranslation();
    }

    /**
     * Header progress fades the overlay in when the header collapses on top and out otherwise.
     */
    private void onOverlayStateChanged(int state, float value, float velocity, SpringAnimation animation) {
        overlayView.setAlpha(value);
    }

    /**
     * Resolves the tapped adapter position to its UItem and ignores taps before the adapter exists
     * or on positions with no item.
     */
    private void onItemClicked(View view, int index) {
        if (itemAdapter == null) {
            return;
        }
        UItem item = itemAdapter.getItem(index);
        if (item == null) {
            return;
        }
        onItemAction(item, index);
    }

    /**
     * Same top-up link as the secondary button; the two sit in different action rows shown for the
     * non-revenue and revenue states.
     */
    private void onPrimaryButtonClicked(View view) {
        LinkHelper.openUrl(getContext(), LocaleController.getString(R.string.topUpLink));
    }

    private void onSecondaryButtonClicked(View view) {
        LinkHelper.openUrl(getContext(), LocaleController.getString(R.string.topUpLink));
    }

    /**
     * Opens the transactions screen with first argument 1 for the signed-in user.
     */
    private void onTertiaryButtonClicked(View view) {
        presentFragment(new StarsTransactionsFragment(1, getUserConfig().getClientUserId()));
    }

    /**
     * Run from refreshRunnable after a rebuild; does nothing when no transactions row exists.
     */
    private void collapseGlass() {
        if (contentContainer == null || actionRowIndex == -1) {
            return;
        }
        contentContainer.closePanel();
    }

    /**
     * Fade end action: the primary row is removed from layout only after fading out for the
     * revenue state; on fade-in it is left visible.
     */
    private void hidePrimaryActions(boolean showRevenue) {
        if (showRevenue) {
            primaryActions.setVisibility(View.GONE);
        }
    }

    /**
     * Mirror of hidePrimaryActions: the secondary row is removed only after fading out for the
     * non-revenue state.
     */
    private void hideSecondaryActions(boolean showRevenue) {
        if (showRevenue) {
            return;
        }
        secondaryActions.setVisibility(View.GONE);
    }

    /**
     * Shared by the fragment header (75 particles, type 1) and the sheet header (70 particles,
     * type 0).
     */
    public static StarParticlesBase createStarsView(Context context, int particles, int type) {
        return new StarsPaletteView(context, particles, type);
    }

    /**
     * Refreshes the balance text, the USD estimate and the revenue state. The label is the star
     * icon span followed by the amount formatted by StarsActivity. Revenue is shown only when
     * stats, their status and a positive overall revenue are all present, and the switch is
     * animated.
     */
    private void updateBalance() {
        StarsController controller = StarsController.getInstance(currentAccount);
        double rate = getMessagesController().appConfig.starsUsdRate.get();
        TL_stars.StarsAmount stars = controller.getBalance();
        SpannableStringBuilder combined = new SpannableStringBuilder();
        combined.append(balanceText);
        combined.append(StarsActivity.formatAmount(stars, 0.66F, ' '));
        balanceLabel.setText(combined);
        // Scaled by 100 and truncated. For example, 2.5 Stars with a rate of 1.3 give 2.5 ×
        // 1.3 × 100 = 325. Anything under 1 after scaling becomes 0.
        int amount = (int) ((stars.amount + stars.nanos / 1e9) * rate * 100);
        // Zero or negative results show the placeholder instead of "≈$0.00".
        if (amount > 0) {
            // The amount is in hundredths, so 325 is formatted as 3.25 USD.
            String formatted = CurrencyFormatter.getInstance().format(amount, "USD");
            usdLabel.setText("≈" + formatted);
        } else {
            usdLabel.setText(LocaleController.getString(R.string.usdPlaceholder));
        }
        RevenueStatsController revenue = RevenueStatsController.getInstance(currentAccount);
        TLRPC.TL_payments_cyreTixStats stats = revenue.getRevenueStats(getUserConfig().getClientUserId(), true);
        boolean showRevenue =
                stats != null && stats.status != null && stats.status.overall_revenue.positive();
        setShowingRevenue(showRevenue, true);
    }

    /**
     * No-op when the state is unchanged. The animated path makes both rows visible and cross-fades
     * them; the fade end actions then remove the faded row from layout. The immediate path cancels
     * any running fade and sets the final alpha and visibility directly. Touch routing in
     * dispatchTouchEvent follows hasRevenue, so the fading row stops taking taps at once.
     */
    private void setShowingRevenue(boolean showRevenue, boolean animated) {
        if (hasRevenue == showRevenue) {
            return;
        }
        hasRevenue = showRevenue;
        if (animated) {
            primaryActions.setVisibility(View.VISIBLE);
            secondaryActions.setVisibility(View.VISIBLE);
            primaryActions.animate()
                    .alpha(showRevenue ? 0 : 1)
                    .withEndAction(
                            () -> {
                                hidePrimaryActions(showRevenue);
                            }
                    )
                    .start();
            secondaryActions.animate()
                    .alpha(showRevenue ? 1 : 0)
                    .withEndAction(
                            () -> {
                                hideSecondaryActions(showRevenue);
                            }
                    )
                    .start();
        } else {
            primaryActions.animate().cancel();
            secondaryActions.animate().cancel();
            secondaryActions.setAlpha(showRevenue ? 1 : 0);
            primaryActions.setAlpha(showRevenue ? 0 : 1);
            secondaryActions.setVisibility(showRevenue ? View.VISIBLE : View.GONE);
            primaryActions.setVisibility(showRevenue ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Height covers inset, action bar and 44dp of tabs. For example, topInset 24dp with a 56dp
     * action bar gives 124dp. Layout params are only reassigned when the height changes, and the
     * translation is always refreshed because it depends on the same action bar height.
     */
    private void updateOverlayHeight() {
        if (overlayView == null) {
            return;
        }
        int height = topInset + ActionBar.getCurrentActionBarHeight() + AndroidUtilities.dp(44);
        ViewGroup.LayoutParams layoutParams = overlayView.getLayoutParams();
        if (layoutParams.height != height) {
            layoutParams.height = height;
            overlayView.setLayoutParams(layoutParams);
        }
        updateOverlayTranslation();
    }

    /**
     * Shifts the overlay up by the parts not yet revealed: both progresses 0 give -(action bar
     * height + 44dp), both 1 give 0, action bar 1 with tabs 0 gives -44dp. A progress not yet
     * created counts as 0.
     */
    private void updateOverlayTranslation() {
        if (overlayView == null) {
            return;
        }
        float actionBarValue = actionBarProgress == null ? 0 : actionBarProgress.getProgress();
        float tabsValue = tabsProgress != null ? tabsProgress.getProgress() : 0;
        overlayView.setTranslationY(-(1f - actionBarValue) * ActionBar.getCurrentActionBarHeight()
                - (1f - tabsValue) * AndroidUtilities.dp(44));
    }

    /**
     * Closes the panel after a restore only if it was open when the position was saved and a
     * transactions row exists; the flag is cleared either way.
     */
    @Override
    public void onListRestored(boolean animated) {
        super.onListRestored(animated);
        if (hadPanelOpen && contentContainer != null && actionRowIndex != -1) {
            contentContainer.closePanel();
        }
        hadPanelOpen = false;
    }

    /**
     * Builds the rows: header, balance block, then either a fill spacer (no transactions,
     * actionRowIndex stays -1) or the placeholder the tabs attach to. The null header for
     * non-stories builds keeps the index equal: with or without the section header, the
     * placeholder lands at position 3. panelWasOpen is read before the rows change, and if it was
     * true the panel close is posted after the rebuild, replacing any pending one. Without a
     * context, nothing is added.
     */
    public void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        boolean panelWasOpen = contentContainer != null && contentContainer.isPanelOpen();
        actionRowIndex = -1;
        if (getContext() == null) {
            return;
        }
        StarsController controller = StarsController.getInstance(currentAccount);
        items.add(UItem.asCustom(getHeader(getContext())));
        items.add(UItem.asCustom(balanceContainer));
        if (storiesEnabled) {
            items.add(UItem.asHeader(LocaleController.getString(R.string.balanceSection)));
        }
        hasStars = controller.hasTransactions();
        if (!hasStars) {
            items.add(UItem.asFillView(spacerView));
            return;
        }
        if (!storiesEnabled) {
            items.add(UItem.asHeader(null));
        }
        actionRowIndex = items.size();
        items.add(UItem.asCustom(topPlaceholder, -2));

        if (panelWasOpen && listView != null) {
            listView.removeCallbacks(refreshRunnable);
            listView.post(refreshRunnable);
        }
    }

    /**
     * The container fills contentView and takes the list, the tabs pager and the pinned tabs row;
     * the tabs row gets -4dp side margins at the top. Padding is applied last because it reads
     * listView's layout params and the container.
     */
    @Override
    protected void setupContentView(Context ctx) {
        contentView.addView(contentContainer, LayoutHelper.createFrame(-1, -1.0f));
        contentContainer.attachList(listView, this::getActionRowIndex);
        contentContainer.attachTabs(tabsPager, tabsPager.getViewPager(), tabsPager::updateTabsOffset);
        contentContainer.setPinnedView(tabsPager.getTabsContainer(), -2);
        tabsPager.getTabsContainer().setLayoutParams(LayoutHelper.createFrame(
                -1,
                -2,
                Gravity.TOP,
                -4,
                0,
                -4,
                0
        ));
        updateContentPadding();
    }

    /**
     * The adapter builds rows through fillItems and draws no row backgrounds of its own.
     */
    @Override
    protected RecyclerView.Adapter createAdapter() {
        itemAdapter = new UniversalAdapter(
                listView,
                getContext(),
                currentAccount,
                classGuid,
                true,
                this::fillItems,
                getResourceProvider()
        ) {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Compact header cell
                if (viewType == 42) {
                    // View type 42 is a 25-unit-high star cell. Other types fall through to
                    // UniversalAdapter.
                    StarsCell cell =
                            new StarsCell(
                                    CyreTixFragment.this.getContext(),
                                    Theme.key_headerText,
                                    21,
                                    0,
                                    false,
                                    CyreTixFragment.this.resourceProvider
                            );
                    cell.setHeight(25);
                    return new GlassRecyclerView.Holder(cell);
                }
                return super.onCreateViewHolder(parent, viewType);
            }
        };
        itemAdapter.setApplyBackground(false);
        return itemAdapter;
    }

    @Override
    protected LinearLayoutManager createLayoutManager(Context ctx) {
        // The layout manager comes from the same container that receives the list in attachList.
        return contentContainer.createLayoutManager(ctx);
    }

    @Override
    public StarParticlesBase createParticlesView() {
        // Type 1 shifts the particle start point 24dp down in StarsPaletteView.
        return createStarsView(getContext(), 75, 1);
    }

    @Override
    protected boolean needsShadow() {
        return false;
    }

    @Override
    protected View getHeader(Context ctx) {
        // The same header view is inserted as the first row in fillItems.
        return super.getHeader(ctx);
    }

    @Override
    protected float getListY() {
        // 0 before the list exists.
        return listView == null ? 0 : listView.getY();
    }

    @Override
    protected View getScrollContainer() {
        return contentContainer;
    }

    @Override
    protected void onHeaderCollapsed(boolean onTop) {
        // Only retargets when the collapse state actually changes, so repeated calls don't restart
        // the animation.
        if (headerProgress != null && headerProgress.getTarget() != onTop) {
            headerProgress.set(onTop, true);
        }
    }

    @Override
    protected void onHeaderTilt(float f) {
        if (headerStarsView != null) {
            // Tilt is scaled by 70 before reaching the rotating loader.
            headerStarsView.setHeaderTilt(f * 70);
        }
    }

    /**
     * Toggle flips showAll and rebuilds; withdraw invalidates the TON balance and opens the wallet
     * sheet for the selected wallet; refresh asks for more transactions and rebuilds; premium
     * shows the restricted alert for restricted accounts, else opens the user's profile. Unknown
     * ids do nothing.
     */
    public void onItemAction(UItem item, int index) {
        if (item.id == itemIdToggle) {
            showAll = !showAll;
            itemAdapter.update(true);
        } else if (item.id == itemIdWithdraw) {
            StarsController.getInstance(currentAccount).invalidateTonBalance();
            WalletSheet.open(1, 0L, AccountWallets.getInstance(currentAccount).getSelectedId());
        } else if (item.id == itemIdRefresh) {
            StarsController.getInstance(currentAccount).loadMoreTransactions();
            itemAdapter.update(true);
        } else if (item.id == itemIdPremium) {
            if (MessagesController.getInstance(currentAccount).isRestricted()) {
                RestrictedAccountAlert.show(currentAccount);
            } else {
                presentFragment(ProfileActivity.of(getUserConfig().getClientUserId()));
            }
        }
    }

    @Override
    public void saveScrollPosition() {
        super.saveScrollPosition();
        // Stored for onListRestored, so the panel state survives the save/restore pair.
        hadPanelOpen = contentContainer != null && contentContainer.isPanelOpen();
        // The saved offset is made relative to the padded content, e.g. offset 300px with 72px top
        // padding becomes 228px; skipped when no position was saved.
        if (listView != null && savedScrollPosition >= 0) {
            int fy = savedScrollOffset - listView.getPaddingTop();
            savedScrollOffset = fy;
        }
    }

    /**
     * Builds the container, placeholder, tabs pager and spacer before super.createView, and runs
     * setupGlassBackground after it because that needs listView and simpleActionBar. The balance
     * block and both action rows are then built, set to the non-animated state for the current
     * hasRevenue, filled by updateBalance and followed by an immediate adapter update.
     */
    @Override
    public View createView(Context ctx) {
        fillLastItem = false;
        // Header height fixed at 238dp for this screen.
        headerHeight = AndroidUtilities.dp(238);

        contentContainer = new GlassContainer(ctx);
        contentContainer.setCommonInsetsManagedExternally(true);
        // Defaults apply only until onInsets has run; in bubble mode no status bar inset is
        // reserved.
        if (!insetsReceived) {
            topInset =
                    parentLayout != null && parentLayout.isInBubbleMode()
                            ? 0
                            : AndroidUtilities.statusBarHeight;
            bottomInset = AndroidUtilities.navigationBarHeight;
        }
        // onPanelChanged feeds tabsProgress and redraws the glass. The top offset is the action
        // bar bottom minus the 9.66dp tabs inset, clamped to at least 0.
        contentContainer.setGeometry(new GlassContainer.Geometry() {
            @Override
            public void onPanelChanged(boolean expanded) {
                if (tabsProgress != null) {
                    tabsProgress.set(expanded, true);
                }
                if (contentView != null) {
                    contentView.invalidate();
                }
            }

            @Override
            public int getBottomInset(GlassContainer glassContainer) {
                return bottomInset;
            }

            @Override
            public float getTopOffset(GlassContainer glassContainer) {
                return Math.max(
                        0,
                        HeaderMetrics.getActionBarBottom(topInset) - AndroidUtilities.dp(9.66f)
                );
            }
        });
        // Same inset formula as updateContentPadding, so the container starts consistent before
        // any insets arrive.
        contentContainer.setInsets(
                -Math.min(-AndroidUtilities.dp(8), topInset - AndroidUtilities.dp(48)),
                -Math.min(-AndroidUtilities.dp(8), bottomInset - AndroidUtilities.dp(48))
        );
        topPlaceholder = contentContainer.createPlaceholder(ctx);
        tabsPager = new StarsActivity.TransactionsTabs(
                ctx,
                currentAccount,
                true,
                0L,
                classGuid,
                getResourceProvider(),
                contentContainer
        );

        // Fill row used when there are no transactions. Its height shrinks 2.5 times faster than
        // the scroll offset, e.g. a base of 400px at scrollOffset 40 gives 300px. Without a white
        // background the base is 140dp plus topOffset, raised to header height plus 24dp if that
        // is larger.
        spacerView = new View(ctx) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int size;
                if (whiteBackground) {
                    size = topOffset + getHeaderBottomView().getMeasuredHeight() - AndroidUtilities.dp(16);
                } else {
                    size = AndroidUtilities.dp(140) + topOffset;
                    if (headerLayout.getMeasuredHeight() + AndroidUtilities.dp(24) > size) {
                        size = headerLayout.getMeasuredHeight() + AndroidUtilities.dp(24);
                    }
                }
                super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(
                                (int) (size - scrollOffset * 2.5f),
                                MeasureSpec.EXACTLY
                        )
                );
            }
        };

        super.createView(ctx);

        setupGlassBackground();

        // In sheet mode the back button uses the arrow image.
        if (parentLayout != null && parentLayout.isSheet()) {
            simpleActionBar.setBackButtonImage(R.drawable.backArrow);
        }

        starsHeaderContainer = new FrameLayout(ctx);
        starsHeaderContainer.setClickable(true);

        // The 170dp loader sits centered with 32dp above and 12dp below and is linked to the
        // particle view.
        headerStarsView = new RotatingLoaderView(ctx, 170);
        headerStarsView.setStarParticlesView(particlesView);
        starsHeaderContainer.addView(
                headerStarsView,
                LayoutHelper.createFrame(170, 170, Gravity.CENTER, 0, 32, 0, 12)
        );

        // The subtitle's single link opens the stars info sheet, and arrows in the text are
        // replaced.
        String link = LocaleController.getString(R.string.starsSubtitle);
        CharSequence subtitle =
                AndroidUtilities.replaceArrows(AndroidUtilities.replaceSingleLink(
                        link,
                        () -> {
                            new StarsInfoSheet(ctx).show();
                        }
                ), true);
        configureHeader(
                LocaleController.getString(R.string.starsTitle),
                subtitle,
                starsHeaderContainer,
                null
        );

        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // No change animations and no delays, all moves eased over 350.
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.setDelayAnimations(false);
        itemAnimator.setSupportsChangeAnimations(false);
        itemAnimator.setInterpolator(Interpolators.EASE_OUT);
        itemAnimator.setDurations(350);
        listView.setItemAnimator(itemAnimator);

        listView.setOnItemClickListener((view, i) -> onItemClicked(view, i));

        backgroundView = new BackgroundGlowView(getContext());
        contentView.addView(backgroundView, LayoutHelper.createFrame(-1, -1.0f));
        StarsController controller = StarsController.getInstance(currentAccount);

        balanceContainer = new LinearLayout(getContext());
        balanceContainer.setOrientation(LinearLayout.VERTICAL);
        balanceContainer.setPadding(0, AndroidUtilities.dp(20), 0, AndroidUtilities.dp(10));

        balanceLabel = new ThemedTextView(getContext(), false, true, false);
        balanceLabel.setTypeface(AndroidUtilities.bold());
        balanceLabel.setTextSize(AndroidUtilities.dp(32));
        balanceLabel.setGravity(Gravity.CENTER);
        ThemeColorHelper.setLabelColorWith(balanceLabel, Theme.key_windowBackgroundWhiteBlackText, resourceProvider);
        // The span draws the star icon in place of the single character at half scale, shifted 3dp
        // left; 0x21 is SPAN_EXCLUSIVE_EXCLUSIVE.
        balanceText = new SpannableStringBuilder("S");
        QuoteSpan span = new QuoteSpan(R.drawable.starIcon);
        span.useLinkPaint = false;
        span.setScale(0.5f, 0.5f);
        span.translate(-AndroidUtilities.dp(3), 0);
        balanceText.setSpan(span, 0, 1, 0x21);
        balanceContainer.addView(balanceLabel, LayoutHelper.createFrame(
                -1,
                40,
                Gravity.CENTER,
                24,
                0,
                24,
                0
        ));

        usdLabel = new ThemedTextView(getContext());
        usdLabel.setTextSize(AndroidUtilities.dp(14));
        usdLabel.setGravity(Gravity.CENTER);
        usdLabel.setText(LocaleController.getString(R.string.usdPlaceholder));
        ThemeColorHelper.setLabelColorWith(usdLabel, Theme.key_windowBackgroundWhiteGrayText, resourceProvider);
        balanceContainer.addView(usdLabel, LayoutHelper.createFrame(
                -1,
                20,
                Gravity.CENTER,
                24,
                0,
                24,
                8
        ));

        // Both action rows are stacked in one 48dp frame; hasRevenue decides which is shown and
        // which receives touches.
        FrameLayout actions = new FrameLayout(getContext());
        primaryActions = new FrameLayout(getContext()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                // Returning false while revenue is shown lets taps pass through the fading primary
                // row.
                return hasRevenue ? false : super.dispatchTouchEvent(event);
            }
        };
        actions.addView(primaryActions);
        // The top-up button exists only when stories are available; otherwise the primary row
        // stays empty.
        if (storiesEnabled) {
            primaryButton = new ActionButton(getContext(), resourceProvider).rounded();
            primaryButton.rounded();
            primaryButton.setText(LocaleController.getString(R.string.topUp), false);
            primaryButton.setOnClickListener(this::onPrimaryButtonClicked);
            primaryActions.addView(
                    primaryButton,
                    LayoutHelper.createFrame(-1, 48, Gravity.FILL)
            );
        }

        secondaryActions = new LinearLayout(getContext()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                // Accepts touches only while revenue is shown.
                return hasRevenue ? super.dispatchTouchEvent(event) : false;
            }
        };
        actions.addView(secondaryActions);

        secondaryButton = new ActionButton(getContext(), resourceProvider).rounded();
        // The first character carries the add icon; the two spaces separate it from the label.
        SpannableStringBuilder boost = new SpannableStringBuilder("x  ");
        span = new QuoteSpan(R.drawable.addIcon, 2);
        boost.setSpan(span, 0, 1, 0x21);
        boost.append(LocaleController.getString(R.string.addFunds));
        secondaryButton.setText(boost, false);
        secondaryButton.setOnClickListener(this::onSecondaryButtonClicked);
        // The add-funds button is added only when stories are available; the statistics button
        // below is always added.
        if (storiesEnabled) {
            secondaryActions.addView(secondaryButton, LayoutHelper.createLinear(
                    -1,
                    48,
                    17,
                    1,
                    0,
                    0,
                    8,
                    0
            ));
        }

        tertiaryButton = new ActionButton(getContext(), resourceProvider).rounded();
        SpannableStringBuilder withdraw = new SpannableStringBuilder("x  ");
        span = new QuoteSpan(R.drawable.statsIcon, 2);
        withdraw.setSpan(span, 0, 1, 0x21);
        withdraw.append(LocaleController.getString(R.string.viewStats));
        tertiaryButton.setText(withdraw, false);
        tertiaryButton.setOnClickListener(this::onTertiaryButtonClicked);

        secondaryActions.addView(tertiaryButton, LayoutHelper.createLinear(
                -1,
                48,
                17,
                1,
                0,
                0,
                0,
                0
        ));

        balanceContainer.addView(actions, LayoutHelper.createFrame(
                -1,
                48,
                Gravity.CENTER,
                20,
                6,
                20,
                4
        ));

        // Same immediate state as the non-animated branch of setShowingRevenue; updateBalance then
        // animates to the revenue row if stats show revenue.
        primaryActions.animate().cancel();
        secondaryActions.animate().cancel();
        secondaryActions.setAlpha(hasRevenue ? 1 : 0);
        primaryActions.setAlpha(hasRevenue ? 0 : 1);
        secondaryActions.setVisibility(hasRevenue ? View.VISIBLE : View.GONE);
        primaryActions.setVisibility(hasRevenue ? View.GONE : View.VISIBLE);
        updateBalance();
        if (itemAdapter != null) {
            itemAdapter.update(false);
        }
        return fragmentView;
    }

    /**
     * Star updates rebuild with animation around a save and restore of the scroll position. Loaded
     * transactions rebuild without animation and only when hasTransactions() flips, since that
     * changes the row structure. Balance updates and stats updates for the signed-in user (user id
     * in args[0]) only refresh the balance block.
     */
    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == org.telegram.messenger.NotificationCenter.starsUpdated) {
            saveScrollPosition();
            if (itemAdapter != null) {
                itemAdapter.update(true);
            }
            restoreScrollPosition();
        } else if (id == org.telegram.messenger.NotificationCenter.starTransactionsLoaded) {
            StarsController controller = StarsController.getInstance(currentAccount);
            if (hasStars != controller.hasTransactions()) {
                hasStars = controller.hasTransactions();
                saveScrollPosition();
                if (itemAdapter != null) {
                    itemAdapter.update(false);
                }
                restoreScrollPosition();
            }
        } else if (id == org.telegram.messenger.NotificationCenter.starSubscriptionsLoaded) {
            if (itemAdapter != null) {
                itemAdapter.update(true);
            }
        } else if (id == org.telegram.messenger.NotificationCenter.starBalanceUpdated) {
            updateBalance();
        } else if (
                id == org.telegram.messenger.NotificationCenter.cyreTixUpdated
                        && getUserConfig().getClientUserId() == (long) args[0]
        ) {
            updateBalance();
        }
    }

    @Override
    protected boolean useGlass() {
        return true;
    }

    @Override
    public int getNavigationBarColor() {
        return Theme.getColor(Theme.key_windowBackgroundWhite);
    }

    @Override
    public boolean isSwipeBackEnabled(MotionEvent event) {
        // Outside the tabs, swipe-back is allowed while the panel is hidden or the pager is on its
        // first page; touches inside the tabs fall through to the default.
        if (contentContainer != null && event != null && !contentContainer.isInsideTabs(
                event.getX(),
                event.getY()
        )) {
            return !contentContainer.isPanelVisible()
                    || tabsPager.getViewPager().isFirstPage();
        }
        return super.isSwipeBackEnabled(event);
    }

    @Override
    public boolean onFragmentCreate() {
        // Registers five notifications, each removed in onFragmentDestroy, and asks the controller
        // to reload transactions, subscriptions and options before the base setup.
        org.telegram.messenger.NotificationCenter.getInstance(currentAccount).addObserver(
                this,
                org.telegram.messenger.NotificationCenter.starsUpdated
        );
        org.telegram.messenger.NotificationCenter.getInstance(currentAccount).addObserver(
                this,
                org.telegram.messenger.NotificationCenter.starBalanceUpdated
        );
        org.telegram.messenger.NotificationCenter.getInstance(currentAccount).addObserver(
                this,
                org.telegram.messenger.NotificationCenter.starTransactionsLoaded
        );
        org.telegram.messenger.NotificationCenter.getInstance(currentAccount).addObserver(
                this,
                org.telegram.messenger.NotificationCenter.starSubscriptionsLoaded
        );
        org.telegram.messenger.NotificationCenter.getInstance(currentAccount).addObserver(
                this,
                org.telegram.messenger.NotificationCenter.cyreTixUpdated
        );
        StarsController.getInstance(currentAccount).invalidateTransactions(true);
        StarsController.getInstance(currentAccount).invalidateSubscriptions(true);
        StarsController.getInstance(currentAccount).loadOptions();
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        // Drops any pending panel close posted by fillItems.
        if (listView != null) {
            listView.removeCallbacks(refreshRunnable);
        }
        org.telegram.messenger.NotificationCenter.getInstance(currentAccount).removeObserver(
                this,
                org.telegram.messenger.NotificationCenter.starsUpdated
        );
        org.telegram.messenger.NotificationCenter.getInstance(currentAccount).removeObserver(
                this,
                org.telegram.messenger.NotificationCenter.starBalanceUpdated
        );
        org.telegram.messenger.NotificationCenter.getInstance(currentAccount).removeObserver(
                this,
                org.telegram.messenger.NotificationCenter.starTransactionsLoaded
        );
        org.telegram.messenger.NotificationCenter.getInstance(currentAccount).removeObserver(
                this,
                org.telegram.messenger.NotificationCenter.starSubscriptionsLoaded
        );
        org.telegram.messenger.NotificationCenter.getInstance(currentAccount).removeObserver(
                this,
                org.telegram.messenger.NotificationCenter.cyreTixUpdated
        );
    }

    @Override
    public void onInsets(int left, int top, int right, int bottom) {
        // Replaces the defaults from createView and reapplies list padding, container insets and
        // overlay height.
        insetsReceived = true;
        topInset = top;
        bottomInset = bottom;
        updateContentPadding();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The header animation is paused while the fragment is not visible and resumed in
        // onResume.
        if (headerStarsView != null) {
            headerStarsView.setPaused(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (headerStarsView != null) {
            headerStarsView.setPaused(false);
        }
    }

    @Override
    protected boolean useSimpleActionBar() {
        return true;
    }

    /**
     * Bottom sheet that shows how much TON is missing to reach targetBalance. show() skips showing
     * when the balance is already enough and registers the balance notifications; dismissInternal
     * removes them. Each balance update refreshes the title and, once the target is reached, runs
     * dismissRunnable once and closes.
     */
    public static class CyreTixSheet extends BottomSheetBase
            implements NotificationCenter.NotificationCenterDelegate {

        /**
         * Cleared after it runs, so the callback fires at most once across show() and
         * notifications.
         */
        private Runnable dismissRunnable;
        /**
         * Last applied navigation bar color, so onThemeColorsChanged only reapplies it when it
         * differs.
         */
        private int lastColor;
        private final TonAmount targetBalance;
        private final FrameLayout contentFrame;
        private final ActionButton topUpButton;

        /**
         * The title shows the shortfall as target minus current nanos, e.g. target 5 TON and
         * current 3.2 TON give 1.8 TON. The button tops up when isOut is true or stories are
         * available, else it only closes. The action bar title copies the header title, so it is
         * set after the header text.
         */
        public CyreTixSheet(
                Context context,
                Theme.ResourcesProvider resourcesProvider,
                TonAmount balance,
                boolean isOut,
                Runnable onDismiss
        ) {
            super(context, null, false, false, false, resourcesProvider);
            topPadding = 0.2f;
            this.dismissRunnable = onDismiss;
            setNavigationBarColor(getThemedColor(Theme.key_dialogBackground));
            this.recyclerListView.setPadding(backgroundPaddingLeft, 0, backgroundPaddingLeft, 0);
            this.recyclerListView.setOnItemClickListener((view, i) -> onItemClick(view, i));
            DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
            itemAnimator.setDelayAnimations(false);
            itemAnimator.setSupportsChangeAnimations(false);
            itemAnimator.setInterpolator(Interpolators.EASE_OUT);
            itemAnimator.setDurations(350);
            this.recyclerListView.setItemAnimator(itemAnimator);
            setNavigationBarColor(Theme.getColor(Theme.key_dialogBackground, resourcesProvider));
            targetBalance = balance;
            header = new StarsSheetHeader(context, currentAccount, resourcesProvider);
            StarsController controller = StarsController.getInstance(currentAccount);
            TonAmount current = controller.getTonBalance();
            header.titleView.setText(LocaleController.formatString(
                    R.string.tonNeeded,
                    TonAmount.of(balance.getNanos() - current.getNanos(), TonCurrency.TON).format()
            ));
            String text = LocaleController.getString(R.string.tonNeededInfo);
            CharSequence subtitle = AndroidUtilities.replaceTags(text);
            header.subtitleView.setText(subtitle);
            header.subtitleView.setMaxWidth(
                    TextMeasureUtils.measureBalancedWidth(
                            header.subtitleView.getText(),
                            header.subtitleView.getPaint()
                    )
            );
            actionBar.setTitle(getTitle());
            contentFrame = new FrameLayout(context);
            topUpButton = new ActionButton(getContext(), resourcesProvider);
            contentFrame.addView(topUpButton, LayoutHelper.createLinear(
                    -1,
                    48,
                    Gravity.CENTER,
                    20,
                    10,
                    20,
                    20
            ));
            if (isOut || isStoriesAvailable()) {
                topUpButton.setText(LocaleController.getString(R.string.topUp), false);
                topUpButton.setOnClickListener(this::onTopUpClick);
            } else {
                topUpButton.setText(LocaleController.getString(R.string.close), false);
                topUpButton.setOnClickListener(this::onCloseClick);
            }
            if (sheetItemAdapter != null) {
                sheetItemAdapter.update(false);
            }
        }

        private final StarsSheetHeader header;

        /**
         * The adapter index is the list position minus one.
         */
        private void onItemClick(View view, int position) {
            if (sheetItemAdapter == null) {
                return;
            }
            UItem item = sheetItemAdapter.getItem(position - 1);
            if (item == null) {
                return;
            }
            onItemSelected(item, sheetItemAdapter);
        }

        private UniversalAdapter sheetItemAdapter;

        private void onTopUpClick(View view) {
            LinkHelper.openUrl(getContext(), LocaleController.getString(R.string.topUpLink));
        }

        private void onCloseClick(View view) {
            dismiss();
        }

        /**
         * Two rows: the particle header and the frame with the single button.
         */
        public void buildSheetItems(ArrayList<UItem> items, UniversalAdapter adapter) {
            items.add(UItem.asCustom(header));
            items.add(UItem.asCustom(contentFrame));
        }

        /**
         * Selection hook; does nothing here.
         */
        public void onItemSelected(UItem item, UniversalAdapter adapter) {}

        @Override
        public void dismissInternal() {
            super.dismissInternal();
            // Pairs with the observers added in show().
            NotificationCenter.getInstance(
                    currentAccount
            ).removeObserver(this, NotificationCenter.starsUpdated);
            NotificationCenter.getInstance(
                    currentAccount
            ).removeObserver(this, NotificationCenter.starBalanceUpdated);
        }

        @Override
        protected GlassRecyclerView.SelectionAdapter createAdapter(
                GlassRecyclerView glassRecyclerView
        ) {
            sheetItemAdapter =
                    new UniversalAdapter(
                            recyclerListView,
                            getContext(),
                            currentAccount,
                            0,
                            true,
                            (items, adapter) -> buildSheetItems(items, adapter),
                            resourcesProvider
                    );
            return sheetItemAdapter;
        }

        @Override
        public void didReceivedNotification(int id, int account, Object... args) {
            // Recomputes the shortfall from the latest TON balance, mirrors it into the action bar
            // title, and finishes once the balance meets the target.
            if (
                    id == NotificationCenter.starsUpdated
                            || id == NotificationCenter.starBalanceUpdated
            ) {
                if (sheetItemAdapter != null) {
                    sheetItemAdapter.update(true);
                }
                StarsController controller = StarsController.getInstance(currentAccount);
                TonAmount current = controller.getTonBalance();
                header.titleView.setText(LocaleController.formatString(
                        R.string.tonNeeded,
                        TonAmount.of(targetBalance.getNanos() - current.getNanos(), TonCurrency.TON).format()
                ));
                if (actionBar != null) {
                    actionBar.setTitle(getTitle());
                }
                if (current.getNanos() >= targetBalance.getNanos() && dismissRunnable != null) {
                    dismissRunnable.run();
                    dismissRunnable = null;
                    dismiss();
                }
            }
        }

        @Override
        public void dismiss() {
            // Stops the header loader animation that the header started unpaused.
            super.dismiss();
            if (header != null) {
                header.starsAnimView.setPaused(true);
            }
        }

        @Override
        protected CharSequence getTitle() {
            // null until the header exists.
            return header == null ? null : header.titleView.getText();
        }

        @Override
        public void onThemeColorsChanged() {
            super.onThemeColorsChanged();
            // Navigation bar color is reapplied only when the theme color changed; lookup errors
            // are logged, not thrown.
            try {
                int color = Theme.getColor(Theme.key_dialogBackground, resourcesProvider);
                if (color != lastColor) {
                    lastColor = color;
                    setNavigationBarColor(color);
                }
            } catch (Exception e) {
                FileLog.e(e);
            }
        }

        @Override
        public void show() {
            TonAmount current = StarsController.getInstance(currentAccount).getTonBalance();
            // Already enough balance: the callback runs and the sheet never appears.
            if (current.getNanos() >= targetBalance.getNanos()) {
                if (dismissRunnable != null) {
                    dismissRunnable.run();
                    dismissRunnable = null;
                }
                return;
            }
            org.telegram.ui.ActionBar.BaseFragment last = LaunchActivity.getLastFragment();
            // Closes the chat keyboard first when the top fragment is a chat with it open.
            if (last instanceof ChatFragment) {
                ChatFragment chatFragment = (ChatFragment) last;
                if (chatFragment.isKeyboardVisible() && chatFragment.getInputView() != null) {
                    chatFragment.getInputView().closeKeyboard();
                }
            }
            super.show();
            NotificationCenter.getInstance(
                    currentAccount
            ).addObserver(this, NotificationCenter.starsUpdated);
            NotificationCenter.getInstance(
                    currentAccount
            ).addObserver(this, NotificationCenter.starBalanceUpdated);
        }

        /**
         * Vertical stack: a 180dp unclipped frame with star particles and a 170dp rotating loader,
         * then a bold 20sp centered title and a 14sp subtitle in the same color key.
         */
        public static class StarsSheetHeader extends LinearLayout {

            public final StarParticlesBase starsView;
            public final RotatingLoaderView starsAnimView;
            public final TextView titleView, subtitleView;
            private final FrameLayout clipContainer;

            public StarsSheetHeader(
                    Context context,
                    int currentAccount,
                    Theme.ResourcesProvider resourcesProvider
            ) {
                super(context);
                setOrientation(VERTICAL);

                clipContainer = new FrameLayout(context);
                // Clipping is off so particles and the loader can draw beyond the frame bounds.
                clipContainer.setClipChildren(false);
                clipContainer.setClipToPadding(false);
                // Type 0 keeps the particle start at the center, without the 24dp shift used in
                // the fragment.
                starsView = CyreTixFragment.createStarsView(context, 70, 0);
                clipContainer.addView(
                        starsView,
                        LayoutHelper.createFrame(-1, -1f)
                );
                starsAnimView = new RotatingLoaderView(context, 170);
                starsAnimView.setStarParticlesView(starsView);
                clipContainer.addView(
                        starsAnimView,
                        LayoutHelper.createFrame(170, 170, Gravity.CENTER, 0, 32, 0, 24)
                );
                starsAnimView.setPaused(false);
                addView(clipContainer, LayoutHelper.createFrame(-1, 180f));

                titleView = new TextView(context);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                titleView.setTypeface(AndroidUtilities.bold());
                int titleColor = Theme.key_dialogText;
                ThemeColorHelper.setTextColorWith(titleView, titleColor,
                                resourcesProvider
                        );
                titleView.setGravity(Gravity.CENTER);
                addView(
                        titleView,
                        LayoutHelper.createLinear(-2, -2, Gravity.CENTER_HORIZONTAL, 0, 2, 0, 0)
                );

                subtitleView = new TextView(context);
                subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                ThemeColorHelper.setTextColorWith(
                                subtitleView,
                                titleColor,
                                resourcesProvider
                        );
                subtitleView.setGravity(Gravity.CENTER);
                addView(
                        subtitleView,
                        LayoutHelper.createLinear(-2, -2, Gravity.CENTER_HORIZONTAL, 0, 9, 0, 18)
                );
            }
        }
    }
}
