/*
 * Moves a float from its current value to a target over a fixed duration by driving a 0-to-1
 * ValueAnimator and mapping its fraction onto the range from the start value to the target. Each
 * frame stores the value and an estimated velocity and reports both to the listener. The animator
 * field marks the run in progress: cancel, setValue and animateTo clear it first, and each
 * animator callback checks that the field still holds its own animator, so late frames or the end
 * of a replaced run are ignored. On a normal end the value snaps to the target, velocity drops to
 * 0, and onAnimationEvent follows that last update.
 */
package animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;

/**
 * A float value that moves to its target over a fixed duration along an interpolator, reporting
 * every frame (value and velocity per second) to its listener under the id it was built with.
 */
public class SpringAnimation {

    public interface SpringListener {
        void onAnimationUpdate(int id, float value, float velocity, SpringAnimation animation);

        /** Called when a run reaches its target. */
        default void onAnimationEvent(int id, float value, SpringAnimation animation) {
        }
    }

    protected final int id;
    protected final SpringListener listener;
    private final TimeInterpolator interpolator;
    private final long duration;

    float value;
    private float velocity;
    private ValueAnimator animator;

    public SpringAnimation(int id, SpringListener listener, TimeInterpolator interpolator, long duration) {
        this.id = id;
        this.listener = listener;
        this.interpolator = interpolator;
        this.duration = duration;
    }

    public float getValue() {
        return value;
    }

    public boolean isRunning() {
        return animator != null;
    }

    public void cancel() {
        if (animator != null) {
            // The field is cleared before cancel() because ValueAnimator.cancel calls
            // onAnimationEnd at once; the end listener then fails its check, so a cancelled run
            // neither snaps to its target nor fires onAnimationEvent.
            ValueAnimator a = animator;
            animator = null;
            a.cancel();
        }
        velocity = 0;
    }

    /** Jumps to the value at once. */
    public void setValue(float newValue) {
        cancel();
        value = newValue;
        dispatchUpdate();
    }

    public void animateTo(float target) {
        cancel();
        // When the target equals the value, no animator is made, but the listener still gets one
        // update, with velocity 0 because cancel reset it.
        if (value == target) {
            dispatchUpdate();
            return;
        }
        final float from = value;
        final ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        // A one-element array lets the lambda keep the previous frame's play time; -1 means no
        // frame yet, so the first frame reports velocity 0.
        final long[] lastTime = {-1};
        a.setDuration(duration);
        if (interpolator != null) {
            a.setInterpolator(interpolator);
        }
        a.addUpdateListener(anim -> {
            if (animator != a) {
                return;
            }
            float t = (float) anim.getAnimatedValue();
            float next = from + (target - from) * t;
            long now = anim.getCurrentPlayTime();
            long dt = lastTime[0] < 0 ? 0 : now - lastTime[0];
            // Velocity is in units per second: a move from 0.2 to 0.3 in 16 ms gives 0.1 * 1000 /
            // 16 = 6.25.
            velocity = dt > 0 ? (next - value) * 1000f / dt : 0f;
            lastTime[0] = now;
            value = next;
            dispatchUpdate();
        });
        a.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animator != a) {
                    return;
                }
                animator = null;
                // The exact target is set here whatever the last interpolated frame produced.
                value = target;
                velocity = 0;
                dispatchUpdate();
                if (listener != null) {
                    listener.onAnimationEvent(id, value, SpringAnimation.this);
                }
            }
        });
        // The field is set before start() so that any frame start delivers straight away already
        // passes the check.
        animator = a;
        a.start();
    }

    protected void dispatchUpdate() {
        if (listener != null) {
            listener.onAnimationUpdate(id, value, velocity, this);
        }
    }
}
