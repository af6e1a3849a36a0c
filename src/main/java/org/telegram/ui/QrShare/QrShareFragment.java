/*
 * Shows a full-screen QR card for a user or chat and lets the user share, save or scan codes from
 * it. QrCodeView draws the card and reports user actions and card geometry through its delegate; a
 * QrShareController feeds it account data, and this fragment lays an AvatarViews panel and an
 * AvatarStripView over the card, clipped to the card bounds it reports. Opening and closing run a
 * custom reveal animation that holds NotificationCenter delivery until it ends; after the open
 * transition a delayed runnable builds the grid panel. The cached card bounds are read on every
 * frame by canvas callbacks that scale, fade and cut holes in the grid. Camera and storage
 * permission results come back through onRequestPermissionsResultFragment, matched by request
 * code.
 */
package org.telegram.ui.QrShare;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import links.LinkHelper;
import sheets.AccountPickerSheet;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.AppContext;
import org.telegram.messenger.BuildFlags;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MrzRecognizer;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.FontSizes;
import org.telegram.messenger.ResourceIds;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.BlurHelperHost;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.PremiumPreviewFragment;
import org.telegram.ui.ProfileActivity;
import org.telegram.ui.ScannerActivity;

/**
 * Supplies no action bar, turns off swipe-back and slide gestures, and draws its own background,
 * so the QR card and its reveal own the whole screen.
 */
public class QrShareFragment extends BaseFragment {

    /**
     * Read from the arguments in onFragmentCreate; when both ids are zero, userId falls back to
     * the account's own client user id before createView resolves the share target.
     */
    private long userId;
    private long chatId;
    private QrCodeView qrView;
    private FrameLayout container;
    private QrShareController presenter;
    private AvatarViews shareTabs;
    private AvatarStripView shareOverlay;
    private RecyclerView gridView;
    /**
     * Copied from the card bounds that QrCodeView reports through onCardBoundsChanged; they are
     * compared with shareTabs.getTop() plus its translation, so they are container coordinates,
     * and both outline providers and the draw code read them on every frame.
     */
    private float cardLeft, cardTop, cardRight, cardBottom, cardRadius;
    /**
     * XOR of the card's accent and card colors at the last sync; updateQrContainer invalidates the
     * inner tabs only when this value or the panel translation changes.
     */
    private int lastGridHash;
    /**
     * One-shot guard so the recursive scroll-bar pass over shareTabs runs only on the first fade
     * draw.
     */
    private boolean scrollBarsHidden;
    /**
     * Computed in applyRevealToView and re-applied by the grid's scroll listener, so scrolling the
     * grid cannot leave the inner tabs at a different offset.
     */
    private float tabsTranslationY;
    private QrScanButton scanOverlay;
    /**
     * Kept in one field so every post can be cancelled with removeCallbacks on the same instance.
     */
    private final Runnable revealRunnable = this::showAfterReveal;
    private float revealX, revealY, revealWidth;
    /**
     * -1 means no pending NotificationCenter hold. requestAccount records which account instance
     * holds the base request, so the release goes to that instance even if currentAccount changes.
     */
    private int pendingBaseRequestId = -1, pendingSharedRequestId = -1, requestAccount = -1;
    /**
     * immediateOpen is true only when the "immediate" argument is set and the device performance
     * class equals 2. revealDone stays true after the first open, so a rebuilt view skips the
     * reveal. storagePermissionPending marks a save that is waiting for the storage grant.
     */
    private boolean isClosing, immediateOpen, revealDone, storagePermissionPending;

    /**
     * Configured lazily in drawFadeEffects with fadeOutGradient and DST_IN, so drawing with it
     * scales the grid's existing pixels by the gradient's alpha.
     */
    private final Paint fadeOutPaint = new Paint();

    private final QrSweepBorderDrawer borderDrawer = new QrSweepBorderDrawer();

    /**
     * fadeOutGradient and fadeInGradient are built together on the first fade draw; fadeGradient
     * is created only once the name fade first runs. Each spans a unit height, and the draw code
     * positions it with gradientMatrix.
     */
    private LinearGradient fadeGradient, fadeOutGradient, fadeInGradient;
    /**
     * Set in setupGridAndTabs from the first border preset. The tab background, tab outline, clip
     * path, border and grid holes all use them, so they share one inner pill rectangle.
     */
    private int insetLeft, insetTop, insetBottom;
    /**
     * Eight steps give nine color stops per fade gradient.
     */
    private static final int FADE_GRADIENT_STEPS = 8;

    public QrShareFragment(Bundle args) {
        super(args);
        hasOwnBackground = true;
    }

    @Override public View createView(Context context) {
        // initSeedIds is the list reference seen now. updatePicks ignores a list that is the same
        // reference, so only a list loaded later is pushed to the card.
        final QrBackdropStore store = QrBackdropStore.getInstance(currentAccount);
        QrBackdropPalette.applyOptions(store.getBackdrops());
        final List initSeedIds = store.getBackdrops();
        store.runWhenLoaded(() -> updatePicks(store, initSeedIds));
        // Acquired before views exist and released in onFragmentDestroy; a second acquire is a
        // no-op while a handle is held.
        acquireBlurHelper();
        final QrShareController.ShareTarget target = QrShareController.createShareTarget(currentAccount, userId, chatId);

        container = new FrameLayout(context);
        // The delegate sends each card action to a fragment method. Presenter calls check for null
        // because the presenter is created after qrView and cleared in clearViews.
        qrView = new QrCodeView(context, currentAccount, target.peerId, target.title, target.link, new QrCodeView.Delegate() {
            @Override public void onShare(String link) {
                shareLink(link);
            }

            @Override public void onClose() {
                finishFragment();
            }

            @Override public void onScan() {
                requestCameraPermission();
            }

            @Override public void onSwitchAccount() {
                showAccountPicker();
            }

            @Override public void onStepBackward() {
                if (presenter != null) presenter.revokeNoPaidToken();
            }

            @Override public void onStepForward() {
                if (presenter != null) presenter.buildAndSendTheme();
            }

            @Override public void onPremium() {
                showPremiumPreview();
            }

            @Override public void onSelect(int colorIndex) {
                if (presenter != null) presenter.setNoPaidMode(colorIndex);
            }

            @Override public void onSave() {
                saveQrToGallery();
            }

            // Re-applying the immersive window here restores the dark status and navigation bars
            // whenever the card reports it has opened.
            @Override public void onOpened(boolean open) {
                isClosing = false;
                applyImmersiveWindow();
            }

            @Override public void onGridVisibilityChanged(boolean isShow, float getter, float setter) {
                updateQrContainer(isShow, getter, setter);
            }

            // Caches the card geometry, then recomputes how much of the panel sits above the
            // card's bottom edge. Example: panel top 300, translation 0, height 500, card bottom
            // 700 gives min(500, 700 - 300) = 400. The strip may adjust that value through
            // setContentTop, and the result becomes revealBottom for the fade pass.
            @Override public void onCardBoundsChanged(float baseCircleX, float baseCircleY, float baseCircleRadius, float left, float top, float right, float bottom, float radius) {
                revealX = baseCircleX;
                revealY = baseCircleY;
                revealWidth = baseCircleRadius;
                cardLeft = left;
                cardTop = top;
                cardRight = right;
                cardBottom = bottom;
                cardRadius = radius;
                if (shareTabs != null) {
                    final float contentVisibleBottom = Math.min(shareTabs.getHeight(), cardBottom - (shareTabs.getTop() + shareTabs.getTranslationY()));
                    revealBottom = shareOverlay != null ? shareOverlay.setContentTop(contentVisibleBottom) : contentVisibleBottom;
                    if (shareOverlay != null) shareOverlay.setScrollPosition(cardRight - shareOverlay.getLeft());
                    if (gridView != null) gridView.invalidate();
                    // Both outline providers read the card fields, so outlines must be invalidated
                    // whenever the bounds move.
                    shareTabs.invalidateOutline();
                }
                if (shareOverlay != null) shareOverlay.invalidateOutline();
            }
        });
        container.addView(qrView, LayoutHelper.createFrame(-1, -1.0f));
        // Chooses the starting reveal state. When the open already finished, the views are being
        // rebuilt, so the reveal is full and the grid build is posted 8 * 85 = 680 ms later. Under
        // reduced motion the card appears without a reveal. Otherwise it starts at 0 and waits for
        // the custom transition.
        qrView.setImmediateOnOpen(immediateOpen);
        qrView.setRevealOpening(true);
        if (revealDone) {
            qrView.setReveal(1f);
            container.postDelayed(revealRunnable, 8 * 85L);
        } else if (AndroidUtilities.isReducedMotion()) {
            qrView.showWithoutReveal();
        } else {
            qrView.setReveal(0f);
        }
        fragmentView = container;

        // createView can run again after clearViews, so any earlier presenter is destroyed before
        // a new one is bound to the new qrView.
        if (presenter != null) presenter.destroy();
        presenter = new QrShareController(currentAccount, qrView, target);
        presenter.attach();
        return container;
    }
    @Override public boolean drawEdgeNavigationBar() {
        return false;
    }

    @Override public int getNavigationBarColor() {
        return 0xFF000000;
    }

    @Override public boolean isLightStatusBar() {
        return false;
    }

    /**
     * Back is taken in order: an open scan overlay first (accepted on click), then an expanded
     * card (collapsed on click). Returning false keeps the fragment open in both cases; only
     * otherwise does the base class handle it.
     */
    @Override public boolean onBackPressed(boolean click) {
        if (scanOverlay != null) {
            if (click) scanOverlay.onAccept();
            return false;
        }
        if (qrView != null && qrView.isExpanded()) {
            if (click) qrView.collapse();
            return false;
        }
        return super.onBackPressed(click);
    }

    /**
     * Slide and swipe-back are both refused, so the fragment closes only through back handling or
     * its close action.
     */
    @Override public boolean canBeginSlide() {
        return false;
    }

    @Override public boolean isSupportEdgeToEdge() {
        return true;
    }

    @Override public boolean isSwipeBackEnabled(MotionEvent event) {
        return false;
    }

    /**
     * When the open ends, the reveal is pinned at 1 and revealDone is set. On a forward open the
     * grid build is rescheduled, with the old post removed first so only one stays pending. Under
     * reduced motion, the preset value minus the 860 ms open duration (floored at 0) is added to
     * the 680 ms base; a preset value of 1000 gives 140 + 680 = 820 ms.
     */
    @Override public void onTransitionAnimationEnd(boolean isOpen, boolean backward) {
        super.onTransitionAnimationEnd(isOpen, backward);
        if (isOpen) revealDone = true;
        if (isOpen) {
            if (qrView != null) qrView.setReveal(1f);
        }
        if (isOpen && !backward && container != null) {
            long delay = QrCodeAnimator.isReducedMotion() ?
                    Math.max(0L, Math.round(QrBorderPresets.parameters[51]) - 860L)
                    : 0L;
            container.removeCallbacks(revealRunnable);
            container.postDelayed(revealRunnable, delay + 8 * 85L);
        }
    }

    // Builds the grid views once the reveal is done, hidden until the card asks for them.
    private void showAfterReveal() {
        // Returns once shareTabs exists, so extra posts do nothing; it also stops if the fragment
        // finished or lost its activity, which updateQrContainer needs to create views.
        if (shareTabs != null || qrView == null || isFinished || getParentActivity() == null) return;
        // Creating the views through updateQrContainer with translation at the card top and alpha
        // 0 lays them out before they are hidden.
        updateQrContainer(true, qrView.getCardTop(), 0f);
        shareTabs.setVisibility(View.INVISIBLE);
        if (shareOverlay != null) shareOverlay.setVisibility(View.INVISIBLE);
    }

    /**
     * Returning null under reduced motion, or when there is no card, leaves the base transition in
     * charge. Otherwise one linear animator drives the reveal from 0 to 1 over 860 ms on open, or
     * from 1 to 0 over 200 ms on close. At the end, the NotificationCenter hold is released, the
     * reveal is pinned at its end value and the base callback runs.
     */
    @Override public AnimatorSet onCustomTransitionAnimation(boolean isOpen, final Runnable callback) {
        if (qrView == null || AndroidUtilities.isReducedMotion()) return null;
        qrView.setRevealOpening(isOpen);
        qrView.setReveal(isOpen ? 0f : 1f);
        ValueAnimator animator = ValueAnimator.ofFloat(
                isOpen ? 0f : 1f,
                isOpen ? 1f : 0f
        );
        animator.addUpdateListener(this::applyRevealProgress);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animator);
        set.setDuration(isOpen ? 860L : 200L);
        set.setInterpolator(new LinearInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animator) {
                cancelPendingRequests();
                qrView.setReveal(isOpen ? 1f : 0f);
                callback.run();
            }
        });
        // Starting is posted to the UI thread. prepareRevealAnimation places the
        // NotificationCenter hold right before start, so the end listener always has ids to
        // release.
        AndroidUtilities.runOnUIThread(() -> startRevealAnimation(set));
        return set;
    }

    private void startRevealAnimation(AnimatorSet set) {
        prepareRevealAnimation();
        set.start();
    }

    /**
     * The animator was built with ofFloat, so the animated value is always a Float.
     */
    private void applyRevealProgress(ValueAnimator animator) {
        qrView.setReveal((Float) animator.getAnimatedValue());
    }

    /**
     * Pausing tears the scan overlay down. removeScanOverlay also clears the field and shows the
     * card's scan control again, and the navigation-bar contrast saved by applyImmersiveWindow is
     * put back.
     */
    @Override public void onPause() {
        super.onPause();
        if (scanOverlay != null) {
            scanOverlay.destroy();
            removeScanOverlay(scanOverlay);
        }
        restoreNavBarContrast();
    }

    @Override public void onResume() {
        super.onResume();
        applyImmersiveWindow();
        if (getParentActivity() != null) {
            AndroidUtilities.setLightStatusBar(getParentActivity(), false);
        }
    }

    @Override public boolean onFragmentCreate() {
        userId = arguments != null ? arguments.getLong("user_id") : 0L;
        chatId = arguments != null ? arguments.getLong("chat_id") : 0L;
        // Both lookups tolerate missing arguments: ids default to 0 and the immediate flag to
        // false.
        immediateOpen = arguments != null && arguments.getBoolean("immediate") && FontSizes.getDevicePerformanceClass() == 2;
        if (userId == 0L && chatId == 0L) {
            userId = getUserConfig().getClientUserId();
        }
        return super.onFragmentCreate();
    }

    @Override public void clearViews() {
        // The pending grid build is cancelled while container is still set, because the field is
        // nulled below.
        if (container != null) container.removeCallbacks(revealRunnable);
        if (scanOverlay != null) {
            scanOverlay.destroy();
            scanOverlay = null;
        }
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }
        // The presenter is destroyed before the base clears views and qrView after it.
        // gridAttached is reset at the end so setupGridAndTabs runs again for the next set of
        // views; revealDone is kept, so createView then takes the full-reveal path.
        super.clearViews();
        if (qrView != null) {
            qrView.destroy();
            qrView = null;
        }
        container = null;
        shareTabs = null;
        shareOverlay = null;
        gridView = null;
        gridAttached = false;
    }

    @Override public ActionBar createActionBar(Context context) {
        return null;
    }

    @Override public void onFragmentDestroy() {
        super.onFragmentDestroy();
        // Releases any NotificationCenter hold still open if the transition never reached its end
        // listener, and the blur handle taken in createView.
        cancelPendingRequests();
        releaseBlurHelper();
        if (container != null) container.removeCallbacks(revealRunnable);
        if (scanOverlay != null) {
            scanOverlay.destroy();
            scanOverlay = null;
        }
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }
        if (qrView != null) qrView.destroy();
    }

    private void prepareRevealAnimation() {
        // Any earlier hold is released first, so at most one base and one global hold are open at
        // a time. setAnimationInProgress returns the ids that cancelPendingRequests later passes
        // to onAnimationFinish.
        cancelPendingRequests();
        requestAccount = currentAccount;
        pendingBaseRequestId = NotificationCenter.getInstance(requestAccount).setAnimationInProgress(-1, null, !immediateOpen);
        pendingSharedRequestId = NotificationCenter.getGlobalInstance().setAnimationInProgress(-1, null, !immediateOpen);
    }

    public static void openScanner(BaseFragment fragment) {
        ScannerActivity.open(fragment, false, 1, createSharePickerListener(fragment));
    }

    /**
     * The account is captured when the delegate is built, so a later account switch on the
     * fragment does not change where links resolve. Every callback other than didFindQr falls
     * through to the interface defaults.
     */
    private static ScannerActivity.Delegate createSharePickerListener(final BaseFragment fragment) {
        final int targetAccount = fragment.getCurrentAccount();
        return new ScannerActivity.Delegate() {
            @Override public String getSubtitle() {
                return ScannerActivity.Delegate.super.getSubtitle();
            }

            @Override public boolean processQr(String hash, Runnable cancel) {
                return ScannerActivity.Delegate.super.processQr(hash, cancel);
            }

            // A link with no slug, or a resolve that returns null or Long.MAX_VALUE, shows the
            // invalid-link bulletin; otherwise the resolved dialog's profile opens. Results that
            // arrive after the fragment finished are dropped.
            @Override public void didFindQr(String link) {
                final String slug = LinkHelper.extractSlug(link);
                if (TextUtils.isEmpty(slug)) {
                    showNotice();
                    return;
                }
                MessagesController.getInstance(targetAccount).getLinkResolver().resolve(slug, dialogId -> {
                    if (fragment.isFinished) return;
                    if (dialogId == null || dialogId == Long.MAX_VALUE) {
                        showNotice();
                        return;
                    }
                    fragment.presentFragment(ProfileActivity.of(dialogId), true);
                });
            }

            @Override public void didFindMrz(MrzRecognizer.Result result) {
                ScannerActivity.Delegate.super.didFindMrz(result);
            }

            @Override public void onDismiss() {
                ScannerActivity.Delegate.super.onDismiss();
            }
        };
    }
    /**
     * Request code 34 is matched in onRequestPermissionsResultFragment, which opens the overlay on
     * grant or offers the settings screen on denial. With the permission already held, the overlay
     * opens at once.
     */
    private void requestCameraPermission() {
        if (getParentActivity() == null) return;
        if (getParentActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            getParentActivity().requestPermissions(new String[]{Manifest.permission.CAMERA}, 34);
        } else {
            showScanOverlay();
        }
    }

    private void showAccountPicker() {
        if (getParentActivity() == null) return;
        final AccountPickerSheet dialog = new AccountPickerSheet(getParentActivity(), currentAccount, getUserConfig().getClientUserId(), null);
        dialog.prepare();
        dialog.show();
    }

    private void showPremiumPreview() {
        presentFragment(new PremiumPreviewFragment("qr_emoji"));
    }

    /**
     * The guard keeps one overlay at a time and needs a laid-out container. When the card reports
     * an empty center rect, a 40dp square is centered in the container instead; at 3x density on a
     * 1080 by 2000 container that spans 480 to 600 horizontally and 940 to 1060 vertically.
     */
    private void showScanOverlay() {
        if (scanOverlay != null || qrView == null || container == null || getParentActivity() == null) return;
        final RectF centerRect = new RectF();
        final RectF cardRect = new RectF();
        qrView.getCenterRect(centerRect);
        qrView.getCardRect(cardRect);
        if (centerRect.isEmpty()) {
            centerRect.set(
                    container.getWidth() / 2f - AndroidUtilities.dp(20f),
                    container.getHeight() / 2f - AndroidUtilities.dp(20f),
                    container.getWidth() / 2f + AndroidUtilities.dp(20f),
                    container.getHeight() / 2f + AndroidUtilities.dp(20f)
            );
        }
        // The card's scan control stays hidden while the overlay is shown. removeScanOverlay
        // shows it again.
        qrView.setScanHidden(true);
        scanOverlay = new QrScanButton(getParentActivity(), centerRect, cardRect, new QrScanButton.QrScanListener() {
            @Override public void onScanned(String link) {
                if (getParentActivity() != null) {
                    LinkHelper.handleLink(getParentActivity(), link);
                }
            }

            @Override public void onClosed(QrScanButton dialog) {
                removeScanOverlay(dialog);
            }
        });
        scanOverlay.setButtonLabel(LocaleController.getString(R.string.QrScanButtonLabel));
        // Captured so the gallery callback always acts on this overlay, even after scanOverlay is
        // cleared or replaced.
        final QrScanButton scanButton = scanOverlay;
        scanOverlay.setOnGallery(() -> requestGalleryPick(scanButton));
        container.addView(scanOverlay, LayoutHelper.createFrame(-1, -1.0f));
    }

    /**
     * The field is cleared only when it still points at this overlay, so a late close from an
     * older overlay cannot drop a newer one. The card's scan control is shown again in every case.
     */
    private void removeScanOverlay(QrScanButton dialog) {
        if (container != null) container.removeView(dialog);
        if (scanOverlay == dialog) scanOverlay = null;
        if (qrView != null) qrView.setScanHidden(false);
    }

    /**
     * Nothing happens unless the storage check passes. The overlay is accepted before the gallery
     * opens; picked links are filtered by isSupportedLink and then passed to copyLink, which hands
     * them to LinkHelper.handleLink.
     */
    private void requestGalleryPick(QrScanButton dialog) {
        if (!QrScanButton.checkStoragePermission(getParentActivity())) return;
        dialog.onAccept();
        QrScanButton.openGallery(
                this,
                QrScanButton::isSupportedLink,
                this::copyLink
        );
    }

    private void copyLink(String link) {
        if (getParentActivity() != null) {
            LinkHelper.handleLink(getParentActivity(), link);
        }
    }

    /**
     * Hiding only flips the two views to INVISIBLE. Showing creates them on first use, then on
     * every call syncs their size to the card, applies getter as translationY and setter as alpha,
     * and attaches the grid if needed.
     */
    private void updateQrContainer(boolean isShow, float getter, float setter) {
        if (!isShow) {
            if (shareTabs != null && shareTabs.getVisibility() == View.VISIBLE) shareTabs.setVisibility(View.INVISIBLE);
            if (shareOverlay != null && shareOverlay.getVisibility() == View.VISIBLE) shareOverlay.setVisibility(View.INVISIBLE);
            return;
        }
        if (shareTabs == null) {
            if (getParentActivity() == null) return;
            shareTabs = new AvatarViews(
                    getContext(), currentAccount, new AvatarViews.Callback() {
                @Override public void onEmojiSelected(long documentId, TLRPC.Document document) {
                    if (qrView == null) return;
                    // Users without premium may pick only emoji the panel reports as available;
                    // any other choice shows the premium hint and leaves the card's emoji
                    // unchanged.
                    if (!getUserConfig().isPremium() && (shareTabs == null || !shareTabs.isEmojiAvailable(documentId))) {
                        qrView.showPremiumHint();
                        return;
                    }
                    qrView.setEmoji(documentId, document);
                    if (shareTabs != null) shareTabs.markEmojiUsed(documentId);
                }
                @Override public void onPremiumRequired() {
                    showPremiumPreview();
                }
            }
            ) {
                @Override protected void dispatchDraw(Canvas canvas) {
                    // Repeats the revealBottom calculation from onCardBoundsChanged on every panel
                    // draw, so the fade edge follows the panel's own translation between card
                    // callbacks.
                    final float contentVisibleBottom = Math.min(getHeight(), cardBottom - (getTop() + getTranslationY()));
                    revealBottom = shareOverlay != null ? shareOverlay.setContentTop(contentVisibleBottom) : contentVisibleBottom;
                    if (shareOverlay != null) shareOverlay.setScrollPosition(cardRight - shareOverlay.getLeft());
                    super.dispatchDraw(canvas);
                }

                @Override public boolean dispatchTouchEvent(MotionEvent event) {
                    // While the card holds focus, every touch to the panel is swallowed, and
                    // lifting the finger releases the focus.
                    if (qrView != null && qrView.isCardFocused()) {
                        if (event.getActionMasked() == MotionEvent.ACTION_UP) qrView.releaseCardFocus();
                        return true;
                    }
                    return super.dispatchTouchEvent(event);
                }
            };
            // Moves the card rect into the view's own coordinates by subtracting its position
            // including translation. Example: card left 40 and view left 0 give an outline left of
            // 40, so the view is clipped to the card's rounded shape.
            shareTabs.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View view, Outline outline) {
                    final float top = view.getTop() + view.getTranslationY();
                    final float left = view.getLeft() + view.getTranslationX();
                    outline.setRoundRect(
                            Math.round(cardLeft - left),
                            Math.round(cardTop - top),
                            Math.round(cardRight - left),
                            Math.round(cardBottom - top),
                            cardRadius
                    );
                }
            });
            shareTabs.setClipToOutline(true);
            shareOverlay = new AvatarStripView(
                    getContext(), new AvatarStripView.Callbacks() {
                @Override public List getKeys() {
                    return qrView.getPicks();
                }

                @Override public int getAccentColor() {
                    return qrView.getCardColor();
                }

                @Override public void onItemClick(int color) {
                    qrView.selectColor(color);
                }

                @Override public void getOffsetOnScreen(int[] location) {
                    qrView.getLocationOnScreen(location);
                }

                @Override public Drawable getItemDrawable(String prefix) {
                    return qrView.getDrawable(prefix);
                }

                @Override public boolean drawContent(Canvas canvas, float x, float y) {
                    return qrView.drawQr(canvas, x, y);
                }
            });
            shareOverlay.setListContainer(shareTabs);
            qrView.setOnPicksChanged(this::onPicksChanged);
            // The provider reads position from the view it is given, so sharing it still gives
            // each view the card rect in its own coordinates.
            shareOverlay.setOutlineProvider(shareTabs.getOutlineProvider());
            shareOverlay.setClipToOutline(true);
            // The panel is added now and the strip later, when it has no parent, so the strip
            // stacks above the panel.
            container.addView(shareTabs, LayoutHelper.createFrame(-1, -1, Gravity.TOP));
            updateQrLayoutParams();
            // setupGridAndTabs is also called directly at the end of this method; the gridAttached
            // guard makes whichever call comes second return at once.
            container.post(this::setupGridAndTabs);
        }
        updateQrLayoutParams();
        // The strip copies the panel's height and side margins. Layout params are set only when a
        // value differs, which avoids needless layout passes on each card update.
        FrameLayout.LayoutParams tabsLp = (FrameLayout.LayoutParams) shareTabs.getLayoutParams();
        final int height = tabsLp.height;
        final int leftMargin = tabsLp.leftMargin;
        final int rightMargin = tabsLp.rightMargin;
        if (shareOverlay.getParent() == null) {
            container.addView(shareOverlay, LayoutHelper.createFrame(-1, -1, Gravity.TOP));
        }
        FrameLayout.LayoutParams overlayLp = (FrameLayout.LayoutParams) shareOverlay.getLayoutParams();
        if (overlayLp.height != height || overlayLp.leftMargin != leftMargin || overlayLp.rightMargin != rightMargin) {
            overlayLp.height = height;
            overlayLp.leftMargin = leftMargin;
            overlayLp.rightMargin = rightMargin;
            shareOverlay.setLayoutParams(overlayLp);
        }
        shareOverlay.setTranslationY(getter);
        shareOverlay.setAlpha(setter);
        shareOverlay.invalidateOutline();
        shareOverlay.invalidate();
        if (shareOverlay.getVisibility() != View.VISIBLE) shareOverlay.setVisibility(View.VISIBLE);
        final int gridColorHash = qrView.getAccentColor() ^ qrView.getCardColor();
        if (shareTabs.getTranslationY() != getter || gridColorHash != lastGridHash) {
            shareTabs.setTranslationY(getter);
            lastGridHash = gridColorHash;
            shareTabs.getTabs().invalidate();
        }
        shareTabs.invalidateOutline();
        shareTabs.setAlpha(setter);
        shareTabs.setHeaderColor(qrView.getHeaderColor());
        // onShown runs only when the panel goes from hidden to visible, not on every sync.
        if (shareTabs.getVisibility() != View.VISIBLE) {
            shareTabs.onShown();
            shareTabs.setVisibility(View.VISIBLE);
        }
        if (!gridAttached) setupGridAndTabs();
    }

    /**
     * Does nothing until qrView has been measured. The panel height is the card height (at least 1
     * px) and its side margins are the card's distances from the container edges. Example: card
     * from 40 to 1040 in a 1080-wide container gives margins of 40 and 40. The vertical position
     * comes from translationY, not a top margin.
     */
    private void updateQrLayoutParams() {
        if (shareTabs == null || qrView == null || qrView.getWidth() == 0) return;
        final int top = (int) qrView.getCardTop();
        final int height = Math.max(1, (int) (qrView.getCardBottom() - top));
        final int left = (int) qrView.getCardLeft();
        final int right = (int) (container.getWidth() - qrView.getCardRight());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) shareTabs.getLayoutParams();
        if (lp.height != height || lp.leftMargin != left || lp.rightMargin != right) {
            lp.height = height;
            lp.leftMargin = left;
            lp.rightMargin = right;
            shareTabs.setLayoutParams(lp);
        }
    }

    private boolean gridAttached;
    /**
     * Stays NaN until the first bounds callback or panel draw computes it; the fade pass does
     * nothing while it is NaN.
     */
    private float revealBottom = Float.NaN;
    /**
     * Scratch arrays, rects, paints and a matrix reused on every frame so that drawing allocates
     * nothing.
     */
    private final int[] viewLocation = new int[2];
    private final int[] tabsLocation = new int[2];
    private final Paint fadePaint = new Paint();
    private final Matrix gradientMatrix = new Matrix();
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF tabsRect = new RectF();
    private final float[] holeRadius = new float[2];
    private final int[] overlayLocation = new int[2];
    private final int[] viewLocation2 = new int[2];

    /**
     * Runs once per view set. The border overflow is ceil(dpf(preset[4] + max(0, -preset[8]))),
     * and the insets are that value minus 3 or 4, floored at 0. If the sum were 3 at 3x density
     * the overflow is 9, giving insets 6, 6 and 5.
     */
    private void setupGridAndTabs() {
        if (gridAttached || shareTabs == null) return;
        final AvatarViews.QrStyleB tabsView = shareTabs.getTabs();
        final GradientDrawable background = new GradientDrawable();
        background.setColor(0x33ffffff);
        background.setCornerRadius(AndroidUtilities.dp(20f));
        final float[] borderPreset = QrBorderPresets.presets[0];
        // Leave room around the tabs for the animated border.
        final int overflow = (int) Math.ceil(AndroidUtilities.dpf(borderPreset[4] + Math.max(0f, -borderPreset[8])));
        insetLeft = Math.max(0, overflow - 3);
        insetTop = Math.max(0, overflow - 3);
        insetBottom = Math.max(0, overflow - 4);
        tabsView.backgroundPainter = (canvas, x, y, w, h) -> drawTabsOverlay(tabsView, canvas, x, y, w, h);
        tabsView.foregroundPainter = this::drawGridOverlayRect;
        // setBackground applies an InsetDrawable's insets as padding, so the padding is saved
        // before and restored after to keep the tab content where it was.
        final int paddingLeft = tabsView.getPaddingLeft();
        final int paddingTop = tabsView.getPaddingTop();
        final int paddingRight = tabsView.getPaddingRight();
        final int paddingBottom = tabsView.getPaddingBottom();
        final int insetLeftTab = insetLeft;
        tabsView.setBackground(new InsetDrawable(background, insetLeftTab, insetTop, insetLeftTab, insetBottom));
        tabsView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        // Clips the tabs to a pill that matches the inset background: its corner radius is half
        // the inner height left after the top and bottom insets.
        tabsView.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                final int innerHeight = view.getHeight() - insetTop - insetBottom;
                outline.setRoundRect(insetLeft, insetTop, view.getWidth() - insetLeft, view.getHeight() - insetBottom, innerHeight / 2f);
            }
        });
        tabsView.setClipToOutline(true);
        if (tabsView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams tabsLp) {
            final int sideMargin = AndroidUtilities.dp(10f);
            final int topMargin = AndroidUtilities.dp(2f);
            if (tabsLp.leftMargin != sideMargin || tabsLp.rightMargin != sideMargin || tabsLp.topMargin != topMargin) {
                tabsLp.leftMargin = sideMargin;
                tabsLp.rightMargin = sideMargin;
                tabsLp.topMargin = topMargin;
                tabsView.setLayoutParams(tabsLp);
            }
        }
        final AvatarViews.QrStyleA grid = shareTabs.getGrid();
        // Set before the callbacks are installed so that a re-entrant call returns at the guard.
        gridAttached = true;
        // After each grid draw the fade-and-hole mask runs, with the inner tabs as the selected
        // view; the overlay callback then draws the strip's pressed items on top.
        grid.afterDrawCallback = canvas -> drawGridFadeHelper(this, grid, tabsView, canvas);
        grid.overlayDrawCallback = canvas -> drawGridOverlay(QrShareFragment.this, grid, canvas);
        shareOverlay.attachRecyclerView(grid);
        final int topPadding = AndroidUtilities.dp(44f);
        gridView = grid;
        final int rightPadding = grid.getPaddingRight() + AndroidUtilities.dp(5f);
        // Adds 44dp of top padding and 5dp to the right padding; clipToPadding off lets rows
        // scroll through the padded band, where the fade mask takes over.
        grid.setPadding(grid.getPaddingLeft(), topPadding, rightPadding, grid.getPaddingBottom());
        updateGridPadding();
        grid.setClipToPadding(false);
        grid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView gridView, int dx, int dy) {
                if (tabsView.getTranslationY() != tabsTranslationY) {
                    tabsView.setTranslationY(tabsTranslationY);
                    tabsView.invalidate();
                }
            }
        });
        // Raises the inner tabs above the grid inside the panel so the hole cut under them is
        // filled by the tabs themselves.
        tabsView.bringToFront();
    }

    private void acquireBlurHelper() {
        final BlurHelperHost host = BlurHelperHost.from(getParentActivity());
        if (host == null || blurHelper != null) return;
        blurHelper = host.acquire();
    }

    private void releaseBlurHelper() {
        if (blurHelper == null) {
            return;
        }
        blurHelper.release();
        blurHelper = null;
    }

    /**
     * Ids go back to -1 after release, so repeated calls release each hold once.
     */
    private void cancelPendingRequests() {
        if (pendingBaseRequestId >= 0) {
            NotificationCenter.getInstance(requestAccount).onAnimationFinish(pendingBaseRequestId);
        }
        if (pendingSharedRequestId >= 0) {
            NotificationCenter.getGlobalInstance().onAnimationFinish(pendingSharedRequestId);
        }
        pendingBaseRequestId = -1;
        pendingSharedRequestId = -1;
    }

    @Override public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
        // Code 4 is the storage request from saveQrToGallery: the save is retried only if one was
        // pending and access was granted, and the pending flag is cleared either way.
        if (requestCode == 4) {
            final boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (storagePermissionPending && granted) {
                storagePermissionPending = false;
                saveQrToGallery();
            }
            storagePermissionPending = false;
            return;
        }
        // Code 34 is the camera request. A grant opens the scan overlay; a denial shows a dialog
        // whose positive button opens this app's system settings page.
        if (getParentActivity() == null || requestCode != 34) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) showScanOverlay();
        else {
            new AlertDialog.Builder(getParentActivity())
                    .setMessage(AndroidUtilities.replaceTags(LocaleController.getString(R.string.CameraPermissionText)))
                    .setPositiveButton(LocaleController.getString(R.string.OpenSettings), this::openAppSettings)
                    .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                    .setTopAnimation(ResourceIds.permissionCamera, 72, false, Theme.getColor(Theme.key_dialogTopBackground))
                    .setTopBackground(Theme.key_dialogTopBackground, null)
                    .show();
        }
    }

    private void openAppSettings(AlertDialog dialog, int which) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The "package:" URI selects this app's page in the system settings; a failure to
            // start the screen is only logged.
            intent.setData(Uri.parse("package:" + AppContext.applicationContext.getPackageName()));
            getParentActivity().startActivity(intent);
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    /**
     * Turns scroll bars off on the view and then on every descendant, depth first.
     */
    private static void hideScrollBarsRecursive(View view) {
        view.setVerticalScrollBarEnabled(false);
        view.setHorizontalScrollBarEnabled(false);
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                hideScrollBarsRecursive(group.getChildAt(i));
            }
        }
    }

    // Masks the grid after it is drawn: fades it out at the card edge, cuts holes under the tabs and the strip.
    private void drawFadeEffects(Canvas canvas, RecyclerView gridView, View selected) {
        // Scroll bars are turned off lazily on draw: the grid's every frame, and the whole panel
        // tree only once.
        if (gridView.isVerticalScrollBarEnabled()) {
            gridView.setVerticalScrollBarEnabled(false);
        }
        if (!scrollBarsHidden && shareTabs != null) {
            scrollBarsHidden = true;
            hideScrollBarsRecursive(shareTabs);
        }
        if (shareTabs == null || Float.isNaN(revealBottom)) return;
        float alphaA = qrView != null ? qrView.getExpandProgress() : 1f;
        final boolean revealActive = qrView != null && qrView.isRevealing();
        final float revealProgress = qrView != null ? qrView.getRevealProgress() : 1f;
        // Cubic ease-out, 1 - (1 - p)^3; a progress of 0.5 gives 0.875.
        final float revealEase = 1f - (1f - revealProgress) * (1f - revealProgress) * (1f - revealProgress);
        final float dockProgress = revealActive ? qrView.getDockProgress() : -1f;
        // While docking, scale runs from 0.75 to 1 on the eased dock progress. Once the reveal is
        // about complete it snaps to 1. Otherwise the target is the larger of the current scale
        // and 0.75 + 0.25 × ease, so the grid never shrinks mid-reveal; at progress 0.5 that is
        // 0.96875.
        float scaleTarget;
        if (dockProgress >= 0f) {
            final float dockEase = 1f - (1f - dockProgress) * (1f - dockProgress) * (1f - dockProgress);
            scaleTarget = 0.75f + dockEase * 0.25f;
        } else if (revealProgress >= 0.999f) {
            scaleTarget = 1f;
        } else {
            scaleTarget = Math.max(gridView.getScaleX(), 0.75f + revealEase * 0.25f);
        }
        // Alpha is full once 55% of the reveal has passed; at progress 0.275 it is 0.5.
        float alphaTarget = revealActive ? Math.min(1f, revealProgress / 0.55f) : 1f;
        if (dockProgress >= 0f && dockProgress < 1f) qrView.invalidate();
        if (scaleTarget < 1f) gridView.postInvalidateOnAnimation();
        if (gridView.getScaleX() != scaleTarget) {
            // revealBottom is measured in the panel's space. Adding up the grid's ancestor tops up
            // to the panel turns it into a grid-local y, clamped to the grid height, so the grid
            // scales toward the card's bottom edge.
            float pivotYInGrid = Float.isNaN(revealBottom) ? gridView.getHeight() : revealBottom;
            float offsetY = 0f;
            View ancestor = gridView;
            while (ancestor != null && ancestor != shareTabs && ancestor.getParent() instanceof View parentView) {
                offsetY += ancestor.getTop();
                ancestor = parentView;
            }
            if (!Float.isNaN(revealBottom)) {
                pivotYInGrid = Math.max(0f, Math.min(gridView.getHeight(), pivotYInGrid - offsetY));
            }
            gridView.setPivotX(gridView.getWidth() / 2f);
            gridView.setPivotY(pivotYInGrid);
            gridView.setScaleX(scaleTarget);
            gridView.setScaleY(scaleTarget);
        }
        if (gridView.getAlpha() != alphaTarget) gridView.setAlpha(alphaTarget);
        gridView.getLocationOnScreen(viewLocation);
        shareTabs.getLocationOnScreen(tabsLocation);
        // The grid's vertical screen offset from the panel; the mask math divides by scaleY, which
        // falls back to 1 when nearly zero. The variable scaleX actually holds the grid width and
        // serves as the right edge of full-width rects.
        final float offsetInContainer = viewLocation[1] - tabsLocation[1];
        final float scaleY = gridView.getScaleY() > 0.01f ? gridView.getScaleY() : 1f;
        final float scaleX = gridView.getWidth();
        // DST_IN keeps destination pixels scaled by the source alpha; DST_OUT erases wherever it
        // draws.
        if (fadeOutGradient == null) {
            fadeOutGradient = buildFadeGradient(false);
            fadeOutPaint.setShader(fadeOutGradient);
            fadeOutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            fadeInGradient = buildFadeGradient(true);
            fadePaint.setShader(fadeInGradient);
            fadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        }

        // Converts the inner tabs' screen position into unscaled grid coordinates, tells the strip
        // where to start clipping, and erases a pill of grid content under the tabs' inset rect so
        // grid rows never show through them.
        if (selected != null) {
            selected.getLocationOnScreen(viewLocation);
            final float overlayY = viewLocation[1] - tabsLocation[1];
            final float selectedLocalStart = (overlayY - offsetInContainer) / scaleY;
            final float selectedLocalBottom = selectedLocalStart + (selected.getHeight() + AndroidUtilities.dp(12f)) / scaleY;
            if (shareOverlay != null) shareOverlay.setClipTop(overlayY + selected.getHeight() - insetBottom);
            final float holeLeft = horizontalOffset(selected, gridView) / gridView.getScaleX();
            gridRect.set(holeLeft + insetLeft / scaleY, selectedLocalStart + insetTop / scaleY,
                    holeLeft + (selected.getWidth() - insetLeft) / scaleY,
                    selectedLocalStart + (selected.getHeight() - insetBottom) / scaleY);
            clearPaint.setAlpha(255);
            canvas.drawRoundRect(gridRect, gridRect.height() / 2f, gridRect.height() / 2f, clearPaint);
            // The fade-in ramp spans the tabs' height plus 12dp. Its rect begins at the panel top
            // or the tabs top, whichever is higher; CLAMP keeps alpha 0 above the ramp, so rows
            // above it vanish and rows fade back in just below the tabs.
            gradientMatrix.setScale(1f, selectedLocalBottom - selectedLocalStart);
            gradientMatrix.postTranslate(0f, selectedLocalStart);
            fadeInGradient.setLocalMatrix(gradientMatrix);
            final float fadeInTop = Math.min(selectedLocalStart, -offsetInContainer / scaleY);
            canvas.drawRect(0f, fadeInTop, scaleX, selectedLocalBottom, fadePaint);
        }

        // The bottom fade starts 10dp above revealBottom. Example: revealBottom 900, offset 100,
        // fadeH 30 and scale 1 give a ramp from 770 to 800. The rect runs to at least the grid
        // height plus 200dp, so CLAMP at alpha 0 erases everything below the card edge.
        final int fadeH = AndroidUtilities.dp(10f);
        final float fadeStart = (revealBottom - offsetInContainer - fadeH) / scaleY;
        gradientMatrix.setScale(1f, fadeH / scaleY);
        gradientMatrix.postTranslate(0f, fadeStart);
        fadeOutGradient.setLocalMatrix(gradientMatrix);
        canvas.drawRect(0f, fadeStart, scaleX, Math.max(fadeStart + fadeH / scaleY, gridView.getHeight() + AndroidUtilities.dp(200f)), fadeOutPaint);

        // The name fade runs only while the card's expand progress is below 1 and no reveal is
        // active. The inner tabs follow the reveal progress during a reveal and the expand
        // progress otherwise.
        final boolean drawNameFade = alphaA < 1f && !revealActive;
        applyRevealToView(selected, revealActive ? revealProgress : alphaA);
        final float cutoffY = Math.max(0f, -offsetInContainer);
        final float revealEdgeY = revealBottom - offsetInContainer;
        // Only the first AvatarItemView's height serves as the row height for the whole pass.
        float itemHeightPx = 0f;
        for (int i = 0; i < gridView.getChildCount(); i++) {
            View child = gridView.getChildAt(i);
            if (!(child instanceof AvatarViews.AvatarItemView itemView)) continue;
            if (itemHeightPx == 0f) itemHeightPx = child.getHeight();
            float target;
            if (!drawNameFade || itemHeightPx <= 0f) {
                target = 1f;
            } else {
                // h is how many rows fit between the top cutoff and the reveal edge. For
                // non-negative expand progress, each row's distance from the edge (less half a
                // row) costs k points from alphaA × 470, and the result over 220 is eased into a
                // factor between 0.5 and 1. Example: alphaA 0.5 and a row at the edge give 235,
                // clamped to 1.
                final float h = Math.max(1f, (revealEdgeY - cutoffY) / itemHeightPx);
                final float itemCenter = child.getTop() + child.getHeight() / 2f;
                if (alphaA >= 0f) {
                    final float k = Math.min(45f, 250f / h);
                    final float bottomPadLocal = 0.5f;
                    final float d = (revealEdgeY - itemCenter) / itemHeightPx - bottomPadLocal;
                    final float a = alphaA * 470f - Math.max(0f, d) * k;
                    target = 0.5f + 0.5f * QrCodeView.ease(Math.max(0f, Math.min(1f, a / 220f)), 1.2f);
                } else {
                    // For negative expand progress, rows are measured from the top cutoff instead,
                    // and the factor 1 - 0.4y² never drops below 0.6. A factor is written only
                    // when it changed, to avoid extra invalidations.
                    final float s = Math.min(25f, 60f / Math.max(1f, h - 1f));
                    final float topPadLocal = 0.5f;
                    final float d = (itemCenter - cutoffY) / itemHeightPx - topPadLocal;
                    final float b = -alphaA * 150f - Math.max(0f, d) * s;
                    final float y = Math.max(0f, Math.min(1f, b / 90f));
                    target = 1f - 0.4f * y * y;
                }
            }
            if (itemView.revealFactor != target) {
                itemView.revealFactor = target;
                itemView.invalidate();
            }
        }
        // The mask line moves with expand progress using the same slopes as the per-row factors.
        // d2 is floored at -1, so the line never goes past the edge or cutoff by more than one
        // row. A one-row ramp is centered on it, and the grid is invalidated every frame while
        // this fade runs.
        if (drawNameFade && itemHeightPx > 0f) {
            final float h = Math.max(1f, (revealEdgeY - cutoffY) / itemHeightPx);
            if (fadeGradient == null) fadeGradient = new LinearGradient(0f, 0f, 0f, 1f, 0x00000000, 0xff000000, Shader.TileMode.CLAMP);
            if (alphaA >= 0f) {
                final float k = Math.min(45f, 250f / h);
                final float s = alphaA * 470f - 38.5f;
                final float d2 = Math.max(-1f, s / k);
                final float revealLineY = revealEdgeY - d2 * itemHeightPx;
                gradientMatrix.setScale(1f, itemHeightPx);
                gradientMatrix.postTranslate(0f, revealLineY - itemHeightPx / 2f);
            } else {
                final float s = Math.min(25f, 60f / Math.max(1f, h - 1f));
                final float b = -alphaA * 150f - 76.5f;
                final float d2 = Math.max(-1f, b / s);
                final float revealLineY = cutoffY + d2 * itemHeightPx;
                gradientMatrix.setScale(1f, itemHeightPx);
                gradientMatrix.postTranslate(0f, revealLineY - itemHeightPx / 2f);
            }
            fadeGradient.setLocalMatrix(gradientMatrix);
            fadeCutPaint.setShader(fadeGradient);
            if (fadeCutPaint.getXfermode() == null) fadeCutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawRect(0f, 0f, gridView.getWidth(), gridView.getHeight(), fadeCutPaint);
            gridView.invalidate();
        }

        // The strip reports its bar rect in its own coordinates. Its position relative to the
        // grid, divided by the grid scale, moves the rect into unscaled grid coordinates; the
        // corner radius is scaled the same way, and the second value sets how strongly the hole is
        // cleared.
        if (shareOverlay != null && shareOverlay.getBarBounds(tabsRect, holeRadius)) {
            shareOverlay.getLocationOnScreen(overlayLocation);
            gridView.getLocationOnScreen(viewLocation2);
            final float gridScaleX = gridView.getScaleX() > 0.01f ? gridView.getScaleX() : 1f;
            final float gridScaleY = gridView.getScaleY() > 0.01f ? gridView.getScaleY() : 1f;
            final float holeLeft = (overlayLocation[0] - viewLocation2[0]) / gridScaleX;
            final float holeTop = (overlayLocation[1] - viewLocation2[1]) / gridScaleY;
            tabsRect.set(tabsRect.left / gridScaleX + holeLeft, tabsRect.top / gridScaleY + holeTop,
                    tabsRect.right / gridScaleX + holeLeft, tabsRect.bottom / gridScaleY + holeTop);
            holeRadius[0] /= gridScaleY;
            clearPaint.setAlpha((int) (holeRadius[1] * 255f));
            canvas.drawRoundRect(tabsRect, holeRadius[0], holeRadius[0], clearPaint);
        }

    }
    /**
     * Builds nine black stops whose alpha follows smoothstep across a unit height; the fade-out
     * ramp is the mirror image. Example: position 0.25 gives 0.15625 and alpha 40; position 0.5
     * gives alpha 128.
     */
    private static LinearGradient buildFadeGradient(boolean fadeIn) {
        final int[] colors = new int[FADE_GRADIENT_STEPS + 1];
        final float[] positions = new float[FADE_GRADIENT_STEPS + 1];
        for (int i = 0; i <= FADE_GRADIENT_STEPS; i++) {
            final float position = i / (float) FADE_GRADIENT_STEPS;
            // Smoothstep alpha ramp.
            float progress = position * position * (3f - 2f * position);
            if (!fadeIn) progress = 1f - progress;
            final int alpha = (int) (progress * 255f + 0.5f);
            colors[i] = alpha << 24;
            positions[i] = position;
        }
        return new LinearGradient(0f, 0f, 0f, 1f, colors, positions, Shader.TileMode.CLAMP);
    }

    /**
     * Places the inner tabs relative to the card's movement, then maps float_ onto scale and
     * alpha. At 1 or above both are 1. From 0 to 1, scale eases from 0.85 up and alpha is full at
     * 0.35. Below 0, with dockEase = clamp(-float_ × 150 / 90), both drop; -0.3 gives 0.5, so
     * scale is 0.9625 and alpha is 0.5.
     */
    private void applyRevealToView(View selected, float float_) {
        if (selected == null || qrView == null) return;
        tabsTranslationY = cardTop - (qrView.getCardTop() - AndroidUtilities.dp(8f));
        if (selected.getTranslationY() != tabsTranslationY) {
            selected.setTranslationY(tabsTranslationY);
            selected.invalidate();
        }
        float scaleTarget;
        float alphaTarget;
        if (float_ >= 1f) {
            scaleTarget = 1f;
            alphaTarget = 1f;
        } else if (float_ >= 0f) {
            final float progress = Math.max(0f, Math.min(1f, float_));
            final float revealEase = 1f - (1f - progress) * (1f - progress) * (1f - progress);
            scaleTarget = 0.85f + 0.15f * revealEase;
            alphaTarget = Math.min(1f, progress / 0.35f);
        } else {
            final float progress = -float_;
            final float dockEase = Math.max(0f, Math.min(1f, progress * 150f / 90f));
            scaleTarget = 1f - 0.15f * dockEase * dockEase;
            alphaTarget = 1f - dockEase;
        }
        if (selected.getScaleX() != scaleTarget) {
            selected.setPivotX(selected.getWidth() / 2f);
            selected.setPivotY(selected.getHeight() / 2f);
            selected.setScaleX(scaleTarget);
            selected.setScaleY(scaleTarget);
            selected.invalidate();
        }
        if (selected.getAlpha() != alphaTarget) {
            selected.setAlpha(alphaTarget);
        }
        // Keeps the grid redrawing every frame until the tabs are back at rest.
        if ((scaleTarget != 1f || alphaTarget != 1f) && gridView != null) {
            gridView.postInvalidateOnAnimation();
        }
    }

    /**
     * Uses the shared scratch arrays, so it must only run on the UI thread during drawing.
     */
    private float horizontalOffset(View child, View ancestor) {
        child.getLocationOnScreen(clipLocationA);
        ancestor.getLocationOnScreen(clipLocationB);
        return clipLocationA[0] - clipLocationB[0];
    }

    /**
     * Clips to the inset pill, then draws the part of the card backdrop that sits behind the tabs,
     * offset by their screen position relative to qrView. The 1/scale transform cancels the tabs'
     * own scaling so the backdrop lines up with the card; a card-colored pill is then drawn over
     * it.
     */
    private void drawClippedTabs(Canvas canvas, View tabs, float x, float y, float w, float h) {
        if (gridView == null || qrView == null) return;
        gridRect.set(x + insetLeft, y + insetTop, w - insetLeft, h - insetBottom);
        canvas.save();
        clipPath.rewind();
        clipPath.addRoundRect(gridRect, gridRect.height() / 2f, gridRect.height() / 2f, Path.Direction.CW);
        canvas.clipPath(clipPath);
        tabs.getLocationOnScreen(clipLocationA);
        qrView.getLocationOnScreen(qrLocation);
        final float tabsScale = Math.max(0.01f, tabs.getScaleX());
        canvas.translate(x, y);
        canvas.scale(1f / tabsScale, 1f / tabsScale);
        clipRect.set((gridRect.left - x) * tabsScale, (gridRect.top - y) * tabsScale, (gridRect.right - x) * tabsScale, (gridRect.bottom - y) * tabsScale);
        qrView.drawBackdrop(canvas, clipLocationA[0] - qrLocation[0], clipLocationA[1] - qrLocation[1], clipRect);
        canvas.restore();
        if (clipPaint == null) {
            clipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        clipPaint.setColor(qrView.getCardColor());
        canvas.drawRoundRect(gridRect, gridRect.height() / 2f, gridRect.height() / 2f, clipPaint);
    }

    private Paint clipPaint;
    private final Paint fadeCutPaint = new Paint();
    private final RectF gridRect = new RectF();
    private final int[] clipLocationA = new int[2];
    private final int[] clipLocationB = new int[2];
    private final int[] qrLocation = new int[2];
    private final Path clipPath = new Path();
    private final RectF clipRect = new RectF();
    /**
     * null means no original value is saved; otherwise it holds the window's setting from before
     * this screen turned contrast off.
     */
    private Boolean savedNavBarContrast;
    private BlurHelperHost.Handle blurHelper;

    /**
     * On API 28 and below, or with the legacy storage flag, writing needs WRITE_EXTERNAL_STORAGE;
     * without it the save is marked pending and requested with code 4, then retried from the
     * result handler. The bitmap is made on the UI thread and encoded on globalQueue.
     */
    private void saveQrToGallery() {
        final Activity activity = getParentActivity();
        if (activity == null || qrView == null || qrView.getCurrentLink() == null) return;
        if ((Build.VERSION.SDK_INT <= 28 || BuildFlags.legacyStorage)
                && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            storagePermissionPending = true;
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
            return;
        }
        final Bitmap bitmap = qrView.createQrBitmap();
        if (bitmap != null) Utilities.globalQueue.postRunnable(() -> saveBitmapToFile(bitmap));
    }

    private void saveBitmapToFile(Bitmap bitmap) {
        // A millisecond timestamp in the name keeps each save in its own file.
        final File file = new File(AndroidUtilities.getAlbumDir(), "qr_code_" + System.currentTimeMillis() + ".png");
        boolean ok = false;
        try (FileOutputStream out = new FileOutputStream(file)) {
            ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            FileLog.e(e);
        }
        // The bitmap is recycled whether or not encoding worked; only a successful write moves on
        // to the UI-thread gallery step.
        bitmap.recycle();
        if (!ok) return;
        AndroidUtilities.runOnUIThread(() -> shareImageFile(file));
    }

    private void shareImageFile(File file) {
        final Activity activity = getParentActivity();
        if (activity == null) return;
        // Registers the PNG through MediaController; onImageShared runs when it reports a result.
        MediaController.saveFile(file.getAbsolutePath(), activity, 0, file.getName(), "image/png",
                uri -> onImageShared(uri), false);
    }

    private void onImageShared(Uri uri) {
        if (qrView != null && !isFinished) qrView.onQrSaved();
    }

    /**
     * Posts the bulletin to the UI thread so it can be called from any callback thread.
     */
    private static void showNotice() {
        AndroidUtilities.runOnUIThread(() -> BulletinFactory.global()
                .createSimpleBulletin(LocaleController.getString(R.string.QrLinkInvalidTitle), LocaleController.getString(R.string.QrLinkInvalidText))
                .show());
    }

    public void shareCurrentLink() {
        if (qrView != null) shareLink(qrView.getCurrentLink());
    }

    /**
     * The original contrast setting is stored only on the first call, so later calls cannot
     * overwrite it with the false this method sets.
     */
    private void applyImmersiveWindow() {
        final Activity activity = getParentActivity();
        if (activity == null) return;
        final Window window = activity.getWindow();
        AndroidUtilities.setLightStatusBar(activity, false);
        AndroidUtilities.setLightNavigationBar(window, false);
        if (Build.VERSION.SDK_INT >= 29) {
            if (savedNavBarContrast == null) savedNavBarContrast = window.isNavigationBarContrastEnforced();
            window.setNavigationBarContrastEnforced(false);
        }
    }

    private void restoreNavBarContrast() {
        final Activity activity = getParentActivity();
        if (activity == null || Build.VERSION.SDK_INT < 29 || savedNavBarContrast == null) return;
        activity.getWindow().setNavigationBarContrastEnforced(savedNavBarContrast);
        savedNavBarContrast = null;
    }

    /**
     * Shares the QR image as a JPEG stream when a bitmap and URI can be made, granting read access
     * to the receiver. Otherwise it falls back to the plain-text link, and does nothing when that
     * is empty. The guard still requires the card to have a current link.
     */
    private void shareLink(String link) {
        if (getParentActivity() == null || qrView == null || qrView.getCurrentLink() == null) return;
        Bitmap bitmap = qrView.createQrBitmap();
        Uri qrUri = !(bitmap == null) ? AndroidUtilities.getBitmapShareUri(bitmap, "qr_tmp.jpg", Bitmap.CompressFormat.JPEG) : null;
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (qrUri != null) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, qrUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            if (TextUtils.isEmpty(link)) return;
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, link);
        }
        try {
            getParentActivity().startActivity(Intent.createChooser(intent, LocaleController.getString(R.string.ShareQrCode)));
        } catch (ActivityNotFoundException e) {
            FileLog.e(e);
        }
    }

    /**
     * Draws the animated border around the same inset pill that the background and clip use.
     */
    private void drawGridOverlayRect(Canvas canvas, float x, float y, float w, float h) {
        gridRect2.set(x + insetLeft, y + insetTop, w - insetLeft, h - insetBottom);
        borderDrawer.draw(canvas, gridRect2, gridRect2.height() / 2f, 0, 1f);
    }

    private final RectF gridRect2 = new RectF();

    private void drawTabsOverlay(AvatarViews.QrStyleB tabs, Canvas canvas, float x, float y, float w, float h) {
        drawClippedTabs(canvas, tabs, x, y, w, h);
    }

    public static void drawGridOverlay(QrShareFragment fragment, AvatarViews.QrStyleA grid, Canvas canvas) {
        fragment.drawShareOverlay(grid, canvas);
    }
    /**
     * Redraws the strip on every grid frame while there are picks.
     */
    private void drawShareOverlay(AvatarViews.QrStyleA grid, Canvas canvas) {
        shareOverlay.drawPressedItems(canvas, grid);
        if (!qrView.getPicks().isEmpty()) shareOverlay.invalidate();
    }

    private void onPicksChanged() {
        if (shareOverlay != null) shareOverlay.invalidate();
        updateGridPadding();
    }

    private void updateGridPadding() {
        if (gridView == null || qrView == null) return;
        // Bottom padding is 73dp when the card has picks and 12dp when it has none; it is applied
        // only when it changes. The local name says top, but the value sets the bottom.
        final int paddingTop = AndroidUtilities.dp(qrView.getPicks().isEmpty() ? 12f : 73f);
        if (gridView.getPaddingBottom() != paddingTop) {
            gridView.setPadding(gridView.getPaddingLeft(), gridView.getPaddingTop(), gridView.getPaddingRight(), paddingTop);
        }
    }

    private void updatePicks(QrBackdropStore store, List seedIds) {
        final List backdrops = store.getBackdrops();
        // Comparing by reference drops the list captured in createView. Loads that arrive after
        // the views were cleared or the fragment finished are ignored too.
        if (backdrops == null || backdrops == seedIds) return;
        if (qrView == null || isFinished) return;
        qrView.setBackdrops(backdrops);
        if (presenter != null) presenter.onResume();
    }

    public static void drawGridFadeHelper(QrShareFragment fragment, AvatarViews.QrStyleA grid, AvatarViews.QrStyleB tabs, Canvas canvas) {
        fragment.drawFadeEffectsWithTabs(grid, tabs, canvas);
    }

    private void drawFadeEffectsWithTabs(AvatarViews.QrStyleA grid, AvatarViews.QrStyleB tabs, Canvas canvas) {
        drawFadeEffects(canvas, grid, tabs);
    }

}
