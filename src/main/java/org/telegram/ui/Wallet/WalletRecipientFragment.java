/*
 * Runs the screen where the user picks who receives a wallet transfer, or an NFT once withNftItem
 * has been called. Each edit of the search field goes to onQueryChanged. That method sorts the
 * text into one of three cases: a valid address, a domain name that TonDnsResolver normalizes and
 * resolves after a delay, or a name search over dialogs and the server. It bumps searchSeq so that
 * late callbacks from an older query are dropped. fillItems rebuilds the whole list from the
 * shared fields selectedAddress, resolvedName, searchResults, recentUsers and
 * showLoadingPlaceholders. Picking a user or address calls openTransfer. Without an NFT it pushes
 * WalletTransferFragment. With an NFT it resolves the address, creates the transfer, shows the
 * confirm sheet and sends. Clipboard, QR scanning and keyboard insets drive the paste and scan
 * buttons and the floating send bar.
 */
package org.telegram.ui.Wallet;

import static org.telegram.messenger.AndroidUtilities.dp;
import static org.telegram.messenger.LocaleController.getString;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import adapters.RecentPeers;
import adapters.SearchAdapterHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.AppContext;
import org.telegram.messenger.MediaDataController;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.ResourceIds;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeColorHelper;
import org.telegram.ui.Cells.GroupCell;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.CombinedDrawable;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.Interpolators;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.ScaleStateListAnimator;
import org.telegram.ui.Components.SearchEmptyView;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.EdgeFadeDrawer;
import org.telegram.ui.QrShare.QrScanButton;
import org.telegram.ui.Stories.recorder.ActionButton;

public class WalletRecipientFragment extends UniversalFragment {
    /**
     * Forwards contactsDidLoad events to onContactsChanged. Kept in a field so the same instance
     * that createView registers can be removed in onFragmentDestroy.
     */
    private final NotificationCenter.NotificationCenterDelegate notificationListener = (id, account, args) -> onContactsChanged(id, account, args);

    /**
     * Text put into the search field once the view exists, so it runs through the same TextWatcher
     * and onQueryChanged path as typed input.
     */
    @Nullable
    private final String initialQuery;
    /**
     * When non-null, openTransfer sends this NFT from this screen instead of pushing
     * WalletTransferFragment.
     */
    @Nullable
    private TL_wallet.nftItem nftItem;
    /**
     * Wallet address read from the controller in withNftItem. Before creating, confirming and
     * sending the NFT transfer, the controller's current address is compared against it; a
     * mismatch aborts with "WALLET_CHANGED".
     */
    @Nullable
    private String walletAddress;
    private FrameLayout bottomBar;
    private ActionButton sendButton;
    /**
     * Filled asynchronously by onRecentUsersLoaded with selectable users only. Shown after top
     * peers when the query is empty.
     */
    private final ArrayList<TLRPC.User> recentUsers = new ArrayList<>();
    /**
     * Stays null until createView builds it; fillItems returns early while it is null.
     */
    @Nullable
    private FrameLayout searchHeader;
    /**
     * Built the first time fillItems has an address to show, then reused; titleView and
     * subtitleView belong to it.
     */
    @Nullable
    private FrameLayout addressHeader;
    private EditTextBoldCursor searchField;
    private TextView pasteButton;
    private ImageView scanButton;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView iconView;
    private Drawable iconDrawable;
    private SearchAdapterHelper contactsSearch;
    /**
     * Starts at 0, so the first onThemeColorsChanged with a nonzero color repaints the bottom bar
     * gradient.
     */
    private int lastThemeColor;
    /**
     * Runnable returned by createNftTransfer. onFragmentDestroy runs it while the request is still
     * open, and onTransferResult clears it when the result arrives.
     */
    @Nullable
    private Runnable pendingCancel;
    /**
     * Normalized domain name when the query is not an address but TonDnsResolver accepts it. Shown
     * as the address row title and passed as title text to WalletTransferFragment.
     */
    private String resolvedName;
    /**
     * Non-null enables the send button and replaces the user lists with a single address row.
     */
    private String selectedAddress;
    /**
     * Delayed 300 ms search or resolve task; the next edit cancels it before it fires.
     */
    private Runnable pendingSearch;
    private QrScanButton qrScanner;
    /**
     * These visibility flags start true. The non-animated updateClearButton call at the end of
     * createSearchHeader overwrites them to match the empty field and the clipboard. clearVisible
     * tracks whether the scan button is shown.
     */
    private boolean pasteVisible = true;
    private boolean clearVisible = true;
    private boolean clipboardHasText = true;
    /**
     * True while a non-empty, non-address query waits for the server search or the domain lookup;
     * fillItems then adds flicker rows.
     */
    private boolean showLoadingPlaceholders;
    /**
     * Blocks a second NFT submission from the time openTransfer starts until a failure or the
     * confirm sheet's dismissal resets it.
     */
    private boolean isSending;
    /**
     * Set first in onFragmentDestroy; every async callback checks it before touching views.
     */
    private boolean isDestroyed;
    /**
     * Incremented on each query change. Callbacks capture the value current at their start and
     * return if it no longer matches, so only the latest query updates the list.
     */
    private int searchSeq;
    /**
     * Connection request id of the pending domain lookup, 0 when none. Cancelled on a new query
     * and on destroy.
     */
    private int requestId;
    /**
     * Bottom inset stored by onInsets. updateBottomBarLayout combines it with systemInset.
     */
    private int imeInset;
    /**
     * Last upward translation applied to the bottom bar, so the animation starts only when the
     * offset changes.
     */
    private int lastTranslation;
    /**
     * Bottom IME inset read in onInsetsInternal.
     */
    private int systemInset;
    private ClipboardManager clipboardManager;
    /**
     * Kept as one instance so onPause, onResume and onFragmentDestroy add and remove the same
     * listener.
     */
    private final ClipboardManager.OnPrimaryClipChangedListener clipListener = this::refreshClipboard;
    /**
     * Users shown for a non-empty query. filterContacts rebuilds it, and each text change clears
     * it.
     */
    private final ArrayList<TLRPC.User> searchResults = new ArrayList<>();

    /**
     * No prefilled query; the screen opens on top peers and recent users.
     */
    public WalletRecipientFragment() {
        this((String) null);
    }

    public WalletRecipientFragment(@Nullable String initialQuery) {
        this.initialQuery = initialQuery;
    }

    /**
     * Switches the screen to NFT mode and returns this for chaining. The wallet address read here
     * is the baseline that every later wallet-change check compares against.
     */
    public WalletRecipientFragment withNftItem(@Nullable TL_wallet.nftItem item) {
        nftItem = item;
        walletAddress = WalletController.getInstance(currentAccount).getAddress();
        return this;
    }

    @Override
    protected CharSequence getTitle() {
        return getString(nftItem == null ? R.string.WalletRecipientTitle : R.string.WalletSendNftTitle);
    }

    @Override
    public boolean isSupportEdgeToEdge() {
        return true;
    }

    @Override
    public View createView(Context context) {
        // super.createView builds listView, its adapter and the action bar; everything below
        // relies on them.
        fragmentView = super.createView(context);
        actionBar.setAdaptiveBackground(listView);
        listView.useDefaultSelector();
        // The 68 dp bottom padding matches the send bar height, so the last rows can scroll above
        // it. updateBottomBarLayout later adds the inset amounts.
        listView.setPadding(0, 0, 0, dp(68));
        listView.setClipToPadding(false);
        listView.adapter.setApplyBackground(false);
        // Hides the keyboard only on user-driven scrolls, so adapter updates from searching do not
        // close it while typing.
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (listView.scrollingByUser) {
                    AndroidUtilities.hideKeyboard(searchField);
                }
            }
        });
        // The header must exist before the initialQuery text is set below. contactsSearch must
        // also exist by then, because that setText reaches onQueryChanged, which calls the helper.
        searchHeader = createSearchHeader(context);

        contactsSearch = new SearchAdapterHelper(true);
        // onDataSetChanged ignores result sets whose id is not the current searchSeq. It refilters
        // with the current field text, so the helper's local server results merge with dialog
        // matches. The other overrides keep the interface defaults.
        contactsSearch.setDelegate(new SearchAdapterHelper.Delegate() {
            @Override
            public void onDataSetChanged(int searchId) {
                if (isDestroyed || searchId != searchSeq) {
                    return;
                }
                filterContacts(searchField.getText().toString().trim());
            }

            @Override
            public void onSetHashtags(ArrayList list, HashMap map) {
                SearchAdapterHelper.Delegate.super.onSetHashtags(list, map);
            }

            @Override
            public androidx.collection.LongSparseArray getExcludeCallParticipants() {
                return SearchAdapterHelper.Delegate.super.getExcludeCallParticipants();
            }

            @Override
            public androidx.collection.LongSparseArray getExcludeUsers() {
                return SearchAdapterHelper.Delegate.super.getExcludeUsers();
            }

            @Override
            public boolean canApplySearchResults(int searchId) {
                return SearchAdapterHelper.Delegate.super.canApplySearchResults(searchId);
            }
        });

        // Contact loading can change which users getUser returns, so each contactsDidLoad rebuilds
        // the list.
        getNotificationCenter().addObserver(notificationListener, NotificationCenter.contactsDidLoad);
        MediaDataController loader = MediaDataController.getInstance(currentAccount);
        // Fills the topPeers list that fillItems reads when the query is empty.
        loader.loadTopPeers(true);

        loadRecentUsers();
        // setText fires the TextWatcher. A valid address passed as initialQuery is therefore
        // selected before the send button is created, and updateSendButton below picks it up.
        if (!TextUtils.isEmpty(initialQuery)) {
            searchField.setText(initialQuery);
            searchField.setSelection(searchField.length());
        }

        bottomBar = new FrameLayout(context);
        bottomBar.setPadding(dp(14), dp(10), dp(14), dp(10));
        int backgroundColor = getThemedColor(Theme.key_windowBackgroundGray);
        // The gradient runs from fully transparent to the solid gray, so rows scrolling under the
        // bar fade out instead of being cut off at its top edge.
        bottomBar.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Theme.multAlpha(backgroundColor, 0.0f), backgroundColor, backgroundColor}));

        sendButton = new ActionButton(context, getResourceProvider()).withPrimaryStyle();
        sendButton.setText(getString(R.string.WalletContinue));
        // Disabled until an address is selected. updateSendButton right after syncs it with an
        // address already set from initialQuery.
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(this::onSendButtonClick);
        updateSendButton();
        bottomBar.addView(sendButton, LayoutHelper.createFrame(-1, 48, Gravity.FILL));
        ((FrameLayout) fragmentView).addView(bottomBar, LayoutHelper.createFrame(-1, 68, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL));
        // Applies any insets received before the bar existed.
        updateBottomBarLayout();
        // First full build with the header present. Builds triggered during super.createView
        // returned early at the searchHeader check.
        listView.adapter.update(false);

        return fragmentView;
    }

    @Override
    protected void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        // The base class can call this during super.createView, before the header and searchField
        // exist.
        if (searchHeader == null) {
            return;
        }
        // The "To" header and the search field always form the first white section, whatever the
        // query state.
        items.add(UItem.asSpace(dp(4)));
        adapter.whiteSectionStart();
        items.add(UItem.asHeader(getString(R.string.WalletRecipientTo)));
        items.add(UItem.asCustom(searchHeader, 50));
        adapter.whiteSectionEnd();

        // The query is read from the field on every rebuild, so the list always matches the
        // visible text, including text set by paste or QR.
        String query = searchField.getText().toString().trim();
        String lower = query.toLowerCase(Locale.ROOT);

        // Address mode shows one tappable row and returns before any user lists. The title is the
        // resolved domain when there is one, otherwise the generic address label.
        if (selectedAddress != null) {
            if (addressHeader == null) {
                addressHeader = createAddressHeader();
            }
            titleView.setText(resolvedName != null ? resolvedName : getString(R.string.WalletRecipientAddress));
            subtitleView.setText(selectedAddress);

            items.add(UItem.asSpace(dp(12)));
            adapter.whiteSectionStart();
            items.add(UItem.asCustom(addressHeader, 60));
            adapter.whiteSectionEnd();
            return;
        }

        ArrayList<TLRPC.User> displayList;
        // With an empty query, top peers come first, then recent users. The seen set removes
        // duplicates, so a user in both lists appears once, at the top-peer position. Top peers
        // are filtered here; recent users were already filtered when loaded.
        if (TextUtils.isEmpty(lower)) {
            displayList = new ArrayList<>();
            HashSet<Long> seen = new HashSet<>();
            for (TLRPC.TL_topPeer peer : MediaDataController.getInstance(currentAccount).topPeers) {
                TLRPC.User user = getMessagesController().getUser(peer.peer.user_id);
                if (isSelectableUser(user) && seen.add(user.id)) {
                    displayList.add(user);
                }
            }
            for (TLRPC.User recentUser : recentUsers) {
                if (seen.add(recentUser.id)) {
                    displayList.add(recentUser);
                }
            }
        } else {
            // With a query, the list is searchResults as filterContacts left it.
            displayList = searchResults;
        }

        int added = 0;
        for (TLRPC.User user : displayList) {
            // The white section opens only when the first row is added, so no empty section
            // appears. The "recently viewed" header is added only for the empty-query list.
            if (added == 0) {
                items.add(UItem.asSpace(dp(12)));
                adapter.whiteSectionStart();
                if (TextUtils.isEmpty(lower)) {
                    items.add(UItem.asHeader(getString(R.string.RecentlyViewed)));
                }
            }
            UItem item = UItem.asUser(user);
            // In search mode, the matched query is highlighted in the name and in the @username.
            // onBind replaces the default cell binding so the highlighted text is what the
            // GroupCell shows.
            if (!TextUtils.isEmpty(lower)) {
                item.text = AndroidUtilities.highlightText(user.first_name, user.last_name, query);
                String username = UserObject.getPublicUsername(user);
                if (!TextUtils.isEmpty(username)) {
                    item.subtext = AndroidUtilities.highlightText("@" + username, null, "@" + query);
                }
                CharSequence name = item.text;
                CharSequence description = item.subtext;
                item.onBind = view -> ((GroupCell) view).setData(user, null, name, description, false, false);
            }
            items.add(item);
            added++;
        }

        // Placeholders go into the same section as any rows found so far, and open one if none was
        // opened. A domain lookup shows 1 row and a name search 3; -1 - i gives -1, -2 and -3 for
        // the three rows.
        if (showLoadingPlaceholders) {
            if (added == 0) {
                items.add(UItem.asSpace(dp(12)));
                adapter.whiteSectionStart();
            }
            int placeholders = resolvedName != null ? 1 : 3;
            for (int i = 0; i < placeholders; i++) {
                items.add(UItem.asFlicker(-1 - i, 18));
            }
        }

        // Closes the section only if a user row or a placeholder opened one.
        if (added > 0 || showLoadingPlaceholders) {
            adapter.whiteSectionEnd();
        }

        // The empty state appears only once loading has finished with no rows for a non-empty
        // query. Its second line is formatted with the lowercased query.
        if (!showLoadingPlaceholders && added <= 0 && !TextUtils.isEmpty(lower)) {
            items.add(SearchEmptyView.Item.Factory.create(
                    getString(R.string.WalletNoResults),
                    LocaleController.formatString(R.string.WalletSearchByAddress, lower)));
        }
    }

    @Override
    protected void onClick(UItem item, View view, int position, float x, float y) {
        // Only user rows respond here; the address row has its own click listener. The user is
        // added to RecentPeers so they can appear among recent users next time.
        if (item.object instanceof TLRPC.User) {
            TLRPC.User user = (TLRPC.User) item.object;
            RecentPeers.add(currentAccount, user.id);
            AndroidUtilities.hideKeyboard(searchField);
            openTransfer(user, null);
        }
    }

    @Override
    protected boolean onLongClick(UItem item, View view, int position, float x, float y) {
        return false;
    }

    private FrameLayout createSearchHeader(Context context) {
        // Regaining window focus rechecks the clipboard, since the change listener is detached
        // while the fragment is paused.
        FrameLayout layout = new FrameLayout(context) {
            @Override
            public void onWindowFocusChanged(boolean hasWindowFocus) {
                super.onWindowFocusChanged(hasWindowFocus);
                if (hasWindowFocus) {
                    refreshClipboard();
                }
            }
        };
        clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        searchField = new EditTextBoldCursor(context) {
            private final EdgeFadeDrawer edgeFade = new EdgeFadeDrawer();

            @Override
            protected void onDraw(Canvas canvas) {
                // With no text, the hint draws normally, without the layer and edge fades.
                if (length() == 0) {
                    super.onDraw(canvas);
                    return;
                }
                // fade the text out at both horizontal edges
                canvas.saveLayerAlpha(getScrollX(), 0, getScrollX() + getWidth(), getHeight(), 255, Canvas.ALL_SAVE_FLAG);
                // The layer covers the scrolled visible window, getScrollX() to getScrollX() +
                // getWidth(). The two 12 dp strips at the left and right edges are drawn into it
                // and composited with the text at restore().
                super.onDraw(canvas);
                AndroidUtilities.rectTmp.set(getScrollX(), 0, getScrollX() + dp(12), getHeight());
                edgeFade.draw(canvas, AndroidUtilities.rectTmp, 0, 1.0f);
                AndroidUtilities.rectTmp.set(getScrollX() + getWidth() - dp(12), 0, getScrollX() + getWidth(), getHeight());
                edgeFade.draw(canvas, AndroidUtilities.rectTmp, 2, 1.0f);
                canvas.restore();
            }
        };
        ThemeColorHelper.setTextColorWith(searchField, Theme.key_windowBackgroundWhiteBlackText, getResourceProvider());
        ThemeColorHelper.setHintTextColorSpecWith(searchField, ThemeColorHelper.scaleSpec(Theme.key_windowBackgroundWhiteHintText, 0.72f), getResourceProvider());
        searchField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        searchField.setHint(getString(R.string.WalletRecipientSearchHint));
        searchField.setSingleLine(true);
        searchField.setBackground(null);
        searchField.setPadding(dp(12), 0, dp(12), 0);
        searchField.setClipToPadding(true);
        searchField.setCursorWidth(1.5f);
        searchField.setGravity(Gravity.CENTER_VERTICAL);
        // Suggestions are turned off so addresses and usernames are entered exactly as typed.
        searchField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        searchField.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        // The 52 dp right margin is only a starting value; updateClearButton replaces it with 128,
        // 60 or 8 dp depending on which buttons are shown.
        layout.addView(searchField, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.FILL, 8, 0, 52, 0));

        pasteButton = new TextView(context);
        pasteButton.setText(getString(R.string.Paste));
        ThemeColorHelper.setTextColorWith(pasteButton, Theme.key_windowBackgroundWhiteBlueText, getResourceProvider());
        pasteButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        pasteButton.setTypeface(AndroidUtilities.bold());
        pasteButton.setGravity(Gravity.CENTER);
        int buttonBase = Theme.multAlpha(getThemedColor(Theme.key_windowBackgroundWhiteBlueText), 0.1f);
        ThemeColorHelper.setBackgroundDrawableSpecWith(pasteButton,
                Theme.createSimpleSelectorRoundRectDrawable(dp(16), buttonBase, Theme.multAlpha(getThemedColor(Theme.key_windowBackgroundWhiteBlueText), 0.18f)),
                ThemeColorHelper.scaleSpec(Theme.key_windowBackgroundWhiteBlueText, 0.1f),
                ThemeColorHelper.scaleSpec(Theme.key_windowBackgroundWhiteBlueText, 0.18f),
                getResourceProvider());
        pasteButton.setOnClickListener(this::onPasteClick);
        ScaleStateListAnimator.apply(pasteButton, 0.04f, 1.2f);
        // The 62 dp right margin puts the paste button just left of the 32 dp scan button, which
        // sits 20 dp from the edge.
        layout.addView(pasteButton, LayoutHelper.createFrame(58, 32, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 62, 0));

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Results are cleared before onQueryChanged, so the list update it triggers never
                // shows matches for the previous text. The button refresh comes after, since paste
                // and scan depend on whether the field is empty.
                searchResults.clear();
                onQueryChanged(s.toString().trim());
                updateClearButton(true);
            }
        });

        scanButton = new ImageView(context);
        scanButton.setScaleType(ImageView.ScaleType.CENTER);
        scanButton.setImageResource(R.drawable.msg_qr_mini);
        ThemeColorHelper.setImageTintWith(scanButton, Theme.key_windowBackgroundWhiteBlueText, getResourceProvider(), PorterDuff.Mode.SRC_IN);
        ThemeColorHelper.setBackgroundDrawableSpecWith(scanButton,
                Theme.createCircleSelectorDrawable(Theme.multAlpha(getThemedColor(Theme.key_windowBackgroundWhiteBlueText), 0.12f)),
                null,
                ThemeColorHelper.scaleSpec(Theme.key_windowBackgroundWhiteBlueText, 0.12f),
                getResourceProvider());
        scanButton.setContentDescription(getString(R.string.AccDescrQrScan));
        scanButton.setOnClickListener(this::onScanClick);
        layout.addView(scanButton, LayoutHelper.createFrame(32, 40, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 20, 0));

        // The first sync is non-animated, so both buttons start in their correct state without a
        // visible transition.
        refreshClipboardState(false);
        return layout;
    }

    /**
     * The layout mirrors for RTL. The 46 dp icon sits on the leading side with an 11 dp margin,
     * and both text lines start 72 dp in from that side.
     */
    private FrameLayout createAddressHeader() {
        FrameLayout layout = new FrameLayout(getContext());
        layout.setBackground(Theme.createSelectorWithBackgroundDrawable(getThemedColor(Theme.key_windowBackgroundWhite), 2));
        boolean rtl = LocaleController.isRTL;
        int gravity = rtl ? Gravity.RIGHT : Gravity.LEFT;

        iconView = new ImageView(getContext());
        iconDrawable = Theme.createCircleDrawable(dp(46), getThemedColor(Theme.key_addressIconBackground));
        // The circle drawable is kept in a field so onThemeColorsChanged can recolor it.
        iconView.setImageDrawable(new CombinedDrawable(iconDrawable, getContext().getResources().getDrawable(R.drawable.wallet_address).mutate()));
        layout.addView(iconView, LayoutHelper.createFrame(46, 46, gravity | Gravity.CENTER_VERTICAL, rtl ? 0 : 11, 0, rtl ? 11 : 0, 0));

        titleView = new TextView(getContext());
        titleView.setText(getString(R.string.WalletRecipientAddress));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        ThemeColorHelper.setTextColorWith(titleView, Theme.key_windowBackgroundWhiteBlackText, getResourceProvider());
        titleView.setTypeface(AndroidUtilities.bold());
        titleView.setSingleLine();
        titleView.setGravity(gravity);
        layout.addView(titleView, LayoutHelper.createFrame(-1, 24, Gravity.TOP, rtl ? 16 : 72, 8, rtl ? 72 : 16, 0));

        subtitleView = new TextView(getContext());
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        ThemeColorHelper.setTextColorWith(subtitleView, Theme.key_windowBackgroundWhiteGrayText, getResourceProvider());
        subtitleView.setSingleLine();
        // Middle ellipsizing keeps both the start and the end of a long address visible.
        subtitleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        subtitleView.setGravity(gravity);
        layout.addView(subtitleView, LayoutHelper.createFrame(-1, 22, Gravity.TOP, rtl ? 16 : 72, 32, rtl ? 72 : 16, 0));

        layout.setOnClickListener(this::onAddressClicked);
        return layout;
    }

    private void onPasteClick(View view) {
        pasteFromClipboard();
    }

    private void onScanClick(View view) {
        openScanner();
    }

    /**
     * Returns when no address is selected; otherwise opens the transfer for selectedAddress, the
     * same as the send button.
     */
    private void onAddressClicked(View view) {
        if (selectedAddress == null) {
            return;
        }
        AndroidUtilities.hideKeyboard(searchField);
        openTransfer(null, selectedAddress);
    }

    /**
     * Proceeds only with a selected address; updateSendButton keeps the button enabled only in
     * that case.
     */
    private void onSendButtonClick(View view) {
        if (selectedAddress == null) {
            return;
        }
        AndroidUtilities.hideKeyboard(searchField);
        openTransfer(null, selectedAddress);
    }

    /**
     * Cancels the previous delayed task and any domain lookup still in flight, so only results for
     * the newest text can arrive.
     */
    private void onQueryChanged(@NonNull String query) {
        if (pendingSearch != null) {
            AndroidUtilities.cancelRunOnUIThread(pendingSearch);
            pendingSearch = null;
        }
        if (requestId != 0) {
            getConnectionsManager().cancelRequest(requestId, true);
            requestId = 0;
        }

        // A valid address becomes selectedAddress. Otherwise the resolver's normalized domain, or
        // null, becomes resolvedName. When both are null the text is treated as a name search.
        selectedAddress = isValidAddress(query) ? query : null;
        resolvedName = selectedAddress == null ? TonDnsResolver.normalizeTonDomain(query) : null;

        // The counter is bumped before any async work starts, so every callback for this query
        // captures the new value.
        searchSeq++;
        showLoadingPlaceholders = !TextUtils.isEmpty(query) && selectedAddress == null;
        // The helper's server search is called with a null query under the new sequence number.
        contactsSearch.queryServerSearch(null, true, false, false, false, false, 0, false, 0, searchSeq);
        updateSendButton();

        // An empty query, an address or a domain skips contact filtering. Only a domain schedules
        // a lookup, 300 ms later. For example, typing a domain letter by letter resolves only the
        // text present 300 ms after the last keystroke, because each edit cancels the previous
        // task.
        if (TextUtils.isEmpty(query) || selectedAddress != null || resolvedName != null) {
            searchResults.clear();
            listView.adapter.update(true);
            if (resolvedName != null) {
                int seq = searchSeq;
                String name = resolvedName;
                pendingSearch = () -> requestRecipientSearch(name, seq);
                AndroidUtilities.runOnUIThread(pendingSearch, 300);
            }
            return;
        }

        // A name query is filtered locally at once, and the server search is scheduled 300 ms
        // later under the same sequence number.
        filterContacts(query);
        int seq = searchSeq;
        pendingSearch = () -> runSearch(query, seq);
        AndroidUtilities.runOnUIThread(pendingSearch, 300);
    }

    /**
     * Rebuilds searchResults and refreshes the list. It runs on each name keystroke and whenever
     * the helper reports new data. The guard mirrors onQueryChanged: an empty query, an address or
     * a domain leaves the results empty.
     */
    private void filterContacts(String query) {
        searchResults.clear();
        if (TextUtils.isEmpty(query) || selectedAddress != null || resolvedName != null) {
            if (listView != null) {
                listView.adapter.update(true);
            }
            return;
        }

        String lower = query.toLowerCase(Locale.ROOT);
        HashSet<Long> seen = new HashSet<>();
        for (TLRPC.Dialog dialog : getMessagesController().getAllDialogs()) {
            // Only dialogs with positive ids are looked up as users; null entries are skipped.
            if (dialog == null || dialog.id <= 0) {
                continue;
            }
            TLRPC.User user = getMessagesController().getUser(dialog.id);
            // Dialog users must match the query by display name or username. The seen set keeps
            // each user once.
            if (isSelectableUser(user) && matchesQuery(user, lower) && seen.add(user.id)) {
                searchResults.add(user);
            }
        }
        // Users from the helper's local server search are appended after the dialog matches,
        // without being rechecked against the query.
        for (TLObject object : contactsSearch.getLocalServerSearch()) {
            if (object instanceof TLRPC.User) {
                TLRPC.User user = (TLRPC.User) object;
                if (isSelectableUser(user) && seen.add(user.id)) {
                    searchResults.add(user);
                }
            }
        }
        if (listView != null) {
            listView.adapter.update(true);
        }
    }

    private void runSearch(@NonNull String query, int seq) {
        // Clears pendingSearch because this task has now fired and no longer needs cancelling.
        pendingSearch = null;
        contactsSearch.queryServerSearchWithCallback(query, true, false, false, false, false, 0, false, 0, seq, 0, () -> onSearchDone(seq));
    }

    /**
     * Drops completions for older queries. The results themselves arrive through onDataSetChanged;
     * this only removes the placeholders.
     */
    private void onSearchDone(int seq) {
        if (isDestroyed || seq != searchSeq) {
            return;
        }
        showLoadingPlaceholders = false;
        listView.adapter.update(true);
    }

    /**
     * The request id is stored so a newer query or onFragmentDestroy can cancel the lookup.
     */
    private void requestRecipientSearch(@NonNull String name, int seq) {
        pendingSearch = null;
        requestId = TonDnsResolver.resolveDnsWallet(currentAccount, name, address -> onRecipientResolved(seq, (String) address));
    }

    /**
     * A stale sequence returns before touching requestId, which onQueryChanged already reset. A
     * valid result is converted to user-friendly form. If the lookup gives nothing valid,
     * selectedAddress stays null and resolvedName stays set; with no user rows and no
     * placeholders, fillItems then shows the no-results item.
     */
    private void onRecipientResolved(int seq, @Nullable String address) {
        if (isDestroyed || seq != searchSeq) {
            return;
        }
        requestId = 0;
        showLoadingPlaceholders = false;
        selectedAddress = isValidAddress(address) ? WalletEngine2.toUserFriendlyAddress(address) : null;
        updateSendButton();
        listView.adapter.update(true);
    }

    private boolean isValidAddress(@Nullable String text) {
        return WalletEngine2.isValidRecipientAddress(text);
    }

    /**
     * Expects an already lowercased query and does a substring match. For example, "ann" matches
     * the display name "Joanna" or the username "hannah".
     */
    private boolean matchesQuery(@NonNull TLRPC.User user, @NonNull String query) {
        String name = UserObject.getUserName(user);
        if (name != null && name.toLowerCase(Locale.ROOT).contains(query)) {
            return true;
        }
        String username = UserObject.getPublicUsername(user);
        return username != null && username.toLowerCase(Locale.ROOT).contains(query);
    }

    /**
     * A null user, a bot, the current user, an unavailable account or a service account can never
     * be chosen.
     */
    private boolean isSelectableUser(@Nullable TLRPC.User user) {
        return user != null
                && !user.bot
                && !user.self
                && !UserObject.isUnavailable(user)
                && !UserObject.isServiceAccount(user.id);
    }

    private void loadRecentUsers() {
        // Cleared at once and refilled in the callback.
        recentUsers.clear();
        RecentPeers.load(currentAccount, 0, (items, topic) -> onRecentUsersLoaded(items, topic));
    }

    /**
     * Keeps only selectable users from the loaded entries; the topic argument is not used.
     */
    private void onRecentUsersLoaded(@NonNull ArrayList<RecentPeers.Entry> items, @Nullable androidx.collection.LongSparseArray topic) {
        if (isDestroyed) {
            return;
        }
        recentUsers.clear();
        for (RecentPeers.Entry item : items) {
            if (item.object instanceof TLRPC.User && isSelectableUser((TLRPC.User) item.object)) {
                recentUsers.add((TLRPC.User) item.object);
            }
        }
        if (listView != null) {
            listView.adapter.update(true);
        }
    }

    /**
     * Any contactsDidLoad rebuilds the list, whatever its arguments.
     */
    private void onContactsChanged(int id, int account, Object[] args) {
        if (isDestroyed || listView == null) {
            return;
        }
        listView.adapter.update(true);
    }

    private void updateSendButton() {
        if (sendButton == null) {
            return;
        }
        sendButton.setEnabled(selectedAddress != null);
    }

    /**
     * Without an NFT, pushes WalletTransferFragment for the user or the address. The resolved
     * domain becomes its title only when the address is the one currently selected. With an NFT,
     * it shows the spinner. A user's wallet address is first loaded through loadUserAddress; a
     * plain address goes straight to onTransferAddressResolved.
     */
    private void openTransfer(@Nullable TLRPC.User user, @Nullable String address) {
        if (nftItem != null) {
            // Further taps return here while an NFT send is in progress.
            if (isSending) {
                return;
            }
            isSending = true;
            sendButton.setLoading(true);
            WalletController controller = WalletController.getInstance(currentAccount);
            Utilities.Callback resolved = value -> onTransferAddressResolved(controller, user, (String) value);
            if (user != null) {
                controller.loadUserAddress(user, true,
                        (walletUserAddress, error) -> onWalletAddressLoaded(resolved, walletUserAddress, error));
            } else {
                resolved.run(address);
            }
            return;
        }
        WalletTransferFragment fragment = user != null ? new WalletTransferFragment(user)
                : new WalletTransferFragment(currentAccount, address).setTitleText(TextUtils.equals(address, selectedAddress) ? resolvedName : null);
        presentFragment(fragment);
    }

    /**
     * Receives the user found for a QR username. Null shows the invalid-user warning. It returns
     * if the fragment is finished or the view was never built.
     */
    private void onUserSelected(@Nullable TLRPC.User user) {
        if (isFinished || searchField == null) {
            return;
        }
        if (user == null) {
            postWarning();
            return;
        }
        AndroidUtilities.hideKeyboard(searchField);
        openTransfer(user, null);
    }

    /**
     * Reports the outcome to the confirm sheet's callback first. On success, it reloads every
     * WalletFragment in the stack so their data refreshes, then closes this screen.
     */
    private void onAddressChecked(Utilities.Callback doTransaction, @Nullable String error) {
        doTransaction.run(error);
        if (error != null || isDestroyed) {
            return;
        }
        if (getParentLayout() != null) {
            for (BaseFragment fragment : getParentLayout().getFragmentStack()) {
                if (fragment instanceof WalletFragment) {
                    ((WalletFragment) fragment).reload();
                }
            }
        }
        finishFragment();
    }

    /**
     * A load error resets the spinner and the send guard, then shows the error. Otherwise the
     * address, which may be null, goes on to the next step.
     */
    private void onWalletAddressLoaded(Utilities.Callback resolved, @Nullable TL_wallet.walletUserAddress walletUserAddress, @Nullable String error) {
        if (error != null) {
            isSending = false;
            sendButton.setLoading(false);
            BulletinFactory.of(this).showForError(error);
            return;
        }
        resolved.run(walletUserAddress == null ? null : walletUserAddress.address);
    }

    /**
     * Creates the NFT transfer only for a non-empty address while the wallet still matches
     * walletAddress. Otherwise it resets the sending state and shows the no-address message for an
     * empty address, or "WALLET_CHANGED".
     */
    private void onTransferAddressResolved(WalletController controller, @Nullable TLRPC.User user, @Nullable String address) {
        if (isDestroyed) {
            return;
        }
        if (!TextUtils.isEmpty(address) && WalletController.isSameAddress(walletAddress, controller.getAddress())) {
            pendingCancel = controller.createNftTransfer(address, nftItem,
                    (transaction, error) -> onTransferResult(controller, user, address, transaction, error));
            return;
        }
        isSending = false;
        sendButton.setLoading(false);
        BulletinFactory.of(this).showForError(TextUtils.isEmpty(address) ? getString(R.string.WalletRecipientNoAddress) : "WALLET_CHANGED");
    }

    /**
     * Called from the confirm sheet with the user's comment. Rechecks the wallet before sending,
     * and reports "WALLET_CHANGED" to the sheet without sending if it differs.
     */
    private void checkTransfer(WalletController controller, @Nullable TLRPC.User user, @Nullable String address, @Nullable String comment,
                               @Nullable Boolean force, Utilities.Callback doTransaction) {
        if (!WalletController.isSameAddress(walletAddress, controller.getAddress())) {
            doTransaction.run("WALLET_CHANGED");
            return;
        }
        controller.sendTransfer(user, address, nftItem, comment, error -> onAddressChecked(doTransaction, error));
    }

    /**
     * The transfer request has finished, so there is nothing left for pendingCancel to cancel.
     */
    private void onTransferResult(WalletController controller, @Nullable TLRPC.User user, @Nullable String requestedAddress,
                                  @Nullable TL_wallet.walletTransaction transaction, @Nullable String error) {
        pendingCancel = null;
        if (isDestroyed) {
            return;
        }
        sendButton.setLoading(false);
        // With a transaction and an unchanged wallet, a user recipient is attached as the peer
        // along with the requested address, and the confirm sheet opens. isSending stays true
        // until the sheet is dismissed.
        if (transaction != null && WalletController.isSameAddress(walletAddress, controller.getAddress())) {
            if (user != null) {
                TL_wallet.walletTransactionPeerUser peer = new TL_wallet.walletTransactionPeerUser();
                peer.user_id = user.id;
                peer.address = requestedAddress;
                transaction.peer = peer;
            }
            WalletFragment.showConfirmSheet(getContext(), currentAccount, transaction,
                    (comment, force, doTransaction) -> checkTransfer(controller, user, requestedAddress, comment, force, (Utilities.Callback) doTransaction),
                    (comment, dismiss) -> onConfirmDismissed(comment, dismiss),
                    null, null, getResourceProvider());
            return;
        }
        isSending = false;
        // The message is the explicit error if there is one. Otherwise it is "WALLET_CHANGED" when
        // a transaction arrived but the wallet differs, and otherwise the generic resolve error.
        BulletinFactory.of(this).showForError(error != null ? error : transaction != null ? "WALLET_CHANGED" : getString(R.string.WalletRecipientResolveError));
    }

    /**
     * Dismissing the confirm sheet allows another send; comment and flag are ignored.
     */
    private void onConfirmDismissed(@Nullable String comment, @Nullable Boolean destroyed) {
        isSending = false;
    }

    /**
     * Allows one scanner at a time. Without camera permission it requests it with code 44, which
     * onRequestPermissionsResultFragment matches to retry.
     */
    private void openScanner() {
        if (getParentActivity() == null || qrScanner != null || scanButton == null) {
            return;
        }
        AndroidUtilities.hideKeyboard(searchField);
        if (getParentActivity().checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            getParentActivity().requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 44);
            return;
        }
        // The scanner accepts only codes that parseRecipient can turn into a recipient. Its close
        // callback clears qrScanner so the next scan can open.
        qrScanner = QrScanButton.showIn(this, scanButton,
                code -> parseRecipient((String) code) != null,
                code -> onQrResult((String) code),
                () -> qrScanner = null);
    }

    /**
     * A recipient starting with "@" is resolved to a user first. An address is put into the field,
     * which runs the query flow, and the transfer opens at once.
     */
    private void onQrResult(String code) {
        String recipient = parseRecipient(code);
        if (isFinished || searchField == null || recipient == null) {
            return;
        }
        if (recipient.startsWith("@")) {
            WalletFragment.resolveUser(currentAccount, recipient.substring(1), user -> onUserSelected(user));
            return;
        }
        searchField.setText(recipient);
        searchField.setSelection(searchField.length());
        AndroidUtilities.hideKeyboard(searchField);
        openTransfer(null, recipient);
    }

    private static String parseRecipient(@Nullable String data) {
        Uri uri = WalletFragment.parseUri(data);
        String scheme = uri.getScheme();
        if ("ton".equalsIgnoreCase(scheme)) {
            if (!"transfer".equalsIgnoreCase(uri.getAuthority()) || uri.getPathSegments().size() != 1) {
                return null;
            }
            String address = uri.getPathSegments().get(0);
            return WalletEngine2.isValidRecipientAddress(address) ? address : null;
        }
        if (!WalletFragment.isTransferLink(uri)) {
            return null;
        }
        String username = WalletFragment.getUsername(uri);
        if (username != null) {
            return "@" + username;
        }
        String to = uri.getQueryParameter("to");
        if (TextUtils.isEmpty(to)) {
            return null;
        }
        // Username forms are checked before address validity, so a "to" value matching the 1 to 32
        // character letter, digit and underscore pattern is always treated as a username.
        if (to.startsWith("@") || to.matches("[a-zA-Z0-9_]{1,32}")) {
            if (to.startsWith("@")) {
                to = to.substring(1);
            }
            return TextUtils.isEmpty(to) ? null : "@" + to;
        }
        if (WalletEngine2.isValidRecipientAddress(to)) {
            return to;
        }
        return null;
    }

    private void postWarning() {
        // Posted to the UI thread queue rather than shown inline.
        AndroidUtilities.runOnUIThread(() -> showWarningSheet());
    }

    private void showWarningSheet() {
        BulletinFactory.of(this).createSimpleBulletin(getString(R.string.RecipientEnterUsername), getString(R.string.InvalidUserTryAgain)).show();
    }

    /**
     * Destroys and detaches the scanner view; when none is open, it returns at once.
     */
    private void closeQrScanner() {
        if (qrScanner == null) {
            return;
        }
        qrScanner.destroy();
        AndroidUtilities.removeFromParent(qrScanner);
        qrScanner = null;
    }

    private void refreshClipboard() {
        refreshClipboardState(true);
    }

    /**
     * Only checks whether a primary clip exists, not its content. It returns before the header
     * views exist or after destroy.
     */
    private void refreshClipboardState(boolean animated) {
        if (isDestroyed || searchField == null || scanButton == null) {
            return;
        }
        clipboardHasText = clipboardManager != null && clipboardManager.hasPrimaryClip();
        updateClearButton(animated);
    }

    /**
     * Each failure path marks the clipboard empty and hides the paste button. On success, the
     * trimmed text goes into the field, which starts the normal query flow. coerceToText also
     * turns non-text clips into text.
     */
    private void pasteFromClipboard() {
        ClipboardManager manager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager == null || !manager.hasPrimaryClip()) {
            clipboardHasText = false;
            updateClearButton(true);
            return;
        }
        ClipData clip = manager.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            clipboardHasText = false;
            updateClearButton(true);
            return;
        }
        CharSequence text = clip.getItemAt(0).coerceToText(getContext());
        if (TextUtils.isEmpty(text)) {
            clipboardHasText = false;
            updateClearButton(true);
            return;
        }
        searchField.setText(text.toString().trim());
        searchField.setSelection(searchField.length());
    }

    private void updateClearButton(boolean animated) {
        if (scanButton == null) {
            return;
        }
        // The scan button shows only while the field is empty, and the paste button also needs
        // clipboard content. A non-animated call always reapplies the scan state.
        boolean scan = searchField.length() == 0;
        setPasteVisible(scan && clipboardHasText, animated);
        if (clearVisible != scan || !animated) {
            clearVisible = scan;
            animateVisibility(scanButton, scan, animated);
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) searchField.getLayoutParams();
        // The right margin reserves room for the visible buttons: 128 dp for paste and scan, 60 dp
        // for scan alone, 8 dp for neither. Layout is requested only when the margin changes.
        int rightMargin = dp(pasteVisible ? 128 : clearVisible ? 60 : 8);
        if (params.rightMargin != rightMargin) {
            params.rightMargin = rightMargin;
            searchField.setLayoutParams(params);
        }
    }

    private void setPasteVisible(boolean visible, boolean animated) {
        // Animated calls skip when the state is unchanged; non-animated calls always apply.
        if (pasteVisible == visible && animated) {
            return;
        }
        pasteVisible = visible;
        animateVisibility(pasteButton, visible, animated);
    }

    private void animateVisibility(View view, boolean visible, boolean animated) {
        // Cancelling first means the latest request wins over an animation still running. The view
        // is disabled at once when hiding, so a fading button cannot be tapped.
        view.animate().cancel();
        view.setEnabled(visible);
        float alpha = visible ? 1f : 0f;
        float scale = visible ? 1f : 0.5f;
        if (!animated) {
            view.setAlpha(alpha);
            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        // The view is made visible before animating, so a hidden button can fade in. Hiding fades
        // to alpha 0 and scale 0.5 over 320 ms and sets GONE only at the end.
        view.animate().alpha(alpha).scaleX(scale).scaleY(scale).setDuration(320)
                .setInterpolator(Interpolators.EASE_OUT).withEndAction(() -> {
                    view.setVisibility(visible ? View.VISIBLE : View.GONE);
                }).start();
    }

    @Override
    public void onInsets(int left, int top, int right, int bottom) {
        // Stores the bottom inset reported by onInsets and relayouts the send bar.
        imeInset = bottom;
        updateBottomBarLayout();
    }

    @Override
    public androidx.core.view.WindowInsetsCompat onInsetsInternal(View v, androidx.core.view.WindowInsetsCompat insets) {
        // Records the bottom IME inset before the base class handles the insets.
        systemInset = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.ime()).bottom;
        return super.onInsetsInternal(v, insets);
    }

    private void updateBottomBarLayout() {
        // The bar grows by imeInset. Any IME inset beyond that lifts it by translation. For
        // example, with systemInset 300 px and imeInset 48 px, extraBottom is 252: the bar is 68
        // dp + 48 px tall, moves up 252 px, and the list padding becomes 68 dp + 300 px.
        int extraBottom = Math.max(0, systemInset - imeInset);
        if (listView != null) {
            listView.setPadding(0, 0, 0, dp(68) + imeInset + extraBottom);
            listView.setClipToPadding(false);
        }
        if (bottomBar == null) {
            return;
        }
        bottomBar.setPadding(dp(14), dp(10), dp(14), dp(10) + imeInset);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bottomBar.getLayoutParams();
        params.height = dp(68) + imeInset;
        bottomBar.setLayoutParams(params);
        // Animates only when the lift amount changes, so repeated inset callbacks do not restart
        // the animation.
        if (lastTranslation != extraBottom) {
            bottomBar.animate().cancel();
            bottomBar.animate().translationY(-extraBottom).setDuration(320).setInterpolator(Interpolators.EASE_OUT).start();
            lastTranslation = extraBottom;
        }
    }

    @Override
    public boolean onBackPressed(boolean invoked) {
        // While the scanner is open, back returns false instead of going to the base class, and
        // calls onAccept when the press is invoked.
        if (qrScanner != null) {
            if (invoked) {
                qrScanner.onAccept();
            }
            return false;
        }
        return super.onBackPressed(invoked);
    }

    @Override
    public void onPause() {
        // Detaches the clipboard listener and closes the scanner while the screen is not visible.
        if (clipboardManager != null) {
            clipboardManager.removePrimaryClipChangedListener(clipListener);
        }
        closeQrScanner();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (clipboardManager != null) {
            // Removing before adding keeps a single registration across repeated resumes.
            clipboardManager.removePrimaryClipChangedListener(clipListener);
            clipboardManager.addPrimaryClipChangedListener(clipListener);
        }
        refreshClipboardState(true);
    }

    @Override
    public void onThemeColorsChanged() {
        super.onThemeColorsChanged();
        try {
            // The gradient is recolored only when the gray actually changes. Exceptions while
            // recoloring are logged rather than thrown.
            if (bottomBar != null && bottomBar.getBackground() instanceof GradientDrawable) {
                int newColor = getThemedColor(Theme.key_windowBackgroundGray);
                if (newColor != lastThemeColor) {
                    lastThemeColor = newColor;
                    GradientDrawable drawable = (GradientDrawable) bottomBar.getBackground();
                    drawable.setColors(new int[]{Theme.multAlpha(newColor, 0.0f), newColor, newColor});
                }
            }
            if (iconDrawable != null) {
                Theme.setDrawableColor(iconDrawable, getThemedColor(Theme.key_addressIconBackground));
                if (iconView != null) {
                    iconView.invalidate();
                }
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    @Override
    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResultFragment(requestCode, permissions, grantResults);
        // Handles only request 44. A grant reopens the scanner; a denial shows a dialog that can
        // open the app's settings page.
        if (requestCode != 44 || getParentActivity() == null) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openScanner();
            return;
        }
        new AlertDialog.Builder(getParentActivity())
                .setMessage(AndroidUtilities.replaceTags(getString(R.string.NoCameraPermission)))
                .setPositiveButton(getString(R.string.OpenSettings), (dialog, which) -> openAppSettings(dialog, which))
                .setNegativeButton(getString(R.string.Cancel), null)
                .setTopAnimation(ResourceIds.permissionCamera, 72, false, Theme.getColor(Theme.key_dialogTopBackground))
                .setTopBackground(Theme.key_dialogTopBackground, null)
                .show();
    }

    private void openAppSettings(AlertDialog dialog, int which) {
        // Opens the system details page for this app's package; a failure to start it is logged.
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + AppContext.applicationContext.getPackageName()));
            getParentActivity().startActivity(intent);
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    @Override
    public void onFragmentDestroy() {
        // Set before any teardown, so callbacks arriving during or after it return early.
        isDestroyed = true;
        closeQrScanner();
        if (clipboardManager != null) {
            clipboardManager.removePrimaryClipChangedListener(clipListener);
        }
        if (pasteButton != null) {
            pasteButton.animate().cancel();
        }
        if (scanButton != null) {
            scanButton.animate().cancel();
        }
        if (requestId != 0) {
            getConnectionsManager().cancelRequest(requestId, true);
        }
        if (bottomBar != null) {
            bottomBar.animate().cancel();
        }
        getNotificationCenter().removeObserver(notificationListener, NotificationCenter.contactsDidLoad);
        // Cancels the delayed search and runs pendingCancel, so no queued task or NFT creation
        // outlives the fragment.
        if (pendingSearch != null) {
            AndroidUtilities.cancelRunOnUIThread(pendingSearch);
        }
        if (pendingCancel != null) {
            pendingCancel.run();
        }
        super.onFragmentDestroy();
    }
}
