/*
 * Shows a 3D icon drawn by a GL view over a static image that takes over when rendering fails, and
 * lets the user drag to turn and tilt it. When idle, the angle follows the uptime clock. A press
 * springs the layout toward three times its size and stops the idle spin, drags add to angle and
 * tilt, and release runs a 350 ms snap that eases tilt to zero while handing the angle back to the
 * clock and springing the scale back to 1. The GL view calls updateRender each frame, which reads
 * the shared angle, tilt, spinning and scale state.
 */
package org.telegram.ui.Wallet;

import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.messenger.FontSizes;
import org.telegram.messenger.PerformanceConfig;
import org.telegram.ui.Components.Interpolators;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.Premium.GLIcon.GLIconView;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.FloatValueHolder;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

final class SpinnerLayout extends FrameLayout {
    private final ImageView icon;
    private final GLIconView glView;

    /**
     * Created on the first press and reused afterwards, so a new target retargets the running
     * motion instead of restarting it from rest.
     */
    private SpringAnimation spring;
    private float scale = 1f;

    /**
     * Id of the pointer being tracked, or -1 when no drag is active.
     */
    private int pointerId = -1;
    private float lastX;
    private float lastY;
    private float angle;
    private float tilt;
    /**
     * True while the release snap runs, so updateRender keeps the snap's angle and tilt instead of
     * the idle ones.
     */
    private boolean spinning;
    private ValueAnimator releaseAnimator;
    private float baseAngle;

    SpinnerLayout(Context context) {
        super(context);
        setClipChildren(false);

        icon = new ImageView(context);
        icon.setImageResource(R.drawable.id);
        // Shrinks the fallback image to 20/27, about 0.74, of the frame.
        icon.setScaleX(20f / 27f);
        icon.setScaleY(20f / 27f);
        addView(icon, LayoutHelper.createFrame(-1, -1f));

        glView = new GLIconView(
            context,
            () -> updateRender(),
            0
        ) {
            @Override
            protected void onRenderFailed() {
                // When rendering fails, the GL view is stopped and hidden and the static image is
                // shown, which also makes onTouchEvent ignore touches.
                setPaused(true);
                setVisibility(GONE);
                icon.setVisibility(VISIBLE);
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
                super.onSurfaceTextureUpdated(texture);
                // The static image is hidden only after the first ready frame arrives, so there is
                // no blank gap. INVISIBLE keeps its place in the layout.
                if (isReady() && icon.getVisibility() == VISIBLE) {
                    icon.setVisibility(INVISIBLE);
                }
            }
        };
        addView(glView, LayoutHelper.createFrame(-1, -1f));
    }

    /**
     * A damping ratio of 0.55 is below 1, so the scale overshoots the target and settles back.
     */
    private void springTo(float target) {
        if (spring == null) {
            spring = new SpringAnimation(new FloatValueHolder(scale));
            spring.setSpring(new SpringForce(target).setDampingRatio(0.55f).setStiffness(280f));
            spring.setMinimumVisibleChange(0.001f);
            spring.addUpdateListener((anim, value, velocity) -> onSpringUpdate(anim, value, velocity));
        }
        spring.animateToFinalPosition(target);
    }

    // Returns true when the static icon has to be used instead of the GL view.
    static boolean isGlUnsupported(Context context) {
        if (FontSizes.getDevicePerformanceClass() != 0 && !PerformanceConfig.isReduced()) {
            ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null && activityManager.getDeviceConfigurationInfo().reqGlEsVersion >= 196608) {
                return false;
            }
        }
        return true;
    }

    private void onSpringUpdate(DynamicAnimation animation, float value, float velocity) {
        scale = value;
        setScaleX(value);
        setScaleY(value);
    }

    /**
     * The animated value runs from 0 to 1, so t falls from 1 to 0 and shrinks the tilt toward zero
     * along the ease-out curve. Spinning stays true until t reaches 0, when updateRender takes
     * over with the idle clock.
     */
    private void onSnapUpdate(float startTilt, ValueAnimator animator) {
        float t = 1f - (float)animator.getAnimatedValue();
        angle = currentAngle();
        tilt = startTilt * t;
        spinning = t > 0f;
    }

    private void startReleaseAnimation() {
        pointerId = -1;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        // Chooses baseAngle so that currentAngle() equals the angle left by the drag. For example,
        // with base 0.2, angle 5 and currentAngle 1, base becomes 4.2, which wraps to about -2.08.
        // The clock then yields -1.28, the same direction as 5 modulo 2π.
        baseAngle = (float) Math.IEEEremainder(baseAngle + angle - currentAngle(), Math.PI * 2);
        // Wrapping into [-π, π] makes the tilt unwind the short way. For example, a tilt of 7
        // snaps back from about 0.72.
        float startTilt = (float) Math.IEEEremainder(tilt, Math.PI * 2);
        spinning = true;

        releaseAnimator = ValueAnimator.ofFloat(0f, 1f);
        releaseAnimator.setDuration(350);
        releaseAnimator.setInterpolator(Interpolators.EASE_OUT);
        releaseAnimator.addUpdateListener(a -> onSnapUpdate(startTilt, a));
        releaseAnimator.start();

        springTo(1f);
    }

    private float currentAngle() {
        // Idle rotation advances by 0.5961171984672546 radians per second of uptime, reduced
        // modulo 2π and offset by baseAngle.
        return (float) ((SystemClock.uptimeMillis() / 1000.0 * 0.5961171984672546) % (Math.PI * 2)) + baseAngle;
    }

    private void updateRender() {
        boolean touching = pointerId != -1;
        if (!touching && !spinning) {
            angle = currentAngle();
            tilt = 0f;
        }
        // Scale above 1.001 means the spring is still settling, so the view is still treated as
        // animating after the snap ends.
        boolean isAnimating = touching || spinning || scale > 1.001f;
        glView.setAngles(angle, tilt, isAnimating, isAnimating);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        glView.setPaused(false);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops rendering and ends the snap and the spring, so none of them runs while detached
        // and the icon is at rest when attached again.
        glView.setPaused(true);
        if (releaseAnimator != null) {
            releaseAnimator.end();
        }
        if (spring != null) {
            spring.skipToEnd();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Drags are refused while the static image is in use or the GL view has not drawn yet.
        if (!glView.isReady() || glView.getVisibility() != VISIBLE) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // When fully at rest, the drag starts from the angle currently on screen. During a
                // snap or spring, the in-progress angle and tilt are kept, so there is no jump.
                if (!spinning && scale <= 1.001f) {
                    angle = currentAngle();
                    tilt = 0f;
                }
                if (releaseAnimator != null) {
                    releaseAnimator.cancel();
                    releaseAnimator = null;
                }
                spinning = false;
                pointerId = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                if (getParent() != null) {
                    // Stops scrolling parents from taking over the gesture while dragging.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                springTo(3f);
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (pointerId == -1) {
                    return false;
                }
                int index = event.findPointerIndex(pointerId);
                if (index < 0) {
                    startReleaseAnimation();
                    return true;
                }
                // Converts pixels to dp and turns each dp into 0.8 degrees. For example, at
                // density 2, 100 px is 50 dp, which is 40 degrees, or about 0.70 radians.
                float scaling = (float) Math.toRadians(0.8f) / AndroidUtilities.density;
                angle += (event.getX(index) - lastX) * scaling;
                tilt += (event.getY(index) - lastY) * scaling;
                lastX = event.getX(index);
                lastY = event.getY(index);
                return true;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                if (event.getPointerId(event.getActionIndex()) == pointerId) {
                    // When the tracked finger lifts, tracking moves to index 1 if it was index 0,
                    // otherwise to index 0. The last position is reset to that pointer, so the
                    // icon does not jump.
                    int i = event.getActionIndex() == 0 ? 1 : 0;
                    pointerId = event.getPointerId(i);
                    lastX = event.getX(i);
                    lastY = event.getY(i);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (pointerId != -1) {
                    startReleaseAnimation();
                }
                return true;
            }
            default: {
                // Other events are consumed only while a drag is being tracked.
                return pointerId != -1;
            }
        }
    }
}
