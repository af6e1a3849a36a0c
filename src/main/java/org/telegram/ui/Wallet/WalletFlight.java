/*
 * Flies a loader from a source view into a chat message's 3D icon while the chat host or anchor
 * view slides away. The constructor adds a full-size overlay to the container, holding a copy of
 * the loader and a GL icon, and posts beginFlight. beginFlight retries every animation frame for
 * up to 700 ms until the target cell, its GL view and both icons are ready. It then starts a 600
 * ms animator that drives updateFlight along a curve with a crossfade and a particle trail. If it
 * gives up, both icons are hidden and a 180 ms run only slides. finish runs once: it restores the
 * source and the cell, calls onEnd, and removes the overlay 650 ms later.
 */
package org.telegram.ui.Wallet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ChatFragment;
import org.telegram.ui.Cells.MessageCell;
import org.telegram.ui.Components.ChatHost;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.Premium.GLIcon.GLIconView;

public final class WalletFlight {
    private final View anchorView;
    private final Runnable onEnd;
    private final AnimatorSet animatorSet = new AnimatorSet();
    private final RectF startBounds;
    private final RotatingLoaderView sourceLoader;
    private final ParticleEmitter particles = new ParticleEmitter();
    private final float sourceAlpha;
    private final FrameLayout overlay;
    private final RotatingLoaderView flightLoader;
    private final GLIconView glIcon;
    private final ChatHost chatHost;
    private final ViewGroup container;
    /**
     * Eases the slide. updateFlight feeds it twice the fraction, so the slide completes at the
     * halfway point of the animation.
     */
    private final PathInterpolator interpolator = new PathInterpolator(0.30f, 0, 0.80f, 0.15f);
    /**
     * Cell whose GL view is hidden while the icon flies toward it. It is unhidden whenever another
     * cell replaces it, and in finish.
     */
    private MessageCell attachedCell;
    /**
     * Target bounds in container coordinates. When empty there is no valid target, so updateFlight
     * only slides and finish skips the dip.
     */
    private final RectF destRect = new RectF();
    private final ChatFragment chatFragment;
    private final TL_wallet.walletTransaction transaction;
    private final long startTime = SystemClock.uptimeMillis();
    private final Runnable startRunnable = this::beginFlight;
    /**
     * Set when the GL icon fails to render. It ends the waiting loop and hides both icons
     * mid-flight.
     */
    private boolean iconTapped;
    private boolean finished;
    /**
     * Last fraction processed against a valid target; finish plays the dip only when it equals 1.
     */
    private float progress;
    private boolean started;
    private boolean loaded;

    /**
     * With no chat host, the slide is done by translating anchorView down by its own height.
     */
    WalletFlight(ViewGroup container, View anchorView, RotatingLoaderView sourceLoader,
                 ChatFragment chatFragment, TL_wallet.walletTransaction transaction, Runnable onEnd) {
        this(container, anchorView, sourceLoader, chatFragment, transaction, onEnd, null);
    }

    /**
     * These static accessors let the anonymous overlay, the GL icon and the listener reach private
     * state.
     */
    static ParticleEmitter getParticles(WalletFlight flight) {
        return flight.particles;
    }

    static void setIconTapped(WalletFlight flight, boolean iconTapped) {
        flight.iconTapped = iconTapped;
    }

    static void onFlightEnd(WalletFlight flight, boolean completed) {
        flight.finish(completed);
    }

    public AnimatorSet getAnimatorSet() {
        return animatorSet;
    }

    /**
     * Cancelling a started set calls onAnimationCancel before onAnimationEnd, so finish(false)
     * runs first and the later true call is ignored. Before the set starts, while still waiting,
     * finish is called directly.
     */
    public void cancelOrFinish() {
        if (finished) return;
        if (animatorSet.isStarted()) animatorSet.cancel();
        else finish(false);
    }

    public WalletFlight(ChatHost chatHost, RotatingLoaderView sourceLoader,
                        ChatFragment chatFragment, TL_wallet.walletTransaction transaction, Runnable onEnd) {
        this(chatHost.getContainerView(), chatHost.getSlidingView(), sourceLoader,
                chatFragment, transaction, onEnd, chatHost);
    }

    private WalletFlight(ViewGroup container, View anchorView, RotatingLoaderView sourceLoader,
                         ChatFragment chatFragment, TL_wallet.walletTransaction transaction, Runnable onEnd,
                         ChatHost chatHost) {
        this.chatHost = chatHost;
        this.container = container;
        this.anchorView = anchorView;
        this.sourceLoader = sourceLoader;
        // Captured before anything changes it. It is restored in finish and used as the loader
        // copy's starting opacity.
        this.sourceAlpha = sourceLoader.getAlpha();
        this.chatFragment = chatFragment;
        this.transaction = transaction;
        this.onEnd = onEnd;
        startBounds = StickerFlyAnimator.rectRelativeTo(sourceLoader, container);
        updateStartBounds();

        overlay = new FrameLayout(container.getContext()) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                canvas.save();
                canvas.translate(-getLeft(), -getTop());
                getParticles(WalletFlight.this).draw(canvas);
                canvas.restore();

                super.dispatchDraw(canvas);

                if (getParticles(WalletFlight.this).hasParticles()) {
                    postInvalidateOnAnimation();
                }
            }
        };
        overlay.setClipChildren(false);
        overlay.setClipToPadding(false);
        // The overlay swallows touches on the container until finish clears this.
        overlay.setClickable(true);

        flightLoader = new RotatingLoaderView(container.getContext(), 60, true);
        flightLoader.setContinuousRotation(540);
        flightLoader.copyStateFrom(sourceLoader);
        flightLoader.setAlpha(0);
        overlay.addView(flightLoader, LayoutHelper.createFrame(60, 60, Gravity.TOP | Gravity.LEFT));

        glIcon = new GLIconView(container.getContext(), this::updateIconRotation) {
            @Override
            protected void onRenderFailed() {
                // A failed render is treated like a tap: the flight stops waiting and hides the
                // icons.
                setIconTapped(WalletFlight.this, true);
            }
        };
        glIcon.setAlpha(0.001f);
        glIcon.setPaused(false);
        overlay.addView(glIcon, LayoutHelper.createFrame(60, 60, Gravity.TOP | Gravity.LEFT));
        container.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layoutIcon(startBounds.centerX(), startBounds.centerY(), startBounds.width());
        // beginFlight needs this ready signal before it launches the full flight.
        flightLoader.setOnReadyListener(this::markReady);

        ValueAnimator flightAnim = ValueAnimator.ofFloat(0f, 1f);
        flightAnim.setDuration(600);
        flightAnim.setInterpolator(new LinearInterpolator());
        flightAnim.addUpdateListener(this::onAnimationUpdate);
        animatorSet.playTogether(flightAnim);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Only with a chat host is the source loader hidden outright. On the full path,
                // beginFlight has also set its alpha to 0.
                if (WalletFlight.this.chatHost != null) {
                    AndroidUtilities.hideView(sourceLoader);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                onFlightEnd(WalletFlight.this, false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                onFlightEnd(WalletFlight.this, true);
            }
        });
        // beginFlight first runs after the constructor returns, from the overlay's message queue.
        overlay.post(startRunnable);
    }

    private void beginFlight() {
        // Reposted runs can arrive after the start or after finish; both return early.
        if (finished || started) return;

        updateStartBounds();
        layoutIcon(startBounds.centerX(), startBounds.centerY(), startBounds.width());

        MessageCell cell = chatFragment.findCellFor(transaction);
        // A cell with zero width is not laid out yet and counts as not found.
        if (cell != null && cell.getWidth() > 0) {
            if (attachedCell != cell) {
                if (attachedCell != null)
                    attachedCell.content.setHidden(false);
                attachedCell = cell;
            }
            View flight = attachedCell.content.getGlView();
            // Every readiness check must pass: the loader's ready signal, both GL views ready, and
            // the target laid out with no layout pending.
            if (loaded && glIcon.isReady()
                    && flight instanceof GLIconView
                    && ((GLIconView) flight).isReady()
                    && flight.getWidth() > 0
                    && !attachedCell.isLayoutRequested()) {
                destRect.set(measureViewBounds(flight));
                // The target center must lie vertically inside the container and the source must
                // be visible. Otherwise destRect is cleared and waiting continues.
                if (destRect.centerY() > 0 && destRect.centerY() < container.getHeight()
                        && sourceAlpha > 0.01f) {
                    started = true;
                    attachedCell.content.setHidden(true);
                    // The loader state is copied again at launch so the copy matches the source at
                    // this moment. Visibility then swaps from the source to the copy.
                    flightLoader.copyStateFrom(sourceLoader);
                    flightLoader.setAlpha(sourceAlpha);
                    sourceLoader.setAlpha(0);
                    particles.emitBurst(startBounds.centerX(), startBounds.centerY());
                    animatorSet.start();
                    return;
                }
                destRect.setEmpty();
            }
        }

        // Keep waiting for the target cell for up to 700 ms.
        if (SystemClock.uptimeMillis() - startTime <= 700 && !iconTapped && container.isAttachedToWindow()) {
            // Waiting also ends early after a tap or render failure, or once the container leaves
            // the window.
            overlay.postOnAnimation(startRunnable);
            return;
        }

        // Fallback: both icons are hidden and destRect stays empty. The 180 ms run therefore only
        // slides, and finish restores everything without a dip.
        started = true;
        flightLoader.setAlpha(0);
        glIcon.setAlpha(0);
        animatorSet.setDuration(180);
        animatorSet.start();
    }

    private void updateFlight(float fraction) {
        if (finished) return;

        updateStartBounds();
        // Example: fraction 0.25 gives an interpolator input of 0.5. Any fraction of 0.5 or more
        // gives input 1, which is the full slide.
        float t = interpolator.getInterpolation(Math.min(1f, fraction * 2f));
        if (chatHost != null) {
            chatHost.setSlideProgress(t);
        } else {
            anchorView.setTranslationY(t * anchorView.getHeight());
        }
        if (attachedCell == null || destRect.isEmpty()) return;

        // The list may rebind the transaction to another cell mid-flight. The old cell is unhidden
        // and tracking follows the new one. If the cell is gone or the icon was tapped, both icons
        // hide and only the slide continues.
        MessageCell currentCell = chatFragment.findCellFor(transaction);
        if (currentCell != attachedCell) {
            attachedCell.content.setHidden(false);
            attachedCell = currentCell;
        }
        if (attachedCell == null || iconTapped) {
            destRect.setEmpty();
            flightLoader.setAlpha(0);
            glIcon.setAlpha(0);
            return;
        }
        attachedCell.content.setHidden(true);

        View flight = attachedCell.content.getGlView();
        if (flight == null || !flight.isAttachedToWindow()) {
            destRect.setEmpty();
            flightLoader.setAlpha(0);
            glIcon.setAlpha(0);
            return;
        }
        destRect.set(measureViewBounds(flight));
        progress = fraction;
        // Smoothstep crossfade from loader to GL icon between fractions 0.25 and 0.75. At 0.5 the
        // input is 0.5 and both icons are at half opacity.
        float iconFade = Math.max(0, Math.min(1, (fraction - 0.25f) / 0.50f));
        iconFade = iconFade * iconFade * (3f - 2f * iconFade);
        flightLoader.setAlpha(sourceAlpha * (1f - iconFade));
        glIcon.setAlpha(iconFade);
        updateIconRotation();
        // Quadratic Bezier from the start point through a raised control point to the target.
        float invT = 1f - fraction;
        // Worked example: start center (100, 800), target (300, 400) and dp(150) = 450 px give a
        // control point of (170, -50). At fraction 0.5, x = 25 + 85 + 75 = 185 and y = 200 - 25 +
        // 100 = 275.
        float midX = startBounds.centerX()
                + (destRect.centerX() - startBounds.centerX()) * 0.35f;
        float midY = Math.min(startBounds.centerY(), destRect.centerY())
                - AndroidUtilities.dp(150);
        float x = invT * invT * startBounds.centerX()
                + 2f * invT * fraction * midX
                + fraction * fraction * destRect.centerX();
        float y = invT * invT * startBounds.centerY()
                + 2f * invT * fraction * midY
                + fraction * fraction * destRect.centerY();
        // Size changes linearly from the source width to the target width.
        float size = startBounds.width()
                + (destRect.width() - startBounds.width()) * fraction;
        layoutIcon(x, y, size);

        // No trail particles are emitted in the last 8% of the flight.
        if (fraction < 0.92f) {
            particles.emitOne(x, y);
        }
        overlay.invalidate();
    }

    private void finish(boolean completed) {
        // This guard makes finish idempotent across the cancel-then-end listener pair and
        // cancelOrFinish.
        if (finished) return;
        finished = true;
        overlay.removeCallbacks(startRunnable);
        flightLoader.setOnReadyListener(null);
        if (attachedCell != null) {
            attachedCell.content.setHidden(false);
            // The dip plays only when the flight reached fraction 1 on a valid target and the cell
            // still shows the same transaction.
            if (completed && progress >= 1f && !destRect.isEmpty() && attachedCell.isAttachedToWindow()
                    && WalletController.isSameTransaction(attachedCell.getMessageObject(), transaction)) {
                float midY = Math.min(startBounds.centerY(), destRect.centerY())
                        - AndroidUtilities.dp(150);
                // Example: target center 400, control point -50, density 3 gives 450 × 2 / 0.6 / 3
                // = 500.
                float totalDuration = (destRect.centerY() - midY) * 2f / 0.6f / AndroidUtilities.density;
                attachedCell.content.playDip(totalDuration);
            }
        }
        glIcon.setPaused(true);
        overlay.removeView(glIcon);
        flightLoader.setPaused(true);
        overlay.removeView(flightLoader);
        overlay.setClickable(false);
        sourceLoader.setAlpha(sourceAlpha);
        if (chatHost == null)
            anchorView.setTranslationY(0);
        else
            chatHost.setSlideProgress(1f);
        ViewGroup host = container;
        // With a chat host and particles still alive, the overlay moves to the fragment's parent
        // layout. It is translated by the difference between the two screen positions, so the
        // particles keep their place on screen.
        if (chatHost != null && completed && particles.hasParticles()
                && chatFragment.getParentLayout() != null) {
            ViewGroup parentView = chatFragment.getParentLayout().getView();
            if (parentView.isAttachedToWindow()) {
                int[] cLoc = new int[2];
                int[] pLoc = new int[2];
                container.getLocationOnScreen(cLoc);
                parentView.getLocationOnScreen(pLoc);
                container.removeView(overlay);
                overlay.setTranslationX(cLoc[0] - pLoc[0]);
                overlay.setTranslationY(cLoc[1] - pLoc[1]);
                parentView.addView(overlay,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                host = parentView;
            }
        }
        // onEnd runs before the overlay leaves, so any remaining particles keep animating for up
        // to 650 ms.
        onEnd.run();

        final ViewGroup finalHost = host;
        AndroidUtilities.runOnUIThread(() -> removeOverlay(finalHost), 650);
    }

    private void removeOverlay(ViewGroup host) {
        // host is either the container or the parent layout the overlay was moved to.
        host.removeView(overlay);
    }

    private void markReady() {
        loaded = true;
    }

    private void onAnimationUpdate(ValueAnimator anim) {
        updateFlight((Float) anim.getAnimatedValue());
    }

    /**
     * Both views are 60 dp frames pinned to the top-left of the overlay. The translation puts
     * their center at the given container point, and the scale maps them to visualSize. Example at
     * density 3: dp(60) = 180 px, so a size of 90 px gives scale 0.5.
     */
    private void layoutIcon(float centerX, float centerY, float visualSize) {
        float design = AndroidUtilities.dp(60);
        flightLoader.setTranslationX(centerX - overlay.getLeft() - design / 2);
        flightLoader.setTranslationY(centerY - overlay.getTop() - design / 2);
        float scale = visualSize / design;
        flightLoader.setScaleX(scale);
        flightLoader.setScaleY(scale);
        glIcon.setTranslationX(flightLoader.getTranslationX());
        glIcon.setTranslationY(flightLoader.getTranslationY());
        glIcon.setScaleX(scale);
        glIcon.setScaleY(scale);
    }

    /**
     * Without a chat host, the target shares the container's coordinate space. With one, the
     * target may sit under a different root, so its rect is taken relative to that root and
     * shifted through screen coordinates into the container's.
     */
    private RectF measureViewBounds(View v) {
        if (chatHost == null)
            return StickerFlyAnimator.rectRelativeTo(v, container);
        ViewGroup root = (ViewGroup) v.getRootView();
        RectF result = StickerFlyAnimator.rectRelativeTo(v, root);
        int[] loc = new int[2];
        root.getLocationOnScreen(loc);
        result.offset(loc[0], loc[1]);
        container.getLocationOnScreen(loc);
        result.offset(-loc[0], -loc[1]);
        return result;
    }

    private void updateIconRotation() {
        if (glIcon == null) return;
        float paRad = flightLoader.getFlightYaw();
        float piRad = flightLoader.getFlightPitch();
        if (attachedCell != null) {
            // Starts from the loader's yaw and pitch. Past progress 0.55 it blends toward the
            // cell's angle and tilt with a smoothstep that reaches 1 at progress 1, so progress
            // 0.775 gives 0.5. Yaw turns the shorter way round via IEEEremainder.
            float a = Math.max(0, Math.min(1, (progress - 0.55f) / 0.45f));
            a = a * a * (3f - 2f * a);
            paRad += (float) Math.IEEEremainder(attachedCell.content.getAngle() - paRad,
                    2 * Math.PI) * a;
            piRad += (attachedCell.content.getTiltY() - piRad) * a;
        }
        glIcon.setAngles(paRad, piRad, true, true);
    }

    private void updateStartBounds() {
        // The bounds keep their last value while the source is detached or in another window.
        if (!sourceLoader.isAttachedToWindow()
                || sourceLoader.getRootView() != container.getRootView()) return;
        if (chatHost == null)
            StickerFlyAnimator.measureRectInGroup(sourceLoader, anchorView, container, startBounds);
        else {
            startBounds.set(StickerFlyAnimator.rectRelativeTo(sourceLoader, container));
            // With a chat host, the start point is shifted by the current slide offset relative to
            // its base, so the launch point moves with the sliding view.
            startBounds.offset(0, chatHost.slideOffset - chatHost.getBaseSlideOffset());
        }
    }
}
