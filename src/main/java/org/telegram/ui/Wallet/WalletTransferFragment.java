/*
 * Shows a screen for sending TON from the current wallet to a user or to a raw address: an
 * animated amount field, a fiat/TON swap label, an optional comment, balance and fee rows, and a
 * send button. A constructor starts an asynchronous address lookup, and its callback fills
 * userAddress and recipientAddress. Text changes, wallet updates and lookup results all go through
 * refreshAll, which checks the amount against the minimum and the balance, then updates the labels
 * and the button. Amounts are held as long nanotons (nine decimals); fiat input is converted with
 * a rate built from WalletController and the app config. A successful send rearranges the fragment
 * stack so the closing transition can fly the diamond into a chat or the wallet home, and the
 * nested AmountInputView animates each typed character as its own span.
 */
package org.telegram.ui.Wallet;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ReplacementSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import androidx.core.view.WindowInsetsCompat;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.FloatValueHolder;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.HapticEffects;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.AlertDialogDecor;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.ColorKeysCollector;
import org.telegram.ui.ActionBar.OutlineDrawable;
import org.telegram.ui.ActionBar.ParentLayout;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeColorHelper;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.Cells.CheckBoxCell;
import org.telegram.ui.ChatFragment;
import org.telegram.ui.Components.AnimatedColor;
import org.telegram.ui.Components.AnimatedFloat;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.Interpolators;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LinkSpanDrawable;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.LoadingSpan;
import org.telegram.ui.Components.QuoteSpan;
import org.telegram.ui.Components.ScaleStateListAnimator;
import org.telegram.ui.Components.ThemedTextView;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.Stories.recorder.ActionButton;

public class WalletTransferFragment extends UniversalFragment implements NotificationCenter.NotificationCenterDelegate {

    /**
     * Scale for two roundings: the TON amount derived from fiat input and the plain TON text
     * written back into the field are both cut to two decimals with HALF_UP. For example,
     * 1.234567891 becomes 1.23.
     */
    private static final int FIAT_DECIMALS = 2;

    private FrameLayout convertContainer;
    private ShapeDrawable backgroundDrawable;
    private OutlineDrawable commentBackground;
    /**
     * Highest intro progress reached so far, clamped to 0..1. applySpringProgress only ever raises
     * it, so views faded by it stay fully visible while the underdamped spring overshoots past 1
     * and swings back.
     */
    private float clampedProgress;

    /**
     * Chat fragment that navigateToWallet found or inserted below this one. When it is set and a
     * transaction with a local message id exists, onCustomTransitionAnimation flies the diamond
     * into that chat with WalletFlight.
     */
    private ChatFragment accountFragment;
    private RecipientHeaderView headerView;
    private LinearLayout contentLayout;
    private AmountInputView amountView;
    /**
     * springAnimation is non-null only while the intro spring runs. springProgress is its current
     * value, which may exceed 1 during overshoot; onSpringEnd and resetState force it to exactly
     * 1.
     */
    private SpringAnimation springAnimation;
    private float springProgress;
    /**
     * Progress of the fee row reveal, from 0 to 1. setFeeProgress applies it to the row's alpha
     * and top margin, and the row's onMeasure multiplies its height by it.
     */
    private float feeAlpha;
    private ValueAnimator feeAnimator;
    /**
     * Becomes true the first time the amount field is non-empty and is never reset. The fee row
     * therefore keeps its place after the user clears the amount.
     */
    private boolean hasAmount;
    /**
     * Asks for the comment to be encrypted. It only takes effect when getPublicKey returns a key;
     * otherwise every prepare and send call passes null as the key.
     */
    private boolean commentEncrypted = true;
    /**
     * Last translation given to the bottom panel for the keyboard. It is kept so the slide
     * animation restarts only when the value actually changes.
     */
    private int keyboardPad;
    /**
     * Set when the amount field should receive the keyboard. focusRunnable clears it once
     * showKeyboard succeeds, and clearAmountFocus clears it on pause.
     */
    private boolean pendingFocus;
    /**
     * insetBottom is the system bottom inset from onInsets. insetTop holds the IME bottom inset
     * read in onInsetsInternal, so insetTop minus insetBottom is the keyboard height above the
     * navigation bar.
     */
    private int insetBottom;
    private int insetTop;
    private ThemedTextView amountLabel;
    private boolean feeShown;
    private LinearLayout convertPanel;
    private TextView convertToggle;
    private TextView commentView;
    /**
     * When true, the amount field holds fiat text, and resolveAmount divides it by
     * getRateAsDecimal to get nanotons. When false, the field holds TON text.
     */
    private boolean useFiat;
    private EditTextBoldCursor amountEdit;
    private LinearLayout bottomPanel;
    private SpannableString feeHintSpan;
    private TextView balanceView;
    private TextView feeValueView;
    private CharSequence gramSymbol;
    private CharSequence swapSymbol;
    private SpannableString arrowSpan;
    private ActionButton sendButton;
    /**
     * Estimated fee in nanotons. It is -1 while unknown, while an estimate is loading, or after
     * the estimate failed.
     */
    private long feeValue = -1;
    /**
     * True while a direct sendTransfer is running. It keeps the send button in its loading state
     * when refreshAll runs again before onSendResult.
     */
    private boolean sending;
    private String recipientAddress;
    private TLRPC.User recipientUser;
    private TL_wallet.walletUserAddress userAddress;
    private int gradientColor;
    private String titleText;
    /**
     * Pre-filled amount in nanotons. It must be set before createView, which writes it into the
     * field.
     */
    private long initialAmount = 0;
    private DecimalFormat fiatFormat;
    private DecimalFormat cryptoFormat;
    /**
     * Transaction reported by the controller during a send. Both custom closing animations need
     * it, together with a target fragment, before they run.
     */
    private TL_wallet.walletTransaction pendingTransaction;
    /**
     * After a successful direct send, choose navigateToWallet (open the recipient's chat) over
     * navigateToWalletHome.
     */
    private boolean popOnSuccess;
    /**
     * Whether convertPanel (comment and notice) is the one shown, instead of the learn-more
     * toggle. It mirrors the last target given to updateCommentVisibility.
     */
    private boolean commentShown;
    /**
     * Shake offset whose sign is flipped before each shake, so consecutive shakes start in
     * opposite directions.
     */
    private int shakeDirection = 6;
    private String commentText;
    private WalletFlight transitionAnim;
    private StickerFlyAnimator transitionHelper;
    private LinkSpanDrawable.LinksTextView hintView;
    /**
     * True until the address lookup or resolve callback arrives. While true, the send button shows
     * loading and cannot be enabled.
     */
    private boolean loadingAddress;
    /**
     * Wallet home fragment reused or inserted by navigateToWalletHome. When set, closing uses
     * StickerFlyAnimator toward it.
     */
    private WalletFragment successFragment;

    /**
     * The recipient is known only as a user, so the address arrives in onUserAddressLoaded. No fee
     * estimate is requested until that callback supplies the address.
     */
    public WalletTransferFragment(TLRPC.User targetUser) {
        recipientUser = targetUser;
        recipientAddress = null;
        loadingAddress = true;
        WalletController.getInstance(currentAccount).loadUserAddress(targetUser, true, this::onUserAddressLoaded);
    }

    public WalletTransferFragment(String targetAddress) {
        this(UserConfig.selectedAccount, targetAddress);
    }

    /**
     * The recipient is a raw address. The fee estimate can start at once, while resolveAddress may
     * later attach a user for the header and the direct send path.
     */
    public WalletTransferFragment(int accountId, String targetAddress) {
        setCurrentAccount(accountId);
        recipientUser = null;
        recipientAddress = targetAddress;
        checkRecipientAndFee();
        loadingAddress = true;
        WalletController.getInstance(currentAccount).resolveAddress(targetAddress, this::onUserAddressResolved);
    }

    @Override
    public void onFragmentDestroy() {
        // Stops focus retries and the intro spring first, then finishes any flight animation and
        // the fee animator, so none of them keeps calling into this fragment after super tears it
        // down.
        pendingFocus = false;
        resetState();
        if (transitionAnim != null) {
            transitionAnim.cancelOrFinish();
            transitionAnim = null;
        }
        if (transitionHelper != null) {
            transitionHelper.cancelOrEnd();
            transitionHelper = null;
        }
        if (feeAnimator != null) {
            feeAnimator.cancel();
            feeAnimator = null;
        }
        if (amountEdit != null) {
            amountEdit.removeCallbacks(focusRunnable);
        }
        getNotificationCenter().removeObserver(this, NotificationCenter.walletUpdated);
        super.onFragmentDestroy();
    }

    @Override
    public View createView(Context context) {
        // Reuses UniversalFragment's view but hides its list. The layout is a header at the top,
        // contentLayout centered for the amount block, and bottomPanel pinned to the bottom with
        // balance, fee and the send button.
        fragmentView = super.createView(context);
        fragmentView.setFocusableInTouchMode(true);
        listView.setVisibility(View.GONE);
        ThemeColorHelper.setBackgroundColorWith(fragmentView, Theme.key_windowBackgroundWhite, getResourceProvider());
        ThemeColorHelper.setBackgroundColorWith(actionBar, Theme.key_windowBackgroundWhite, getResourceProvider());
        actionBar.setCastShadows(false);
        // Menu ids: 1 is the overflow anchor, 2 opens the info sheet, and 3 opens the comment
        // dialog. The click handler below uses the same numbers, with -1 as the back button.
        ActionBarMenuItem menu = actionBar.createMenu().addItem(1, R.drawable.menu_more);
        menu.setContentDescription(LocaleController.getString(R.string.AccDescrMoreOptions));
        menu.addSubItem(2, R.drawable.menu_info, LocaleController.getString(R.string.WalletLearnMore));
        menu.addSubItem(3, R.drawable.menu_comment, LocaleController.getString(R.string.WalletAddComment));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                } else if (id == 2) {
                    WalletFragment.showInfoSheet(getContext(), currentAccount, getResourceProvider());
                } else if (id == 3) {
                    showCommentDialog();
                }
            }
        });

        FrameLayout root = (FrameLayout) this.fragmentView;
        root.setClipChildren(false);
        root.setClipToPadding(false);
        // The action bar is laid over this edge-to-edge root, so its content starts below the bar.
        root.setPadding(0, ActionBar.getCurrentActionBarHeight() + (actionBar.getOccupyStatusBar() ? AndroidUtilities.statusBarHeight : 0), 0, 0);

        headerView = new RecipientHeaderView(
            context,
            resourceProvider,
            this::openRecipientProfile,
            this::openTransferHelp
        );
        root.addView(headerView, LayoutHelper.createFrame(
                WRAP_CONTENT,
                64,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                16, 5, 16, 0));
        refreshHeader();

        // The pre-draw listener re-fits the amount block on every frame, and while the spring runs
        // or progress is below 1 it also re-applies intro progress. Listeners are registered on
        // attach and removed on detach, so a detached layout leaves no observer behind.
        contentLayout = new LinearLayout(context) {
            private final ViewTreeObserver.OnPreDrawListener preDrawListener = () -> {
                updateAmountOnPreDraw();
                if (springAnimation != null || springProgress < 1f) {
                    applySpringProgress();
                }
                return true;
            };

            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                getViewTreeObserver().addOnPreDrawListener(preDrawListener);
                getViewTreeObserver().addOnWindowFocusChangeListener(windowFocusListener);
            }

            @Override
            protected void onDetachedFromWindow() {
                getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusListener);
                super.onDetachedFromWindow();
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Height is measured unconstrained so the block keeps its natural height. Fitting
                // it into the free space is done by scaling in updateAmountOnPreDraw, not by
                // layout.
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            }
        };
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setClipChildren(false);
        contentLayout.setClipToPadding(false);
        root.addView(contentLayout, LayoutHelper.createFrame(
                MATCH_PARENT,
                WRAP_CONTENT,
                Gravity.CENTER));

        amountView = new AmountInputView(context, getResourceProvider(), true);
        // Without an intro, both progress values start at 1, so labels and panels are fully
        // visible from the first frame and startSpring does nothing.
        if (!amountView.getDiamondView().hasIntro()) {
            clampedProgress = 1f;
            springProgress = 1f;
        }
        contentLayout.addView(amountView, LayoutHelper.createLinear(
                MATCH_PARENT,
                AmountInputView.HEIGHT_DP,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP,
                16, 0, 16, 0));

        amountEdit = amountView.getEditText();
        // Every edit goes through filterAmountInput, which can only reject a change or prepend a
        // zero; it never reformats the text.
        amountEdit.setFilters(new InputFilter[] { this::filterAmountInput });
        amountEdit.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);
        amountEdit.setOnEditorActionListener(this::onEditorAction);
        // Any text change, including programmatic ones from setAmountText and toggleFiatMode, runs
        // refreshAll again.
        amountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshAll();
            }
        });
        // initialAmount is in nanotons, so scale 9 turns 1500000000 into 1.500000000, and
        // stripTrailingZeros makes it "1.5".
        if (initialAmount > 0) {
            amountView.setAmountText(BigDecimal.valueOf(initialAmount, 9)
                .stripTrailingZeros().toPlainString());
            amountEdit.setSelection(amountEdit.length());
        }

        // The arrow character is only a placeholder; QuoteSpan draws the swap drawable over it at
        // 0.72 scale.
        SpannableString swap = new SpannableString("\u21C5" /* ⇅ */);
        QuoteSpan swapSpan = new QuoteSpan(R.drawable.swap_currency);
        swapSpan.setScale(0.72f);
        swap.setSpan(swapSpan, 0, swap.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        swapSymbol = swap;

        // The letter is a placeholder under the span. overrideColor is false so the symbol
        // drawable keeps its own colors instead of taking the text color.
        SpannableString gram = new SpannableString("G");
        QuoteSpan gramSpan = new QuoteSpan(R.drawable.ton_symbol);
        gramSpan.overrideColor = false;
        gram.setSpan(gramSpan, 0, gram.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        gramSymbol = gram;

        // Shows the converted value of the current amount: fiat while TON is typed, TON while fiat
        // is typed. Tapping it swaps the input currency.
        amountLabel = new ThemedTextView(context, false, true, true, true, true);
        amountLabel.setAnimationProperties(0.35f, 0, 320, 3.5f, Interpolators.EASE_OUT);
        amountLabel.setScaleProperty(0.25f);
        amountLabel.setText(buildFiatLine(WalletController.getInstance(currentAccount), 0));
        ThemeColorHelper.setLabelColorSpecWith(
                amountLabel,
                ThemeColorHelper.mixSpec(Theme.key_windowBackgroundWhite, Theme.key_windowBackgroundWhiteBlackText),
                getResourceProvider()
        );
        amountLabel.setTextSize(AndroidUtilities.dp(14));
        amountLabel.setTypeface(AndroidUtilities.getTypeface("fonts/gram.ttf"));
        amountLabel.setGravity(Gravity.CENTER);
        amountLabel.setPadding(AndroidUtilities.dp(10), 0, AndroidUtilities.dp(10), 0);
        amountLabel.setAllowCancel(true);

        // The label background uses the text color with its alpha multiplied by 0.08.
        // updateThemeDrawables recolors it on theme change.
        int labelColor = Theme.multAlpha(getThemedColor(Theme.key_windowBackgroundWhiteBlackText), 0.08f);
        backgroundDrawable = Theme.createRoundRectDrawable(AndroidUtilities.dp(14), labelColor);
        amountLabel.setSizeableBackground(backgroundDrawable);

        contentLayout.addView(amountLabel, LayoutHelper.createLinear(
                WRAP_CONTENT,
                28,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP,
                0, 8, 0, 0));

        ScaleStateListAnimator.apply(amountLabel);
        amountLabel.setOnClickListener(this::onSwapClick);

        // convertPanel (comment and notice) and convertToggle (learn more) overlap in one frame.
        // updateCommentVisibility cross-fades between them, so only one is visible at rest.
        convertContainer = new FrameLayout(context);
        contentLayout.addView(convertContainer, LayoutHelper.createLinear(
                WRAP_CONTENT,
                WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP));

        convertPanel = new LinearLayout(context);
        convertPanel.setOrientation(LinearLayout.VERTICAL);
        convertContainer.addView(convertPanel, LayoutHelper.createFrame(
                WRAP_CONTENT,
                WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP));

        convertToggle = new TextView(context);
        convertToggle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        ThemeColorHelper.setTextColorWith(
                convertToggle,
                Theme.key_accent,
                getResourceProvider()
        );
        {
            int toggleStrong = Theme.multAlpha(getThemedColor(Theme.key_accent), 0.25f);
            int toggleSoft = Theme.multAlpha(getThemedColor(Theme.key_accent), 0.1f);
            ThemeColorHelper.setBackgroundDrawableSpecWith(
                    convertToggle,
                    Theme.createSimpleSelectorRoundRectDrawable(toggleSoft, toggleStrong, 14, 14),
                    ThemeColorHelper.scaleSpec(Theme.key_accent, 0.1f),
                    ThemeColorHelper.scaleSpec(Theme.key_accent, 0.25f),
                    getResourceProvider()
            );
        }
        convertToggle.setPadding(AndroidUtilities.dp(10), 0, AndroidUtilities.dp(10), 0);
        convertToggle.setGravity(Gravity.CENTER);
        convertToggle.setTypeface(AndroidUtilities.bold());
        SpannableStringBuilder infoText = new SpannableStringBuilder(LocaleController.getString(R.string.WalletLearnMore));
        infoText.append(" >");
        infoText.setSpan(new QuoteSpan(R.drawable.arrow_more).translate(0, AndroidUtilities.dpf(0.66f)),
                infoText.length() - 1, infoText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        convertToggle.setText(infoText);
        convertContainer.addView(convertToggle, LayoutHelper.createFrame(
                WRAP_CONTENT,
                28,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP,
                0, 8, 0, 0));

        ScaleStateListAnimator.apply(convertToggle);
        convertToggle.setOnClickListener(this::onInfoClick);

        // Starting state: the toggle is visible and the panel is hidden at 0.8 scale, which
        // matches commentShown being false.
        convertPanel.setVisibility(View.INVISIBLE);
        convertPanel.setAlpha(0f);
        convertPanel.setScaleX(0.8f);
        convertPanel.setScaleY(0.8f);
        convertToggle.setVisibility(View.VISIBLE);
        convertToggle.setAlpha(1f);
        convertToggle.setScaleX(1f);
        convertToggle.setScaleY(1f);
        commentShown = false;

        commentView = new TextView(context);
        // Outline-only drawable: not filled, stroked at least 1px wide in the comment border
        // color. updateThemeDrawables repaints it through commentBackground.
        OutlineDrawable commentBg = new OutlineDrawable(0, true, false);
        commentBg.filled = false;
        commentBg.paint.setStyle(Paint.Style.STROKE);
        commentBg.paint.setStrokeWidth(Math.max(1f, AndroidUtilities.dpf(0.5f)));
        commentBg.paint.setColor(getThemedColor(Theme.key_commentBorder));
        commentBg.color = getThemedColor(Theme.key_commentBorder);
        commentView.setPadding(
                AndroidUtilities.dp(15),
                AndroidUtilities.dp(7),
                AndroidUtilities.dp(19),
                AndroidUtilities.dp(8)
        );
        commentView.setBackground(commentBg);
        commentBackground = commentBg;
        commentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        ThemeColorHelper.setTextColorWith(
                commentView,
                Theme.key_windowBackgroundWhiteBlackText,
                getResourceProvider()
        );
        commentView.setTypeface(AndroidUtilities.bold());
        commentView.setEllipsize(TextUtils.TruncateAt.END);
        commentView.setMaxLines(4);
        // A comment from setInitialComment is shown at once. updateCommentVisibility then counts
        // the visible comment row as a reason to show the panel.
        if (TextUtils.isEmpty(commentText)) {
            commentView.setVisibility(View.GONE);
        } else {
            commentView.setText(commentText);
            commentView.setVisibility(View.VISIBLE);
        }
        convertPanel.addView(commentView, LayoutHelper.createLinear(
                WRAP_CONTENT,
                WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP,
                32, 12, 32, 0));

        commentView.setOnClickListener(this::onCommentRowClick);
        ScaleStateListAnimator.apply(commentView, 0.02f, 1.2f);
        updateCommentVisibility();

        hintView = new LinkSpanDrawable.LinksTextView(context, resourceProvider);
        ThemeColorHelper.setTextColorWith(hintView, Theme.key_noticeText, getResourceProvider());
        ThemeColorHelper.setLinkTextColorWith(hintView, Theme.key_accent, getResourceProvider());
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        hintView.setGravity(Gravity.CENTER);
        hintView.setTypeface(AndroidUtilities.bold());
        hintView.setPadding(AndroidUtilities.dp(10f), 0, AndroidUtilities.dp(10f), 0);
        // Sets the notice hidden, with alpha 0 and 0.6 scale; refreshAll later shows it when the
        // amount exceeds the balance.
        updateNoticeText(false, true);
        convertPanel.addView(hintView, LayoutHelper.createLinear(
                WRAP_CONTENT,
                WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP,
                0, 10, 0, 0));

        bottomPanel = new LinearLayout(context);
        bottomPanel.setOrientation(LinearLayout.VERTICAL);
        bottomPanel.setPadding(
                AndroidUtilities.dp(16),
                0,
                AndroidUtilities.dp(16),
                AndroidUtilities.dp(12));
        // Three stops, transparent then opaque then opaque, so only the top half of the panel
        // fades. Content passing under its top edge blends into the background.
        GradientDrawable bottomDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { Theme.multAlpha(getThemedColor(Theme.key_windowBackgroundWhite), 0f),
                        getThemedColor(Theme.key_windowBackgroundWhite), getThemedColor(Theme.key_windowBackgroundWhite) });
        bottomPanel.setBackground(bottomDrawable);

        balanceView = new TextView(context);
        ThemeColorHelper.setTextColorWith(balanceView, Theme.key_windowBackgroundWhiteBlackText, getResourceProvider());
        balanceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        balanceView.setGravity(Gravity.CENTER);
        bottomPanel.addView(balanceView, LayoutHelper.createLinear(
                MATCH_PARENT,
                WRAP_CONTENT,
                Gravity.TOP | Gravity.FILL_HORIZONTAL,
                16, 0, 16, 0));

        arrowSpan = new SpannableString(">");
        QuoteSpan arrowQuote = new QuoteSpan(R.drawable.arrow_more);
        arrowQuote.translate(0, AndroidUtilities.dp(1));
        arrowSpan.setSpan(arrowQuote, 0, arrowSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The measured height is multiplied by feeAlpha, so the row grows with its fade. For
        // example, a 40px row at feeAlpha 0.5 reserves 20px.
        feeValueView = new TextView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                setMeasuredDimension(
                        getMeasuredWidth(),
                        Math.round(getMeasuredHeight() * feeAlpha));
            }
        };
        ThemeColorHelper.setTextColorWith(feeValueView, Theme.key_windowBackgroundWhiteBlackText, getResourceProvider());
        feeValueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        feeValueView.setGravity(Gravity.CENTER);
        feeValueView.setPadding(0, AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4));
        feeValueView.setVisibility(View.GONE);
        bottomPanel.addView(feeValueView, LayoutHelper.createLinear(
                MATCH_PARENT,
                WRAP_CONTENT,
                Gravity.TOP | Gravity.FILL_HORIZONTAL,
                16, 0, 16, 0));

        // Placeholder text shown in the fee row while feeValue is -1. LoadingSpan animates over
        // it, tied to feeValueView.
        feeHintSpan = new SpannableString(LocaleController.getString(R.string.WalletFeeLoading));
        feeHintSpan.setSpan(new LoadingSpan(feeValueView, AndroidUtilities.dp(80)), 0, feeHintSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        sendButton = new ActionButton(context, getResourceProvider())
            .rounded();
        sendButton.setText(LocaleController.getString(R.string.WalletSend));
        // Starts disabled; refreshAll enables it only when the address is valid, the lookup is
        // done, and 0 < amount <= balance.
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(this::onSendClick);
        bottomPanel.addView(sendButton,
            LayoutHelper.createLinear(
                    MATCH_PARENT,
                    48,
                    Gravity.BOTTOM | Gravity.FILL_HORIZONTAL,
                    0, 14, 0, 0));

        root.addView(bottomPanel, LayoutHelper.createFrame(
                MATCH_PARENT,
                WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.FILL_HORIZONTAL));

        // refreshAll fills the labels and the button, then applySpringProgress places every
        // animated view at the current intro progress before the first frame.
        refreshAll();
        applySpringProgress();
        return fragmentView;
    }

    @Override
    public boolean onFragmentCreate() {
        // Registered here and removed in onFragmentDestroy, so wallet balance updates reach
        // didReceivedNotification for the fragment's whole life.
        getNotificationCenter().addObserver(this, NotificationCenter.walletUpdated);
        return super.onFragmentCreate();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume asks for a fresh fee estimate, provided the recipient address is already
        // valid.
        checkRecipientAndFee();
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.walletUpdated) {
            // A wallet update may change the balance, so the balance and fee text are redrawn and
            // the send button's enabled state is recomputed.
            updateBalanceAndFee();
            refreshAll();
        }
    }

    @Override
    protected void fillItems(ArrayList items, UniversalAdapter adapter) {
    }

    @Override
    protected CharSequence getTitle() {
        return buildTitle();
    }

    @Override
    protected void onClick(UItem item, View view, int position, float x, float y) {
    }

    @Override
    protected boolean onLongClick(UItem item, View view, int position, float x, float y) {
        return false;
    }

    @Override
    public boolean isSupportEdgeToEdge() {
        return true;
    }

    @Override
    public void onInsets(int l, int t, int r, int b) {
        // Re-derives the bottom panel padding and its keyboard offset from the new system inset.
        insetBottom = b;
        updateKeyboardPadding();
    }

    @Override
    public WindowInsetsCompat onInsetsInternal(View v, WindowInsetsCompat insets) {
        // Captures the IME inset before super handles the insets. The value feeds
        // updateKeyboardPadding and the keyboard check in showCommentDialog.
        insetTop = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
        return super.onInsetsInternal(v, insets);
    }

    @Override
    public void onPause() {
        // Leaving the screen ends the intro at full progress and drops focus and the keyboard, so
        // nothing keeps running while the fragment is paused.
        resetState();
        clearAmountFocus();
        super.onPause();
    }

    @Override
    public void onThemeColorsChanged() {
        try {
            super.onThemeColorsChanged();
            updateThemeDrawables();
            int themedColor = getThemedColor(Theme.key_windowBackgroundWhite);
            // The gradient is rebuilt only when the window color actually changed, and only if the
            // background is still the GradientDrawable set in createView.
            if (bottomPanel != null && themedColor != gradientColor && bottomPanel.getBackground() instanceof GradientDrawable) {
                gradientColor = themedColor;
                ((GradientDrawable) bottomPanel.getBackground())
                        .setColors(new int[] { Theme.multAlpha(themedColor, 0f), themedColor, themedColor });
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    @Override
    public void onTransitionAnimationEnd(boolean isOpen, boolean backward) {
        super.onTransitionAnimationEnd(isOpen, backward);
        // After the opening transition, the keyboard request is posted again, because
        // focusRunnable gives up while the window has no focus.
        if (isOpen && !backward && pendingFocus && amountEdit != null) {
            amountEdit.removeCallbacks(focusRunnable);
            amountEdit.post(focusRunnable);
        }
    }

    @Override
    public void onTransitionAnimationStart(boolean isOpen, boolean backward) {
        super.onTransitionAnimationStart(isOpen, backward);
        // The intro spring waits for the diamond view to report that its intro is ready, instead
        // of starting with the transition.
        if (isOpen && !backward && amountView != null && springProgress < 1f) {
            amountView.getDiamondView().setOnIntroReady(this::startSpring);
        }
        if (isOpen && !backward && amountEdit != null) {
            amountEdit.removeCallbacks(focusRunnable);
            // With a pre-filled amount, only the cursor moves to the end and no keyboard is
            // requested. Otherwise pendingFocus is set and focusRunnable is posted.
            if (initialAmount > 0) {
                amountEdit.setSelection(amountEdit.length());
            } else {
                pendingFocus = true;
                amountEdit.requestFocus();
                amountEdit.post(focusRunnable);
            }
        }
    }

    @Override
    public AnimatorSet onCustomTransitionAnimation(boolean isOpen, Runnable callback) {
        // Chat path: needs accountFragment, a transaction with a local message id, and a loaded
        // diamond. If the views are not in place it falls through to the other checks.
        if (!isOpen && accountFragment != null && pendingTransaction != null
            && pendingTransaction.localMessageId != 0 && amountView != null && amountView.getDiamondView().isLoaded()) {
            if (fragmentView != null && fragmentView.getParent() instanceof View && getParentLayout() != null) {
                transitionAnim = new WalletFlight(getParentLayout().getView(),
                    (View) fragmentView.getParent(), amountView.getDiamondView(),
                    accountFragment, pendingTransaction, callback);
                return transitionAnim.getAnimatorSet();
            }
        }
        // Wallet home path: set up by navigateToWalletHome. If neither path applies, the default
        // transition is used.
        if (!isOpen && successFragment != null && pendingTransaction != null && amountView != null
            && fragmentView != null && fragmentView.getParent() instanceof View
            && getParentLayout() != null) {
            transitionHelper = new StickerFlyAnimator(getParentLayout().getView(),
                (View) fragmentView.getParent(), amountView.getDiamondView(),
                successFragment, pendingTransaction, callback);
            return transitionHelper.getAnimatorSet();
        }
        return super.onCustomTransitionAnimation(isOpen, callback);
    }

    /**
     * Builder-style setter; it must be called before createView, because only createView and
     * onTransitionAnimationStart read it.
     */
    public WalletTransferFragment setInitialAmount(long amountAtomic) {
        initialAmount = amountAtomic;
        return this;
    }

    /**
     * Must be set before createView to appear in the comment row. The encrypted flag is only used
     * when getPublicKey returns a key.
     */
    public WalletTransferFragment setInitialComment(String comment, boolean encrypted) {
        commentText = comment;
        commentEncrypted = encrypted;
        return this;
    }

    /**
     * Besides the title, a non-empty titleText moves sends off the direct sendTransfer path and
     * turns off the gasless candidate check.
     */
    public WalletTransferFragment setTitleText(String title) {
        titleText = title;
        ActionBar actionBar = this.actionBar;
        if (actionBar != null) {
            actionBar.setTitle(buildTitle());
        }
        return this;
    }

    /**
     * After a successful direct send, makes onSendResult open the recipient's chat instead of the
     * wallet home.
     */
    public WalletTransferFragment markPopOnSuccess() {
        popOnSuccess = true;
        return this;
    }

    public String getRecipientAddress() {
        return recipientAddress;
    }

    // Returns the recipient's public key, or null when it is missing or all zeros.
    public byte[] getPublicKey() {
        if (userAddress == null) {
            return null;
        }
        if (userAddress.public_key == null) {
            return null;
        }
        for (int i = 0; i < userAddress.public_key.length; i++) {
            if (userAddress.public_key[i] != 0) {
                return userAddress.public_key;
            }
        }
        return null;
    }

    private TL_wallet.currencyRate currentRate() {
        // Returns the rate whose currency code equals the controller's selected currency. It
        // returns null when rates are not loaded or none match.
        WalletController controller = WalletController.getInstance(currentAccount);
        TL_wallet.currencyRates rates = controller.rates.getRates();
        if (rates == null) {
            return null;
        }
        for (TL_wallet.currencyRate rate : rates.rates) {
            if (rate != null && TextUtils.equals(rate.currency, controller.rates.getCurrency())) {
                return rate;
            }
        }
        return null;
    }

    private void updateBalanceAndFee() {
        // Bails out before createView has built the views; the same method later fills them in.
        if (balanceView == null) {
            return;
        }
        WalletController controller = WalletController.getInstance(currentAccount);
        balanceView.setText(LocaleController.formatString(R.string.WalletBalance, WalletController.formatBalance(controller.getBalance(), false)));
        // Fee row rule: show it when a fee applies (not gasless, or sending to the wallet's own
        // address) and an amount has been entered. It shows the estimate, or the loading
        // placeholder while feeValue is -1.
        hasAmount = hasAmount | (amountEdit != null && !TextUtils.isEmpty(amountEdit.getText()));
        boolean show = (!controller.isGasless()
                || WalletController.isSameAddress(controller.getAddress(), getRecipientAddress())
            ) && hasAmount;
        if (show) {
            if (feeValue >= 0) {
                feeValueView.setText(LocaleController.formatString(R.string.WalletFeeFormat, WalletController.formatFee(feeValue)));
            } else {
                feeValueView.setText(LocaleController.formatString(R.string.WalletFeeFormat, feeHintSpan));
            }
        }
        setFeeVisible(show);
    }

    private CharSequence buildTitle() {
        return LocaleController.getString(R.string.WalletSendTitle);
    }

    private void openRecipientProfile() {
        // Opened from the header; it dereferences recipientUser, so the header callback is
        // expected only when a user is known.
        presentFragment(ChatFragment.of(recipientUser.id));
    }

    private void openTransferHelp() {
        BulletinFactory.of(this)
                .createSimpleBulletin(R.raw.info, LocaleController.getString(R.string.WalletTransferHelp))
            .show();
    }

    private void onInfoClick(View v) {
        WalletFragment.showInfoSheet(getContext(), currentAccount, getResourceProvider());
    }

    private void onCommentRowClick(View v) {
        showCommentDialog();
    }

    private final Runnable focusRunnable = () -> {
        // Runs only while a focus request is pending and the field is attached and in a focused
        // window. pendingFocus stays set until showKeyboard reports success, so later posts can
        // retry.
        if (!pendingFocus || amountEdit == null || !amountEdit.isAttachedToWindow() || !amountEdit.hasWindowFocus()) {
            return;
        }
        amountEdit.requestFocus();
        if (AndroidUtilities.showKeyboard(amountEdit)) {
            pendingFocus = false;
        }
    };

    private final ViewTreeObserver.OnWindowFocusChangeListener windowFocusListener = hasFocus -> {
        // Gaining window focus re-posts the pending keyboard request, which covers dialogs closing
        // or the window regaining focus after the transition.
        if (hasFocus && pendingFocus && amountEdit != null) {
            amountEdit.removeCallbacks(focusRunnable);
            amountEdit.post(focusRunnable);
        }
    };

    private void onUserAddressLoaded(TL_wallet.walletUserAddress address, String error) {
        // "WALLET_USER_UNAVAILABLE" closes the screen. Any other error is shown as a bulletin, but
        // the screen continues with whatever address came back.
        loadingAddress = false;
        if (TextUtils.equals(error, "WALLET_USER_UNAVAILABLE")) {
            finishFragment();
            return;
        }
        if (error != null) {
            BulletinFactory.of(this).showForError(error);
        }
        userAddress = address;
        if (address != null) {
            recipientAddress = address.address;
        }
        if (listView != null) {
            listView.adapter.update(true);
        }
        refreshAll();
        // The address is now known, so the fee estimate can start and the header can show it.
        checkRecipientAndFee();
        refreshHeader();
    }

    private void onUserAddressResolved(TL_wallet.walletUserAddress address, String error) {
        loadingAddress = false;
        userAddress = address;
        // A resolved user_id is mapped to the cached user, which enables the direct send path and
        // the profile header.
        if (address != null && address.user_id != 0) {
            recipientUser = MessagesController.getInstance(currentAccount).getUser(address.user_id);
        }
        if (listView != null) {
            listView.adapter.update(true);
        }
        refreshAll();
        refreshHeader();
    }

    // Scales and centers the amount block in the space between the header and the bottom panel.
    private void updateAmountOnPreDraw() {
        // Runs from the pre-draw listener on every frame. It skips until both views have a height,
        // because the scale divides by contentLayout's height.
        if (contentLayout == null || bottomPanel == null
                || contentLayout.getHeight() <= 0 || bottomPanel.getHeight() <= 0) {
            return;
        }
        // Takes the header's visual bottom after its scale around its pivot: y + pivotY +
        // (contentBottom - pivotY) * scaleY, never above the root's top padding.
        float topMargin = fragmentView.getPaddingTop();
        if (headerView.getVisibility() == View.VISIBLE) {
            topMargin = Math.max(
                    topMargin,
                    headerView.getY() + headerView.getPivotY()
                    + (headerView.getContentBottom() - headerView.getPivotY())
                    * headerView.getScaleY());
        }

        // Free space is the gap from topMargin to the top of bottomPanel. For example, 300px free
        // and a 400px block with 36px padding gives scale (300 - 72) / 400 = 0.57, centered in the
        // gap.
        float available = Math.max(0, Math.min(fragmentView.getHeight() - fragmentView.getPaddingBottom(), bottomPanel.getY()) - topMargin);
        float padding = Math.min(AndroidUtilities.dp(12), available / 4f);
        float scale = Math.min(1f, Math.max(0, available - padding * 2f) / contentLayout.getHeight());
        contentLayout.setPivotX(contentLayout.getWidth() / 2f);
        contentLayout.setPivotY(contentLayout.getHeight() / 2f);
        contentLayout.setScaleX(scale);
        contentLayout.setScaleY(scale);
        contentLayout.setTranslationY(topMargin + available / 2f
            - contentLayout.getTop()
            - contentLayout.getHeight() / 2f);
    }

    private void clearAmountFocus() {
        // The root view is focusable in touch mode, so moving focus to it takes focus away from
        // the amount field before the keyboard is hidden.
        pendingFocus = false;
        if (amountEdit == null) {
            return;
        }
        amountEdit.removeCallbacks(focusRunnable);
        fragmentView.requestFocus();
        AndroidUtilities.hideKeyboard(amountEdit);
    }

    private void updateKeyboardPadding() {
        if (bottomPanel == null) {
            return;
        }
        // Keyboard height above the navigation bar. For example, an IME inset of 900 and a bar of
        // 48 slide the panel up by 852; bottom padding keeps the bar inset when there is no
        // keyboard.
        int pad = Math.max(0, insetTop - insetBottom);
        bottomPanel.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), AndroidUtilities.dp(12) + insetBottom);
        // Padding is refreshed every time, but the 320 ms slide restarts only when the keyboard
        // offset changed.
        if (keyboardPad == pad) {
            return;
        }
        bottomPanel.animate().cancel();
        bottomPanel.animate().translationY(-pad).setDuration(320).setInterpolator(Interpolators.EASE_OUT).start();
        keyboardPad = pad;
    }

    private void refreshAll() {
        // Runs before the null check so the panel toggle still updates before the send button
        // exists.
        updateCommentVisibility();
        if (amountEdit == null || sendButton == null) {
            return;
        }
        WalletController controller = WalletController.getInstance(currentAccount);
        long balance = controller.getBalance();
        long amount = resolveAmount();
        long minimum = MessagesController.getInstance(currentAccount).appConfig.minTransferAmount.get();
        // An amount below the configured minimum is replaced with the minimum, in the current
        // unit. setAmountText triggers another refreshAll with the new text, so this pass returns
        // early.
        if (amount > 0 && amount < minimum) {
            String minText = useFiat
                ? formatAmount(minimum, getRateAsDecimal())
                : formatPlainAmount(minimum);
            amountView.setAmountText(minText);
            amountEdit.setSelection(minText.length());
            AndroidUtilities.shakeView(amountEdit, shakeDirection = -shakeDirection);
            return;
        }
        // Sending needs a valid address, a finished lookup, and 0 < amount <= balance. The fee is
        // not part of this check; trySend deals with it.
        boolean canSend = WalletEngine2.isValidRecipientAddress(getRecipientAddress())
            && !loadingAddress && amount > 0 && amount <= balance;
        // The notice appears only when there is text and the amount exceeds the balance; true as
        // the second argument selects the insufficient-funds message.
        updateNoticeText(!TextUtils.isEmpty(amountEdit.getText()) && amount > balance, true);
        String plainInput = formatInputValue();
        sendButton.setLoading(loadingAddress || sending);
        // Loading covers both the address lookup and a running direct send. The label includes the
        // amount in TON even while fiat is typed.
        sendButton.setText(TextUtils.isEmpty(plainInput)
            ? LocaleController.getString(R.string.WalletSend)
            : LocaleController.formatString(R.string.WalletSendAmount, WalletController.formatTonText(plainInput)), true);
        sendButton.setEnabled(canSend);
        updateBalanceAndFee();
        refreshAmountView();
        // The swap label shows the opposite unit: TON when typing fiat, fiat when typing TON.
        if (useFiat) {
            amountLabel.setText(buildCryptoLine(amount));
            return;
        }
        amountLabel.setText(buildFiatLine(controller, amount));
    }

    private String formatInputValue() {
        // Formats the nanoton amount with grouping and up to nine decimals for the button label.
        // For example, 1234500000000 gives "1,234.5"; zero or less gives an empty string.
        long tons = resolveAmount();
        if (fiatFormat == null) {
            fiatFormat = new DecimalFormat("#,##0.#########", new DecimalFormatSymbols(Locale.US));
        }
        return tons > 0
            ? fiatFormat.format(BigDecimal.valueOf(tons, 9))
            : "";
    }

    private void refreshAmountView() {
        amountView.bindCurrency(WalletController.getInstance(currentAccount), useFiat);
    }

    private void refreshHeader() {
        if (headerView == null) {
            return;
        }
        headerView.setRecipient(recipientUser, getRecipientAddress());
    }

    private void updateCommentVisibility() {
        // Panel rule: show it when an amount is entered or a comment row is visible. It animates
        // only on a change of that result.
        if (convertPanel == null || convertToggle == null) {
            return;
        }
        boolean shouldShow = resolveAmount() > 0 || commentView.getVisibility() == View.VISIBLE;
        if (shouldShow == commentShown) {
            return;
        }
        commentShown = shouldShow;
        // Both views are made visible first so the outgoing one stays drawn while it fades. The
        // end actions set the final INVISIBLE state.
        convertPanel.setVisibility(View.VISIBLE);
        convertToggle.setVisibility(View.VISIBLE);
        convertPanel.animate().alpha(shouldShow ? 1f : 0f).scaleX(shouldShow ? 1f : 0.8f)
            .scaleY(shouldShow ? 1f : 0.8f).withEndAction(() -> onConvertPanelShown(shouldShow))
            .setDuration(320).setInterpolator(Interpolators.EASE_OUT).start();
        convertToggle.animate().alpha(!shouldShow ? 1f : 0f).scaleX(!shouldShow ? 1f : 0.8f)
            .scaleY(shouldShow ? 0.8f : 1f).withEndAction(() -> onConvertToggleShown(shouldShow))
            .setDuration(320).setInterpolator(Interpolators.EASE_OUT).start();
    }

    private void onConvertPanelShown(boolean shown) {
        convertPanel.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
    }

    private void onConvertToggleShown(boolean panelShown) {
        convertToggle.setVisibility(!panelShown ? View.VISIBLE : View.INVISIBLE);
    }

    private void updateThemeDrawables() {
        // Recolors the two drawables built in createView from the current theme instead of
        // recreating them, then invalidates their host views.
        try {
            if (backgroundDrawable != null) {
                backgroundDrawable.getPaint().setColor(Theme.multAlpha(getThemedColor(Theme.key_windowBackgroundWhiteBlackText), 0.08f));
                backgroundDrawable.invalidateSelf();
                if (amountLabel != null) {
                    amountLabel.invalidate();
                }
            }
            if (commentBackground != null) {
                int themedColor = getThemedColor(Theme.key_commentBorder);
                commentBackground.paint.setColor(themedColor);
                commentBackground.color = themedColor;
                commentBackground.invalidateSelf();
                if (commentView != null) {
                    commentView.invalidate();
                }
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    private void showCommentDialog() {
        // Builds a comment editor with a byte counter and a checkbox that sets commentEncrypted.
        // Saving goes through onCommentSaved; dismissing returns focus to the amount field.
        Context context = getContext();
        if (context == null) {
            return;
        }
        // The keyboard counts as open when it is over 20dp above the navigation bar. Then the
        // decor builder is used and the dialog is shown after 250 ms.
        boolean keyboardShown = insetTop - insetBottom > AndroidUtilities.dp(20);
        AlertDialog.Builder builder;
        if (keyboardShown) {
            builder = new AlertDialogDecor.Builder(context, getResourceProvider());
        } else {
            builder = new AlertDialog.Builder(context, getResourceProvider());
        }
        builder.setTitle(LocaleController.getString(R.string.WalletAddComment));
        EditTextBoldCursor editText = new EditTextBoldCursor(context) {
            // Bytes left of the 960-byte comment limit.
            private int remaining = 960;
            private final AnimatedColor counterColor = new AnimatedColor(this);
            private final ThemedTextView.TextDrawable counterDrawable = new ThemedTextView.TextDrawable(false, true, true);

            {
                counterDrawable.setAnimationProperties(0.2f, 0, 160, Interpolators.EASE_OUT);
                counterDrawable.setTextSize(AndroidUtilities.dp(15.33f));
                counterDrawable.setGravity(Gravity.RIGHT);
                counterDrawable.setCallback(this);
            }

            @Override
            protected void dispatchDraw(Canvas canvas) {
                super.dispatchDraw(canvas);
                // The counter color animates to red once the byte budget reaches zero or below,
                // and stays gray otherwise.
                counterDrawable.setTextColor(counterColor.set(Theme.getColor(remaining <= 0 ? Theme.key_textRed : Theme.key_windowBackgroundWhiteGrayText,
                        WalletTransferFragment.this.getResourceProvider())));
                // The counter sits in a 48dp box right of the text area, which the 48dp right
                // padding reserves. It follows the scroll so it stays at the bottom-right corner
                // of the visible area.
                int right = getScrollX() + getWidth() - getPaddingRight() + AndroidUtilities.dp(48);
                int bottom = getScrollY() + getHeight();
                counterDrawable.setBounds(right - AndroidUtilities.dp(48), bottom - Math.min(AndroidUtilities.dp(44), getHeight()), right, bottom);
                counterDrawable.draw(canvas);
            }

            @Override
            protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
                super.onTextChanged(text, start, lengthBefore, lengthAfter);
                // Called from the super constructor before the fields are set.
                if (counterDrawable == null) {
                    return;
                }
                // The budget counts UTF-8 bytes, not characters, so multi-byte text uses it
                // faster. The number appears at 100 or less: 900 bytes shows 60, and 970 shows -10
                // in red.
                remaining = 960 - text.toString().getBytes(StandardCharsets.UTF_8).length;
                counterDrawable.cancelAnimation();
                counterDrawable.setText(remaining <= 100 ? Integer.toString(remaining) : "", isAttachedToWindow());
                invalidate();
            }

            @Override
            protected boolean verifyDrawable(Drawable drawable) {
                return drawable == counterDrawable || super.verifyDrawable(drawable);
            }
        };
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        ThemeColorHelper.setTextColorWith(editText, Theme.key_dialogText, getResourceProvider());
        ThemeColorHelper.setHintTextColorWith(editText, Theme.key_dialogHint, getResourceProvider());
        editText.setHint(LocaleController.getString(R.string.WalletCommentHint));
        editText.setText(commentText);
        editText.setSelection(editText.length());
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setMaxLines(5);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        ThemeColorHelper.setCursorLineColorsWith(editText, Theme.key_inputLine, Theme.key_inputLineActive, Theme.key_textRed, getResourceProvider());
        editText.setBackground(null);
        // Right padding keeps typed text clear of the counter drawn in dispatchDraw.
        editText.setPadding(0, AndroidUtilities.dp(10), AndroidUtilities.dp(48), AndroidUtilities.dp(10));

        CheckBoxCell checkCell = new CheckBoxCell(context, 1, getResourceProvider());
        ThemeColorHelper.setBackgroundDrawableSpecWith(checkCell,
                Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector, resourceProvider), 7, AndroidUtilities.dp(12)),
                null, ThemeColorHelper.colorSpec(Theme.key_listSelector), resourceProvider);
        // A checked box means the comment is stored with commentEncrypted false. The box starts
        // checked when the comment was not encrypted or no public key exists.
        checkCell.setTextAndCheck(LocaleController.getString(R.string.WalletEncryptComment), "", !commentEncrypted || getPublicKey() == null, false);
        checkCell.setMultiline(true);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) checkCell.getCheckBoxView().getLayoutParams();
        layoutParams.topMargin = 0;
        layoutParams.gravity = (!LocaleController.isRTL ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL;
        checkCell.getCheckBoxView().setLayoutParams(layoutParams);
        checkCell.setPadding(LocaleController.isRTL ? AndroidUtilities.dp(4) : 0, AndroidUtilities.dp(12),
                LocaleController.isRTL ? 0 : AndroidUtilities.dp(4), AndroidUtilities.dp(12));
        // Without a public key the box is disabled and stays checked, so encryption cannot be
        // requested.
        checkCell.setEnabled(getPublicKey() != null);
        checkCell.setOnClickListener(v -> checkCell.setChecked(!checkCell.isChecked(), true));

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(editText, LayoutHelper.createLinear(MATCH_PARENT, WRAP_CONTENT, 24, 4, 24, 4));
        layout.addView(checkCell, LayoutHelper.createLinear(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT, 8, 0, 8, 0));

        builder.setCustomViewOffset(6);
        builder.setView(layout);
        builder.setWidth(AndroidUtilities.dp(292));
        builder.setNegativeButton(LocaleController.getString(R.string.Cancel), (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton(LocaleController.getString(R.string.Save), (dialog, which) -> onCommentSaved(editText, checkCell, dialog, which));
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(di -> {
            editText.requestFocus();
            AndroidUtilities.showKeyboard(editText);
        });
        dialog.setOnDismissListener(this::onCommentDialogDismissed);
        if (keyboardShown) {
            dialog.showDelayed(250);
        } else {
            dialog.show();
        }
        // Buttons no longer dismiss the dialog themselves. This lets onCommentSaved refuse an
        // oversized comment with a shake and keep the dialog open; it dismisses on success.
        dialog.setDismissDialogByButtons(false);
        View button = dialog.getButton(-1);
        // -1 is DialogInterface.BUTTON_POSITIVE. The Save/Delete relabeling is only wired when an
        // existing comment is being edited.
        if (button instanceof TextView && !TextUtils.isEmpty(commentText)) {
            TextView positiveButton = (TextView) button;
            // Turns the save button into a delete button while the field is empty.
            editText.addTextChangedListener(new TextWatcher() {
                private boolean wasEmpty = TextUtils.isEmpty(editText.getText());

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    boolean empty = TextUtils.isEmpty(editable);
                    if (empty != wasEmpty) {
                        wasEmpty = empty;
                        positiveButton.setText(LocaleController.getString(empty ? R.string.Delete : R.string.Save));
                    }
                }
            });
        }
    }

    private void onCommentSaved(EditTextBoldCursor editText, CheckBoxCell checkCell, AlertDialog dialog, int which) {
        // The limit is checked on the untrimmed text in UTF-8 bytes, the same measure as the
        // counter, so anything past 960 bytes is refused with a shake.
        if (editText.getText().toString().getBytes(StandardCharsets.UTF_8).length > 960) {
            AndroidUtilities.shakeView(editText, shakeDirection = -shakeDirection);
            return;
        }
        String comment = editText.getText().toString().trim();
        // Whitespace-only input clears the comment to null. The comment row is hidden, and the
        // panel may hide too if no amount is entered.
        commentText = TextUtils.isEmpty(comment) ? null : comment;
        commentEncrypted = !checkCell.isChecked();
        if (TextUtils.isEmpty(commentText)) {
            commentView.setVisibility(View.GONE);
        } else {
            commentView.setText(commentText);
            commentView.setVisibility(View.VISIBLE);
        }
        updateCommentVisibility();
        dialog.dismiss();
        // The estimate is requested again with the new comment text and key choice.
        checkRecipientAndFee();
    }

    private void onCommentDialogDismissed(DialogInterface dialog) {
        // Whether saved or canceled, the keyboard returns to the amount field.
        if (amountEdit != null) {
            amountEdit.requestFocus();
            AndroidUtilities.showKeyboard(amountEdit);
        }
    }

    private CharSequence filterAmountInput(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // next is the full text as it would read after the edit. Returning
        // dest.subSequence(dstart, dend) keeps the replaced text, which cancels the edit.
        String next = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        // TON allows 9 decimals and at most Long.MAX_VALUE nanotons (9223372036.854775807). In
        // fiat, the maximum is multiplied by the rate and the decimals come from
        // countDecimals(rate).
        int maxDecimals = 9;
        BigDecimal maxAmount = BigDecimal.valueOf(Long.MAX_VALUE, 9);
        if (useFiat) {
            BigDecimal rate = getRateAsDecimal();
            maxAmount = maxAmount.multiply(rate);
            maxDecimals = countDecimals(rate);
        }
        int separator = Math.max(next.indexOf('.'), next.indexOf(','));
        // Too many digits after the first separator are refused. For example, in TON
        // "1.1234567891" has ten and the last keystroke is dropped.
        if (separator >= 0 && next.length() - separator - 1 > maxDecimals) {
            return dest.subSequence(dstart, dend);
        }
        // Runs before the deletion shortcut, so a deletion that raises the value past the maximum,
        // such as removing the separator, is also refused.
        if (parseAmount(next).compareTo(maxAmount) > 0) {
            return dest.subSequence(dstart, dend);
        }
        if (start == end) {
            return null;
        }
        // Only one separator is allowed, whether '.' or ','. "1.5" plus "," is refused.
        int separators = 0;
        for (int i = 0; i < next.length(); i++) {
            char c = next.charAt(i);
            if (c == '.' || c == ',') {
                if (separators != 0) {
                    return dest.subSequence(dstart, dend);
                }
                separators = 1;
            }
        }
        // Typing a separator first yields "0." instead of a bare separator.
        if (dstart == 0 && (next.startsWith(".") || next.startsWith(","))) {
            return "0" + source.subSequence(start, end);
        }
        // A second leading zero is refused. Together with the auto-appended separator after "0",
        // this keeps the text from starting with "00".
        if (next.startsWith("00")) {
            return dest.subSequence(dstart, dend);
        }
        return null;
    }

    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // The Done key sends only when the button is enabled; otherwise the IME handles the action
        // as usual.
        if (actionId == EditorInfo.IME_ACTION_DONE && sendButton.isEnabled()) {
            sendButton.performClick();
            return true;
        }
        return false;
    }

    private BigDecimal parseAmount(String value) {
        // Empty, negative or unparsable text counts as zero, and a comma is read as the decimal
        // point.
        if (TextUtils.isEmpty(value)) {
            return BigDecimal.ZERO;
        }
        try {
            BigDecimal decimal = new BigDecimal(value.replace(',', '.'));
            return decimal.signum() < 0 ? BigDecimal.ZERO : decimal;
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    private void onSwapClick(View view) {
        toggleFiatMode();
    }

    private void toggleFiatMode() {
        // Switching into fiat needs a positive rate. Switching back to TON is always allowed.
        BigDecimal rate = getRateAsDecimal();
        if (!useFiat && rate.signum() <= 0) {
            return;
        }
        long tons = resolveAmount();
        useFiat = !useFiat;
        refreshAmountView();
        // Rewrites the current amount in the new unit. For example, 2 TON at rate 3.5 becomes "7",
        // and back again "2"; a zero amount clears the field.
        String value = tons <= 0
            ? ""
            : (useFiat ? formatAmount(tons, rate) : formatPlainAmount(tons));
        amountView.setAmountText(value);
        amountEdit.setSelection(value.length());
    }

    // Fiat units per one TON, or zero when no valid rate is known.
    private BigDecimal getRateAsDecimal() {
        WalletController controller = WalletController.getInstance(currentAccount);
        controller.rates.getRates();
        double usdRate = controller.rates.getUsdRate();
        double tonRate = MessagesController.getInstance(currentAccount).appConfig.tonUsdRate.get();
        // Negative, zero, NaN and infinite inputs all give ZERO, which callers treat as no rate.
        // For example, usdRate 1 and tonRate 3.5 give 3.5.
        if (!(usdRate <= 0.0) && !(tonRate <= 0.0) && !Double.isNaN(usdRate) && !Double.isInfinite(usdRate)
                && !Double.isNaN(tonRate) && !Double.isInfinite(tonRate)) {
            return BigDecimal.valueOf(usdRate).multiply(BigDecimal.valueOf(tonRate));
        }
        return BigDecimal.ZERO;
    }

    private char getDecimalSeparator() {
        TL_wallet.currencyRate rate = currentRate();
        // Uses the first character of the rate's decimal separator, or '.' when there is no rate
        // or no separator.
        if (rate != null && !TextUtils.isEmpty(rate.decimalSeparator)) {
            return rate.decimalSeparator.charAt(0);
        }
        return '.';
    }

    private int getCurrencyExponent() {
        // Fiat decimal places: the rate's exp, 2 for USD when no rate is loaded, and 0 otherwise.
        // formatAmount clamps the result to 0..20.
        TL_wallet.currencyRate rate = currentRate();
        if (rate != null) {
            return rate.exp;
        }
        if (TextUtils.equals(WalletController.getInstance(currentAccount).rates.getCurrency(), "USD")) {
            return 2;
        }
        return 0;
    }

    private long resolveAmount() {
        if (amountEdit == null) {
            return 0;
        }
        BigDecimal value = parseAmount(amountEdit.getText().toString());
        // Fiat text is divided by the rate, floored at 9 places, then rounded to two places. For
        // example, "7" at rate 3.5 gives 2.00 TON, which is 2000000000 nanotons.
        if (useFiat) {
            BigDecimal rate = getRateAsDecimal();
            if (rate.signum() <= 0) {
                return 0;
            }
            value = value.divide(rate, 9, RoundingMode.DOWN)
                .setScale(FIAT_DECIMALS, RoundingMode.HALF_UP);
        }
        // Moving the point nine places gives nanotons. The fraction is dropped, and values beyond
        // long range clamp to Long.MAX_VALUE.
        BigInteger amount = value.movePointRight(9).toBigInteger();
        if (amount.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) > 0) {
            return Long.MAX_VALUE;
        }
        return amount.longValue();
    }

    private int countDecimals(BigDecimal amount) {
        // Counts how many decimal places are needed before 10^-n falls below the fiat value of one
        // nanoton. For rate 3.5 that value is 3.5e-9: 0.1 through 1e-8 are all at least that,
        // which gives 8. A non-positive rate gives 9.
        if (amount.signum() <= 0) {
            return 9;
        }
        BigDecimal normalized = amount.movePointLeft(9);
        BigDecimal probe = BigDecimal.ONE.movePointLeft(1);
        int decimals = 0;
        while (probe.compareTo(normalized) >= 0) {
            decimals++;
            probe = probe.movePointLeft(1);
        }
        return decimals;
    }

    private String formatPlainAmount(long nanoTons) {
        // TON text for the field, rounded to two places with trailing zeros dropped. For example,
        // 1234567891 nanotons gives "1.23".
        return BigDecimal.valueOf(nanoTons)
            .movePointLeft(9)
            .setScale(FIAT_DECIMALS, RoundingMode.HALF_UP)
            .stripTrailingZeros()
            .toPlainString();
    }

    private String formatAmount(long nanoTons, BigDecimal fiat) {
        // Fiat text for the field. For example, 1000000000 nanotons at rate 3.5 is 3.5, which
        // scale 2 makes 3.50 and stripping makes "3.5".
        BigDecimal value = BigDecimal.valueOf(nanoTons).multiply(fiat)
                .movePointLeft(9);
        int scale = Math.max(0, Math.min(getCurrencyExponent(), 20));

        BigDecimal scaled = value.setScale(scale, RoundingMode.HALF_UP);
        // A nonzero value that rounds to zero at the currency scale keeps more digits instead, up
        // to 20 places.
        if (scaled.signum() == 0 && value.signum() != 0) {
            scaled = value.setScale(Math.min(20, Math.max(scale, value.scale())), RoundingMode.HALF_UP);
        }

        int maxScale = countDecimals(fiat);
        // Never writes more decimals than filterAmountInput would accept for this rate, so the
        // text can be edited afterwards.
        if (scaled.scale() > maxScale) {
            scaled = scaled.setScale(maxScale, RoundingMode.DOWN);
        }

        BigDecimal maxAmount = BigDecimal.valueOf(Long.MAX_VALUE, 9)
                .multiply(fiat);
        // Clamped to the same maximum the input filter enforces.
        if (scaled.compareTo(maxAmount) > 0) {
            scaled = maxAmount.setScale(scaled.scale(), RoundingMode.DOWN);
        }

        return scaled.stripTrailingZeros().toPlainString();
    }

    private String formatTon(long nanoTons) {
        // Grouped TON text with at most two decimals, rounded HALF_UP. For example, 1234567891000
        // nanotons gives "1,234.57". The format is created once and reused.
        if (cryptoFormat == null) {
            cryptoFormat = new DecimalFormat("#,##0.##", new DecimalFormatSymbols(Locale.US));
            cryptoFormat.setRoundingMode(RoundingMode.HALF_UP);
        }
        return cryptoFormat.format(BigDecimal.valueOf(nanoTons).movePointLeft(9));
    }

    // Shrinks the digits after the first separator that sits between two digits.
    private static void applyFractionSpan(SpannableStringBuilder builder, int start, int end, char separator) {
        // Starting at start + 1 and stopping before end - 1 guarantees both neighbors exist. In
        // "12.50" only "50" is shrunk to about 0.857 of the size, and only the first match is
        // used.
        for (int i = start + 1; i + 1 < end; i++) {
            if (builder.charAt(i) == separator
                    && Character.isDigit(builder.charAt(i - 1)) && Character.isDigit(builder.charAt(i + 1))) {
                int fractionEnd = i + 1;
                while (fractionEnd < end && Character.isDigit(builder.charAt(fractionEnd))) {
                    fractionEnd++;
                }
                builder.setSpan(new RelativeSizeSpan(0.85714287f), i + 1, fractionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                return;
            }
        }
    }

    private CharSequence buildFiatLine(WalletController controller, long nanoTons) {
        // Produces "≈ <fiat> ⇅": the controller formats the fiat value, the fraction digits are
        // shrunk using the currency's separator, and the swap icon is appended.
        SpannableStringBuilder builder = new SpannableStringBuilder("\u2248 ");
        int start = builder.length();
        builder.append(controller.formatFiat(nanoTons));
        applyFractionSpan(builder, start, builder.length(), getDecimalSeparator());
        return builder.append(" ").append(swapSymbol);
    }

    private CharSequence buildCryptoLine(long nanoTons) {
        // Produces the TON symbol, the amount with a shrunken fraction, the smaller currency name
        // and the swap icon. It is shown while the user types fiat.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(gramSymbol).append(" ");
        int start = builder.length();
        builder.append(formatTon(nanoTons));
        applyFractionSpan(builder, start, builder.length(), '.');
        builder.append(" ");
        int currencyStart = builder.length();
        builder.append(LocaleController.getString(R.string.WalletCurrencyName));
        builder.setSpan(new RelativeSizeSpan(0.85714287f), currencyStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder.append(" ").append(swapSymbol);
    }

    private void updateNoticeText(boolean visible, boolean insufficient) {
        // The text is replaced only when showing; a hide keeps the old text while it fades out.
        if (visible) {
            if (insufficient) {
                SpannableStringBuilder builder = new SpannableStringBuilder();
                builder.append(LocaleController.getString(R.string.WalletInsufficientFunds));
                builder.append(" ");
                int linkStart = builder.length();
                builder.append(LocaleController.getString(R.string.WalletLearnMore));
                builder.append(" >");
                builder.setSpan(new QuoteSpan(R.drawable.arrow_more).translate(0, AndroidUtilities.dpf(0.66f)),
                        builder.length() - 1, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        WalletFragment.showInfoSheet(getContext(), currentAccount, getResourceProvider());
                    }

                    @Override
                    public void updateDrawState(TextPaint paint) {
                        paint.setColor(getThemedColor(Theme.key_accent));
                        paint.setUnderlineText(false);
                    }
                }, linkStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                hintView.setText(builder);
            } else {
                hintView.setText(LocaleController.formatString(R.string.WalletMinimumAmount,
                        WalletController.formatTonAmount(MessagesController.getInstance(currentAccount).appConfig.minTransferAmount.get())));
            }
        }
        // A 320 ms fade and scale between 0.6 and 1. hintView is also the view shaken when the
        // amount exceeds the balance.
        hintView.animate().alpha(visible ? 1f : 0f).scaleX(visible ? 1f : 0.6f).scaleY(!visible ? 0.6f : 1f)
                .setDuration(320).setInterpolator(Interpolators.EASE_OUT).start();
    }

    private void checkRecipientAndFee() {
        // Nothing happens until the address is valid, so user-based screens start estimating only
        // after onUserAddressLoaded.
        if (!WalletEngine2.isValidRecipientAddress(getRecipientAddress())) {
            return;
        }
        // Resetting to -1 switches the fee row to its loading placeholder until onFeeLoaded.
        feeValue = -1;
        updateBalanceAndFee();

        if (isGaslessCandidate()) {
            return;
        }

        // The estimate uses amount 0 with the current comment, and passes the key only when
        // encryption is requested.
        WalletController.getInstance(currentAccount).prepareTransfer(getRecipientAddress(), 0, commentText, commentEncrypted ? getPublicKey() : null, this::onFeeLoaded);
    }

    /** A gasless transfer to another user with no title: no fee is asked for and the fee row is hidden. */
    private boolean isGaslessCandidate() {
        WalletController controller = WalletController.getInstance(currentAccount);
        return controller.isGasless()
                 && !WalletController.isSameAddress(controller.getAddress(), getRecipientAddress())
                 && recipientUser != null
                 && TextUtils.isEmpty(titleText);
    }

    /**
     * An error leaves feeValue at -1 and is shown; a send then requests the estimate again.
     */
    private void onFeeLoaded(TL_wallet.walletTransaction transaction, String error) {
        if (error != null) {
            BulletinFactory.of(this).showForError(error);
        }
        // A failed estimate leaves feeValue at -1 and the row in its loading state; only a
        // returned transaction's fee is used.
        if (transaction != null) {
            feeValue = transaction.fee;
            updateBalanceAndFee();
        }
    }

    private void setFeeVisible(boolean visible) {
        // Repeated calls with the same state do nothing, so refreshAll can call this freely.
        if (feeShown == visible) {
            return;
        }
        feeShown = visible;
        if (feeAnimator != null) {
            feeAnimator.cancel();
            feeAnimator = null;
        }
        float target = visible ? 1f : 0f;
        // A detached view jumps straight to the end state, because an animator would not draw
        // anything useful there.
        if (!feeValueView.isAttachedToWindow()) {
            setFeeProgress(target);
        } else {
            // Animates from the current feeAlpha, so a reversal halfway continues from where the
            // row is.
            feeAnimator = ValueAnimator.ofFloat(feeAlpha, target);
            feeAnimator.setDuration(320);
            feeAnimator.setInterpolator(Interpolators.EASE_OUT);
            feeAnimator.addUpdateListener(this::onFeeAnimationUpdate);
            feeAnimator.start();
        }
    }

    private void onFeeAnimationUpdate(ValueAnimator animation) {
        setFeeProgress((float) animation.getAnimatedValue());
    }

    private void setFeeProgress(float progress) {
        feeAlpha = progress;
        feeValueView.setAlpha(progress);
        // At zero progress the row is GONE rather than merely transparent, so it takes no space in
        // the panel.
        feeValueView.setVisibility(progress > 0f ? View.VISIBLE : View.GONE);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) feeValueView.getLayoutParams();
        params.topMargin = Math.round(AndroidUtilities.dp(4) * progress);
        feeValueView.requestLayout();
    }

    private void applySpringProgress() {
        float progress = springProgress;
        float reverse = 1f - progress;
        // Raw progress, which may overshoot, drives the amount view. Labels and panels use the
        // clamped maximum, so they never fade back during overshoot.
        float max = Math.max(clampedProgress, Math.max(0f, Math.min(1f, progress)));
        clampedProgress = max;
        float hidden = 1f - max;
        // The last argument is true only once the spring has finished at exactly 1, which lets the
        // amount view enable its diamond.
        amountView.applyIntroProgress(springProgress, max, springAnimation == null && springProgress == 1f);
        // Starts the amount view at the vertical center of contentLayout and slides it up to its
        // laid-out place as progress reaches 1.
        amountView.setTranslationY((contentLayout.getHeight() / 2f - amountView.getTop() - amountView.getHeight() / 2f) * reverse);
        amountLabel.setAlpha(clampedProgress);
        amountLabel.setTranslationY(AndroidUtilities.dp(16) * hidden);
        convertContainer.setAlpha(clampedProgress);
        convertContainer.setTranslationY(AndroidUtilities.dp(16) * hidden);
        bottomPanel.setAlpha(clampedProgress);
        for (int i = 0; i < bottomPanel.getChildCount(); i++) {
            // Bottom panel children rise 24dp while the panel fades in; the labels above rise
            // 16dp.
            bottomPanel.getChildAt(i).setTranslationY(AndroidUtilities.dp(24) * hidden);
        }
    }

    private void startSpring() {
        // Starts only once and only while progress is below 1. A damping ratio of 0.55 and
        // stiffness 65 give a slow spring that overshoots before settling.
        if (!(springProgress >= 1f) && springAnimation == null) {
            springAnimation = new SpringAnimation(new FloatValueHolder(springProgress));
            springAnimation.setSpring(new SpringForce(1f).setDampingRatio(0.55f).setStiffness(65f));
            springAnimation.setMinimumVisibleChange(0.001f);
            springAnimation.addUpdateListener(this::onSpringUpdate);
            springAnimation.addEndListener(this::onSpringEnd);
            springAnimation.start();
        }
    }

    private void onSpringUpdate(DynamicAnimation animation, float value, float velocity) {
        springProgress = value;
        applySpringProgress();
    }

    private void onSpringEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
        // Runs on both finish and cancel, so the intro always ends fully applied at 1.
        springAnimation = null;
        springProgress = 1f;
        applySpringProgress();
    }

    private void resetState() {
        // Removes the intro-ready callback first, so a late intro cannot start a new spring after
        // this reset.
        if (amountView != null) {
            amountView.getDiamondView().setOnIntroReady(null);
        }
        if (springAnimation != null) {
            springAnimation.cancel();
        }
        springProgress = 1f;
        if (amountView != null) {
            applySpringProgress();
        }
    }

    private void onSendClick(View view) {
        trySend();
    }

    private void trySend() {
        // Ignores taps while disabled or loading. This also stops a second send while one is
        // running.
        if (!sendButton.isEnabled() || sendButton.isLoading()) {
            return;
        }
        WalletController controller = WalletController.getInstance(currentAccount);
        long amount = resolveAmount();
        long balance = controller.getBalance();
        if (loadingAddress
                || !WalletEngine2.isValidRecipientAddress(getRecipientAddress())
                || amount <= 0) {
            return;
        }
        long minAmount = MessagesController.getInstance(currentAccount).appConfig.minTransferAmount.get();

        // Same minimum rule as refreshAll: the field is reset to the minimum and shaken, and
        // nothing is sent.
        if (amount < minAmount) {
            String minText = useFiat
                ? formatAmount(minAmount, getRateAsDecimal())
                : formatPlainAmount(minAmount);
            amountView.setAmountText(minText);
            amountEdit.setSelection(minText.length());
            AndroidUtilities.shakeView(amountEdit, shakeDirection = -shakeDirection);
            return;
        }
        if (amount > balance) {
            HapticEffects.ERROR.vibrate();
            AndroidUtilities.shakeView(hintView, shakeDirection = -shakeDirection);
            return;
        }
        // Without an estimate the fee cannot be taken out of the amount, so it is requested again.
        if (feeValue < 0 && !isGaslessCandidate()) {
            checkRecipientAndFee();
            return;
        }
        long payAmount = amount;
        // When the amount plus the fee exceeds the balance, the fee comes out of the amount. For
        // example, balance 10, amount 10 and fee 0.005 send 9.995.
        if (feeValue >= 0 && amount + feeValue > balance) {
            payAmount = amount - feeValue;
        }
        clearAmountFocus();
        sendButton.setLoading(true);
        pendingTransaction = null;
        // Direct path: a known user and no custom title. The controller sends right away, and the
        // result comes back in onSendResult.
        if (recipientUser != null && TextUtils.isEmpty(titleText)) {
            sending = true;
            controller.sendTransfer(recipientUser, recipientAddress, payAmount, commentText, commentEncrypted ? getPublicKey() : null,
                    null, this::onSendResult, this::setPendingTransaction);
            return;
        }
        final String finalComment = commentText;
        final byte[] publicKey = commentEncrypted ? getPublicKey() : null;
        final boolean finalCommentEncryptedFlag = publicKey != null;
        final long finalAmount = payAmount;
        // Gasless path: builds a local transaction for the confirmation sheet without asking the
        // server first. The button's loading state ends after one second.
        if (controller.isGasless()) {
            TL_wallet.walletTransaction tx = new TL_wallet.walletTransaction();
            tx.peer = WalletController.createPeer(recipientUser, recipientAddress, titleText);
            tx.comment = finalComment;
            tx.comment_encrypted = finalCommentEncryptedFlag;
            tx.date = getConnectionsManager().getCurrentTime();
            tx.fee = Math.max(0, feeValue);
            tx.gasless = true;
            tx.amount = finalAmount;
            AndroidUtilities.hideKeyboard(amountEdit);
            WalletFragment.showConfirmSheet(
                    getContext(), getCurrentAccount(), tx,
                    (cmt, enc, callback) -> sendToUser(controller, finalAmount, cmt, enc, callback),
                    this::applyComment,
                    getPublicKey(), null, getResourceProvider()
            );
            AndroidUtilities.runOnUIThread(this::stopLoading, 1000);
            return;
        }
        // Remaining path: a prepared transaction with the real amount is requested, then
        // sendTransaction shows it in the confirmation sheet.
        controller.prepareTransfer(recipientAddress, finalAmount, finalComment, publicKey,
                (tx, error) -> sendTransaction(finalComment, finalCommentEncryptedFlag, controller, finalAmount, tx, error)
        );
    }

    private void stopLoading() {
        sendButton.setLoading(false);
    }

    private void sendTransaction(String commentValue, boolean encrypted,
                                 WalletController controller, long amount,
                                 TL_wallet.walletTransaction tx, String error) {
        // A prepare failure restores the button and shows the error; nothing else changes.
        if (error != null) {
            sendButton.setLoading(false);
            BulletinFactory.of(this).showForError(error);
            return;
        }
        // The prepared transaction gets the peer, comment and date it needs for display before it
        // goes to the confirmation sheet.
        tx.peer = WalletController.createPeer(recipientUser, recipientAddress, titleText);
        tx.comment = commentValue;
        tx.comment_encrypted = encrypted;
        tx.date = getConnectionsManager().getCurrentTime();
        AndroidUtilities.hideKeyboard(amountEdit);
        WalletFragment.showConfirmSheet(getContext(), getCurrentAccount(), tx,
                (cmt, enc, callback) -> sendToUserWithKey(controller, amount, cmt, enc, callback),
                this::applyCommentFromCallback, getPublicKey(), null, getResourceProvider());
        AndroidUtilities.runOnUIThread(this::stopSendLoading, 1000);
    }

    private void stopSendLoading() {
        sendButton.setLoading(false);
    }

    private void applyCommentFromCallback(String commentValue, Boolean encrypted) {
        // Comment changes made inside the confirmation sheet are copied back to this screen and
        // its comment row.
        commentText = commentValue;
        commentEncrypted = encrypted;
        commentView.setText(commentText);
        commentView.setVisibility(TextUtils.isEmpty(commentText) ? View.GONE : View.VISIBLE);
        updateCommentVisibility();
    }

    private void sendToUser(WalletController controller, long amount, String commentValue, Boolean encrypted, Utilities.Callback passcodeCallback) {
        // Called by the confirmation sheet once the user confirms. The sheet's callback learns the
        // result, and pendingTransaction is filled for the closing animation.
        controller.sendTransfer(recipientUser, recipientAddress, amount, commentValue, encrypted ? getPublicKey() : null,
                titleText, error -> onPasscodeResult(passcodeCallback, error), this::cacheTransaction);
    }

    private void sendToUserWithKey(WalletController controller, long amount, String commentValue, Boolean encrypted, Utilities.Callback passcodeCallback) {
        controller.sendTransfer(recipientUser, recipientAddress, amount, commentValue, encrypted ? getPublicKey() : null,
                titleText, error -> onPasscodeResultFromSend(passcodeCallback, error), this::rememberTransaction);
    }

    private void onPasscodeResult(Utilities.Callback passcodeCallback, String error) {
        // "PASSCODE_FAILED" returns without running the sheet's callback. Any other result is
        // passed on, and success leaves the screen after 220 ms.
        if ("PASSCODE_FAILED".equalsIgnoreCase(error)) {
            return;
        }
        passcodeCallback.run(error);
        if (error == null) {
            fragmentView.postDelayed(this::navigateToWalletHome, 220);
        }
    }

    private void onPasscodeResultFromSend(Utilities.Callback passcodeCallback, String error) {
        if ("PASSCODE_FAILED".equalsIgnoreCase(error)) {
            return;
        }
        passcodeCallback.run(error);
        if (error == null) {
            fragmentView.postDelayed(this::navigateToWalletHome, 220);
        }
    }

    private void cacheTransaction(TL_wallet.walletTransaction tx) {
        pendingTransaction = tx;
    }

    private void rememberTransaction(TL_wallet.walletTransaction tx) {
        pendingTransaction = tx;
    }

    private void applyComment(String commentValue, Boolean encrypted) {
        commentText = commentValue;
        commentEncrypted = encrypted;
        commentView.setText(commentText);
        commentView.setVisibility(TextUtils.isEmpty(commentText) ? View.GONE : View.VISIBLE);
        updateCommentVisibility();
    }

    private void setPendingTransaction(TL_wallet.walletTransaction tx) {
        pendingTransaction = tx;
    }

    private void onSendResult(String error) {
        // A "PASSCODE_FAILED" result quietly restores the button. Other errors also show a
        // bulletin.
        if ("PASSCODE_FAILED".equalsIgnoreCase(error)) {
            sending = false;
            sendButton.setLoading(false);
            return;
        }
        if (error != null) {
            sending = false;
            sendButton.setLoading(false);
            BulletinFactory.of(this).showForError(error);
            return;
        }
        if (popOnSuccess) {
            navigateToWallet();
        } else {
            navigateToWalletHome();
        }
    }

    private void navigateToWallet() {
        // Without a parent layout the screen simply closes. It also stops when this fragment is
        // not on top of the stack.
        ParentLayout parent = getParentLayout();
        if (parent == null) {
            finishFragment();
            return;
        }
        long targetUserId = recipientUser.id;
        List<BaseFragment> fragments = new ArrayList<>(parent.getFragmentStack());
        if (fragments.isEmpty() || fragments.get(fragments.size() - 1) != this) {
            return;
        }
        // Searches downward for this account's chat with the recipient in the plain chat mode.
        // Fragments between that chat and this one are removed, so closing lands on the chat.
        for (int i = fragments.size() - 2; i >= 0; i--) {
            BaseFragment fragment = fragments.get(i);
            if (fragment instanceof ChatFragment
                && fragment.getCurrentAccount() == currentAccount
                && ((ChatFragment) fragment).getDialogId() == targetUserId
                && ((ChatFragment) fragment).getChatMode() == 0) {
                accountFragment = (ChatFragment) fragment;
                for (int j = fragments.size() - 2; j > i; j--) {
                    parent.removeFragmentFromStack(fragments.get(j));
                }
                break;
            }
        }
        // With no such chat, open chats with that user are closed, and a new one is inserted just
        // below this fragment. If insertion fails, the screen only closes.
        if (accountFragment == null) {
            getNotificationCenter().postNotificationName(NotificationCenter.closeChats, targetUserId, Boolean.FALSE);
            ChatFragment chat = ChatFragment.of(targetUserId);
            chat.setCurrentAccount(currentAccount);
            if (!parent.addFragmentToStack(chat, parent.getFragmentStack().size() - 1)) {
                finishFragment();
                return;
            }
            accountFragment = chat;
        }
        finishFragment();
    }

    private void navigateToWalletHome() {
        ParentLayout parent = getParentLayout();
        if (parent == null) {
            finishFragment();
            return;
        }
        List<BaseFragment> fragments = new ArrayList<>(parent.getFragmentStack());
        if (fragments.isEmpty() || fragments.get(fragments.size() - 1) != this) {
            return;
        }
        // Recipient pickers are removed from the stack so going back after the send skips them.
        for (BaseFragment fragment : fragments) {
            if (fragment instanceof WalletRecipientFragment) {
                parent.removeFragmentFromStack(fragment);
            }
        }
        List<BaseFragment> stack = parent.getFragmentStack();
        // Reuses a wallet home of the same account directly below. Otherwise one is inserted below
        // this fragment, and successFragment stays null if that fails.
        if (stack.size() >= 2 && stack.get(stack.size() - 2) instanceof WalletFragment
                && stack.get(stack.size() - 2).getCurrentAccount() == currentAccount) {
            successFragment = (WalletFragment) stack.get(stack.size() - 2);
        } else {
            WalletFragment walletFragment = new WalletFragment();
            walletFragment.setCurrentAccount(currentAccount);
            if (parent.addFragmentToStack(walletFragment, stack.size() - 1)) {
                successFragment = walletFragment;
            }
        }
        finishFragment();
    }

    /**
     * Amount field with a diamond or a left currency symbol before it and a currency label after
     * it. diffText turns each typed character into an AnimatedCharSpan that slides, fades and
     * scales between its old and new position, and pendingChars draws removed characters fading
     * out.
     */
    public static class AmountInputView extends FrameLayout implements Theme.ColorKeysProvider {
        static final int HEIGHT_DP = 64;
        private static final int DIAMOND_SIZE_DP = 60;
        /**
         * Width of the diamond slot in TON mode. bindCurrency changes collapsedWidthPx for fiat,
         * and animateCollapse moves the slot between the two widths.
         */
        private static final int COLLAPSED_WIDTH_DP = DIAMOND_SIZE_DP - 1;
        public static final Interpolator INTERPOLATOR = Interpolators.EASE_OUT;
        /**
         * One span per character of the current text, in order, rebuilt by each diffText.
         */
        private final ArrayList<AnimatedCharSpan> charSpans = new ArrayList<>();
        private final FrameLayout diamondContainer;
        private final LinearLayout rowLayout;
        private final RotatingLoaderView diamondView;
        private final TextView currencySymbolView;
        /**
         * Target width of the diamond slot: 59dp for TON, the symbol width plus an optional 8dp
         * gap for a left fiat symbol, or 0 otherwise.
         */
        private int collapsedWidthPx;
        private boolean fiatMode;
        private boolean symbolLeft;
        private final EditTextBoldCursor editText;
        private final ThemedTextView currencyView;
        /**
         * textX is the running x of laid-out characters during diffText. lastWidth is the text
         * width before it was fully deleted, used to shrink the field smoothly. leftOffset is
         * where that deleted text began.
         */
        private float textX;
        private float lastWidth;
        private float leftOffset;
        private ValueAnimator spanAnimator;
        /**
         * True while setAmountText runs, so programmatic text does not bounce the diamond.
         */
        private boolean settingText;
        private final Theme.ResourcesProvider resourceProvider;
        /**
         * Progress of the current character animation, from 0 to 1. At 1, glyphs are settled and
         * pending removed characters are no longer drawn.
         */
        private float introProgress = 1f;
        private String previousText = "";
        /**
         * Removed characters still fading out. onDraw paints them only while introProgress is
         * below 1.
         */
        private final ArrayList<CharItem> pendingChars = new ArrayList<>();
        /**
         * False until the first bindCurrency, which applies the collapsed state without animation.
         */
        private boolean hasBeenShown;
        private final boolean animated;
        private SpringAnimation diamondSpring;
        private SpringAnimation prefixSpring;
        private ValueAnimator collapseAnimator;
        /**
         * Scale that new glyphs grow from and removed glyphs shrink to. setScaleProperty sets it
         * as 1 minus the value.
         */
        private float scaleFactor = 0.5f;
        private int textColor = Theme.key_accent;
        /**
         * Separators in use: "," and "." for TON. For fiat they come from the currency rate, where
         * an empty thousands separator means no grouping.
         */
        private String thousandsSep = ",";
        private String decimalSep = ".";

        public AmountInputView(Context context, Theme.ResourcesProvider resourceProvider) {
            this(context, resourceProvider, true);
        }

        private AmountInputView(Context context, Theme.ResourcesProvider resourceProvider, boolean animated) {
            super(context);
            this.resourceProvider = resourceProvider;
            this.animated = animated;
            setClipChildren(false);
            setClipToPadding(false);

            rowLayout = new LinearLayout(context);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setGravity(Gravity.CENTER_VERTICAL);
            // Forced left-to-right so symbol, digits and currency keep their order in RTL locales.
            rowLayout.setLayoutDirection(LAYOUT_DIRECTION_LTR);
            rowLayout.setClipChildren(false);
            rowLayout.setClipToPadding(false);
            addView(rowLayout, LayoutHelper.createFrame(
                    WRAP_CONTENT,
                    MATCH_PARENT,
                    Gravity.CENTER));

            diamondContainer = new FrameLayout(context);
            diamondContainer.setClipChildren(false);
            diamondContainer.setClipToPadding(false);
            // Raised above the field so the diamond draws over the digits when it wobbles or moves
            // during the intro.
            diamondContainer.setTranslationZ(AndroidUtilities.dp(1));
            rowLayout.addView(diamondContainer, LayoutHelper.createLinear(
                    COLLAPSED_WIDTH_DP,
                    DIAMOND_SIZE_DP,
                    Gravity.CENTER_VERTICAL));

            collapsedWidthPx = AndroidUtilities.dp(COLLAPSED_WIDTH_DP);

            diamondView = new RotatingLoaderView(context, DIAMOND_SIZE_DP, true);
            diamondView.prepare();
            diamondContainer.addView(diamondView, LayoutHelper.createFrame(
                    DIAMOND_SIZE_DP,
                    DIAMOND_SIZE_DP,
                    Gravity.LEFT | Gravity.CENTER_VERTICAL,
                    0, -5, -2, 0));

            currencySymbolView = new TextView(context);
            ThemeColorHelper.setTextColorWith(currencySymbolView, Theme.key_windowBackgroundWhiteBlackText, resourceProvider);
            currencySymbolView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 44);
            currencySymbolView.setTypeface(AndroidUtilities.getTypeface("fonts/gram.ttf"));
            currencySymbolView.setGravity(Gravity.CENTER_VERTICAL);
            currencySymbolView.setIncludeFontPadding(false);
            currencySymbolView.setSingleLine(true);
            // Hidden and transparent until bindCurrency selects a fiat currency with a left
            // symbol.
            currencySymbolView.setVisibility(View.INVISIBLE);
            currencySymbolView.setAlpha(0f);
            diamondContainer.addView(currencySymbolView, LayoutHelper.createFrame(
                WRAP_CONTENT,
                DIAMOND_SIZE_DP,
                Gravity.LEFT | Gravity.CENTER_VERTICAL));

            editText = new EditTextBoldCursor(context) {
                private final AnimatedFloat colorAnimator =
                        new AnimatedFloat(this, 180, Interpolators.EASE_OUT);
                private final AnimatedFloat emptyAnimator =
                        new AnimatedFloat(this, 320, INTERPOLATOR);
                private float colorScale = 1f;
                private float emptyProgress;

                @Override
                protected void onDraw(Canvas canvas) {
                    // Both animated values ease between states on every draw: the cursor height
                    // and the empty-field slide.
                    if (animated) {
                        Editable text = getText();
                        int dotIndex = Math.max(TextUtils.indexOf(text, '.'), TextUtils.indexOf(text, ','));
                        // Shorter cursor while it stands in the fraction part.
                        colorScale = colorAnimator.set(dotIndex >= 0 && getSelectionStart() > dotIndex ? 0.6363636f : 1f);
                        emptyProgress = emptyAnimator.set(length() == 0);
                    }
                    super.onDraw(canvas);
                    // Pending removed characters are drawn only while a character animation runs.
                    if (introProgress >= 1f) {
                        return;
                    }
                    Paint paint = getPaint();
                    float textSize = paint.getTextSize();
                    float x = getCompoundPaddingLeft();
                    // With empty text they are drawn where the text began before it was deleted;
                    // otherwise from the line's left edge.
                    if (length() == 0) {
                        x += getScrollX() + leftOffset;
                    } else if (getLayout() != null) {
                        x += getLayout().getLineLeft(0);
                    }
                    int baseline = getBaseline();
                    for (int i = 0, size = pendingChars.size(); i < size; i++) {
                        CharItem item = pendingChars.get(i);
                        // Fraction characters are drawn at 28/44 of the base size, the same as
                        // their spans.
                        paint.setTextSize(item.smallFlag ? 28f * textSize / 44f : textSize);
                        item.glyph.draw(canvas, paint, item.text, x, baseline);
                    }
                    paint.setTextSize(textSize);
                }

                @Override
                protected void drawCursor(Canvas canvas, GradientDrawable drawable) {
                    if (animated) {
                        drawable.setCornerRadius(AndroidUtilities.dpf(1.5f));
                        // Scales the cursor's top and bottom around the baseline by colorScale, so
                        // it shrinks toward the baseline rather than its middle.
                        int baseline = getLayout().getLineBaseline(0);
                        Rect bounds = drawable.getBounds();
                        float baselineF = baseline;
                        int top = Math.round((bounds.top - baseline) * colorScale + baselineF);
                        int bottom = Math.round(baselineF + (bounds.bottom - baseline) * colorScale);
                        int left = bounds.left;
                        int width = bounds.width();
                        // While empty, the cursor slides right to stand before the right-aligned
                        // "0" hint, eased by emptyProgress.
                        if (emptyProgress > 0) {
                            float endLeft = getScrollX() + getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight()
                                    - getPaint().measureText("0") - width;
                            float startLeft = left;
                            left = Math.round(startLeft + (endLeft - startLeft) * emptyProgress);
                        }
                        drawable.setBounds(left, top, width + left, bottom);
                    }
                    super.drawCursor(canvas, drawable);
                }

                @Override
                protected void onSelectionChanged(int selStart, int selEnd) {
                    super.onSelectionChanged(selStart, selEnd);
                    // A selected range stops the character animation, so the selection is drawn
                    // over settled glyphs.
                    if (selStart != selEnd) {
                        cancelSpanAnimation();
                    }
                }

                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    // A touch finishes animations at once, so the tapped position matches the
                    // drawn text.
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        cancelSpanAnimation();
                        if (animated) {
                            emptyAnimator.force(length() == 0);
                        }
                    }
                    return super.onTouchEvent(event);
                }
            };
            ThemeColorHelper.setTextColorWith(editText, Theme.key_amountText, resourceProvider);
            ThemeColorHelper.setHintTextColorWith(editText, Theme.key_windowBackgroundWhiteBlackText, resourceProvider);
            editText.setHint("0");
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 44);
            editText.setTypeface(AndroidUtilities.getTypeface("fonts/gram.ttf"));
            editText.setIncludeFontPadding(false);
            editText.setSingleLine(true);
            editText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            editText.setBackground(null);
            editText.setPadding(AndroidUtilities.dp(3), 0, AndroidUtilities.dp(3), 0);
            editText.setMinWidth(AndroidUtilities.dp(24));
            editText.setHorizontallyScrolling(true);
            editText.setCursorWidth(animated ? 3 : 2);
            editText.setCursorSize(AndroidUtilities.dp(48));
            Theme.getColor(Theme.key_accent, resourceProvider);
            ThemeColorHelper.setCursorColorWith(editText, Theme.key_accent, resourceProvider);
            ThemeColorHelper.setCursorHandlesColorWith(editText, Theme.key_accent, resourceProvider);
            ThemeColorHelper.setHighlightColorSpecWith(editText, ThemeColorHelper.scaleSpec(Theme.key_accent, 0.3f), resourceProvider);
            editText.setAllowDrawCursor(true);
            // Digits plus both separators are accepted; the fragment's filter decides which
            // combinations stay.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            editText.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
            editText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);
            rowLayout.addView(editText, LayoutHelper.createLinear(
                    WRAP_CONTENT,
                    DIAMOND_SIZE_DP,
                    Gravity.CENTER_VERTICAL));

            // Currency label that animates text changes. Its measured width follows the drawable's
            // current animated width, and each width update requests a new layout.
            currencyView = new ThemedTextView(context, false, true, false, true, true) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // Measured with at most the screen width, then sized to the drawable's current
                    // width so the row reflows while the label animates.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(AndroidUtilities.displaySize.x, MeasureSpec.AT_MOST), heightMeasureSpec);
                    setMeasuredDimension(View.resolveSize((int) Math.ceil(getDrawable().getCurrentWidth()), widthMeasureSpec), getMeasuredHeight());
                }

                @Override
                public int getBaseline() {
                    // Baseline of vertically centered text. onLayout uses it to line the label up
                    // with the digits.
                    return Math.round((getHeight() - getDrawable().getTextHeight()) / 2f) - getPaint().getFontMetricsInt().ascent;
                }
            };
            currencyView.setAnimationProperties(0.35f, 0, 420, 3.5f, Interpolators.EASE_OUT);
            currencyView.setScaleProperty(0.20f);
            currencyView.setAllowCancel(true);
            currencyView.getDrawable().setOnWidthUpdatedListener(currencyView::requestLayout);
            if (animated) {
                currencyView.setTextColor(Theme.getColor(textColor, resourceProvider));
            } else {
                ThemeColorHelper.setLabelColorWith(
                        currencyView,
                        Theme.key_windowBackgroundWhiteBlackText,
                        resourceProvider
                );
            }
            currencyView.setTextSize(AndroidUtilities.dp(28));
            currencyView.setTypeface(AndroidUtilities.getTypeface("fonts/gram.ttf"));
            currencyView.setGravity(Gravity.LEFT);
            currencyView.getDrawable().setAllowShrink(false);
            currencyView.setText(LocaleController.getString(R.string.WalletCurrencyName), false);
            rowLayout.addView(currencyView, LayoutHelper.createLinear(
                    WRAP_CONTENT,
                    DIAMOND_SIZE_DP,
                    Gravity.CENTER_VERTICAL,
                    4, 0, 0, 0));

            // A tap anywhere on the row focuses the field and shows the keyboard.
            setOnClickListener(this::onFocusClick);
            editText.addTextChangedListener(new TextWatcher() {
                private boolean pendingSpace;

                private boolean suppressed;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // When the whole text is about to be deleted, remembers its left edge on
                    // screen so the removed glyphs fade out in place.
                    if (s.length() > 0 && count == s.length() && after == 0 && editText.getLayout() != null) {
                        leftOffset = editText.getLayout().getLineLeft(0) - editText.getScrollX();
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Marks the text becoming exactly "0" through typing. afterTextChanged then
                    // appends a separator so the user continues with decimals.
                    pendingSpace = count > 0 && TextUtils.equals(s, "0");
                    // The diamond bounces only for user edits, not setAmountText or the separator
                    // appended here. The flag is true when text was added at least as long as what
                    // was removed.
                    if (!settingText && !suppressed && (before != 0 || count != 0)) {
                        diamondView.bounce(count > 0 && count >= before);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // A typed leading zero is followed by a decimal separator.
                    if (pendingSpace) {
                        pendingSpace = false;
                        suppressed = true;
                        try {
                            s.append('.');
                        } finally {
                            suppressed = false;
                        }
                        editText.setSelection(s.length());
                        return;
                    }
                    // diffText runs for every other change. After the separator is appended it
                    // runs on the nested change, because the separator check no longer applies.
                    diffText(s);
                }
            });
        }

        @Override
        public void addColorKeys(HashSet keys) {
            ColorKeysCollector.collect(this, keys);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The row is measured at its natural width, then scaled down around its center to fit.
            // For example, a 450px row in 300px gets scale 0.667; it never scales up.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            rowLayout.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
            float scale = Math.min(1f,
                    getMeasuredWidth() / (float) Math.max(1, rowLayout.getMeasuredWidth()));
            rowLayout.setPivotX(rowLayout.getMeasuredWidth() / 2f);
            rowLayout.setPivotY(rowLayout.getMeasuredHeight() / 2f);
            rowLayout.setScaleX(scale);
            rowLayout.setScaleY(scale);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // Digits set the baseline. The left symbol and the currency label are shifted with
            // translationY to sit on it.
            int baseline = editText.getTop() + editText.getBaseline();
            if (currencySymbolView.getVisibility() == View.VISIBLE) {
                currencySymbolView.setTranslationY(baseline
                        - diamondContainer.getTop()
                        - currencySymbolView.getTop()
                        - currencySymbolView.getBaseline());
            }
            currencyView.setTranslationY(baseline - currencyView.getTop() - currencyView.getBaseline());
        }

        @Override
        protected void onDetachedFromWindow() {
            // On detach, character and collapse animations are ended in their final states, so
            // nothing animates off screen.
            cancelSpanAnimation();
            animateCollapse(false);
            super.onDetachedFromWindow();
        }

        private void onFocusClick(View v) {
            editText.requestFocus();
            AndroidUtilities.showKeyboard(editText);
        }

        // Rebuilds the per-character spans, keeping glyphs of the unchanged prefix and suffix.
        private void diffText(Editable editable) {
            // Finds the longest common prefix and suffix with the old text. Old "125" and new
            // "1235" give prefix 2 and suffix 1, so removed = 0 and added = 1.
            String newText = editable.toString();
            int prefix = 0;
            while (prefix < Math.min(newText.length(), previousText.length())
                    && newText.charAt(prefix) == previousText.charAt(prefix)) {
                prefix++;
            }
            int suffix = 0;
            while (suffix < Math.min(newText.length(), previousText.length()) - prefix
                    && newText.charAt(newText.length() - suffix - 1)
                    == previousText.charAt(previousText.length() - suffix - 1)) {
                suffix++;
            }
            int removed = previousText.length() - prefix - suffix;
            int added = newText.length() - prefix - suffix;
            ArrayList<AnimatedCharSpan> before = new ArrayList<>(charSpans);
            // On the very first character, when it is "0", that glyph starts fully visible so it
            // does not animate in.
            AnimatedGlyph zeroAppear = before.isEmpty() && previousText.isEmpty() && newText.startsWith("0")
                    ? new AnimatedGlyph(0f, 1f, 1f, 0f) : null;
            ArrayList<AnimatedGlyph> beforeGlyphs = new ArrayList<>();
            ArrayList<AnimatedGlyph> beforeSeps = new ArrayList<>();
            ArrayList<String> removedSeps = new ArrayList<>();
            ArrayList<Integer> beforeWidths = new ArrayList<>();
            float beforeWidth = 0f;
            // Snapshots are taken before the old spans are removed, so kept characters start from
            // where they were actually drawn, even in the middle of an animation.
            for (AnimatedCharSpan span : before) {
                beforeGlyphs.add(span.currentGlyph.snapshot());
                beforeWidths.add(span.computeWidth());
                beforeWidth += span.computeWidth();
                if (span.nextGlyph != null) {
                    beforeSeps.add(span.nextGlyph.snapshot());
                    removedSeps.add(span.suffix);
                }
            }
            if (spanAnimator != null) {
                spanAnimator.cancel();
                spanAnimator = null;
            }
            AnimatedCharSpan[] old = editable.getSpans(0, editable.length(), AnimatedCharSpan.class);
            for (AnimatedCharSpan span : old) {
                editable.removeSpan(span);
            }
            charSpans.clear();
            pendingChars.clear();
            // whole is the count of integer digits. Grouping puts (whole - 1) / 3 separators, so 7
            // digits get 2.
            int dot = Math.max(newText.indexOf('.'), newText.indexOf(','));
            int whole = dot < 0 ? newText.length() : dot;
            int groups = thousandsSep.isEmpty()
                    ? 0 : Math.max(0, (whole - 1) / 3);
            textX = 0f;
            // Animates only while attached and with a collapsed selection; otherwise everything is
            // placed at its final state.
            boolean animate = isAttachedToWindow() && editText.getSelectionStart() == editText.getSelectionEnd();
            boolean[] beforeUsed = new boolean[before.size()];
            boolean[] separatorUsed = new boolean[beforeSeps.size()];
            int seps = 0;
            int newWidth = 0;
            for (int i = 0; i < newText.length(); i++) {
                // Maps a new index to its old index: the prefix keeps its index, the suffix shifts
                // by removed - added, and inserted characters get -1. In the example above, index
                // 3 maps to old index 2.
                int beforeIndex = i < prefix ? i : (i >= prefix + added ? i - added + removed : -1);
                boolean kept = beforeIndex >= 0 && beforeIndex < before.size();
                if (kept) {
                    beforeUsed[beforeIndex] = true;
                }
                // A thousands separator is drawn before character i when 0 < i < whole and (whole
                // - i) is divisible by 3. For "1234567" that is before i = 1 and i = 4.
                boolean separator = !thousandsSep.isEmpty() && i > 0 && i < whole && (whole - i) % 3 == 0;
                String display = i == dot ? decimalSep : String.valueOf(newText.charAt(i));
                AnimatedCharSpan span = new AnimatedCharSpan(display, separator, dot >= 0 && i >= dot);
                // The span's width includes the separator drawn before it, so the digit is placed
                // that far to the right.
                float pairWidth = separator ? editText.getPaint().measureText(thousandsSep) : 0f;
                span.targetWidth = (int) Math.ceil(span.measureWidth(editText.getPaint()));
                span.baseWidth = kept ? beforeWidths.get(beforeIndex) : 0;
                if (i == 0 && zeroAppear != null) {
                    span.baseWidth = span.targetWidth;
                }
                if (animated && i == 0 && previousText.isEmpty() && before.isEmpty()) {
                    span.baseWidth = (int) Math.ceil(editText.getPaint().measureText("0"));
                }
                newWidth += span.baseWidth;
                AnimatedGlyph prevGlyph = kept
                        ? beforeGlyphs.get(beforeIndex)
                        : i == 0 ? zeroAppear : null;
                // A kept character slides from its snapshot position; a new one appears at its
                // target. The separator glyph sits at the span's left edge.
                span.currentGlyph = new AnimatedGlyph(prevGlyph, textX + pairWidth);
                if (separator) {
                    // Separators are matched from the right, so existing groups keep their glyphs
                    // when digits are added on the left.
                    int sepIndex = beforeSeps.size() - groups + seps;
                    seps++;
                    if (sepIndex >= 0) {
                        separatorUsed[sepIndex] = true;
                    }
                    AnimatedGlyph prevSeparator = sepIndex >= 0 ? beforeSeps.get(sepIndex) : null;
                    span.nextGlyph = new AnimatedGlyph(prevSeparator, textX);
                }
                charSpans.add(span);
                textX += span.targetWidth;
                editable.setSpan(span, i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // If the text got narrower, the lost width is added to the span at the change point,
            // so the total width shrinks over the animation instead of jumping. For example, 300px
            // before and 240px now add 60px.
            if (!charSpans.isEmpty()) {
                AnimatedCharSpan anchor = charSpans.get(Math.min(prefix, charSpans.size() - 1));
                anchor.baseWidth = anchor.baseWidth + Math.max(0, Math.round(beforeWidth) - newWidth);
            }
            if (animate) {
                for (int i = 0; i < before.size(); i++) {
                    if (!beforeUsed[i]) {
                        // Deleting a lone "0" to empty gives it no fade-out, because the "0" hint
                        // takes its place.
                        if (newText.isEmpty() && i == 0 && before.get(i).text.equals("0")) {
                            continue;
                        }
                        pendingChars.add(new CharItem(before.get(i).text, before.get(i).small, beforeGlyphs.get(i)));
                    }
                }
                for (int i = 0; i < beforeSeps.size(); i++) {
                    if (!separatorUsed[i]) {
                        pendingChars.add(new CharItem(removedSeps.get(i), false, beforeSeps.get(i)));
                    }
                }
                if (newText.isEmpty() && !before.isEmpty()) {
                    lastWidth = beforeWidth;
                }
            }
            // Restarts the 320 ms timeline from 0, with a linear animator; easing is applied in
            // getIntroInterpolated.
            previousText = newText;
            introProgress = animate ? 0f : 1f;
            if (animate) {
                spanAnimator = ValueAnimator.ofFloat(0f, 1f);
                spanAnimator.setDuration(320);
                spanAnimator.setInterpolator(new LinearInterpolator());
                spanAnimator.addUpdateListener(this::onSpanFrame);
                spanAnimator.start();
            }
            updateSpans();
        }

        private void updateSpans() {
            Editable editable = editText.getText();
            if (animated) {
                // The "0" hint is shown only when empty, and it is cleared while typing so it does
                // not affect measurement.
                String hint = editable.length() == 0 ? "0" : null;
                if (!TextUtils.equals(editText.getHint(), hint)) {
                    editText.setHint(hint);
                }
            }
            float offset = 0f;
            // Each span records its x within the text, and re-setting it makes the layout ask for
            // its current animated width.
            for (int i = 0; i < charSpans.size(); i++) {
                AnimatedCharSpan span = charSpans.get(i);
                span.xOffset = offset;
                offset += span.computeWidth();
                if (editable.getSpanStart(span) >= 0) {
                    editable.setSpan(span, editable.getSpanStart(span), editable.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            // While emptying with animation, the minimum width eases from the old text width to
            // the hint width, so the field narrows smoothly.
            if (editable.length() == 0 && introProgress < 1f) {
                float hintWidth = editText.getPaint().measureText("0");
                editText.setMinWidth(Math.max(
                        AndroidUtilities.dp(24),
                        Math.round(lastWidth + (hintWidth - lastWidth) * getIntroInterpolated())
                                + editText.getPaddingLeft() + editText.getPaddingRight()));
            } else {
                editText.setMinWidth(animated && editable.length() > 0
                        ? editText.getPaddingLeft() + editText.getPaddingRight() + AndroidUtilities.dp(3)
                        : AndroidUtilities.dp(24));
            }
            editText.requestLayout();
            editText.invalidate();
        }

        private void cancelSpanAnimation() {
            // Ends the animation at full progress and re-applies spans, so characters snap to
            // their final places.
            if (spanAnimator != null) {
                spanAnimator.cancel();
                spanAnimator = null;
                introProgress = 1f;
                updateSpans();
            }
        }

        private float getIntroInterpolated() {
            return INTERPOLATOR.getInterpolation(introProgress);
        }

        private void onSpanFrame(ValueAnimator animator) {
            introProgress = (Float) animator.getAnimatedValue();
            updateSpans();
        }

        public void applyIntroProgress(float progress, float labelProgress, boolean show) {
            // At progress 0 the diamond sits at the view's center and travels to its slot with an
            // upward arc of up to 36dp, peaking halfway. Text and label slide in from center with
            // labelProgress.
            float reverse = 1f - progress;
            float center = getWidth() / 2f - rowLayout.getLeft();
            diamondContainer.setTranslationX((center - diamondContainer.getLeft()
                    - diamondView.getLeft() - diamondView.getWidth() / 2f) * reverse);
            diamondContainer.setTranslationY((getHeight() / 2f - rowLayout.getTop()
                    - diamondContainer.getTop() - diamondView.getTop() - diamondView.getHeight() / 2f) * reverse
                    - (float) AndroidUtilities.dp(36) * (float) Math.sin(progress * Math.PI));

            View end = currencyView.getVisibility() == View.GONE ? editText : currencyView;
            float dx = (center - (editText.getLeft() + end.getRight()) / 2f) * (1f - labelProgress);
            editText.setTranslationX(dx);
            currencyView.setTranslationX(dx);
            editText.setAlpha(labelProgress);
            currencyView.setAlpha(labelProgress);
            // The diamond is interactive only after the intro finishes and while not in fiat mode.
            diamondView.setEnabled(show && !fiatMode);
            diamondView.setIntroProgress(progress);
        }

        @Override
        public void updateColors() {
            try {
                if (editText == null) {
                    return;
                }
                // Cursor, handles and the animated label follow the current accent, fiat or TON,
                // whenever theme colors change.
                int color = Theme.getColor(textColor, resourceProvider);
                editText.setCursorColor(color);
                editText.setHandlesColor(color);
                if (animated && currencyView != null) {
                    currencyView.setTextColor(color, false);
                }
            } catch (Exception e) {
                FileLog.e(e);
            }
        }

        public void bindCurrency(WalletController controller, boolean fiatMode) {
            // Changes animate only after the first bind and while the view is on screen.
            boolean animateSwap = hasBeenShown && isAttachedToWindow() && isShown();
            if (animated) {
                textColor = fiatMode ? Theme.key_fiatAccent : Theme.key_accent;
                int color = Theme.getColor(textColor, resourceProvider);
                ThemeColorHelper.setTextColorWith(
                        currencySymbolView,
                        fiatMode ? Theme.key_fiatAccent : Theme.key_accent,
                        resourceProvider
                );
                currencyView.setTextColor(color, animateSwap);
                ThemeColorHelper.setCursorColorWith(
                        editText,
                        textColor,
                        resourceProvider
                );
                ThemeColorHelper.setCursorHandlesColorWith(
                        editText,
                        textColor,
                        resourceProvider
                );
                ThemeColorHelper.setHighlightColorSpecWith(
                        editText,
                        ThemeColorHelper.scaleSpec(fiatMode ? Theme.key_fiatAccent : Theme.key_accent, 0.3f),
                        resourceProvider
                );
            }
            TL_wallet.currencyRate rate = controller.rates.getCurrentRate();
            String value = controller.rates.getCurrency();
            boolean usd = TextUtils.equals(value, "USD");
            // Symbol choice: the rate's symbol, else "$" for USD, else the currency code. It goes
            // on the left when the rate says so; without a rate it goes left only for USD.
            String symbol = rate == null || TextUtils.isEmpty(rate.symbol)
                    ? (usd ? "$" : value)
                    : rate.symbol;
            boolean left = fiatMode && (rate == null ? usd : rate.symbolLeft);
            boolean spaceBetween = rate != null && rate.spaceBetween;
            // The slot re-collapses only when the mode, the symbol side or the left symbol text
            // changed.
            boolean changed = this.fiatMode != fiatMode || symbolLeft != left
                    || (left && !TextUtils.equals(currencySymbolView.getText(), symbol));
            if (left) {
                currencySymbolView.setText(symbol);
                currencySymbolView.getLayoutParams().width = (int) Math.ceil(currencySymbolView.getPaint().measureText(symbol));
                currencySymbolView.requestLayout();
            }
            this.fiatMode = fiatMode;
            this.symbolLeft = left;
            collapsedWidthPx = fiatMode
                    ? (left ? (int) Math.ceil(currencySymbolView.getPaint().measureText(symbol))
                        + (spaceBetween ? AndroidUtilities.dp(8) : 0) : 0)
                    : AndroidUtilities.dp(COLLAPSED_WIDTH_DP);
            if (changed || !hasBeenShown) {
                animateCollapse(animateSwap && changed);
            }
            hasBeenShown = true;
            // Label text: the TON name in TON mode, the currency code when the symbol is on the
            // left, otherwise the symbol itself.
            currencyView.setText(fiatMode ? (left ? value : symbol) : LocaleController.getString(R.string.WalletCurrencyName), animateSwap);
            LinearLayout.LayoutParams label = (LinearLayout.LayoutParams) currencyView.getLayoutParams();
            // No gap before a right-side symbol unless the rate asks for a space.
            label.leftMargin = fiatMode && !left && !spaceBetween ? 0 : AndroidUtilities.dp(4);
            currencyView.setLayoutParams(label);
            String rateThousandsSep;
            // Fiat uses the rate's separators; a missing thousands separator turns grouping off.
            // TON and fiat without a rate use "," and ".".
            if (fiatMode && rate != null) {
                rateThousandsSep = rate.thousandsSeparator;
                if (rateThousandsSep == null) {
                    rateThousandsSep = "";
                }
            } else {
                rateThousandsSep = ",";
            }
            String rateDecimalSep = fiatMode && rate != null && !TextUtils.isEmpty(rate.decimalSeparator)
                    ? rate.decimalSeparator : ".";
            boolean separatorChanged = !TextUtils.equals(thousandsSep, rateThousandsSep)
                    || !TextUtils.equals(decimalSep, rateDecimalSep);
            // New separators rebuild the spans at once. The second cancel stops the animation that
            // diffText just started, so the text changes without moving.
            if (separatorChanged) {
                cancelSpanAnimation();
                thousandsSep = rateThousandsSep;
                decimalSep = rateDecimalSep;
                diffText(editText.getText());
                cancelSpanAnimation();
            }
        }

        private void animateCollapse(boolean animated) {
            // Any running collapse and both wobbles stop first. Listeners are removed so the old
            // end action cannot override the new state.
            if (collapseAnimator != null) {
                collapseAnimator.removeAllListeners();
                collapseAnimator.cancel();
                collapseAnimator = null;
            }
            if (diamondSpring != null) {
                diamondSpring.cancel();
            }
            if (prefixSpring != null) {
                prefixSpring.cancel();
            }
            // Without animation the final alphas, visibility and slot width apply at once.
            if (!animated) {
                applyCollapsedState();
                return;
            }
            int startWidth = diamondContainer.getLayoutParams().width;
            float startDiamond = diamondView.getAlpha();
            float startSymbol = currencySymbolView.getAlpha();
            float endDiamond = fiatMode ? 0f : 1f;
            float endSymbol = symbolLeft ? 1f : 0f;
            // Views that are fading in or out must be visible for the animation.
            if (startDiamond > 0 || endDiamond > 0) {
                diamondView.setVisibility(View.VISIBLE);
            }
            if (startSymbol > 0 || endSymbol > 0) {
                currencySymbolView.setVisibility(View.VISIBLE);
            }
            diamondView.setEnabled(!fiatMode);
            // The diamond and the left symbol wobble in opposite directions depending on which one
            // is arriving.
            prefixSpring = createWobble(fiatMode ? 24f : -24f);
            diamondSpring = createViewWobble(currencySymbolView, fiatMode ? 18f : -18f);
            collapseAnimator = ValueAnimator.ofFloat(0f, 1f);
            collapseAnimator.setDuration(320);
            collapseAnimator.setInterpolator(new LinearInterpolator());
            collapseAnimator.addUpdateListener(animation ->
                    onCollapseFrame(startDiamond, endDiamond, startSymbol, endSymbol, startWidth, animation));
            // When the animation ends, whichever of the diamond and symbol is faded out becomes
            // INVISIBLE.
            collapseAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    collapseAnimator = null;
                    diamondView.setVisibility(fiatMode ? View.INVISIBLE : View.VISIBLE);
                    currencySymbolView.setVisibility(!symbolLeft ? View.INVISIBLE : View.VISIBLE);
                }
            });
            collapseAnimator.start();
        }

        private void applyCollapsedState() {
            // Final state: the diamond shows only in TON mode and the symbol only when it is on
            // the left; the wobble is reset to rest.
            diamondView.setAlpha(fiatMode ? 0f : 1f);
            currencySymbolView.setAlpha(!symbolLeft ? 0f : 1f);
            diamondView.setConversionWobble(0f);
            currencySymbolView.setRotation(0f);
            diamondView.setEnabled(!fiatMode);
            diamondView.setVisibility(fiatMode ? View.INVISIBLE : View.VISIBLE);
            currencySymbolView.setVisibility(!symbolLeft ? View.INVISIBLE : View.VISIBLE);
            diamondContainer.getLayoutParams().width = collapsedWidthPx;
            diamondContainer.requestLayout();
        }

        private void onCollapseFrame(float startDiamond, float endDiamond, float startSymbol,
                                     float endSymbol, int startWidth, ValueAnimator animation) {
            // The slot width follows the eased full 320 ms. The alphas use the faster fade.
            float progress = (Float) animation.getAnimatedValue();
            Interpolators interpolator = Interpolators.EASE_OUT;
            float curve = interpolator.getInterpolation(progress);
            // Fades finish within the first 120 ms of the 320 ms animation.
            float fade = interpolator.getInterpolation(Math.min(1f, progress * 320f / 120f));
            diamondView.setAlpha(startDiamond + (endDiamond - startDiamond) * fade);
            currencySymbolView.setAlpha(startSymbol + (endSymbol - startSymbol) * fade);
            diamondContainer.getLayoutParams().width = Math.round(startWidth + (collapsedWidthPx - startWidth) * curve);
            diamondContainer.requestLayout();
        }

        private SpringAnimation createWobble(float amplitude) {
            // A hidden diamond starts already tilted by the amplitude. The spring then swings it
            // back to 0 with a start velocity of -10 times the amplitude, damping 0.3.
            if (diamondView.getAlpha() < 0.01f) {
                diamondView.setConversionWobble(amplitude);
            }
            SpringAnimation spring = new SpringAnimation(new FloatValueHolder(diamondView.getConversionWobble()));
            spring.setSpring(new SpringForce(0f).setDampingRatio(0.3f).setStiffness(180f));
            spring.setMinimumVisibleChange(0.1f);
            spring.setStartVelocity(-amplitude * 10f);
            spring.addUpdateListener(this::onDiamondWobble);
            spring.start();
            return spring;
        }

        private SpringAnimation createViewWobble(View view, float amplitude) {
            // Rotates the symbol around its top center. A hidden symbol starts tilted, like the
            // diamond.
            view.setPivotX(view.getLayoutParams().width / 2f);
            view.setPivotY(0f);
            if (view.getAlpha() < 0.01f) {
                view.setRotation(amplitude);
            }
            SpringAnimation spring = new SpringAnimation(view, DynamicAnimation.ROTATION);
            spring.setSpring(new SpringForce(0f).setDampingRatio(0.3f).setStiffness(180f));
            spring.setStartVelocity(-amplitude * 10f);
            spring.start();
            return spring;
        }

        private void onDiamondWobble(DynamicAnimation animation, float value, float velocity) {
            diamondView.setConversionWobble(value);
        }

        public void setAmountText(String text) {
            // The flag is cleared in finally, so an exception in setText cannot leave the diamond
            // bounces switched off.
            settingText = true;
            try {
                editText.setText(text);
            } finally {
                settingText = false;
            }
        }

        public void setScaleProperty(float value) {
            // The value is clamped to 0..1 and stored inverted. For example, 0.25 makes glyphs
            // grow from 0.75.
            scaleFactor = 1f - Math.max(0, Math.min(1, value));
        }

        public ThemedTextView getCurrencyView() {
            return currencyView;
        }

        public RotatingLoaderView getDiamondView() {
            return diamondView;
        }

        public EditTextBoldCursor getEditText() {
            return editText;
        }

        /**
         * Replaces one character. Its width eases from baseWidth to targetWidth, and its glyphs
         * are drawn at their own animated x, measured from the text's start.
         */
        private class AnimatedCharSpan extends ReplacementSpan {
            private final String text;
            private final String suffix;
            private final boolean small;
            private final boolean hasSeparator;
            private AnimatedGlyph currentGlyph;
            private AnimatedGlyph nextGlyph;
            private int baseWidth;
            private int targetWidth;
            private float xOffset;

            AnimatedCharSpan(String text, boolean separator, boolean small) {
                this.text = text;
                this.suffix = separator ? thousandsSep : "";
                this.hasSeparator = separator;
                this.small = small;
            }

            private int computeWidth() {
                // Eases from the old width to the new one with the shared intro curve. At progress
                // 1 it equals targetWidth.
                return Math.round(baseWidth + (targetWidth - baseWidth) * getIntroInterpolated());
            }

            private float measureWidth(Paint paint) {
                // Measures the character plus its separator, at 28/44 size for fraction
                // characters, and restores the paint size.
                float size = paint.getTextSize();
                if (small) {
                    paint.setTextSize(28f * size / 44f);
                }
                float width = paint.measureText(text) + paint.measureText(suffix);
                paint.setTextSize(size);
                return width;
            }

            @Override
            public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
                if (fm != null) {
                    paint.getFontMetricsInt(fm);
                }
                // Reports the animated width, so the line reflows on every frame of the animation.
                return computeWidth();
            }

            @Override
            public void draw(Canvas canvas, CharSequence text, int start, int end,
                             float x, int top, int y, int bottom, Paint paint) {
                float size = paint.getTextSize();
                if (small) {
                    paint.setTextSize(28f * size / 44f);
                }
                // Subtracting xOffset gives the text's start, so each glyph's own x places it
                // rather than the span's slot.
                float left = x - xOffset;
                if (nextGlyph != null) {
                    nextGlyph.draw(canvas, paint, suffix, left, y);
                }
                currentGlyph.draw(canvas, paint, this.text, left, y);
                paint.setTextSize(size);
            }
        }

        /**
         * One glyph's animation from a start state to its target: x slides with the intro curve,
         * while alpha, scale and vertical offset follow time since startTime over 320 ms. With the
         * flag set it animates toward fading out.
         */
        private class AnimatedGlyph {
            private final float startX;
            private final float targetX;
            private final boolean appearing;
            private final float startAlpha;
            private final float startScale;
            private final float startOffsetY;
            private final long startTime;

            AnimatedGlyph(AnimatedGlyph source, float targetX) {
                this(source, targetX, false);
            }

            /**
             * New glyphs start transparent, at scaleFactor and 4.4dp above the baseline. A source
             * passes on its start values, or with the flag its values blended by elapsed progress.
             */
            AnimatedGlyph(AnimatedGlyph source, float targetX, boolean appearing) {
                this.appearing = appearing;
                this.targetX = targetX;
                this.startX = source != null ? source.startX : targetX;
                this.startTime = source != null && !appearing ? source.startTime : SystemClock.uptimeMillis();
                float elapsed = source != null && appearing ? source.currentProgress() : 0f;
                this.startAlpha = source == null ? 0f : source.startAlpha + (1f - source.startAlpha) * elapsed;
                this.startScale = source == null ? scaleFactor : source.startScale + (1f - source.startScale) * elapsed;
                this.startOffsetY = source == null ? -AndroidUtilities.dpf(44) * 0.1f : source.startOffsetY * (1f - elapsed);
            }

            /**
             * Builds a glyph already in a fixed state at x with no slide. diffText uses it for the
             * first "0" and snapshot uses it for settled glyphs.
             */
            private AnimatedGlyph(float x, float startAlpha, float startScale, float startOffsetY) {
                this.appearing = false;
                this.targetX = x;
                this.startX = x;
                this.startAlpha = startAlpha;
                this.startScale = startScale;
                this.startOffsetY = startOffsetY;
                this.startTime = SystemClock.uptimeMillis();
            }

            /**
             * Copies another glyph's timing and start values at a new fixed x.
             */
            private AnimatedGlyph(float x, AnimatedGlyph source) {
                this.appearing = source.appearing;
                this.targetX = x;
                this.startX = x;
                this.startAlpha = source.startAlpha;
                this.startScale = source.startScale;
                this.startOffsetY = source.startOffsetY;
                this.startTime = source.startTime;
            }

            private float currentProgress() {
                // Time-based progress, independent of introProgress except that a finished
                // animation counts as complete.
                if (introProgress >= 1f) {
                    return 1f;
                }
                float completed = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / 320f);
                return INTERPOLATOR.getInterpolation(completed);
            }

            private float currentX() {
                return startX + (targetX - startX) * getIntroInterpolated();
            }

            AnimatedGlyph snapshot() {
                // Freezes a glyph at its current x. A settled glyph becomes fully visible; a
                // moving one keeps its start values and start time.
                if (introProgress >= 1f) {
                    return new AnimatedGlyph(currentX(), 1f, 1f, 0f);
                }
                return new AnimatedGlyph(currentX(), this);
            }

            void draw(Canvas canvas, Paint paint, String text, float offsetX, int baseline) {
                // The glyph ends at alpha 1, scale 1 and the baseline, or with the flag set at
                // alpha 0, scaleFactor and 4.4dp below. Nothing is drawn at zero alpha.
                float progress = currentProgress();
                float alpha = startAlpha + ((appearing ? 0f : 1f) - startAlpha) * progress;
                if (alpha <= 0) {
                    return;
                }
                int oldAlpha = paint.getAlpha();
                float width = paint.measureText(text);
                canvas.save();
                canvas.translate(offsetX + currentX(), baseline + startOffsetY + ((appearing ? AndroidUtilities.dpf(44) * 0.1f : 0f) - startOffsetY) * progress);
                float scale = startScale + ((appearing ? scaleFactor : 1f) - startScale) * progress;
                // Scales around the glyph's horizontal center and the middle between ascent and
                // descent.
                canvas.scale(scale, scale, width / 2f, (paint.ascent() + paint.descent()) / 2f);
                paint.setAlpha(Math.round(oldAlpha * alpha));
                canvas.drawText(text, 0, 0, paint);
                paint.setAlpha(oldAlpha);
                canvas.restore();
            }
        }

        private class CharItem {
            final String text;
            final boolean smallFlag;
            final AnimatedGlyph glyph;

            /**
             * Wraps a removed character with a fading-out glyph that starts from its snapshot
             * position and stays there.
             */
            CharItem(String text, boolean smallFlag, AnimatedGlyph previous) {
                this.text = text;
                this.smallFlag = smallFlag;
                this.glyph = new AnimatedGlyph(previous, previous.startX, true);
            }
        }
    }
}
