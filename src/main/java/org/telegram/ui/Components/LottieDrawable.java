package org.telegram.ui.Components;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

import org.telegram.messenger.AppContext;
import org.telegram.messenger.FileLog;

import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * A Lottie animation (a raw JSON resource) as a drawable: frames are rendered by
 * {@link RLottieNative} into a bitmap of the given size and advanced by time while running.
 */
public class LottieDrawable extends Drawable implements Animatable {

    private RLottieNative animation;
    private final int width;
    private final int height;
    private Bitmap bitmap;
    private int renderedFrame = -1;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final boolean autoRepeat;
    private int repeatCount = -1;
    private int repeated;
    private boolean running;
    private long lastFrameTime;
    private float frame;
    private WeakReference<View> parentView;

    /**
     * @param autoRepeat whether the animation loops (until {@link #setRepeatCount} says otherwise)
     * @param colorReplacement (colour in the animation, colour to draw it in): the animation is tinted with the latter; or null
     */
    public LottieDrawable(int rawRes, int width, int height, boolean autoRepeat, int[] colorReplacement) {
        this.width = width;
        this.height = height;
        this.autoRepeat = autoRepeat;
        try (InputStream in = AppContext.applicationContext.getResources().openRawResource(rawRes)) {
            animation = RLottieNative.fromStream(in);
        } catch (Exception e) {
            FileLog.e(e);
        }
        if (colorReplacement != null && colorReplacement.length >= 2) {
            paint.setColorFilter(new android.graphics.PorterDuffColorFilter(colorReplacement[1], android.graphics.PorterDuff.Mode.SRC_IN));
        }
        setBounds(0, 0, width, height);
    }

    /** An animation file (e.g. a downloaded sticker), looping when autoRepeat. */
    public LottieDrawable(java.io.File file, int width, int height, boolean autoRepeat) {
        this.width = width;
        this.height = height;
        this.autoRepeat = autoRepeat;
        animation = RLottieNative.create(file.getAbsolutePath());
        setBounds(0, 0, width, height);
    }

    public void setParentView(View view) {
        parentView = new WeakReference<>(view);
    }

    /** Plays count more times after the current run (0: play once), -1 to loop while auto-repeat. */
    public void setRepeatCount(int count) {
        repeatCount = count;
        repeated = 0;
    }

    public int getFramesCount() {
        return animation != null ? animation.frameCount : 1;
    }

    public int getCurrentFrame() {
        return (int) frame;
    }

    public void setCurrentFrame(int frame, boolean animated) {
        this.frame = Math.max(0, Math.min(getFramesCount() - 1, frame));
        if (!animated) {
            running = false;
        }
        invalidate();
    }

    public void setProgress(float progress) {
        setCurrentFrame(Math.round(progress * (getFramesCount() - 1)), false);
    }

    public float getProgress() {
        return frame / Math.max(1, getFramesCount() - 1);
    }

    @Override
    public void start() {
        if (running || animation == null) {
            return;
        }
        running = true;
        repeated = 0;
        if (frame >= getFramesCount() - 1) {
            frame = 0;
        }
        lastFrameTime = SystemClock.elapsedRealtime();
        invalidate();
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    public void recycle(boolean uiThread) {
        running = false;
        if (animation != null) {
            animation.destroy();
            animation = null;
        }
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    private void advance() {
        long now = SystemClock.elapsedRealtime();
        if (running && animation != null) {
            frame += (now - lastFrameTime) * animation.frameRate / 1000f;
            int count = getFramesCount();
            if (frame >= count) {
                boolean loop = repeatCount < 0 ? autoRepeat : repeated < repeatCount;
                if (loop) {
                    repeated++;
                    frame %= count;
                } else {
                    frame = count - 1;
                    running = false;
                }
            }
        }
        lastFrameTime = now;
    }

    private void invalidate() {
        View view = parentView != null ? parentView.get() : null;
        if (view != null) {
            view.invalidate();
        }
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (animation == null) {
            return;
        }
        advance();
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        }
        int current = (int) frame;
        if (current != renderedFrame) {
            animation.getFrame(current, bitmap, true);
            renderedFrame = current;
        }
        canvas.drawBitmap(bitmap, null, getBounds(), paint);
        if (running) {
            invalidate();
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }
}
