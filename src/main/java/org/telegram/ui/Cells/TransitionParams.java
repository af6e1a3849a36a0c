package org.telegram.ui.Cells;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

import org.telegram.ui.Components.Interpolators;

/**
 * A running height change of a message cell: while animating, the cell's top and bottom edges
 * are drawn topDelta and bottomDelta away from their new places, both easing to 0.
 */
public class TransitionParams {

    public boolean animating;
    public float topDelta;
    public float bottomDelta;
    private ValueAnimator animator;

    /**
     * Starts from the given offsets of the old edges against the new ones; the cell is redrawn on
     * every frame.
     */
    void start(View cell, float fromTopDelta, float fromBottomDelta) {
        if (animator != null) {
            animator.cancel();
        }
        animating = true;
        topDelta = fromTopDelta;
        bottomDelta = fromBottomDelta;
        animator = ValueAnimator.ofFloat(1f, 0f);
        animator.setDuration(250);
        animator.setInterpolator(Interpolators.EASE_OUT_QUINT);
        animator.addUpdateListener(a -> {
            float f = (float) a.getAnimatedValue();
            topDelta = fromTopDelta * f;
            bottomDelta = fromBottomDelta * f;
            cell.invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                topDelta = 0;
                bottomDelta = 0;
                animator = null;
                cell.invalidate();
            }
        });
        animator.start();
    }
}
