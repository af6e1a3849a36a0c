package org.telegram.ui.Components;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.view.View;
import android.view.animation.OvershootInterpolator;

/** Press feedback for any view: it shrinks a little while pressed and springs back on release. */
public class ScaleStateListAnimator {

    public static void apply(View view) {
        apply(view, 0.1f, 1.5f);
    }

    /**
     * @param scale    how much smaller the pressed view gets (0.04: to 96%)
     * @param overshoot how far the release springs past full size (overshoot tension)
     */
    public static void apply(View view, float scale, float overshoot) {
        StateListAnimator animator = new StateListAnimator();
        animator.addState(new int[]{android.R.attr.state_pressed}, scaleTo(view, 1f - scale, 80, null));
        animator.addState(new int[0], scaleTo(view, 1f, 350, new OvershootInterpolator(overshoot * 2f)));
        view.setStateListAnimator(animator);
    }

    private static AnimatorSet scaleTo(View view, float scale, long duration, android.animation.TimeInterpolator interpolator) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(view, View.SCALE_X, scale), ObjectAnimator.ofFloat(view, View.SCALE_Y, scale));
        set.setDuration(duration);
        if (interpolator != null) {
            set.setInterpolator(interpolator);
        }
        return set;
    }
}
