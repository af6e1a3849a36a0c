package app.insets;

import android.view.View;

import k0.u0_2;

import org.telegram.messenger.i0_2;
import org.telegram.messenger.k0_2;
import org.telegram.ui.ActionBar.j1_2;

import w6.g_2;
import w6.o_2;
import w6.p;

public class InsetsAnimationController implements InsetsProvider, OffsetTarget, InsetsAnimationCallback.InsetsAnimationListener {
    private final p primaryAnimator = new p();
    private final p secondaryAnimator = new p();
    private final o_2 spring = new o_2(0f);
    private InsetsAnimationCallback parent;
    private View view;
    private int topInset, maxOffset, offset;
    private final g_2 animator;
    private u0_2 lastInsets;
    private int animatingCount;
    private boolean visible;

    /**
     * 1 is idle (isActive false), 0 follows setOffset, 2 and 3 follow animateHide with byKeyboard
     * false and true.
     */
    private int mode = 1;
    private final k0_2 visibilityListener = new k0_2();
    private final VisibilityAnimator stateMachine = new VisibilityAnimator(state -> onStateChanged((VisibilityAnimator.VisibilityState) state));
    private final Runnable changeCallback;

    public InsetsAnimationController(Runnable callback) {
        changeCallback = callback;
        animator = new g_2(0, new g_2.b_2() {
            @Override
            public void q(int id, float progress, g_2 animation) {
                boolean changed = false;
                // When an animation ends, mode 3 always returns to 1; mode 2 does so only once the
                // secondary fraction is 0.
                if ((((getSecondaryFraction() == 0 && mode == 2) || mode == 3))) {
                    mode = 1;
                    changed = true;
                }
                // maxOffset drops to offset only at progress 1, so getLastOffset keeps the larger
                // value while a shrink or hide is still animating.
                if (progress == 1 && maxOffset != offset) {
                    maxOffset = offset;
                    changed = true;
                }
                if (changed) {
                    changeCallback.run();
                }
                updateActiveState();
            }

            @Override
            public void n(int id, float progress, float velocity, g_2 animation) {
                // One progress value drives both animators and the spring, keeping them in step.
                primaryAnimator.c(progress);
                secondaryAnimator.c(progress);
                spring.a(progress);
                changeCallback.run();
            }
        }, j1_2.C, 250L);
    }

    private void autoHide() {
        if (offset != 0) {
            animateHide(false);
        }
    }

    /**
     * Kept as one instance, so the same object reaches both i0_2.b0 and i0_2.C5.
     */
    private final Runnable autoHideRunnable = this::autoHide;

    private void onAnimationFinished() {
        // Pairs with onAnimationStart; insets are re-read without animation only once every system
        // animation has ended.
        animatingCount--;

        if (animatingCount == 0) {
            animateInsets(InsetsAnimationCallback.getInsetsForView(view), false);
        }
    }

    private void onStateChanged(VisibilityAnimator.VisibilityState state) {
        // A fully shown keyboard ends either hide mode.
        if (state == VisibilityAnimator.VisibilityState.STATE_FULLY_VISIBLE && (mode == 2 || mode == 3)) {
            mode = 1;
        }
        changeCallback.run();
    }

    private void animateInsets(final u0_2 insets, boolean animated) {
        u0_2 preparedInsets = transformInsets(insets);
        lastInsets = preparedInsets;

        int typeMask = u0_2.n_2.f() | u0_2.n_2.a();
        a0.f_2 systemInsets = preparedInsets != null ? a0.f_2.a(preparedInsets.f(typeMask), preparedInsets.g(typeMask)) : a0.f_2.e;

        a0.f_2 imeInsets = preparedInsets != null ? preparedInsets.f(u0_2.n_2.b()) : a0.f_2.e;
        VisibilityAnimator.VisibilityState oldState = stateMachine.getState();
        // Passing false means this call never reaches onStateChanged; only the later settle does,
        // so the animated branch below reports the change itself.
        VisibilityAnimator.VisibilityState newState = stateMachine.updateState(imeInsets.d > 0, !animated, false);

        // A hidden panel no longer reserves its offset; when hidden for the keyboard, only once the keyboard shows.
        if (mode == 2) {
            offset = 0;
        }

        // In mode 3 the offset is kept until the keyboard has height.
        if (mode == 3 && imeInsets.d > 0) {
            offset = 0;
        }

        // The offset is folded into imeInsets first, so systemInsets built from them include it
        // too.
        imeInsets = a0.f_2.a(imeInsets, a0.f_2.b(0, 0, 0, offset));
        systemInsets = a0.f_2.a(systemInsets, imeInsets);

        if (animated) {
            // Evaluation stops at the first true result, so a changed spring skips both f calls.
            final boolean containerChanged = spring.b(imeInsets.d > 0 ? 1f : 0f) || primaryAnimator.f(systemInsets.a, systemInsets.b, systemInsets.c, systemInsets.d) ||
                    secondaryAnimator.f(imeInsets.a, imeInsets.b, imeInsets.c, imeInsets.d);

            if (containerChanged) {
                animator.k();

                spring.c(false);
                primaryAnimator.b(false);
                secondaryAnimator.b(false);

                spring.g(imeInsets.d > 0 ? 1f : 0f);
                primaryAnimator.l(systemInsets.a, systemInsets.b, systemInsets.c, systemInsets.d);
                secondaryAnimator.l(imeInsets.a, imeInsets.b, imeInsets.c, imeInsets.d);

                // Every restart runs the shared animator again from 0 to 1.
                animator.l(0f);
                animator.i(1f);
            } else {
                // Nothing to animate, but the state change still has to be reported here.
                if (oldState != newState) {
                    changeCallback.run();
                }
            }
        } else {
            animator.k();

            spring.e(imeInsets.d > 0 ? 1f : 0f);
            primaryAnimator.k(systemInsets.a, systemInsets.b, systemInsets.c, systemInsets.d);
            secondaryAnimator.k(imeInsets.a, imeInsets.b, imeInsets.c, imeInsets.d);

            changeCallback.run();
        }

        updateActiveState();
    }


    private void updateActiveState() {
        // visibilityListener hears only transitions: a() when the animator starts running, b()
        // when it stops.
        boolean animated = animator.p();
        if (!visible && animated) {
            visible = true;
            visibilityListener.a();
        }

        if (visible && !animated) {
            visible = false;
            visibilityListener.b();
        }
    }

    public a0.f_2 getInsetsFor(int type) {
        return lastInsets != null ? lastInsets.f(type) : a0.f_2.e;
    }

    public void updateInsets(final u0_2 insets) {
        // The first update applies without animation; later ones animate.
        animateInsets(insets, lastInsets != null);
    }

    @Override
    public void applyInsets(View view, u0_2 insets) {
        insets = transformInsets(insets);
        topInset = insets != null ? insets.f(u0_2.n_2.b()).d : 0;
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
        OffsetHelper.applyOffset(this, height);
    }

    @Override
    public void setOffset(int anOffset) {
        // Repeating the current offset in mode 0 is ignored.
        if (offset == anOffset && mode == 0) {
            return;
        }
        i0_2.b0(autoHideRunnable);
        // Keeps the larger of old and new, so a smaller offset does not lower getLastOffset until
        // the animation reaches 1.
        maxOffset = Math.max(offset, anOffset);
        offset = anOffset;
        mode = 0;
        updateInsets(lastInsets);
    }

    @Override
    public int getInsetTop() {
        return lastInsets != null ? lastInsets.f(u0_2.n_2.d()).d : 0;
    }

    @Override
    public void animateHide(boolean byKeyboard) {
        // With no offset there is nothing to hide and no mode change.
        if (offset != 0) {
            i0_2.b0(autoHideRunnable);
            mode = byKeyboard ? 3 : 2;
            updateInsets(lastInsets);
            if (byKeyboard) {
                // autoHide later runs a non-keyboard hide if the offset is still non-zero.
                i0_2.C5(autoHideRunnable, 1000);
            }
        }
    }

    @Override
    public float getPrimaryFraction() {
        // While system animations run, the result never falls below topInset.
        if (parent != null && animatingCount > 0) {
            return Math.max(topInset, primaryAnimator.g());
        }
        return primaryAnimator.g();
    }

    @Override
    public float getSecondaryFraction() {
        if (parent != null && animatingCount > 0) {
            return Math.max(topInset, secondaryAnimator.g());
        }
        return secondaryAnimator.g();
    }

    @Override
    public int getLastOffset() {
        return maxOffset;
    }

    protected u0_2 transformInsets(u0_2 insets) {
        return insets;
    }

    public float getSpringValue() {
        return spring.d();
    }

    @Override
    public void onAnimationStart() {
        animatingCount++;
    }

    public int getTargetOffset() {
        if (parent != null && animatingCount > 0) {
            // While system animations run, topInset also bounds the target from below.
            return Math.max(topInset, Math.max(getInsetsFor(u0_2.n_2.b() | u0_2.n_2.f()).d, offset));
        }

        return Math.max(getInsetsFor(u0_2.n_2.b() | u0_2.n_2.f()).d, offset);
    }

    public int getCurrentOffset() {
        return offset;
    }
}
