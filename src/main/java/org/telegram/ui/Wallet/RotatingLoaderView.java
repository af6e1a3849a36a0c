package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

import androidx.dynamicanimation.animation.FloatValueHolder;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Utilities;
import org.telegram.ui.Components.Premium.StarParticlesBase;

/**
 * The TON diamond: a gem that spins about its vertical axis. Its shaded image is rendered off the
 * UI thread at the view's size; the view is "loaded" (ready) once that image exists. It serves as
 * a loader, as the amount's currency sign and as the sticker that flies when a transfer is sent.
 */
public class RotatingLoaderView extends View {
    private final int sizeDp;
    private final boolean loop;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF rect = new RectF();
    private Bitmap gem;
    private boolean preparing, paused;
    private float yaw, pitch, speed, turned;
    private float introProgress = 1f, wobble, headerTilt;
    private StarParticlesBase particlesView;
    private boolean introPending = true;
    private long lastFrame;
    private Runnable onReady, onIntroReady;
    private final FloatValueHolder bounceValue = new FloatValueHolder(1f);
    private SpringAnimation bounceSpring;

    /**
     * @param sizeDp the gem's size
     * @param loop   keep turning; otherwise a continuous rotation stops after one full turn
     */
    public RotatingLoaderView(Context context, int sizeDp, boolean loop) {
        super(context);
        this.sizeDp = sizeDp;
        this.loop = loop;
    }

    /** A gem that keeps turning (the Stars screen's header). */
    public RotatingLoaderView(Context context, int sizeDp) {
        this(context, sizeDp, true);
    }

    /** Tilts the gem toward the viewer by the given degrees, as the header is pulled. */
    public void setHeaderTilt(float degrees) {
        headerTilt = degrees;
        invalidate();
    }

    /** The particles drawn around the gem; they are redrawn with it. */
    public void setStarParticlesView(StarParticlesBase view) {
        particlesView = view;
    }

    /** Starts rendering the gem now, before the view is attached. */
    public void prepare() {
        if (gem != null || preparing) {
            return;
        }
        preparing = true;
        int size = Math.max(1, AndroidUtilities.dp(sizeDp));
        Utilities.globalQueue.postRunnable(() -> {
            Bitmap bitmap = renderGem(size);
            AndroidUtilities.runOnUIThread(() -> onGemReady(bitmap));
        });
    }

    private void onGemReady(Bitmap bitmap) {
        gem = bitmap;
        preparing = false;
        invalidate();
        Runnable ready = onReady;
        if (ready != null) {
            ready.run();
        }
        Runnable intro = onIntroReady;
        onIntroReady = null;
        if (intro != null) {
            intro.run();
        }
    }

    /** A downward gem with a bright top facet and a middle ridge, filling size x size. */
    static Bitmap renderGem(int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float s = size / 56f;
        Path gem = new Path();
        gem.moveTo(28 * s, 50 * s);
        gem.lineTo(6 * s, 14 * s);
        gem.quadTo(4 * s, 9 * s, 10 * s, 9 * s);
        gem.lineTo(46 * s, 9 * s);
        gem.quadTo(52 * s, 9 * s, 50 * s, 14 * s);
        gem.close();
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setShader(new LinearGradient(0, 9 * s, 0, 50 * s, 0xff3fb9ff, 0xff0077d9, Shader.TileMode.CLAMP));
        canvas.drawPath(gem, fill);
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(2.6f * s);
        line.setStrokeJoin(Paint.Join.ROUND);
        line.setColor(0xffffffff);
        Path facets = new Path();
        facets.moveTo(10 * s, 14 * s);
        facets.lineTo(46 * s, 14 * s);
        facets.lineTo(28 * s, 44 * s);
        facets.close();
        facets.moveTo(28 * s, 14 * s);
        facets.lineTo(28 * s, 44 * s);
        canvas.drawPath(facets, line);
        return bitmap;
    }

    public boolean isLoaded() {
        return gem != null;
    }

    /** Runs (now, if already loaded) once the gem is ready; null removes it. */
    public void setOnReadyListener(Runnable listener) {
        onReady = listener;
        if (listener != null && gem != null) {
            listener.run();
        }
    }

    /** Whether the appearing intro is still to play. */
    public boolean hasIntro() {
        return introPending;
    }

    /** Runs once, when the intro can start (the gem is ready). */
    public void setOnIntroReady(Runnable listener) {
        if (listener != null && gem != null) {
            onIntroReady = null;
            listener.run();
            return;
        }
        onIntroReady = listener;
        if (listener != null) {
            prepare();
        }
    }

    /** 0: not shown yet, 1: fully appeared; the gem grows and turns in. */
    public void setIntroProgress(float progress) {
        introProgress = Utilities.clamp01(progress);
        if (introProgress >= 1f) {
            introPending = false;
        }
        invalidate();
    }

    /** Degrees per second the gem turns; 0 stops it. */
    public void setContinuousRotation(float degreesPerSecond) {
        speed = degreesPerSecond;
        turned = 0;
        lastFrame = 0;
        invalidate();
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        lastFrame = 0;
        if (!paused) {
            invalidate();
        }
    }

    /** Takes over the other gem's pose, spin and intro state, so a copy continues it seamlessly. */
    public void copyStateFrom(RotatingLoaderView other) {
        yaw = other.yaw;
        pitch = other.pitch;
        wobble = other.wobble;
        introProgress = other.introProgress;
        introPending = other.introPending;
        bounceValue.setValue(other.bounceValue.getValue());
        if (gem == null && other.gem != null && other.gem.getWidth() == Math.max(1, AndroidUtilities.dp(sizeDp))) {
            onGemReady(other.gem);
        }
        invalidate();
    }

    /** A short squash as a digit is typed (grow) or erased. */
    public void bounce(boolean grow) {
        if (bounceSpring != null) {
            bounceSpring.cancel();
        }
        bounceSpring = new SpringAnimation(bounceValue);
        bounceSpring.setSpring(new SpringForce(1f).setStiffness(900f).setDampingRatio(0.4f));
        bounceSpring.setStartVelocity(grow ? 4f : -4f);
        bounceSpring.addUpdateListener((animation, value, velocity) -> invalidate());
        bounceSpring.start();
    }

    /** The swing, in degrees, while the amount switches currency. */
    public void setConversionWobble(float degrees) {
        wobble = degrees;
        invalidate();
    }

    public float getConversionWobble() {
        return wobble;
    }

    /** The current turn about the vertical axis, in radians. */
    public float getFlightYaw() {
        return (float) Math.toRadians(yaw);
    }

    /** The current tilt toward the viewer, in radians. */
    public float getFlightPitch() {
        return (float) Math.toRadians(pitch);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        prepare();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        boolean spinning = speed != 0 && !paused && (loop || turned < 360);
        if (spinning && lastFrame != 0) {
            float step = Math.min(0.05f, (now - lastFrame) / 1000f) * speed;
            turned += Math.abs(step);
            yaw = (yaw + step) % 360f;
        }
        lastFrame = spinning ? now : 0;
        // The intro raises the gem from a tilt of 60 degrees as it appears.
        pitch = (1f - introProgress) * 60f + headerTilt;
        if (gem == null) {
            return;
        }
        float w = getWidth(), h = getHeight();
        float size = Math.min(w, h) * (0.4f + 0.6f * introProgress) * bounceValue.getValue();
        canvas.save();
        canvas.rotate(wobble, w / 2f, h / 2f);
        // A turn about the vertical axis narrows the gem by |cos(yaw)|; a tilt shortens it.
        canvas.scale(Math.max(0.04f, Math.abs((float) Math.cos(Math.toRadians(yaw)))), (float) Math.cos(Math.toRadians(pitch)), w / 2f, h / 2f);
        rect.set((w - size) / 2f, (h - size) / 2f, (w + size) / 2f, (h + size) / 2f);
        paint.setAlpha(Math.round(255 * introProgress));
        canvas.drawBitmap(gem, null, rect, paint);
        canvas.restore();
        if (spinning) {
            postInvalidateOnAnimation();
        }
        if (particlesView != null) {
            particlesView.invalidate();
        }
    }
}
