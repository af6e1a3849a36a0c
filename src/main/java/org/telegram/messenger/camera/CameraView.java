/*
 * Shows a live camera preview inside a frame layout. Attaching to a window opens a session on the
 * shared front or back camera. Each frame the session delivers is scaled down if needed, stored
 * under a lock, and drawn center-cropped over the texture view's bounds in dispatchDraw. The first
 * frame posts the delegate's onCameraInit to the UI thread. The same stored frame feeds the
 * texture view's getBitmap calls and the blurred render node, so all three show the same crop, and
 * detaching or destroy stops the session.
 */
package org.telegram.messenger.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RecordingCanvas;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.os.Build;
import android.os.SystemClock;
import android.view.TextureView;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.AppContext;

/**
 * The camera preview: a view that runs a camera session while attached and shows its frames
 * center-cropped. Its texture view hands out the frame as shown (getBitmap) for scanning.
 */
public class CameraView extends FrameLayout {

    public interface CameraViewDelegate {
        void onCameraInit();
    }

    /**
     * Chooses the camera in startSession: true takes the controller's front camera, false the back
     * one.
     */
    private final boolean frontface;
    private final PreviewView textureView;
    private final Paint framePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Guards frame, which onFrame writes and which drawing, blurring and getBitmap read, possibly
     * on different threads.
     */
    private final Object frameLock = new Object();
    private CameraSessionWrapper session;
    private CameraViewDelegate delegate;
    /**
     * Latest scaled copy of a camera frame; null until the first one arrives, which drawing and
     * getBitmap treat as nothing to show.
     */
    private Bitmap frame;
    /**
     * Set by the first frame and never reset, so the delegate is notified once per view rather
     * than once per session.
     */
    private volatile boolean initied;
    private boolean useMaxPreview;
    private boolean optimizeForBarcode;
    private RenderNode blurNode;
    private float focusX, focusY;
    /**
     * Time of the last focusToPoint call in elapsedRealtime milliseconds; 0 means no ring is
     * animating.
     */
    private long focusStart;

    public CameraView(Context context, boolean frontface) {
        super(context);
        this.frontface = frontface;
        setWillNotDraw(false);
        textureView = new PreviewView(context);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        focusPaint.setStyle(Paint.Style.STROKE);
        focusPaint.setColor(0xffffffff);
        focusPaint.setStrokeWidth(AndroidUtilities.dp(1));
    }

    /** Whether the app may use the camera (the permission is granted). */
    public static boolean isCameraAllowed() {
        Context context = AppContext.applicationContext;
        // A null application context counts as not allowed.
        return context != null && context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public void setDelegate(CameraViewDelegate delegate) {
        this.delegate = delegate;
    }

    /** Takes frames at the camera's full size instead of at most 1280 pixels a side. */
    public void setUseMaxPreview(boolean value) {
        useMaxPreview = value;
    }

    /** Keeps frames sharp enough for codes: full size, like setUseMaxPreview. */
    public void setOptimizeForBarcode(boolean value) {
        optimizeForBarcode = value;
    }

    public TextureView getTextureView() {
        return textureView;
    }

    public CameraSessionWrapper getCameraSession() {
        return session;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startSession();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopSession();
    }

    private void startSession() {
        // Repeated attaches keep the running session instead of opening a second one.
        if (session != null) {
            return;
        }
        // getCamera opens both cameras through the shared controller on first use.
        session = new CameraSessionWrapper(CameraController.getInstance().getCamera(frontface));
        session.start(this::onFrame);
    }

    private void stopSession() {
        if (session != null) {
            session.stop();
            // Clearing the field lets the next attach start a fresh session.
            session = null;
        }
    }

    private void onFrame(Bitmap source) {
        // Example: a 1920x1080 frame with the 1280 limit gives scale 1280/1920 and a 1280x720
        // copy; with either full-size flag the limit never applies and the frame is copied
        // unscaled. Both branches give a bitmap separate from source, and Math.max(1, ...) keeps a
        // very thin frame at least one pixel wide.
        int limit = useMaxPreview || optimizeForBarcode ? Integer.MAX_VALUE : 1280;
        int w = source.getWidth(), h = source.getHeight();
        float scale = Math.min(1f, (float) limit / Math.max(w, h));
        Bitmap copy = scale < 1f
                ? Bitmap.createScaledBitmap(source, Math.max(1, (int) (w * scale)), Math.max(1, (int) (h * scale)), true)
                : source.copy(Bitmap.Config.ARGB_8888, false);
        synchronized (frameLock) {
            frame = copy;
        }
        // Only the first frame schedules the call; the delegate field is read when the post runs
        // on the UI thread, so a delegate set just after still receives it.
        if (!initied) {
            initied = true;
            AndroidUtilities.runOnUIThread(() -> {
                if (delegate != null) {
                    delegate.onCameraInit();
                }
            });
        }
        // Unlike invalidate, postInvalidate may be called off the UI thread, so the redraw works
        // whichever thread delivers frames.
        postInvalidate();
    }

    private Bitmap currentFrame() {
        synchronized (frameLock) {
            return frame;
        }
    }

    /** The part of the frame that fills a w x h area when center-cropped. */
    private static void cropRect(Bitmap frame, int w, int h, Rect out) {
        // The larger ratio makes the frame cover the whole area, and dividing the area by it gives
        // the visible region. Example: a 1280x720 frame in a 1080x1920 area gives scale 1920/720,
        // a 405x720 region and left (1280-405)/2 = 437, so the rect is 437,0,842,720.
        float scale = Math.max((float) w / frame.getWidth(), (float) h / frame.getHeight());
        int cw = Math.min(frame.getWidth(), Math.round(w / scale));
        int ch = Math.min(frame.getHeight(), Math.round(h / scale));
        int left = (frame.getWidth() - cw) / 2;
        int top = (frame.getHeight() - ch) / 2;
        out.set(left, top, left + cw, top + ch);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        Bitmap current = currentFrame();
        // The frame is drawn before the children so the texture view and any overlays sit above
        // it; with no frame or an unmeasured texture view nothing is drawn here.
        if (current != null && textureView.getWidth() > 0 && textureView.getHeight() > 0) {
            Rect src = new Rect();
            cropRect(current, textureView.getWidth(), textureView.getHeight(), src);
            Rect dst = new Rect(textureView.getLeft(), textureView.getTop(), textureView.getRight(), textureView.getBottom());
            canvas.drawBitmap(current, src, dst, framePaint);
        }
        super.dispatchDraw(canvas);
        if (focusStart != 0) {
            // The ring fades from full alpha to 0 and shrinks from 1.2 to 1.0 times 30dp over 600
            // ms; at 300 ms alpha is 127 and the radius 1.1 times 30dp.
            float progress = (SystemClock.elapsedRealtime() - focusStart) / 600f;
            if (progress >= 1f) {
                // Clearing the start time ends the animation, so no further invalidate is
                // requested.
                focusStart = 0;
            } else {
                focusPaint.setAlpha((int) (255 * (1f - progress)));
                canvas.drawCircle(focusX, focusY, AndroidUtilities.dp(30) * (1.2f - 0.2f * progress), focusPaint);
                // Requests the next frame of the ring while it is still fading.
                invalidate();
            }
        }
    }

    /** Focuses on a point of the view (shown as a fading ring where it was tapped). */
    public void focusToPoint(int x, int y) {
        // Only records the point and start time; dispatchDraw draws the ring from these.
        focusX = x;
        focusY = y;
        focusStart = SystemClock.elapsedRealtime();
        invalidate();
    }

    /**
     * A render node that draws the current frame blurred, for frosted overlays above the preview
     * (null before Android 12 or before the first frame).
     */
    public Object getBlurRenderNode() {
        Bitmap current = currentFrame();
        // RenderNode and RenderEffect exist only from Android 12 (API 31), so older versions get
        // null, as do calls before the first frame or before layout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || current == null || getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        // The node is created once and reused; each call re-records it with the current frame at
        // the current view size.
        if (blurNode == null) {
            blurNode = new RenderNode("cameraBlur");
            blurNode.setRenderEffect(RenderEffect.createBlurEffect(AndroidUtilities.dp(24), AndroidUtilities.dp(24), Shader.TileMode.CLAMP));
        }
        blurNode.setPosition(0, 0, getWidth(), getHeight());
        RecordingCanvas canvas = blurNode.beginRecording();
        Rect src = new Rect();
        // Uses the whole view's size, not the texture view's, so the blur covers the full view.
        cropRect(current, getWidth(), getHeight(), src);
        canvas.drawBitmap(current, src, new Rect(0, 0, getWidth(), getHeight()), framePaint);
        blurNode.endRecording();
        return blurNode;
    }

    /** Stops the camera; beforeDestroy runs first. With async the session stops off the UI thread. */
    public void destroy(boolean async, Runnable beforeDestroy) {
        if (beforeDestroy != null) {
            beforeDestroy.run();
        }
        // The field is cleared before stopping so onDetachedFromWindow, which checks it, does not
        // stop the same session again.
        CameraSessionWrapper running = session;
        session = null;
        if (running != null) {
            if (async) {
                // The stop runs on its own thread and may finish after destroy returns.
                new Thread(running::stop, "camera-close").start();
            } else {
                running.stop();
            }
        }
        // Frees the blur node's recorded drawing; the node itself is kept and re-recorded by the
        // next getBlurRenderNode call.
        if (blurNode != null) {
            blurNode.discardDisplayList();
        }
    }

    /** The preview surface; its bitmaps are the frame as the view shows it. */
    private final class PreviewView extends TextureView {

        PreviewView(Context context) {
            super(context);
        }

        @Override
        public boolean isAvailable() {
            // Availability follows the stored frame rather than a surface, so callers can read
            // bitmaps once the first frame has arrived.
            return currentFrame() != null;
        }

        @Override
        public Bitmap getBitmap() {
            return getBitmap(getWidth(), getHeight());
        }

        @Override
        public Bitmap getBitmap(int width, int height) {
            // Zero or negative sizes, or no frame yet, give null instead of an empty bitmap.
            if (width <= 0 || height <= 0 || currentFrame() == null) {
                return null;
            }
            return getBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        }

        @Override
        public Bitmap getBitmap(Bitmap bitmap) {
            Bitmap current = currentFrame();
            // With nothing to copy, the caller's bitmap comes back unchanged.
            if (current == null || bitmap == null || getWidth() <= 0 || getHeight() <= 0) {
                return bitmap;
            }
            Rect src = new Rect();
            // The crop is computed for this view's size and then stretched to the target bitmap,
            // so a half-size bitmap holds the same region the screen shows at half resolution.
            cropRect(current, getWidth(), getHeight(), src);
            new Canvas(bitmap).drawBitmap(current, src, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), framePaint);
            return bitmap;
        }
    }
}
