/*
 * Shows a full-screen transparent dialog in which a wallet card flies out of the card slot of a
 * CardEjectView and settles centered, with a balance line above it and a role-dependent action
 * button below. show() asks BlurCapture for a blurred screenshot; onBlurReady stores it, posts
 * startOpening, and that waits for cardView.whenReady before animateTo(1f) runs. One progress
 * value in 0..1 drives everything through applyFrame: the card's rotation, scale, pivot and
 * translation, the eject view, the blur fade and the fading UI. dismiss() animates progress back
 * to 0, and finishDismiss then tears down and runs any action the button queued.
 */
package org.telegram.ui.Wallet;

import androidx.core.graphics.Insets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;


import java.math.BigDecimal;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.telegram.messenger.Utilities;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.R;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.LocaleController;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BlurCapture;
import org.telegram.ui.Components.QuoteSpan;
import org.telegram.ui.Components.Interpolators;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.ScaleStateListAnimator;
import org.telegram.ui.Components.CardEjectView;
import org.telegram.ui.ProfileActivity;
import org.telegram.ui.Stories.recorder.ActionButton;
import org.telegram.ui.Stories.recorder.TextMeasureUtils;
import org.telegram.ui.EdgeFadeDrawer;




public class CardPreviewDialog extends Dialog {

    private final BaseFragment fragment;
    private final CardEjectView ejectView;
    private final TL_wallet.card card;

    /**
     * At most one of these three flags is true: isSelf when the user is the logged-in account,
     * canSendToAddress for another user when card transfers are enabled in app config, and
     * isStranger for any other user. All three are false when user is null.
     */
    private final boolean isSelf;
    private final boolean canSendToAddress;
    private final boolean isStranger;

    /**
     * Card bounds reported by ejectView. applyFrame subtracts windowLocation from them, so they
     * are used as on-screen coordinates.
     */
    private final RectF sourceRect = new RectF();
    private final FrameLayout root;
    private final View dimView;
    private final WalletCardView cardView;
    private final WalletCardStickerView actionsView;
    private final ProfileActivity.ButtonFrame actionButton;
    private final TextView balanceLabel;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF bitmapRect = new RectF();
    private Bitmap blurBitmap;
    private final GlassBackdrop backdrop = new GlassBackdrop();
    private final GlassBackdrop.Renderer backdropController;

    /**
     * Master animation value: 0 means hidden and 1 means fully open. Only updateProgress writes it
     * while an animator runs.
     */
    private float progress;
    private ValueAnimator progressAnimator;
    /**
     * Set on the first animateTo(1f), so any later request to open again is ignored.
     */
    private boolean fullyOpened;
    /**
     * True while animating toward 1, which makes applyFrame scale the card with the overshooting
     * spring; closing uses the plain eased curve.
     */
    private boolean ejectMode;
    /**
     * dismissing is set when dismiss() starts and dismissed once finishDismiss has run. Together
     * they stop late blur, open and click callbacks from acting on a closing dialog.
     */
    private boolean dismissing;
    private boolean dismissed;
    private Insets windowInsets = Insets.NONE;
    private final EdgeFadeDrawer shadowDrawer = new EdgeFadeDrawer();
    private final RectF shadowRect = new RectF();
    /**
     * Y coordinate in root below which drawChild draws a 28dp shadow band over the card; it is 0
     * when fully open, which turns that path off.
     */
    private float sheetOffset;
    private final RectF clipRect = new RectF();
    /**
     * Work queued by the action button; it runs only after the dialog has been torn down.
     */
    private Runnable pendingAction;

    private float tiltProgress;
    private ValueAnimator tiltAnimator;

    /**
     * Screen position of root, filled in onLayout and used to turn sourceRect into root
     * coordinates.
     */
    private final int[] windowLocation = new int[2];

    public CardPreviewDialog(BaseFragment fragment, CardEjectView ejectView, TLRPC.User user, TL_wallet.card card) {
        super(fragment.getParentActivity(), R.style.TransparentDialog);

        this.fragment = fragment;
        this.ejectView = ejectView;
        this.card = card;

        // Example: with a null user the label is hidden and the button is GONE, because
        // hasAnyRole() is then false.
        isSelf = user != null && user.id == UserConfig.getInstance(fragment.getCurrentAccount()).getClientUserId();
        canSendToAddress = user != null && !isSelf && MessagesController.getInstance(fragment.getCurrentAccount()).appConfig.cardTransfers.isEnabled();
        isStranger = user != null && !isSelf && !canSendToAddress;

        // Read once here, so later movement of the source card is not followed.
        ejectView.getCardBounds(sourceRect);

        AndroidUtilities.prepareDialogWindow(getWindow());

        root = new FrameLayout(getContext()) {
            @Override
            protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
                // The shadow path runs only while the card is still near its source slot, that is
                // while sheetOffset > 0. Mapping through the view matrix gives the card's
                // transformed bounds in parent coordinates, widened by 4dp on each side.
                if (child == cardView && sheetOffset > 0) {
                    clipRect.set(0, 0, cardView.getWidth(), cardView.getHeight());
                    cardView.getMatrix().mapRect(clipRect);
                    clipRect.offset(cardView.getLeft(), cardView.getTop());
                    clipRect.inset(-AndroidUtilities.dp(4), -AndroidUtilities.dp(4));

                    final float shadowHeight = AndroidUtilities.dp(28);
                    // intersect() also trims clipRect to root's visible area; if nothing is
                    // visible, the plain draw below is used. The card is drawn into a saved layer,
                    // and the drawer's paint is then laid over the part above sheetOffset and over
                    // a 28dp band below it before the layer is composited.
                    if (clipRect.top < sheetOffset + shadowHeight && clipRect.intersect(0, 0, getWidth(), getHeight())) {
                        int saved = canvas.saveLayer(clipRect, null);
                        boolean rv = super.drawChild(canvas, child, drawingTime);
                        shadowRect.set(clipRect.left, clipRect.top, clipRect.right, Math.min(clipRect.bottom, sheetOffset));
                        if (shadowRect.height() > 0) {
                            canvas.drawRect(shadowRect, shadowDrawer.getPaint(1, 1f));
                        }
                        shadowRect.set(clipRect.left, sheetOffset, clipRect.right, sheetOffset + shadowHeight);
                        shadowDrawer.draw(canvas, shadowRect, 1, 1f);
                        canvas.restoreToCount(saved);
                        return rv;
                    }
                }
                return super.drawChild(canvas, child, drawingTime);
            }

            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                getLocationOnScreen(windowLocation);
                // Horizontal center of the area left between the left and right insets.
                int cx = windowInsets.left + (getWidth() - windowInsets.left - windowInsets.right) / 2;
                // The button is 60dp tall and sits 16dp above the bottom inset. Example: height
                // 2000, bottom inset 50 and 60dp = 180px with 16dp = 48px give btnH 228 and btnT
                // 1722. With no role only the 16dp margin is reserved.
                int btnH = AndroidUtilities.dp(16) + (hasAnyRole() ? actionButton.getMeasuredHeight() : 0);
                int btnT = getHeight() - windowInsets.bottom - btnH;

                // Splitting the width as w/2 on the left and (w+1)/2 on the right keeps odd widths
                // exact: w = 101 gives 50 + 51.
                actionButton.layout(cx - actionButton.getMeasuredWidth() / 2, btnT, cx + (actionButton.getMeasuredWidth() + 1) / 2, btnT + actionButton.getMeasuredHeight());

                int labelT = computeInsetTop() + AndroidUtilities.dp(36);
                balanceLabel.layout(cx - balanceLabel.getMeasuredWidth() / 2, labelT, cx + (balanceLabel.getMeasuredWidth() + 1) / 2, labelT + balanceLabel.getMeasuredHeight());

                // Called again because the label has just moved, and the sampled blur pixel under
                // its center may change.
                updateTextColor();

                // top0 is the highest allowed top (below the label), top1 is the top that leaves a
                // 24dp gap above the button, and top2 centers the card in the screen clamped
                // between the two. Example: height 2000, card 600, top0 300, btnT 1800 and gap
                // 72px give top1 1128, center 700, so top2 is 700.
                final int gap = AndroidUtilities.dp(24);
                int top0 = computeInsetTop() + gap + computeBalanceHeight();
                int bot0 = btnT;
                int top1 = Math.max(top0, bot0 - gap - cardView.getMeasuredHeight());
                int top2 = Math.max(top0, Math.min(top1, (getHeight() - cardView.getMeasuredHeight()) / 2));
                int cardL = cx - cardView.getMeasuredWidth() / 2;
                cardView.layout(cardL, top2, cardL + cardView.getMeasuredWidth(), top2 + cardView.getMeasuredHeight());

                actionsView.layout(0, 0, getWidth(), getHeight());
                dimView.layout(0, 0, getWidth(), getHeight());
                // Layout moves the card's resting center and the backdrop frame, so the current
                // animation frame is reapplied at once.
                GlassBackdrop.setFrame(backdrop, this);
                applyFrame();
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = MeasureSpec.getSize(heightMeasureSpec);
                setMeasuredDimension(width, height);

                int inset = windowInsets.left + windowInsets.right;
                int usefulW = Math.max(1, width - inset);

                int actionButtonW = usefulW - AndroidUtilities.dp(24);
                actionButton.measure(MeasureSpec.makeMeasureSpec(Math.max(1, actionButtonW), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(60), MeasureSpec.EXACTLY));
                balanceLabel.measure(MeasureSpec.makeMeasureSpec(Math.max(1, usefulW - AndroidUtilities.dp(48)), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

                // Card width is 24dp less than the usable width and at most 420dp; measuring with
                // an unspecified height lets the card choose its own height.
                int cardW = Math.min(AndroidUtilities.dp(420), Math.max(1, usefulW - AndroidUtilities.dp(24)));
                // Vertical space left for the card: 120dp is reserved when the button shows and
                // 48dp otherwise, plus the insets and the balance label block.
                int maxCardH = Math.max(1, height - computeInsetTop() - windowInsets.bottom - AndroidUtilities.dp(hasAnyRole() ? 120 : 48) - computeBalanceHeight());
                cardView.measure(MeasureSpec.makeMeasureSpec(cardW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

                // When too tall, the content width is scaled by the ratio of allowed to measured
                // content height, assuming height grows in proportion to width. Example: no
                // padding, width 400, measured 300, limit 240 gives 400 × 240 / 300 = 320.
                if (cardView.getMeasuredHeight() > maxCardH) {
                    int hPad = cardView.getPaddingLeft() + cardView.getPaddingRight();
                    int vPad = cardView.getPaddingTop() + cardView.getPaddingBottom();
                    int shrunkCardW = hPad + Math.round((float) ((cardW - hPad) * Math.max(0, maxCardH - vPad)) / Math.max(1, cardView.getMeasuredHeight() - vPad));
                    cardView.measure(MeasureSpec.makeMeasureSpec(Math.max(1, shrunkCardW), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                }

                actionsView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                dimView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        };
        // Draws the blurred screenshot stretched over the whole root. Its alpha follows progress,
        // so the blur fades in as the card opens. Returning false from hasOverlappingRendering
        // lets Android apply that alpha without an offscreen buffer.
        dimView = new View(getContext()) {
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }

            @Override
            protected void onDraw(Canvas canvas) {
                if (blurBitmap != null && !blurBitmap.isRecycled()) {
                    bitmapRect.set(0, 0, getWidth(), getHeight());
                    canvas.drawBitmap(blurBitmap, null, bitmapRect, paint);
                }
            }
        };
        dimView.setAlpha(0f);
        root.addView(dimView, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Children are not clipped because the rotated and scaled card travels outside its own
        // layout bounds.
        root.setClipChildren(false);
        root.setClipToPadding(false);
        // Taps that no child handles close the dialog; the empty click listener on cardView makes
        // the card consume its taps so they do not fall through here.
        root.setOnClickListener(this::onBackgroundClick);
        ViewCompat.setOnApplyWindowInsetsListener(root, this::onApplyWindowInsets);

        cardView = new WalletCardView(getContext());
        cardView.setDiamondOnCard(true);
        cardView.setCard(fragment.getCurrentAccount(), user, card);
        cardView.setCardOnClickListener(v -> onCardClick(fragment, v));
        cardView.setOnClickListener(v -> {});
        // Kept invisible until applyFrame sees progress above 0.
        cardView.setAlpha(0f);
        root.addView(cardView, LayoutHelper.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        actionsView = new WalletCardStickerView(fragment, cardView, card);
        root.addView(actionsView, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        backdropController = new GlassBackdrop.Renderer(backdrop);
        // The glass renderer draws from the backdrop bitmap set in onBlurReady; createBackground
        // below gives the action button a glass background from it.
        backdropController.attach(new GlassBackdrop.ViewHost(root), root);

        actionButton = new ProfileActivity.ButtonFrame(getContext());
        GlassBackdrop.GlassDrawable bg = backdropController.createBackground(actionButton, new GlassBackdrop.ThemeTint(fragment.getResourceProvider(), Theme.key_actionButtonBackground));
        bg.setInset(AndroidUtilities.dp(8));
        bg.setCornerRadius(AndroidUtilities.dp(22));
        actionButton.setBackground(bg);
        ScaleStateListAnimator.apply(actionButton, .02f, 1.2f);

        ActionButton innerActionButton = new ActionButton(getContext(), fragment.getResourceProvider());
        innerActionButton.setUseWrapContent(true);
        innerActionButton.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
        innerActionButton.setRoundRadius(19);
        // isSelf selects OpenWallet and canSendToAddress selects SendToAddress; a stranger or a
        // null user falls through to WalletInfo.
        String actionText = LocaleController.getString(isSelf ? R.string.OpenWallet : canSendToAddress ? R.string.SendToAddress : R.string.WalletInfo);

        if (!canSendToAddress) {
            innerActionButton.setText(actionText, false);
        } else {
            // The span carries the send icon drawable and covers only the first character (length
            // 3 minus 2), leaving two spaces between it and the label.
            String prefix = "G  ";
            SpannableStringBuilder text = new SpannableStringBuilder(prefix).append(actionText);
            QuoteSpan quoteSpan = new QuoteSpan(R.drawable.sendIcon);
            quoteSpan.setSize(AndroidUtilities.dp(20));
            quoteSpan.setColor(Color.WHITE);
            text.setSpan(quoteSpan, 0, prefix.length() - 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            innerActionButton.setText(text, false);
        }
        innerActionButton.setStateListAnimator(null);

        actionButton.addView(innerActionButton, LayoutHelper.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        actionButton.setContentDescription(actionText);
        actionButton.setOnClickListener(v -> onActionClick(fragment, card, v));

        actionButton.setAlpha(0f);
        // Hidden when there is no role, which happens only for a null user.
        actionButton.setVisibility(hasAnyRole() ? View.VISIBLE : View.GONE);
        root.addView(actionButton, LayoutHelper.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT, 60, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        balanceLabel = new TextView(getContext());
        balanceLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        balanceLabel.setTypeface(AndroidUtilities.bold());
        balanceLabel.setGravity(Gravity.CENTER);
        // The extra spacing is 18dp minus the font's own line height, so with multiplier 1 each
        // line is exactly 18dp tall.
        balanceLabel.setLineSpacing(AndroidUtilities.dp(18) - balanceLabel.getPaint().getFontMetricsInt(null), 1);
        updateTextColor();
        balanceLabel.setAlpha(0f);
        if (isSelf) {
            balanceLabel.setText(LocaleController.getString(R.string.CardBalanceSelf));
        } else if (user != null) {
            String name = UserObject.getUserName(user);
            // A formatted balance whose numeric value is zero selects the empty-balance string;
            // otherwise the amount is formatted with spaces made non-breaking so it is not split
            // across lines.
            CharSequence line = new BigDecimal(WalletController.formatAmount(card.balance, false)).signum() == 0
                    ? LocaleController.formatString(R.string.CardBalanceEmpty, name)
                    : LocaleController.formatString(R.string.CardBalanceAmount, name, WalletController.formatBalance(WalletCardView.parseBalance(card.balance).toPlainString()).toString().replace(' ', '\u00A0'));
            balanceLabel.setText(TextMeasureUtils.formatText(line, balanceLabel.getPaint()));
        }
        // With no user the label is GONE, and computeBalanceHeight then reserves no space for it.
        balanceLabel.setVisibility(user == null ? View.GONE : View.VISIBLE);
        root.addView(balanceLabel, LayoutHelper.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
    }

    /**
     * Cancelling the previous animator fires its onAnimationEnd, so a cancelled opening still
     * reaches its end listener; that listener skips the tilt once dismissing is set.
     */
    private void animateTo(float v) {
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        if (v == 1f && fullyOpened) {
            return;
        }
        if (v == 1f) {
            fullyOpened = true;
        }
        ejectMode = v == 1f;
        // A hardware layer is used only for the length of the animation and is dropped in the end
        // listener.
        if (cardView.useHardwareLayer()) {
            cardView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        progressAnimator = ValueAnimator.ofFloat(progress, v);
        // The animator runs linearly because applyFrame applies its own easing to each phase.
        // Opening takes 650ms and closing 380ms.
        progressAnimator.setDuration(v == 1 ? 650 : 380);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.addUpdateListener(this::updateProgress);
        progressAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (cardView.useHardwareLayer()) {
                    cardView.setLayerType(View.LAYER_TYPE_NONE, null);
                }
                // The closing animation (v = 0) ends by tearing down; the opening one ends by
                // easing in the gyroscope tilt.
                if (v == 0f) {
                    finishDismiss();
                } else if (!dismissing) {
                    animateTilt();
                }
            }
        });
        progressAnimator.start();
    }

    private static float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    /**
     * Runs at most once. pendingAction is cleared before it is posted, so it runs once, and only
     * if the fragment still has an activity. It is posted rather than run directly so it runs
     * after this teardown finishes.
     */
    private void finishDismiss() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        cardView.setLayerType(View.LAYER_TYPE_NONE, null);
        ejectView.setEjectProgress(0f);
        super.dismiss();
        actionsView.destroy();
        backdrop.setBitmap(null);
        blurBitmap = null;
        if (pendingAction != null && fragment.getParentActivity() != null) {
            Runnable r = pendingAction;
            pendingAction = null;
            AndroidUtilities.runOnUIThread(r);
        }
    }

    private void updateProgress(ValueAnimator anm) {
        progress = (float) anm.getAnimatedValue();
        applyFrame();
    }

    private void onBackgroundClick(View view) {
        dismiss();
    }

    private WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // System bars and display cutout are combined, because the window lays out behind both.
        this.windowInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        root.requestLayout();
        // Consumed so children do not apply the insets again; root lays them out by hand in
        // onLayout.
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Card taps do something only on the user's own card, and not while closing.
     */
    private void onCardClick(BaseFragment fragment, View view) {
        if (isSelf && !dismissing) {
            WalletFragment.showCardOptions(getContext(), fragment.getCurrentAccount(), fragment.getResourceProvider());
        }
    }

    /**
     * Clicks queue the matching navigation and then close the dialog, so navigation starts only
     * after finishDismiss. A send with an empty card address returns early without closing.
     */
    private void onActionClick(BaseFragment fragment, TL_wallet.card card, View view) {
        if (dismissing) {
            return;
        }
        if (isSelf) {
            pendingAction = () -> fragment.presentFragment(new WalletFragment());
        } else if (isStranger) {
            pendingAction = () -> WalletFragment.showIntro(fragment.getContext(), fragment.getResourceProvider());
        } else if (canSendToAddress) {
            if (TextUtils.isEmpty(card.address)) {
                return;
            }
            pendingAction = () -> fragment.presentFragment(new WalletTransferFragment(fragment.getCurrentAccount(), card.address));
        } else {
            return;
        }
        dismiss();
    }

    /**
     * When the blur arrives after closing has begun, both bitmaps are recycled because nothing
     * will draw them. Otherwise opening is posted to root's queue rather than started inside this
     * callback.
     */
    private void onBlurReady(Bitmap v, Bitmap backdropV) {
        if (dismissed || dismissing) {
            v.recycle();
            backdropV.recycle();
            return;
        }
        blurBitmap = v;
        dimView.invalidate();
        updateTextColor();
        backdrop.setBitmap(backdropV);
        root.post(this::startOpening);
    }

    /**
     * Checked again because the dialog can start closing while cardView is not yet ready.
     */
    private void openAfterBlur() {
        if (dismissed || dismissing) {
            return;
        }
        animateTo(1f);
    }

    /**
     * Refreshes the glass backdrop before the first frame, then defers the open animation until
     * cardView reports it is ready.
     */
    private void startOpening() {
        if (dismissed || dismissing) {
            return;
        }
        GlassBackdrop.setFrame(backdrop, root);
        backdropController.invalidate();
        cardView.whenReady(this::openAfterBlur);
    }

    private void onTiltUpdate(ValueAnimator anim) {
        tiltProgress = (float) anim.getAnimatedValue();
        cardView.setUseGyroscope(tiltProgress);
    }

    private int computeBalanceHeight() {
        return balanceLabel.getVisibility() == View.VISIBLE ? AndroidUtilities.dp(12) + balanceLabel.getMeasuredHeight() : 0;
    }

    /**
     * Uses the larger of the top inset and statusBarHeight, so content clears the status bar even
     * before any insets arrive, since windowInsets starts as NONE.
     */
    private int computeInsetTop() {
        return Math.max(windowInsets.top, AndroidUtilities.statusBarHeight);
    }

    private boolean hasAnyRole() {
        return canSendToAddress || isStranger || isSelf;
    }

    // Step response of an underdamped spring
    private static float dampedSpring(float t) {
        // Damping ratio 0.75 with natural frequency 10: decay is 7.5 and omega is 10 × sqrt(1 −
        // 0.5625) ≈ 6.61. f(0) = 0, the curve overshoots 1 before settling, and at t = 1 the
        // exponential term is about 0.00055, so it ends at about 1.
        float ratio = 0.75f;
        float omega = 10f * (float) Math.sqrt(1 - ratio * ratio);
        float decay = ratio * 10f;
        return 1f - (float) Math.exp(-decay * t) * ((float) Math.cos(omega * t) + decay / omega * (float) Math.sin(omega * t));
    }

    /**
     * Restarts from the current tilt value, so a repeated call carries on smoothly toward full
     * tilt over 320ms.
     */
    private void animateTilt() {
        if (tiltAnimator != null) {
            tiltAnimator.cancel();
        }
        tiltAnimator = ValueAnimator.ofFloat(tiltProgress, 1f);
        tiltAnimator.setDuration(320);
        tiltAnimator.setInterpolator(Interpolators.EASE_OUT);
        tiltAnimator.addUpdateListener(this::onTiltUpdate);
        tiltAnimator.start();
    }

    /**
     * The default follows the theme. Once the blur and the layout exist, the pixel under the
     * label's center is sampled instead. Example: center (540, 200) in a 1080×2400 root with a
     * 270×600 bitmap gives pixel (135, 50). Luminance below 0.5 selects white text, otherwise
     * black, both at 41% alpha.
     */
    private void updateTextColor() {
        boolean dark = Theme.isCurrentThemeDark();
        if (blurBitmap != null && !blurBitmap.isRecycled() && root.getWidth() > 0 && root.getHeight() > 0) {
            final float cx = (balanceLabel.getLeft() + balanceLabel.getRight()) / 2f / root.getWidth();
            final float cy = (balanceLabel.getTop() + balanceLabel.getBottom()) / 2f / root.getHeight();
            int bx = Utilities.clamp((int) (cx * blurBitmap.getWidth()), blurBitmap.getWidth() - 1, 0);
            int by = Utilities.clamp((int) (cy * blurBitmap.getHeight()), blurBitmap.getHeight() - 1, 0);
            dark = AndroidUtilities.computeLuminance(blurBitmap.getPixel(bx, by)) < 0.5f;
        }
        balanceLabel.setTextColor(Theme.multAlpha(dark ? Color.WHITE : Color.BLACK, 0.41f));
    }

    private void applyFrame() {
        // Two overlapping phases. enterProgress spans progress 0..0.4 (the card slides out of the
        // slot), and exitProgress spans 0.3..1 (the card flies to its resting place). Example:
        // progress 0.65 gives exitProgress 0.5.
        final float enterProgress = Interpolators.EASE_OUT.getInterpolation(clamp01(progress / 0.4f));
        final float exitProgress = clamp01((progress - 0.3f) / 0.7f);
        final float uiProgress = Interpolators.EASE_OUT_QUINT.getInterpolation(exitProgress);
        final float uiScale = ejectMode ? dampedSpring(exitProgress) : uiProgress;

        float cardW = cardView.getWidth();
        float cardH = cardView.getHeight();
        // The card starts rotated by −90°, so its height lines up with the source slot's width;
        // the starting scale is that ratio clamped to 0.2..1. Example: slot 300px wide and card
        // 600px tall give 0.5.
        float ratioW = Math.max(0.2f, Math.min(1f, sourceRect.width() / Math.max(1f, cardH)));
        float startScale = ratioW;
        float endScale = 1f;
        float scale = AndroidUtilities.lerp(startScale, endScale, uiScale);

        // targetW is the card's starting on-screen length. During the enter phase the center
        // slides from half that length above the slot center to half below it, and it then blends
        // toward the card's laid-out center.
        float targetW = startScale * cardW;
        float targetX = sourceRect.centerX() - windowLocation[0];
        float targetY = sourceRect.centerY() - windowLocation[1];
        float endX = cardView.getLeft() + cardW / 2f;
        float endY = cardView.getTop() + cardH / 2f;
        float animX = AndroidUtilities.lerp(targetX, endX, uiScale);
        float animY = AndroidUtilities.lerp(targetY - targetW / 2f + targetW * enterProgress, endY, uiScale);

        // Rotation runs from −90° to 0. When opening, uiScale comes from the spring, so rotation
        // briefly passes 0 and scale briefly passes 1 before settling.
        float rotDeg = -90f * (1f - uiScale);
        float cosT = (float) Math.cos(Math.toRadians(rotDeg));
        float sinT = (float) Math.sin(Math.toRadians(rotDeg));

        // The pivot is the slot center expressed in the card's own unrotated, unscaled
        // coordinates, so early rotation and scale turn around the slot point. It blends to the
        // card center as uiProgress reaches 1.
        float dX = targetX - animX;
        float dY = targetY - animY;
        float pX = (dX * cosT + dY * sinT) / scale + cardW / 2f;
        float pY = (-dX * sinT + dY * cosT) / scale + cardH / 2f;
        pX = AndroidUtilities.lerp(pX, cardW / 2f, uiProgress);
        pY = AndroidUtilities.lerp(pY, cardH / 2f, uiProgress);

        float bx = pX - cardW / 2f;
        float by = pY - cardH / 2f;

        cardView.setPivotX(pX);
        cardView.setPivotY(pY);
        cardView.setScaleX(scale);
        cardView.setScaleY(scale);
        cardView.setRotation(rotDeg);
        cardView.setRotationX(35f * (1 - uiScale));

        // The translation cancels the pivot offset. The card's center lands at left + tx + p −
        // R·S·b, and these terms set it to exactly (animX, animY) whatever pivot is chosen.
        cardView.setTranslationX(animX - cardView.getLeft() - pX + (cosT * bx - sinT * by) * scale);
        cardView.setTranslationY(animY - cardView.getTop() - pY + (sinT * bx + cosT * by) * scale);

        // Hidden only at exactly 0, so the card appears on the first animation frame and vanishes
        // when closing completes.
        cardView.setAlpha(progress > 0f ? 1f : 0f);
        // Gyroscope strength is scaled by uiProgress, so the tilt fades out while the card
        // returns.
        cardView.setUseGyroscope(tiltProgress * uiProgress);
        // sheetOffset drops to 0 as uiProgress reaches 1, which turns off the shadow path in
        // drawChild.
        sheetOffset = Math.max(0f, targetY * (1f - uiProgress));
        ejectView.setEjectProgress(enterProgress);
        dimView.setAlpha(progress);

        actionsView.setAlpha(uiProgress);
        actionButton.setAlpha(uiProgress);
        balanceLabel.setAlpha(uiProgress);
        balanceLabel.setTranslationY(-AndroidUtilities.dp(8) * (1f - uiProgress));
        actionButton.setTranslationY(AndroidUtilities.dp(16) * (1f - uiProgress));
        actionButton.setScaleX(AndroidUtilities.lerp(.8f, 1f, uiProgress));
        actionButton.setScaleY(AndroidUtilities.lerp(.8f, 1f, uiProgress));

        root.invalidate();
    }

    /**
     * Runs only once. When the dialog is attached and partly open it animates closed; otherwise,
     * for example before the blur has arrived while progress is still 0, it tears down at once.
     */
    @Override
    public void dismiss() {
        if (dismissed || dismissing) {
            return;
        }
        dismissing = true;
        if (tiltAnimator != null) {
            tiltAnimator.cancel();
        }
        // The button is disabled at once so a second tap cannot queue another action during the
        // closing animation.
        actionButton.setEnabled(false);
        if (root.isAttachedToWindow() && progress != 0) {
            animateTo(0f);
        } else {
            finishDismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fills the whole screen and lays out behind the system bars with no system dim, since the
        // blurred screenshot in dimView is the backdrop. The bars are transparent and their icon
        // colors follow the theme.
        Window window = getWindow();
        window.setWindowAnimations(R.style.DialogAnimations);

        setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WindowManager.LayoutParams params = window.getAttributes();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.FILL;
        params.dimAmount = 0;
        params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.flags |= WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        window.setAttributes(params);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);

        root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        AndroidUtilities.setLightStatusBar(root, !Theme.isCurrentThemeDark());
        AndroidUtilities.setLightNavigationBar(window, !Theme.isCurrentThemeDark());
    }

    /**
     * Opening does not start here. It begins only after BlurCapture delivers its bitmaps to
     * onBlurReady. Requesting insets makes onApplyWindowInsets fill windowInsets for the first
     * layout.
     */
    @Override
    public void show() {
        if (!AndroidUtilities.isContextAlive(getContext())) {
            return;
        }
        BlurCapture.captureScreen(this::onBlurReady);
        super.show();
        ViewCompat.requestApplyInsets(root);
    }

}
