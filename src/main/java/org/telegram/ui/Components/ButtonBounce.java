/*
 * Tracks a press progress that animates toward 1 when pressed and back toward 0 when released.
 * getScale turns it into a scale factor that the owner applies while drawing. Each frame
 * invalidates the view and the optional extra callback.
 */
package org.telegram.ui.Components;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.OvershootInterpolator;

/** Press feedback: a scale that shrinks while pressed and springs back on release. */
public class ButtonBounce {

    private final View view;
    private Runnable additionalInvalidate;
    private boolean pressed;
    private float pressProgress;
    private ValueAnimator animator;

    public ButtonBounce(View view) {
        this.view = view;
    }

    public void setAdditionalInvalidate(Runnable additionalInvalidate) {
        this.additionalInvalidate = additionalInvalidate;
    }

    public boolean isPressed() {
        return pressed;
    }

    public void setPressed(boolean pressed) {
        if (this.pressed == pressed) {
            return;
        }
        this.pressed = pressed;
        if (animator != null) {
            // Cancelled so two animators never write pressProgress together.
            animator.cancel();
        }
        // Starts from the current progress, so a release mid-press reverses from where it stands.
        animator = ValueAnimator.ofFloat(pressProgress, pressed ? 1f : 0f);
        animator.addUpdateListener(a -> {
            pressProgress = (float) a.getAnimatedValue();
            invalidate();
        });
        if (pressed) {
            animator.setDuration(60);
            animator.setInterpolator(Interpolators.EASE_OUT);
        } else {
            animator.setDuration(350);
            // The overshoot pushes progress below 0 on release, so the scale briefly goes above 1.
            animator.setInterpolator(new OvershootInterpolator(5f));
        }
        animator.start();
    }

    /** 1 at rest, 1 - diff when fully pressed. */
    public float getScale(float diff) {
        // With diff 0.1 a full press gives 0.9, and an overshoot to -0.2 gives 1.02.
        return 1f - diff * pressProgress;
    }

    private void invalidate() {
        if (view != null) {
            view.invalidate();
        }
        if (additionalInvalidate != null) {
            additionalInvalidate.run();
        }
    }
}
