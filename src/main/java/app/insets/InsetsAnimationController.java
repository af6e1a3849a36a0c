/*
 * Turns window-insets updates and a requested panel offset into animated bottom values for a
 * layout to read. animateInsets folds the offset into the IME insets and, when targets change,
 * restarts one 250 ms eased SpringAnimation whose progress drives both inset animators and the
 * keyboard spring together; changeCallback runs on each step. As a listener it counts keyboard
 * animations: while any run, read-outs also follow the live keyboard height in topInset, and after
 * the last ends the root insets are re-read. isActive is false only in mode 1.
 */
package app.insets;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.AnimationNotificationsLocker;
import org.telegram.ui.Components.Interpolators;

import animation.SpringAnimation;

public class InsetsAnimationController implements InsetsProvider, OffsetTarget, InsetsAnimationCallback.InsetsAnimationListener {
    private final ProgressInsets primaryAnimator = new ProgressInsets();
    private final ProgressInsets secondaryAnimator = new ProgressInsets();
    private final ProgressValue spring = new ProgressValue(0f);
    private InsetsAnimationCallback parent;
    private View view;
    private int topInset, maxOffset, offset;
    private final SpringAnimation animator;
    private WindowInsetsCompat lastInsets;
    private int animatingCount;
    private boolean locked;

    private int mode = 1;
    private final AnimationNotificationsLocker notificationsLocker = new AnimationNotificationsLocker();
    private final VisibilityAnimator stateMachine = new VisibilityAnimator(state -> onStateChanged((VisibilityAnimator.VisibilityState) state));
    private final Runnable changeCallback;

    public InsetsAnimationController(Runnable callback) {
        changeCallback = callback;
        animator = new SpringAnimation(0, new SpringAnimation.SpringListener() {
            @Override
            public void onAnimationEvent(int id, float progress, SpringAnimation animation) {
                boolean changed = false;
                // Returns to mode 1 once a plain hide has brought the secondary value to 0, or at
                // any animation event in keyboard-hide mode 3.
                if ((((getSecondaryFraction() == 0 && mode == 2) || mode == 3))) {
                    mode = 1;
                    changed = true;
                }
                // maxOffset lags a shrinking offset until the pass completes: after setOffset
                // moves 300 to 100, getLastOffset reports 300 until progress reaches 1, then 100.
                if (progress == 1 && maxOffset != offset) {
                    maxOffset = offset;
                    changed = true;
                }
                if (changed) {
                    changeCallback.run();
                }
                // Releases the notification lock once the animator has stopped running.
                updateActiveState();
            }

            @Override
            public void onAnimationUpdate(int id, float progress, float velocity, SpringAnimation animation) {
                // All three values take the same progress, so they move in step.
                primaryAnimator.setProgress(progress);
                secondaryAnimator.setProgress(progress);
                spring.setProgress(progress);
                changeCallback.run();
            }
        }, Interpolators.EASE, 250L);
    }

    private void autoHide() {
        if (offset != 0) {
            animateHide(false);
        }
    }

    /**
     * Kept as one instance, so the same object reaches both AndroidUtilities.cancelRunOnUIThread and AndroidUtilities.runOnUIThread.
     */
    private final Runnable autoHideRunnable = this::autoHide;

    private void onAnimationFinished() {
        // Counts down keyboard animations; after the last, the root insets are re-read and
        // animated, settling values that followed topInset meanwhile.
        animatingCount--;

        if (animatingCount == 0) {
            animateInsets(InsetsAnimationCallback.getInsetsForView(view), false);
        }
    }

    private void onStateChanged(VisibilityAnimator.VisibilityState state) {
        if (state == VisibilityAnimator.VisibilityState.STATE_FULLY_VISIBLE && (mode == 2 || mode == 3)) {
            mode = 1;
        }
        changeCallback.run();
    }

    private void animateInsets(final WindowInsetsCompat insets, boolean animated) {
        WindowInsetsCompat preparedInsets = transformInsets(insets);
        lastInsets = preparedInsets;

        int typeMask = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();
        // Taking the max with the ignoring-visibility insets keeps space for hidden bars: a hidden
        // navigation bar with 0 visible and 48 ignoring visibility contributes 48.
        Insets systemInsets = preparedInsets != null ? Insets.max(preparedInsets.getInsets(typeMask), preparedInsets.getInsetsIgnoringVisibility(typeMask)) : Insets.NONE;

        Insets imeInsets = preparedInsets != null ? preparedInsets.getInsets(WindowInsetsCompat.Type.ime()) : Insets.NONE;
        VisibilityAnimator.VisibilityState oldState = stateMachine.getState();
        // Dispatch is off here, so onStateChanged runs only when VisibilityAnimator's delayed
        // settle step reaches a final state; immediate updates never reach it.
        VisibilityAnimator.VisibilityState newState = stateMachine.updateState(imeInsets.bottom > 0, !animated, false);

        // A hidden panel no longer reserves its offset; when hidden for the keyboard, only once the keyboard shows.
        if (mode == 2) {
            offset = 0;
        }

        if (mode == 3 && imeInsets.bottom > 0) {
            offset = 0;
        }

        // The offset acts as a minimum keyboard height: with no keyboard and offset 400, ime
        // bottom becomes 400 and the system bottom max(48, 400) = 400.
        imeInsets = Insets.max(imeInsets, Insets.of(0, 0, 0, offset));
        systemInsets = Insets.max(systemInsets, imeInsets);

        if (animated) {
            // Evaluation stops at the first true result, so a changed spring skips both isNewTarget calls.
            final boolean containerChanged = spring.isNewTarget(imeInsets.bottom > 0 ? 1f : 0f) || primaryAnimator.isNewTarget(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom) ||
                    secondaryAnimator.isNewTarget(imeInsets.left, imeInsets.top, imeInsets.right, imeInsets.bottom);

            if (containerChanged) {
                // Stops the current pass, retargets all three values, then drives progress from 0
                // to 1 again.
                animator.cancel();

                spring.restart(false);
                primaryAnimator.restart(false);
                secondaryAnimator.restart(false);

                spring.setTarget(imeInsets.bottom > 0 ? 1f : 0f);
                primaryAnimator.setTarget(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom);
                secondaryAnimator.setTarget(imeInsets.left, imeInsets.top, imeInsets.right, imeInsets.bottom);

                animator.setValue(0f);
                animator.animateTo(1f);
            } else {
                // Targets are unchanged, but the visibility state moved, so readers are still
                // notified.
                if (oldState != newState) {
                    changeCallback.run();
                }
            }
        } else {
            // Without animation every value jumps to its target and the callback runs once.
            animator.cancel();

            spring.set(imeInsets.bottom > 0 ? 1f : 0f);
            primaryAnimator.set(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom);
            secondaryAnimator.set(imeInsets.left, imeInsets.top, imeInsets.right, imeInsets.bottom);

            changeCallback.run();
        }

        updateActiveState();
    }


    private void updateActiveState() {
        // notificationsLocker hears only transitions: lock() when the animator starts running, unlock()
        // when it stops.
        boolean animated = animator.isRunning();
        if (!locked && animated) {
            locked = true;
            notificationsLocker.lock();
        }

        if (locked && !animated) {
            locked = false;
            notificationsLocker.unlock();
        }
    }

    public Insets getInsetsFor(int type) {
        // Insets.NONE until the first insets arrive.
        return lastInsets != null ? lastInsets.getInsets(type) : Insets.NONE;
    }

    public void updateInsets(final WindowInsetsCompat insets) {
        // The first insets are applied without animation; later ones animate.
        animateInsets(insets, lastInsets != null);
    }

    @Override
    public void applyInsets(View view, WindowInsetsCompat insets) {
        // Per-frame insets pass through the same transformInsets hook; topInset keeps the live
        // keyboard height used while animatingCount is above 0.
        insets = transformInsets(insets);
        topInset = insets != null ? insets.getInsets(WindowInsetsCompat.Type.ime()).bottom : 0;
        changeCallback.run();
    }

    public void attach(InsetsAnimationCallback parent, View view) {
        this.parent = parent;
        this.view = view;
        parent.addListener(this);
    }

    @Override
    public void onAnimationEnd() {
        if (view != null) {
            // The count drops only on the view's next animation frame; with no attached view it is
            // not decremented here.
            view.postOnAnimation(this::onAnimationFinished);
        }
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public boolean isActive() {
        return mode != 1;
    }

    @Override
    public void setHeight(int height) {
        // Positive heights gain the navigation bar height before setOffset; others start a
        // keyboard hide.
        OffsetHelper.applyOffset(this, height);
    }

    @Override
    public void setOffset(int anOffset) {
        // Repeating the shown offset does nothing; otherwise a pending auto-hide is dropped and
        // the stored lastInsets are re-animated.
        if (offset == anOffset && mode == 0) {
            return;
        }
        AndroidUtilities.cancelRunOnUIThread(autoHideRunnable);
        maxOffset = Math.max(offset, anOffset);
        offset = anOffset;
        mode = 0;
        updateInsets(lastInsets);
    }

    @Override
    public int getInsetTop() {
        // Bottom navigation-bar inset from lastInsets, 0 before any arrive.
        return lastInsets != null ? lastInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom : 0;
    }

    @Override
    public void animateHide(boolean byKeyboard) {
        // A keyboard hide zeroes the offset only once the keyboard shows; if offset is still
        // nonzero after 1000 ms, autoHide switches to a plain hide, which zeroes it regardless.
        if (offset != 0) {
            AndroidUtilities.cancelRunOnUIThread(autoHideRunnable);
            mode = byKeyboard ? 3 : 2;
            updateInsets(lastInsets);
            if (byKeyboard) {
                AndroidUtilities.runOnUIThread(autoHideRunnable, 1000);
            }
        }
    }

    @Override
    public float getPrimaryFraction() {
        if (parent != null && animatingCount > 0) {
            // During keyboard animations, topInset sets a floor under the animated bottom value.
            return Math.max(topInset, primaryAnimator.getBottom());
        }
        return primaryAnimator.getBottom();
    }

    @Override
    public float getSecondaryFraction() {
        if (parent != null && animatingCount > 0) {
            return Math.max(topInset, secondaryAnimator.getBottom());
        }
        return secondaryAnimator.getBottom();
    }

    @Override
    public int getLastOffset() {
        return maxOffset;
    }

    /**
     * Subclass hook, identity here, applied to full updates and per-frame keyboard insets.
     */
    protected WindowInsetsCompat transformInsets(WindowInsetsCompat insets) {
        return insets;
    }

    public float getSpringValue() {
        return spring.get();
    }

    @Override
    public void onAnimationStart() {
        animatingCount++;
    }

    public int getTargetOffset() {
        if (parent != null && animatingCount > 0) {
            // Largest of combined IME and system-bar bottom, the offset and topInset; e.g. 48, 300
            // and 0 give 300.
            return Math.max(topInset, Math.max(getInsetsFor(WindowInsetsCompat.Type.ime() | WindowInsetsCompat.Type.systemBars()).bottom, offset));
        }

        return Math.max(getInsetsFor(WindowInsetsCompat.Type.ime() | WindowInsetsCompat.Type.systemBars()).bottom, offset);
    }

    public int getCurrentOffset() {
        return offset;
    }
}
