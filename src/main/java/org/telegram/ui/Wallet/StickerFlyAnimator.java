/*
 * Flies a copy of the origin loader sticker from its origin into the pending diamond of the wallet
 * row showing a given transaction. The constructor builds a full-size overlay in the container,
 * places the hidden sticker over the origin and asks the wallet fragment to reveal the
 * transaction. It then polls updateFrame once per animation frame until the row, its diamond and
 * the sticker are ready, and starts one 600 ms progress animator. Each animator update slides the
 * source away and moves the sticker along a curved path. End, cancel or cancelOrEnd all reach
 * finish(), which the finished flag lets run only once. It restores the origin, hands state and
 * landing speed to the row, and removes the overlay 650 ms later so trail particles can fade. With
 * a ChatHost, rects go through screen coordinates and sliding goes through the host; without one,
 * the plain view tree is used and sourceView is translated directly.
 */
package org.telegram.ui.Wallet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.Components.ChatHost;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Per-frame animator for the "sticker flies to the diamond" transaction-creation flow.
 * Owns a transient overlay layout with a rotating sticker and a particle trail; reads the
 * destination diamond from {@link PinnableWalletView#getPendingDiamond()} when ready. Falls back
 * to a short fade if the target is not found within {@link #FALLBACK_TIMEOUT_MS}.
 */
public final class StickerFlyAnimator {
    /**
     * Polling budget in milliseconds, counted from startTime; once exceeded, updateFrame gives up
     * on the target and runs the fade fallback.
     */
    private static final int FALLBACK_TIMEOUT_MS = 450;
    /**
     * Replaces the 600 ms flight duration on the whole set in the fallback path, since
     * AnimatorSet.setDuration overrides its children.
     */
    private static final int FALLBACK_DURATION_MS = 180;
    /**
     * Field initializers run before the constructor body, so the polling timeout is measured from
     * construction.
     */
    private final long startTime = SystemClock.uptimeMillis();

    /**
     * Layout size of the sticker view; placeSticker scales relative to dp(60), which must stay
     * equal to this value.
     */
    private static final int ORIGIN_SIZE_DP = 60;

    /**
     * Null when built through the package-private constructor, and that null selects the plain
     * view-tree code paths everywhere below.
     */
    private final ChatHost fragment;
    private final ViewGroup container;
    private final View sourceView;
    private final RotatingLoaderView originView;
    /**
     * Captured at construction because the origin is set to alpha 0 while flying; finish()
     * restores it.
     */
    private final float originalAlpha;
    private final WalletFragment walletManager;
    private final TL_wallet.walletTransaction transaction;
    private final Runnable onFinish;
    /**
     * Row currently marked targeted; switched if the lookup returns another view, and untargeted
     * in finish().
     */
    private PinnableWalletView currentTarget;

    /**
     * Origin rect in container coordinates, refreshed every frame so the path starts from where
     * the origin currently is.
     */
    private final RectF originRect;
    /**
     * Diamond rect in container coordinates; left empty in the fallback, which makes applyProgress
     * skip the flight and finish() skip the landing hand-off.
     */
    private final RectF targetRect = new RectF();

    private final FrameLayout overlayLayout;
    private final RotatingLoaderView stickerView;
    private final ParticleEmitter sparkTrail = new ParticleEmitter();
    /**
     * Eases only the slide of the source view, not the sticker path, which uses linear progress.
     */
    private final PathInterpolator interpolator = new PathInterpolator(0.3f, 0f, 0.8f, 0.15f);
    private final AnimatorSet animatorSet = new AnimatorSet();

    /**
     * Set by the sticker's ready callback; updateFrame will not launch the flight before this is
     * true.
     */
    private boolean targetReady;
    /**
     * Set when either the flight or the fallback has been started, so later polls return
     * immediately.
     */
    private boolean animationStarted;
    private boolean finished;

    /**
     * Host mode: the container and the sliding source view come from the ChatHost, and coordinate
     * and slide handling go through the host.
     */
    public StickerFlyAnimator(ChatHost fragment,
                              RotatingLoaderView originView,
                              WalletFragment walletManager,
                              TL_wallet.walletTransaction transaction,
                              Runnable onFinish) {
        this(fragment.getContainerView(), fragment.getSlidingView(), originView, walletManager, transaction, onFinish, fragment);
    }

    /**
     * Host-less mode used inside the package: rects are measured in the plain view tree and
     * sourceView is translated directly.
     */
    StickerFlyAnimator(ViewGroup container,
                              View sourceView,
                              RotatingLoaderView originView,
                              WalletFragment walletManager,
                              TL_wallet.walletTransaction transaction,
                              Runnable onFinish) {
        this(container, sourceView, originView, walletManager, transaction, onFinish, null);
    }

    private StickerFlyAnimator(ViewGroup container,
                               View sourceView,
                               RotatingLoaderView originView,
                               WalletFragment walletManager,
                               TL_wallet.walletTransaction transaction,
                               Runnable onFinish,
                               ChatHost fragment) {
        this.fragment = fragment;
        this.container = container;
        this.sourceView = sourceView;
        this.originView = originView;
        // originView must already be attached and laid out here, or the origin rect starts out
        // empty or zero-sized.
        this.originalAlpha = originView.getAlpha();
        this.walletManager = walletManager;
        this.transaction = transaction;
        this.onFinish = onFinish;
        this.originRect = rectRelativeTo(originView, container);

        // Particles are emitted in container coordinates, so the canvas is shifted back by the
        // overlay's own position before drawing them under the sticker. Invalidation continues
        // only while particles remain alive.
        overlayLayout = new FrameLayout(container.getContext()) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                canvas.save();
                canvas.translate(-getLeft(), -getTop());
                sparkTrail.draw(canvas);
                canvas.restore();
                super.dispatchDraw(canvas);
                if (sparkTrail.hasParticles()) postInvalidateOnAnimation();
            }
        };
        overlayLayout.setClipChildren(false);
        overlayLayout.setClipToPadding(false);
        // A clickable overlay consumes touches, so views underneath get no taps while the overlay
        // is attached.
        overlayLayout.setClickable(true);

        stickerView = new RotatingLoaderView(container.getContext(), ORIGIN_SIZE_DP, true);
        stickerView.setContinuousRotation(540f);
        // Copies the origin's current state now; it is copied again just before launch so the
        // sticker matches the origin at that moment.
        stickerView.copyStateFrom(originView);
        // Hidden until launch so it never shows twice over the visible origin.
        stickerView.setAlpha(0f);
        overlayLayout.addView(stickerView, LayoutHelper.createFrame(ORIGIN_SIZE_DP, ORIGIN_SIZE_DP, android.view.Gravity.LEFT | android.view.Gravity.TOP));
        container.addView(overlayLayout, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));

        placeSticker(originRect.centerX(), originRect.centerY(), originRect.width());

        // finish() clears this listener, so a late ready callback cannot change state after the
        // flow ends.
        stickerView.setOnReadyListener(this::markTargetReady);

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(600L);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(this::onProgressChanged);

        animatorSet.playTogether(animator);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator a) {
                finish();
            }

            @Override public void onAnimationCancel(Animator animation) {
                finish();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                // Only host mode hides the keyboard when the flight starts.
                if (fragment == null) return;
                AndroidUtilities.hideKeyboard(originView);
            }
        });

        // Real flight starts from updateFrame once the sticker and the target are ready.
        walletManager.revealTransaction(transaction);

        // First poll runs after the next layout pass, giving revealTransaction time to create or
        // position the target row.
        overlayLayout.post(layoutRunnable);
    }

    /**
     * Both end and cancel of this set call finish(), so stopping it from outside still restores
     * every view.
     */
    public AnimatorSet getAnimatorSet() {
        return animatorSet;
    }

    /**
     * Cancels a running flight, or finishes immediately if the flight has not started yet.
     */
    public void cancelOrEnd() {
        if (finished) return;
        // AnimatorSet.cancel reports both cancel and end to the listener; the finished flag turns
        // the second finish() into a no-op.
        if (animatorSet.isStarted()) {
            animatorSet.cancel();
        } else {
            finish();
        }
    }

    private void updateFrame() {
        // Stops re-posted polls once the flow finishes or the animator has taken over.
        if (finished || animationStarted) return;

        updateOriginRect();
        placeSticker(originRect.centerX(), originRect.centerY(), originRect.width());

        // Re-query the target each frame until it exists and is laid out.
        PinnableWalletView walletView = walletManager.findTransactionView(transaction);
        // A width of zero means the row is not laid out yet, so polling continues.
        if (walletView != null && walletView.getWidth() > 0) {
            if (currentTarget != walletView) {
                if (currentTarget != null) currentTarget.setTargeted(false);
                currentTarget = walletView;
                walletView.setTargeted(true);
            }
            View diamond = currentTarget.getPendingDiamond();
            // The diamond must exist, have a width, and its row must have no pending layout, so
            // the measured rect is current.
            if (targetReady && diamond != null && diamond.getWidth() > 0 && !currentTarget.isLayoutRequested()) {
                targetRect.set(getViewRect(diamond));
                // Launches only when the diamond's center lies vertically inside the container; an
                // off-screen diamond keeps polling until the timeout.
                if (targetRect.centerY() > 0 && targetRect.centerY() < container.getHeight()) {
                    // Flag is set before start() so a poll that runs during startup returns at
                    // once.
                    animationStarted = true;
                    stickerView.copyStateFrom(originView);
                    stickerView.setAlpha(1f);
                    originView.setAlpha(0f);
                    sparkTrail.emitBurst(originRect.centerX(), originRect.centerY());
                    animatorSet.start();
                    return;
                }
            }
        }

        // Keeps polling every animation frame while under 450 ms from construction and the
        // container is attached; a detached container goes straight to the fallback.
        if (SystemClock.uptimeMillis() - startTime <= FALLBACK_TIMEOUT_MS && container.isAttachedToWindow()) {
            overlayLayout.postOnAnimation(layoutRunnable);
            return;
        }

        // Fallback: fade the sticker out in-place since no destination diamond materialized.
        animationStarted = true;
        // An empty target rect keeps applyProgress to the source slide only, so the hidden sticker
        // never moves.
        targetRect.setEmpty();
        stickerView.setAlpha(0f);
        animatorSet.setDuration(FALLBACK_DURATION_MS);
        animatorSet.start();
    }

    /**
     * One shared instance so finish() can remove a poll that is still queued.
     */
    private final Runnable layoutRunnable = () -> updateFrame();

    private void markTargetReady() {
        targetReady = true;
    }

    private void onProgressChanged(ValueAnimator animation) {
        applyProgress((float) animation.getAnimatedValue());
    }

    /**
     * Progress runs from 0 to 1. The slide uses double speed, clamped to 1: progress 0.25 eases
     * input 0.5, and from 0.5 on the source is fully slid.
     */
    private void applyProgress(float progress) {
        if (finished) return;
        updateOriginRect();

        // The source slides away during the first half of the flight.
        float slideProgress = interpolator.getInterpolation(Math.min(1f, progress * 2f));
        if (fragment != null) fragment.setSlideProgress(slideProgress);
        else sourceView.setTranslationY(sourceView.getHeight() * slideProgress);

        // No target or fallback: only the slide is applied.
        if (currentTarget == null || targetRect.isEmpty()) return;

        // Refresh the target rect while the target still shows this transaction.
        View diamond = currentTarget.getPendingDiamond();
        // If the row has been rebound to another transaction or the diamond detached, the last
        // known rect is kept as the landing point.
        if (diamond != null && currentTarget.hasTransaction(transaction) && diamond.isAttachedToWindow()) {
            targetRect.set(getViewRect(diamond));
        }

        // Quadratic Bezier from origin to target with a control point above both.
        float t = progress;
        float oneMinusT = 1f - t;
        // Control point lies 35% of the way horizontally and 150 dp above the higher center
        // (smaller y). At t = 0.5, x = 0.25·originX + 0.5·ctrlX + 0.25·targetX.
        float ctrlX = originRect.centerX() + (targetRect.centerX() - originRect.centerX()) * 0.35f;
        float ctrlY = Math.min(originRect.centerY(), targetRect.centerY()) - AndroidUtilities.dp(150);
        float x = oneMinusT * oneMinusT * originRect.centerX()
            + 2f * oneMinusT * t * ctrlX
            + t * t * targetRect.centerX();
        float y = oneMinusT * oneMinusT * originRect.centerY()
            + 2f * oneMinusT * t * ctrlY
            + t * t * targetRect.centerY();
        // Size interpolates linearly in pixels: origin width 120 and target width 40 give 80 at t
        // = 0.5.
        float size = originRect.width() + (targetRect.width() - originRect.width()) * t;

        placeSticker(x, y, size);

        // Trail emission stops for the last 8% so particles do not pile up on the landing point.
        if (progress < 0.92f) {
            sparkTrail.emitOne(x, y);
        }
        overlayLayout.invalidate();
    }

    /**
     * Single exit point reached from animator end, cancel or cancelOrEnd; it undoes every visual
     * change the flight made.
     */
    private void finish() {
        if (finished) return;
        finished = true;

        // Drops a poll still queued when finishing before launch.
        overlayLayout.removeCallbacks(layoutRunnable);
        stickerView.setOnReadyListener(null);
        // State and landing speed go to the row only if it still shows this transaction; otherwise
        // it is just untargeted.
        if (currentTarget != null && currentTarget.hasTransaction(transaction)) {
            RotatingLoaderView diamond = currentTarget.getPendingDiamond();
            if (diamond != null) {
                diamond.copyStateFrom(stickerView);
            }
            currentTarget.setTargeted(false);

            // Hand the landing velocity (in dp) of the flight to the target.
            if (!targetRect.isEmpty()) {
                float exitCtrlY = Math.min(originRect.centerY(), targetRect.centerY()) - AndroidUtilities.dp(150);
                // Vertical derivative of the path at t = 1 is 2·(targetY − ctrlY) per unit
                // progress, divided by 0.6, the 600 ms flight in seconds. For example, targetY 800
                // and ctrlY 200 give 2000 px/s, which is 1000 dp at density 2. ctrlY must match
                // the formula in applyProgress.
                float exitVelocityPx = (targetRect.centerY() - exitCtrlY) * 2f / 0.6f;
                float exitVelocityDp = exitVelocityPx / AndroidUtilities.density;
                currentTarget.onDiamondLanded(exitVelocityDp);
            }
        } else if (currentTarget != null) {
            currentTarget.setTargeted(false);
        }
        stickerView.setPaused(true);
        overlayLayout.removeView(stickerView);
        overlayLayout.setClickable(false);
        // Restores the origin's visibility whether or not the flight ever started.
        originView.setAlpha(originalAlpha);

        // Leaves the source in its resting state: translation cleared without a host, or slide
        // progress set to 1 with one.
        if (fragment == null) sourceView.setTranslationY(0f);
        else fragment.setSlideProgress(1f);

        // Move the overlay to the parent layout so the remaining particles outlive the container.
        ViewGroup target = container;
        // Only in host mode, with live particles and an attached parent-layout root, is the
        // overlay moved out of the container.
        if (fragment != null && sparkTrail.hasParticles() && walletManager.getParentLayout() != null) {
            ViewGroup rootView = walletManager.getParentLayout().getView();
            if (rootView.isAttachedToWindow()) {
                int[] oL = new int[2];
                int[] rL = new int[2];
                container.getLocationOnScreen(oL);
                rootView.getLocationOnScreen(rL);
                container.removeView(overlayLayout);
                // Offsets by the difference of screen locations so the moved overlay draws
                // particles exactly where they were.
                overlayLayout.setTranslationX(oL[0] - rL[0]);
                overlayLayout.setTranslationY(oL[1] - rL[1]);
                rootView.addView(overlayLayout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ));
                target = rootView;
            }
        }
        final ViewGroup destroyTarget = target;

        // onFinish runs after all views are restored and before the overlay is removed.
        onFinish.run();
        // Delayed removal from whichever group holds the overlay, so remaining particles can
        // finish drawing.
        AndroidUtilities.runOnUIThread(() -> destroyTarget.removeView(overlayLayout), 650L);
    }

    /**
     * Positions by translation so the sticker's center lands on (centerX, centerY) in container
     * coordinates. Scaling is about the view center by size/dp(60): size 90 px at density 3 (180
     * px base) gives 0.5.
     */
    private void placeSticker(float centerX, float centerY, float size) {
        float stickerSize = AndroidUtilities.dp(60);
        stickerView.setTranslationX(centerX - overlayLayout.getLeft() - stickerSize / 2f);
        stickerView.setTranslationY(centerY - overlayLayout.getTop() - stickerSize / 2f);
        stickerView.setScaleX(size / stickerSize);
        stickerView.setScaleY(size / stickerSize);
    }

    /**
     * Without a host, the diamond is measured directly in the container tree. With a host it may
     * sit under another root, so its rect goes to that root, then to screen, then to container
     * coordinates.
     */
    private RectF getViewRect(View view) {
        if (fragment == null) {
            return rectRelativeTo(view, container);
        }

        ViewGroup rootView = (ViewGroup) view.getRootView();
        RectF rect = rectRelativeTo(view, rootView);
        int[] rootLocation = new int[2];
        rootView.getLocationOnScreen(rootLocation);
        rect.offset(rootLocation[0], rootLocation[1]);
        int[] containerLocation = new int[2];
        container.getLocationOnScreen(containerLocation);
        rect.offset(-containerLocation[0], -containerLocation[1]);
        return rect;
    }

    /**
     * Host mode skips the update while the origin is detached or under a different root, keeping
     * the last rect.
     */
    private void updateOriginRect() {
        if (fragment == null) {
            measureRectInGroup(originView, sourceView, container, originRect);
            return;
        }

        View view = originView;
        if (!view.isAttachedToWindow() || view.getRootView() != container.getRootView()) return;
        originRect.set(rectRelativeTo(originView, container));
        // Shifts the rect vertically by the host's slideOffset minus getBaseSlideOffset().
        originRect.offset(0, fragment.slideOffset - fragment.getBaseSlideOffset());
    }

    /**
     * Builds the view's bounds and, walking up the parents, applies each view's transform matrix,
     * its left/top and the parent's scroll. If a non-View parent is reached before container, the
     * result is relative to the topmost view reached.
     */
    static RectF rectRelativeTo(View start, ViewGroup container) {
        RectF rect;

        View view = start;

        rect = new RectF(0, 0, view.getWidth(), view.getHeight());

        // Each step maps through the view's own matrix, which includes translation, scale and
        // rotation, before the offset into the parent.
        while (view != container) {
            view.getMatrix().mapRect(rect);
            rect.offset(view.getLeft(), view.getTop());
            ViewParent parent = view.getParent();
            if (!(parent instanceof View)) break;
            view = (View) parent;
            rect.offset(-view.getScrollX(), -view.getScrollY());
        }
        return rect;
    }

    /**
     * Writes the rect of {@code origin} within {@code group} into {@code outRect}, ignoring the
     * vertical translation of {@code slidingView}. Leaves {@code outRect} unchanged if the view
     * is not laid out or not inside {@code group}.
     */
    static void measureRectInGroup(View origin, View slidingView, ViewGroup group, RectF outRect) {
        // An unattached or zero-sized origin returns early, which is the "not laid out" case of
        // the contract.
        View view;
        if (!origin.isAttachedToWindow() || origin.getWidth() <= 0 || origin.getHeight() <= 0) return;
        view = origin;

        RectF rect = new RectF(0, 0, view.getWidth(), view.getHeight());
        while (view != group) {
            view.getMatrix().mapRect(rect);

            // The matrix already applied the sliding view's translation, so its translationY is
            // subtracted back out.
            if (view == slidingView) {
                rect.offset(0, -slidingView.getTranslationY());
            }

            rect.offset(view.getLeft(), view.getTop());
            ViewParent parent = view.getParent();
            // Reaching a non-View parent means origin is not inside group; the method returns
            // before writing outRect.
            if (!(parent instanceof View)) return;
            view = (View) parent;
            rect.offset(-view.getScrollX(), -view.getScrollY());
        }
        // outRect is written only after the walk reached group.
        outRect.set(rect);
    }
}
