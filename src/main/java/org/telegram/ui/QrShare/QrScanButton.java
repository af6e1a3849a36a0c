/*
 * Shows a full-screen QR scanner that grows out of a source view into the whole overlay container,
 * runs the camera, decodes frames in the background and shrinks back when it closes. showIn
 * measures the source, builds the view and supplies a listener. The constructor starts the scan
 * thread and the enter animation, and startCamera runs only when that animation completes. Once
 * the camera is ready, scanLoop repeatedly grabs a downscaled frame on the scan thread and decodes
 * it through acceptFilter. A hit goes to handleResult on the UI thread, which leads to onAccept,
 * the exit animation, onDismissed and finally destroy. The volatile scanPending flag connects the
 * two threads; qrReader and frameBitmap are used only on the scan thread, and releaseResources is
 * queued there last.
 */
package org.telegram.ui.QrShare;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;

import links.LinkHelper;

import org.telegram.messenger.Utilities;
import org.telegram.messenger.ImageLoader;
import org.telegram.messenger.camera.CameraController;
import org.telegram.messenger.camera.CameraSessionWrapper;
import org.telegram.messenger.camera.CameraView;
import org.telegram.messenger.R;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.LiteMode;
import org.telegram.messenger.LocaleController;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.ParentLayout;
import org.telegram.ui.ActionBar.BackDrawable;
import org.telegram.ui.Components.Interpolators;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.PhotoAlbumPickerActivity;

/**
 * The custom drawing in dispatchDraw paints the morphing shape, the dimmed viewfinder and the
 * round buttons around the camera child, and dispatchTouchEvent consumes every touch event itself.
 */
public final class QrScanButton extends FrameLayout {
    /**
     * Easing applied to the linear animProgress while opening; EXIT_INTERPOLATOR is applied
     * mirrored while closing, see getAnimatedProgress.
     */
    private static final Interpolators ENTER_INTERPOLATOR =
            new Interpolators(0.05, 0.7, 0.1, 1.0);
    private static final Interpolators EXIT_INTERPOLATOR =
            new Interpolators(0.3, 0.0, 0.1, 1.0);

    private final QrSweepBorderDrawer borderDrawer = new QrSweepBorderDrawer();
    /**
     * Drawn in the accept button, which has no drawable of its own and also serves as the close
     * control.
     */
    private final BackDrawable iconDrawable = new BackDrawable(true);
    private final TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint buttonLabelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Rebuilt on every layout pass because its wrap width depends on the view width.
     */
    private StaticLayout labelLayout;

    private final Drawable acceptIcon;
    private final Drawable torchIcon;
    private final Drawable galleryIcon;

    public interface QrScanListener {
        void onScanned(String text);
        void onClosed(QrScanButton button);
    }

    private final QrScanListener listener;
    /**
     * Square the animation starts from and returns to, in this view's coordinates; currentRect is
     * interpolated between it and the full bounds on every frame.
     */
    private final RectF startRect = new RectF();
    private final RectF currentRect = new RectF();
    /**
     * When it is left empty, onLayout places a 40dp square at the top-left, vertically centred in
     * the action bar.
     */
    private final RectF acceptRect = new RectF();
    private final RectF torchRect = new RectF();
    private final RectF galleryRect = new RectF();
    /**
     * Square viewfinder computed in onLayout; the overlay dims everything outside it and the
     * corner marks sit on its edges.
     */
    private final RectF scanRect = new RectF();
    private final RectF previewRect = new RectF();
    /**
     * Window corner radius, used as the final corner radius of the morph when fully open.
     */
    private final float topInset;
    private final Path clipPath = new Path();
    private final Path overlayPath = new Path();
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * By default accepts only text starting with "tg:" or text that LinkHelper can extract a slug
     * from; showIn replaces it via setAccept.
     */
    private Utilities.CallbackReturn acceptFilter = value -> isSupportedLink((String) value);

    /**
     * Dedicated looper for decoding, so frame copies and zxing work never block the UI thread.
     */
    private final HandlerThread scanThread = new HandlerThread("QrScan");
    private final Handler handler;

    private Runnable galleryAction;
    private ValueAnimator animator;

    /**
     * 0 means collapsed onto startRect and 1 means full screen; it moves linearly and is eased
     * only when read through getAnimatedProgress.
     */
    private float animProgress = 0f;
    /**
     * Set once by onAccept and never cleared; it blocks touches and late scan results.
     */
    private boolean closing;
    private boolean destroyed;
    /**
     * Limits each instance to a single delivered result.
     */
    private boolean resultFound;
    /**
     * Volatile because the UI thread writes it and the scan thread reads it; clearing it stops
     * scanLoop at its next check.
     */
    private volatile boolean scanPending;
    /**
     * Eased toward 1 once resultPoints is set; drawOverlay uses it to fade the viewfinder corners
     * out as the result highlight fades in.
     */
    private float pointsAlpha;
    /**
     * Corner positions as fractions of the decoded frame, 0..1 on each axis, so they can be mapped
     * onto the preview at any size.
     */
    private PointF[] resultPoints;
    /**
     * -1 means nothing is pressed, 0 the accept button, 1 the torch and 2 the gallery button.
     */
    private int pressedIndex = -1;
    private float acceptScale = 1f;
    private float torchScale = 1f;
    private float galleryScale = 1f;
    private boolean torchOn;
    private float torchAlpha;

    private boolean plainButton;
    private String buttonLabel;
    private QRCodeReader qrReader;
    private Bitmap frameBitmap;
    private CameraView cameraView;
    private final RectF blurRect = new RectF();
    private final Paint blurPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint blurShaderPaint = new Paint(
            Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix blurMatrix = new Matrix();
    private BitmapShader blurShader;
    private Bitmap blurScaled;
    private final Paint glowPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap glowBitmap;
    private final RectF fullRect = new RectF();

    /**
     * Copies start and accept into its own rects, so later changes to the caller's objects have no
     * effect here.
     */
    QrScanButton(
            Context context, RectF start, RectF accept, QrScanListener listener
    ) {
        super(context);
        this.listener = listener;
        startRect.set(start);
        acceptRect.set(accept);
        setWillNotDraw(false);

        acceptIcon = loadTintedDrawable(context, R.drawable.scan_button);
        torchIcon = loadTintedDrawable(context, R.drawable.torch);
        galleryIcon = loadTintedDrawable(context, R.drawable.gallery);
        iconDrawable.setColor(Color.WHITE);
        iconDrawable.setRotatedColor(Color.WHITE);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextSize(AndroidUtilities.dp(22));
        labelPaint.setTypeface(AndroidUtilities.bold());

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(AndroidUtilities.dp(4));

        pointsPaint.setStyle(Paint.Style.STROKE);
        pointsPaint.setStrokeCap(Paint.Cap.ROUND);
        pointsPaint.setStrokeJoin(Paint.Join.ROUND);
        pointsPaint.setColor(0xFFFFDE07);
        pointsPaint.setStrokeWidth(AndroidUtilities.dp(6));

        topInset = getTopInset();
        scanThread.start();
        // The handler must exist before createReader is posted; until that runs, qrReader is null
        // and decodeQr returns null.
        handler = new Handler(scanThread.getLooper());
        handler.post(this::createReader);
        refresh();
        // From progress 0 the duration is the full 390 ms; the camera starts only if the animation
        // ends without being cancelled.
        animateProgress(1f, 390, this::startCamera);
    }

    /**
     * mutate() gives this view its own drawable state, so the white SRC_IN tint and later setAlpha
     * calls do not change other users of the same resource.
     */
    private static Drawable loadTintedDrawable(Context context, int resId) {
        android.graphics.drawable.Drawable drawable = androidx.core.content.ContextCompat.getDrawable(context, resId).mutate();
        drawable.setColorFilter(new android.graphics.PorterDuffColorFilter(
                Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN));
        return drawable;
    }

    /**
     * Returns null when the fragment has no overlay container or activity. Otherwise the view
     * starts from a square with the source's shorter side, centred on the source and expressed in
     * container coordinates. Example: a source of 80x40 at window position (100,300) in a
     * container at (0,0) gives size 40, centre (140,320) and startRect (120,300)-(160,340).
     */
    public static QrScanButton showIn(
            BaseFragment fragment, View source, Utilities.CallbackReturn accept,
            Utilities.Callback callback, Runnable onClose
    ) {
        ParentLayout layout = fragment.getParentLayout();
        FrameLayout container = layout != null ? layout.getOverlayContainerView() : null;
        if (container == null || fragment.getParentActivity() == null) {
            return null;
        }

        int[] containerLoc = new int[2];
        int[] sourceLoc = new int[2];
        container.getLocationInWindow(containerLoc);
        source.getLocationInWindow(sourceLoc);

        float size = Math.min(source.getWidth(), source.getHeight());
        float centerX = sourceLoc[0] - containerLoc[0] + source.getWidth() / 2f;
        float centerY = sourceLoc[1] - containerLoc[1] + source.getHeight() / 2f;
        RectF startRect = new RectF(
                centerX - size / 2f,
                centerY - size / 2f,
                centerX + size / 2f,
                centerY + size / 2f
        );
        QrScanButton button = new QrScanButton(
                fragment.getParentActivity(),
                startRect,
                new RectF(),
                new QrScanListener() {
                    @Override
                    public void onScanned(String text) {
                        callback.run(text);
                    }

                    @Override
                    public void onClosed(QrScanButton closed) {
                        AndroidUtilities.removeFromParent(closed);
                        if (onClose != null) {
                            onClose.run();
                        }
                    }
                }
        );
        // Plain mode skips drawing the collapsed button in dispatchDraw, so only the expanding
        // black fill and content are visible.
        button.setPlainButton(true);
        button.setAccept(accept);
        // With permission already granted, the scanner closes and the picker opens. Otherwise
        // checkStoragePermission issues a request and returns false, so the user has to tap again
        // once it is granted.
        button.setOnGallery(() -> {
            if (checkStoragePermission(fragment.getParentActivity())) {
                button.onAccept();
                openGallery(fragment, accept, callback);
            }
        });
        container.addView(button, LayoutHelper.createFrame(-1, -1.0f));

        return button;
    }

    /**
     * Returns true only when read access is already granted. When it is missing, a request is
     * issued with request code 4 and false is returned: API 33 and later ask for image and video
     * media permissions, older versions for external storage. A null activity returns false.
     */
    public static boolean checkStoragePermission(Activity activity) {
        if (activity == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (activity.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES)
                    != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[] {
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO
                }, 4);
                return false;
            }
        } else if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, 4);
            return false;
        }
        return true;
    }

    /**
     * Example at 1080x1920: scanSize is 712.8, centred horizontally, with its centre 20dp above
     * the middle. The 56dp buttons sit 64dp below it. With a gallery action, the torch centre
     * moves 63dp right and the gallery centre sits 63dp left of the middle, which leaves a 70dp
     * gap between the two.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;
        int height = bottom - top;
        float scanSize = Math.min(width, height) * 0.66f;
        float scanCenterY = height / 2f - AndroidUtilities.dp(20);
        float scanLeft = width / 2f - scanSize / 2f;
        scanRect.set(
                scanLeft,
                scanCenterY - scanSize / 2f,
                width / 2f + scanSize / 2f,
                scanCenterY + scanSize / 2f
        );

        float buttonSize = AndroidUtilities.dp(56);
        float buttonTop = scanRect.bottom + AndroidUtilities.dp(64);
        float torchCenter = width / 2f;
        if (galleryAction != null) {
            torchCenter += AndroidUtilities.dp(35) + buttonSize / 2f;
        }
        torchRect.set(
                torchCenter - buttonSize / 2f,
                buttonTop,
                torchCenter + buttonSize / 2f,
                buttonTop + buttonSize
        );
        float galleryCenter = width / 2f - AndroidUtilities.dp(35) - buttonSize / 2f;
        galleryRect.set(
                galleryCenter - buttonSize / 2f,
                buttonTop,
                galleryCenter + buttonSize / 2f,
                buttonTop + buttonSize
        );

        labelLayout = new StaticLayout(
                LocaleController.getString(R.string.ScanQrCode),
                labelPaint,
                Math.max(1, width - AndroidUtilities.dp(72)),
                Layout.Alignment.ALIGN_CENTER,
                1f,
                0f,
                false
        );

        if (acceptRect.isEmpty()) {
            float centerY = AndroidUtilities.statusBarHeight + ActionBar.getCurrentActionBarHeight() / 2f;
            acceptRect.set(
                    AndroidUtilities.dp(9),
                    centerY - AndroidUtilities.dp(20),
                    AndroidUtilities.dp(49),
                    centerY + AndroidUtilities.dp(20)
            );
        }
    }

    /**
     * The clip, black fill and content transform follow currentRect while the view animates. The
     * collapsed button is drawn afterwards outside the content transform and fades out early.
     * Example at eased progress 0.175: scanAlpha is 0.5 and fillAlpha about 0.58.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        updateCurrentRect();
        float radius = AndroidUtilities.lerp(startRect.height() / 2f, topInset, getAnimatedProgress());
        int save = canvas.save();
        // At full progress currentRect equals the view bounds, so no clip is needed.
        if (animProgress < 1f) {
            clipPath.rewind();
            clipPath.addRoundRect(currentRect, radius, radius, Path.Direction.CW);
            canvas.clipPath(clipPath);
        }

        float scanAlpha = 1f - Utilities.clamp01(getAnimatedProgress() / 0.35f);
        float fillAlpha = Utilities.clamp01(getAnimatedProgress() / 0.30f);
        if (fillAlpha > 0f) {
            fillPaint.setColor(Color.BLACK);
            fillPaint.setAlpha((int) (255 * fillAlpha));
            canvas.drawRect(currentRect, fillPaint);
        }

        int contentWidth = getWidth();
        int contentHeight = getHeight();
        // Scales the full-size children, such as the camera, to cover currentRect using the larger
        // ratio, which crops instead of letting them shrink inside it. Example: a 540x960
        // currentRect inside 1080x1920 gives a scale of 0.5, centred on currentRect.
        if (animProgress < 1f && contentWidth > 0 && contentHeight > 0) {
            float scale = Math.max(
                    currentRect.width() / contentWidth,
                    currentRect.height() / contentHeight
            );
            canvas.translate(currentRect.centerX(), currentRect.centerY());
            canvas.scale(scale, scale);
            canvas.translate(-contentWidth / 2f, -contentHeight / 2f);
        }
        super.dispatchDraw(canvas);

        // After onAccept the camera is gone, so the frozen frame captured by captureBlur stands in
        // for it while the content fades.
        if (blurSnapshot != null) {
            blurPaint.setAlpha((int) (255 * getContentScale()));
            canvas.drawBitmap(blurSnapshot, null, blurRect, blurPaint);
        }
        float contentScale = getContentScale();
        if (contentScale > 0f) {
            drawOverlay(canvas, contentScale);
        }
        // Restoring here keeps the collapsed button unscaled, drawn directly in currentRect
        // coordinates.
        canvas.restoreToCount(save);

        if (scanAlpha <= 0f || plainButton) {
            return;
        }

        drawBackground(canvas, currentRect, radius, scanAlpha, false);
        // With a label, a 20dp icon sits at the left with the text after it; without one, a 22dp
        // icon is centred.
        if (buttonLabel != null) {
            float iconSize = AndroidUtilities.dp(20);
            float padding = AndroidUtilities.dp(12);
            float iconX = currentRect.left + padding + AndroidUtilities.dp(10);
            acceptIcon.setBounds(
                    (int) (iconX - iconSize / 2f),
                    (int) (currentRect.centerY() - iconSize / 2f),
                    (int) (iconX + iconSize / 2f),
                    (int) (currentRect.centerY() + iconSize / 2f)
            );
            acceptIcon.setAlpha((int) (255 * scanAlpha));
            acceptIcon.draw(canvas);

            buttonLabelPaint.setTextSize(AndroidUtilities.dp(14));
            buttonLabelPaint.setAlpha((int) (255 * scanAlpha));
            Paint.FontMetrics fontMetrics = buttonLabelPaint.getFontMetrics();
            // Subtracting the mean of ascent and descent centres the glyphs vertically on
            // currentRect's centre.
            canvas.drawText(
                    buttonLabel,
                    currentRect.left + padding + iconSize + AndroidUtilities.dp(6),
                    currentRect.centerY() - (fontMetrics.ascent + fontMetrics.descent) / 2f,
                    buttonLabelPaint
            );
        } else {
            float iconSize = AndroidUtilities.dp(22);
            acceptIcon.setBounds(
                    (int) (currentRect.centerX() - iconSize / 2f),
                    (int) (currentRect.centerY() - iconSize / 2f),
                    (int) (currentRect.centerX() + iconSize / 2f),
                    (int) (currentRect.centerY() + iconSize / 2f)
            );
            acceptIcon.setAlpha((int) (255 * scanAlpha));
            acceptIcon.draw(canvas);
        }
    }

    /**
     * Returns true for every event, so children never receive touches. Input is ignored while the
     * view is animating or closing. Hit tests run in order accept, torch, gallery, so the accept
     * button wins where areas overlap, and each area includes 8dp of slop.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (animProgress < 1f || closing) {
            return true;
        }

        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedIndex = -1;
                if (isTouchInside(acceptRect, x, y)) {
                    pressedIndex = 0;
                } else if (isTouchInside(torchRect, x, y)) {
                    pressedIndex = 1;
                } else if (galleryAction != null && isTouchInside(galleryRect, x, y)) {
                    pressedIndex = 2;
                }
                refresh();
                break;
            case MotionEvent.ACTION_MOVE:
                // Leaving the pressed button's area cancels the press, so releasing outside it
                // does nothing.
                if (pressedIndex == 0 && !isTouchInside(acceptRect, x, y)
                        || pressedIndex == 1 && !isTouchInside(torchRect, x, y)
                        || pressedIndex == 2 && !isTouchInside(galleryRect, x, y)) {
                    pressedIndex = -1;
                    refresh();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (pressedIndex == 0) {
                    performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    onAccept();
                } else if (pressedIndex == 1) {
                    performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    toggleTorch();
                } else if (pressedIndex == 2 && galleryAction != null) {
                    performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    galleryAction.run();
                } else if (cameraView != null) {
                    cameraView.focusToPoint((int) x, (int) y);
                }
                pressedIndex = -1;
                refresh();
                break;
            case MotionEvent.ACTION_CANCEL:
                pressedIndex = -1;
                refresh();
                break;
        }
        return true;
    }

    /**
     * Does nothing once closing or destroyed. captureBlur must run before destroyCamera because it
     * reads the camera's texture. The exit duration scales with the current progress: closing from
     * 0.5 during the enter animation takes 165 ms. Because animateProgress cancels the enter
     * animator, startCamera is never called afterwards.
     */
    public void onAccept() {
        if (closing || destroyed) {
            return;
        }

        closing = true;
        scanPending = false;
        captureBlur();
        destroyCamera();
        animateProgress(0f, 330, this::onDismissed);
    }

    /**
     * Safe to call repeatedly; only the first call acts. Cancelling the animator suppresses its
     * end callback. Clearing the handler drops any pending scanLoop or not-yet-run createReader,
     * and releaseResources is posted after that, so it is the last task on the scan thread.
     */
    public void destroy() {
        if (destroyed) return;
        destroyed = true;
        scanPending = false;

        if (animator != null) {
            animator.cancel();
            animator = null;
        }

        destroyCamera();
        handler.removeCallbacksAndMessages(null);
        handler.post(this::releaseResources);
    }

    /**
     * The filter receives the trimmed decoded text and accepts it only by returning Boolean.TRUE;
     * see passesFilter.
     */
    public void setAccept(Utilities.CallbackReturn acceptFilter) {
        this.acceptFilter = acceptFilter;
    }

    public void setButtonLabel(String label) {
        buttonLabel = label;
        buttonLabelPaint.setTypeface(AndroidUtilities.bold());
        buttonLabelPaint.setColor(Color.WHITE);
        invalidate();
    }

    /**
     * Needs a new layout because the torch button's position depends on whether a gallery action
     * exists.
     */
    public void setOnGallery(Runnable action) {
        galleryAction = action;
        requestLayout();
        invalidate();
    }

    public void setPlainButton(boolean plainButton) {
        this.plainButton = plainButton;
        invalidate();
    }

    private void onProgressUpdate(ValueAnimator value) {
        animProgress = (float) value.getAnimatedValue();
        refresh();
    }

    /**
     * Tears down first and then notifies; the listener built in showIn removes the view from its
     * parent.
     */
    private void onDismissed() {
        destroy();
        listener.onClosed(this);
    }

    /**
     * Runs on the scan thread, which owns frameBitmap, and then lets that thread finish.
     */
    private void releaseResources() {
        if (frameBitmap != null) {
            frameBitmap.recycle();
            frameBitmap = null;
        }
        scanThread.quitSafely();
    }

    private void createReader() {
        qrReader = new QRCodeReader();
    }

    /**
     * Runs when the enter animation ends, and does nothing if the view was closed meanwhile or
     * camera use is not allowed. The camera is added at index 0, below the other children, and
     * stays invisible until it reports ready.
     */
    private void startCamera() {
        if (destroyed || closing || cameraView != null || !CameraView.isCameraAllowed()) {
            return;
        }

        CameraController.getInstance().initCamera(null);
        CameraView camera = new CameraView(getContext(), false);
        camera.setUseMaxPreview(true);
        camera.setOptimizeForBarcode(true);
        camera.setAlpha(0f);
        camera.setDelegate(() -> onCameraReady(camera));
        cameraView = camera;
        addView(camera, 0, LayoutHelper.createFrame(-1, -1.0f));
    }

    private void onCameraReady(CameraView camera) {
        camera.animate().alpha(1f).setDuration(180).start();
        scheduleScan();
    }

    /**
     * The guard keeps a second loop from starting while one is already pending; the first frame is
     * grabbed 150 ms after the camera is ready.
     */
    private void scheduleScan() {
        if (destroyed || scanPending || resultFound) {
            return;
        }
        scanPending = true;
        handler.postDelayed(scanLoop, 150);
    }

    /**
     * Runs on the scan thread and reschedules itself every 150 ms until a frame decodes or
     * scanPending is cleared.
     */
    private final Runnable scanLoop = new Runnable() {
        @Override
        public void run() {
            // Reads the UI-thread field once, so the null check and later use see the same camera
            // even if destroyCamera clears the field meanwhile.
            CameraView camera = cameraView;
            if (!scanPending || camera == null) {
                return;
            }

            TextureView textureView = camera.getTextureView();
            int width = textureView.getWidth();
            int height = textureView.getHeight();
            // A texture with no size yet is skipped and retried on the next tick.
            if (width > 0 && height > 0) {
                // Frames are downscaled to at most 720px per side before decoding.
                int maxSize = 720;
                // Scales by the ratio of the longer side, keeping the aspect ratio. Example:
                // 1440x2880 gives a scale of 0.25 and a 360x720 frame.
                if (width > maxSize || height > maxSize) {
                    float scale = Math.min((float) maxSize / width, (float) maxSize / height);
                    width = Math.max(1, (int) (width * scale));
                    height = Math.max(1, (int) (height * scale));
                }
                // The bitmap is reused while the target size stays the same and is reallocated
                // only when it changes.
                if (frameBitmap == null || frameBitmap.getWidth() != width || frameBitmap.getHeight() != height) {
                    frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                }
                try {
                    textureView.getBitmap(frameBitmap);
                    ScanResult result = decodeQr(frameBitmap, qrReader, acceptFilter);
                    if (result != null) {
                        AndroidUtilities.runOnUIThread(() -> forward(result));
                        // A hit ends the loop without rescheduling; handleResult on the UI thread
                        // then clears scanPending.
                        return;
                    }
                } catch (Throwable throwable) {
                    FileLog.e(throwable);
                }
            }
            if (scanPending) {
                handler.postDelayed(this, 150);
            }
        }

        private void forward(ScanResult result) {
            handleResult(result);
        }
    };

    /**
     * Runs on the UI thread and ignores duplicate or late results. decodeQr yields either four
     * points or none. With four, the corner highlight is shown for 450 ms before closing; with
     * none, acceptance is posted with no delay.
     */
    private void handleResult(ScanResult result) {
        if (resultFound || destroyed || closing) {
            return;
        }
        resultFound = true;
        scanPending = false;
        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP,
                HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        boolean hasPoints = result.points.length >= 3;
        if (hasPoints) {
            resultPoints = result.points;
            refresh();
        }

        AndroidUtilities.runOnUIThread(() -> acceptScanned(result), hasPoints ? 450 : 0);
    }

    /**
     * onAccept runs before the listener, so the scanner is already closing when the caller handles
     * the text.
     */
    private void acceptScanned(ScanResult result) {
        // Checked because this runs after a delay and the view may have been closed or destroyed
        // in the meantime.
        if (destroyed || closing) {
            return;
        }
        onAccept();
        listener.onScanned(result.text);
    }

    /**
     * Opens a single-photo picker without image search. The chosen file is loaded at up to the
     * real screen size and decoded on the global queue. The outcome is delivered on the UI thread
     * once the fragment is visible again: the text goes to the callback, and a missing code shows
     * a "not found" bulletin.
     */
    public static void openGallery(
            BaseFragment fragment, Utilities.CallbackReturn<String, Boolean> accept, Utilities.Callback<String> callback
    ) {
        PhotoAlbumPickerActivity picker = new PhotoAlbumPickerActivity(
                PhotoAlbumPickerActivity.SELECT_TYPE_QR, false, false, null);
        picker.setMaxSelectedPhotos(1, false);
        picker.setAllowSearchImages(false);
        picker.setDelegate(new PhotoAlbumPickerActivity.PhotoAlbumPickerActivityDelegate() {
            @Override
            public void didSelectPhotos(ArrayList items, boolean gallery, int position) {
                // Only the first selected item is used; an empty selection or missing path does
                // nothing.
                String path = items.isEmpty() ? null : ((MediaController.MediaEntry) items.get(0)).path;
                if (path == null) {
                    return;
                }
                Utilities.globalQueue.postRunnable(() -> {
                    String result = null;
                    try {
                        Point size = AndroidUtilities.getRealScreenSize();
                        Bitmap bitmap = ImageLoader.loadBitmap(path, null, size.x, size.y, true);
                        if (bitmap != null) {
                            result = decodeBitmap(bitmap, accept);
                            bitmap.recycle();
                        }
                    } catch (Throwable throwable) {
                        FileLog.e(throwable);
                    }
                    String finalResult = result;
                    AndroidUtilities.runOnUIThread(() -> runWhenVisible(fragment, 0, () -> {
                        if (finalResult != null) {
                            callback.run(finalResult);
                        } else {
                            BulletinFactory.of(fragment)
                                    .createSimpleBulletin(LocaleController.getString(R.string.ScanQrCode),
                                            LocaleController.getString(R.string.QrCodeNotFound))
                                    .show();
                        }
                    }));
                });
            }

            @Override
            public void startPhotoSelectActivity() {
            }
        });
        fragment.presentFragment(picker);
    }

    // Waits (up to 40 tries) until the fragment is on top and no transition is running.
    private static void runWhenVisible(BaseFragment fragment, int attempt, Runnable action) {
        if (fragment.isFinished) {
            return;
        }

        ParentLayout layout = fragment.getParentLayout();
        if (layout != null && ((layout.getLastFragment() != fragment || layout.isTransitionAnimationInProgress())) && attempt < 40) {
            AndroidUtilities.runOnUIThread(() -> runWhenVisible(fragment, attempt + 1, action), 50);
            return;
        }
        action.run();
    }

    /**
     * Uses a fresh reader on each call, so it never touches the scanner's thread-bound qrReader.
     */
    public static String decodeBitmap(Bitmap bitmap, Utilities.CallbackReturn accept) {
        ScanResult result = decodeQr(bitmap, new QRCodeReader(), accept);
        return result != null ? result.text : null;
    }

    private static final class ScanResult {
        final String text;
        final PointF[] points;

        ScanResult(String text, PointF[] points) {
            this.text = text;
            this.points = points;
        }
    }

    /**
     * Returns null when the reader is not yet created, when zxing finds no code (its decode
     * throws), or when the filter rejects the text. Points are kept only when exactly four are
     * reported, divided by the frame size. Example: (180,360) in a 360x720 frame becomes
     * (0.5,0.5).
     */
    private static ScanResult decodeQr(
            Bitmap source, QRCodeReader reader, Utilities.CallbackReturn accept
    ) {
        if (reader == null) {
            return null;
        }

        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);

        try {
            HybridBinarizer qr = new HybridBinarizer(new RGBLuminanceSource(width, height, pixels));
            Result result = reader.decode(new BinaryBitmap(qr));
            // A null result or text becomes null here, and passesFilter then rejects it as empty.
            String text = result != null && result.getText() != null ? result.getText().trim() : null;
            if (!passesFilter(accept, text)) {
                return null;
            }

            ResultPoint[] points = result.getResultPoints();
            PointF[] output = new PointF[points != null && points.length == 4 ? 4 : 0];
            for (int i = 0; i < output.length; i += 1) {
                output[i] = new PointF(
                        points[i].getX() / width,
                        points[i].getY() / height
                );
            }
            return new ScanResult(text, output);
        } catch (Exception ignored) {
            return null;
        } finally {
            // Resetting in finally clears reader state between frames, whatever the outcome.
            reader.reset();
        }
    }

    /**
     * Does nothing until a camera session exists; otherwise flips the flag and applies torch or
     * off through the legacy Camera flash-mode strings.
     */
    private void toggleTorch() {
        CameraSessionWrapper session = cameraView != null
                ? cameraView.getCameraSession()
                : null;
        if (session == null) {
            return;
        }
        torchOn = !torchOn;
        session.setCurrentFlashMode(torchOn
                ? android.hardware.Camera.Parameters.FLASH_MODE_TORCH
                : android.hardware.Camera.Parameters.FLASH_MODE_OFF);
        invalidate();
    }

    /**
     * Clears the field first, so scanLoop, drawing and touch handling immediately see no camera.
     * The torch is switched off before the camera is destroyed, and the cached render node is
     * dropped because it comes from this camera.
     */
    private void destroyCamera() {
        CameraView camera = cameraView;
        if (camera == null) {
            return;
        }
        cameraView = null;
        blurRenderNode = null;
        CameraSessionWrapper session = camera.getCameraSession();
        if (torchOn && session != null) {
            session.setCurrentFlashMode(
                    android.hardware.Camera.Parameters.FLASH_MODE_OFF);
        }
        camera.animate().cancel();
        camera.destroy(true, null);
        removeView(camera);
    }

    private Bitmap blurSnapshot;
    private Object blurRenderNode;

    /**
     * Requires a live camera, a hardware-accelerated canvas and isBlurSupported. The camera's
     * render node is fetched lazily with a redraw requested, and the method reports whether that
     * node's display list can be drawn yet.
     */
    private boolean canDrawBlur(Canvas canvas) {
        if (cameraView == null || !canvas.isHardwareAccelerated() || !isBlurSupported()) {
            return false;
        }
        if (blurRenderNode == null) {
            blurRenderNode = cameraView.getBlurRenderNode();
            invalidate();
        }
        return RenderCompat.isDisplayListReady(blurRenderNode);
    }

    private void captureBlur() {
        CameraView camera = cameraView;
        // Skips cameras still below half alpha, for example ones not yet faded in after becoming
        // ready.
        if (camera == null || camera.getAlpha() < 0.5f) {
            return;
        }
        TextureView textureView = camera.getTextureView();
        if (textureView == null || !textureView.isAvailable()
                || textureView.getWidth() <= 0 || textureView.getHeight() <= 0) {
            return;
        }

        // Copies the preview at half resolution; the copy stays unblurred for the frozen backdrop
        // drawn in dispatchDraw.
        try {
            blurSnapshot = textureView.getBitmap(
                    Math.max(1, textureView.getWidth() / 2),
                    Math.max(1, textureView.getHeight() / 2));
        } catch (Throwable throwable) {
            FileLog.e(throwable);
            blurSnapshot = null;
        }
        if (blurSnapshot == null) {
            return;
        }
        blurRect.set(
                camera.getLeft() + textureView.getLeft(),
                camera.getTop() + textureView.getTop(),
                camera.getLeft() + textureView.getRight(),
                camera.getTop() + textureView.getBottom());
        // The blurred copy is reduced by 8 again, stack-blurred with radius 6 and stretched back
        // over blurRect through the shader matrix. Example: a 1080x1920 texture gives a 540x960
        // snapshot and a 67x120 scaled copy, so the matrix scales by about 16.1 and 16.
        if (!isBlurSupported()) {
            return;
        }
        blurScaled = Bitmap.createScaledBitmap(blurSnapshot,
                Math.max(1, blurSnapshot.getWidth() / 8),
                Math.max(1, blurSnapshot.getHeight() / 8), true);
        Utilities.stackBlurBitmap(blurScaled, 6);
        blurShader = new BitmapShader(blurScaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        blurMatrix.setScale(blurRect.width() / blurScaled.getWidth(),
                blurRect.height() / blurScaled.getHeight());
        blurMatrix.postTranslate(blurRect.left, blurRect.top);
        blurShader.setLocalMatrix(blurMatrix);
        blurShaderPaint.setShader(blurShader);
    }

    /**
     * Both RenderCompat's SDK 31 check and LiteMode flag 256 must pass; otherwise buttons get an
     * opaque tinted fill instead of blur.
     */
    private static boolean isBlurSupported() {
        return RenderCompat.isSdkAtLeast31()
                && LiteMode.isEnabled(256);
    }

    static boolean isSupportedLink(String text) {
        return !TextUtils.isEmpty(text) && (
                text.startsWith("tg:")
                        || LinkHelper.extractSlug(text) != null);
    }

    /**
     * Empty text is rejected before the filter is called. Only a literal Boolean.TRUE passes; null
     * or any other return, or an exception, which is logged, rejects the text.
     */
    private static boolean passesFilter(Utilities.CallbackReturn filter, String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(filter.run(value));
        } catch (Throwable throwable) {
            FileLog.e(throwable);
            return false;
        }
    }

    /**
     * Prefers the activity's decor view and falls back to this view when no activity is found.
     */
    private float getTopInset() {
        Activity activity = AndroidUtilities.findActivity(getContext());
        return RenderCompat.getCornerRadius(activity != null
                ? activity.getWindow().getDecorView()
                : this);
    }

    /**
     * Opening feeds progress forward through the enter curve. Closing runs the exit curve on the
     * reversed progress and flips the result back, so the motion is eased as a mirror image.
     */
    private float getAnimatedProgress() {
        return closing
                ? 1f - EXIT_INTERPOLATOR.getInterpolation(1f - animProgress)
                : ENTER_INTERPOLATOR.getInterpolation(Utilities.clamp01(animProgress));
    }

    /**
     * Content fades in between eased progress 0.15 and 0.6. Example: 0.375 gives (0.375 - 0.15) /
     * 0.45 = 0.5.
     */
    private float getContentScale() {
        return Utilities.clamp01((getAnimatedProgress() - 0.15f) / 0.45f);
    }

    /**
     * Interpolates each edge from startRect to the view bounds. Example: start (120,300,160,340)
     * in a 1080x1920 view at progress 0.5 gives (60,150,620,1130).
     */
    private void updateCurrentRect() {
        float progress = getAnimatedProgress();
        float halfWidth = startRect.width() / 2f;
        float halfHeight = startRect.height() / 2f;
        float centerX = startRect.centerX();
        float centerY = startRect.centerY();
        currentRect.set(
                AndroidUtilities.lerp(centerX - halfWidth, 0f, progress),
                AndroidUtilities.lerp(centerY - halfHeight, 0f, progress),
                AndroidUtilities.lerp(centerX + halfWidth, getWidth(), progress),
                AndroidUtilities.lerp(centerY + halfHeight, getHeight(), progress)
        );
    }

    /**
     * Starts from the current animProgress, so reversing in mid-flight stays continuous, and
     * scales the duration by the remaining distance. Android still calls onAnimationEnd after a
     * cancel, so the cancelled flag keeps the callback from firing. The field is cleared only
     * while it still holds this animator.
     */
    private void animateProgress(float to, long duration, Runnable callback) {
        if (animator != null) {
            animator.cancel();
        }

        ValueAnimator value = ValueAnimator.ofFloat(animProgress, to);
        value.addUpdateListener(this::onProgressUpdate);
        value.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (animator == animation) {
                    animator = null;
                }
                if (!cancelled && callback != null) {
                    callback.run();
                }
            }
        });
        value.setDuration((long) (duration * Math.abs(to - animProgress)));
        value.setInterpolator(new LinearInterpolator());
        animator = value;
        value.start();
    }

    /**
     * Each edge is widened by 8dp of slop for hit testing.
     */
    private static boolean isTouchInside(RectF rect, float x, float y) {
        return x >= rect.left - AndroidUtilities.dp(8)
                && x <= rect.right + AndroidUtilities.dp(8)
                && y >= rect.top - AndroidUtilities.dp(8)
                && y <= rect.bottom + AndroidUtilities.dp(8);
    }

    private void refresh() {
        invalidate();
    }

    /**
     * Dims the area outside the viewfinder to 64/255 black at full alpha, since setAlpha replaces
     * the colour's alpha. Before API 29 this uses an even-odd path; the fill type is reset
     * afterwards because drawBackground and drawPoints reuse overlayPath.
     */
    private void drawOverlay(Canvas canvas, float alpha) {
        float cornerRadius = AndroidUtilities.dp(14);
        fillPaint.setColor(0x40000000);
        fillPaint.setAlpha((int) (64 * alpha));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            fullRect.set(0, 0, getWidth(), getHeight());
            canvas.drawDoubleRoundRect(
                    fullRect, 0, 0, scanRect, cornerRadius, cornerRadius, fillPaint);
        } else {
            overlayPath.rewind();
            overlayPath.setFillType(Path.FillType.EVEN_ODD);
            overlayPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            overlayPath.addRoundRect(scanRect, cornerRadius, cornerRadius, Path.Direction.CW);
            canvas.drawPath(overlayPath, fillPaint);
            overlayPath.setFillType(Path.FillType.WINDING);
        }

        // The viewfinder corners fade out as the result highlight fades in.
        drawCorners(canvas, cornerRadius, alpha * (1f - pointsAlpha));
        if (labelLayout != null) {
            canvas.save();
            // The title is centred horizontally and sits 36dp above the viewfinder.
            canvas.translate(
                    getWidth() / 2f - labelLayout.getWidth() / 2f,
                    scanRect.top - AndroidUtilities.dp(36) - labelLayout.getHeight()
            );
            labelPaint.setAlpha((int) (255 * alpha));
            labelLayout.draw(canvas);
            canvas.restore();
        }

        drawPoints(canvas, alpha);

        // Pressed buttons ease toward 0.88 scale and the torch highlight eases toward its state;
        // approach keeps requesting frames until each target is reached.
        acceptScale = approach(acceptScale, pressedIndex == 0 ? 0.88f : 1f);
        torchScale = approach(torchScale, pressedIndex == 1 ? 0.88f : 1f);
        galleryScale = approach(galleryScale, pressedIndex == 2 ? 0.88f : 1f);
        torchAlpha = approach(torchAlpha, torchOn ? 1f : 0f);
        drawButton(canvas, acceptRect, acceptScale, alpha, null);
        drawButton(canvas, torchRect, torchScale, alpha, torchIcon);
        if (galleryAction != null) {
            drawButton(canvas, galleryRect, galleryScale, alpha, galleryIcon);
        }
    }

    /**
     * Scales around the button centre for the press effect. An active torch gets an extra white
     * layer of up to 0x66 alpha. A null drawable means the accept button, drawn with the back icon
     * centred at its intrinsic size.
     */
    private void drawButton(
            Canvas canvas, RectF rect, float scale, float alpha, Drawable drawable
    ) {
        canvas.save();
        canvas.scale(scale, scale, rect.centerX(), rect.centerY());
        float radius = rect.height() / 2f;
        drawBackground(canvas, rect, radius, alpha, true);
        if (drawable == torchIcon && torchAlpha > 0f) {
            fillPaint.setColor(Color.WHITE);
            fillPaint.setAlpha((int) (0x66 * torchAlpha * alpha));
            canvas.drawRoundRect(rect, radius, radius, fillPaint);
        }
        if (drawable != null) {
            float size = AndroidUtilities.dp(28);
            drawable.setBounds(
                    (int) (rect.centerX() - size / 2f),
                    (int) (rect.centerY() - size / 2f),
                    (int) (rect.centerX() + size / 2f),
                    (int) (rect.centerY() + size / 2f)
            );
            drawable.setAlpha((int) (255 * alpha));
            drawable.draw(canvas);
        } else {
            iconDrawable.setAlpha((int) (255 * alpha));
            canvas.save();
            canvas.translate(
                    rect.centerX() - iconDrawable.getIntrinsicWidth() / 2f,
                    rect.centerY() - iconDrawable.getIntrinsicHeight() / 2f
            );
            iconDrawable.draw(canvas);
            canvas.restore();
        }
        canvas.restore();
    }

    /**
     * Three backdrops exist. Buttons use a live blur from the camera's render node when it can be
     * drawn, or the blurred snapshot once the camera is gone while closing. Otherwise a plain fill
     * is used, which is always the case for the collapsed button because it passes fade=false. All
     * three draw the border afterwards.
     */
    private void drawBackground(
            Canvas canvas, RectF rect, float radius, float alpha, boolean fade
    ) {
        if (alpha <= 0f) {
            return;
        }
        // The white tint's alpha comes from the preset value divided by 100 and clamped. Example:
        // a value of 20 gives 0.2 and alpha 51, so 0x33FFFFFF.
        float transparency = Utilities.clamp01(QrBorderPresets.parameters[3] / 100f);
        int color = (int) (255 * transparency) << 24 | 0xFFFFFF;

        if (fade && canDrawBlur(canvas)) {
            overlayPath.rewind();
            overlayPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(overlayPath);
            canvas.save();
            // The node is drawn at the camera's offset inside this view, clipped to the button
            // shape.
            canvas.translate(cameraView.getLeft(), cameraView.getTop());
            RenderCompat.setNodeAlpha(blurRenderNode, alpha);
            RenderCompat.drawRenderNode(canvas, blurRenderNode);
            canvas.restore();
            fillPaint.setColor(color);
            fillPaint.setAlpha((int) (Color.alpha(color) * alpha));
            canvas.drawRect(rect, fillPaint);
            RenderSurface.drawTopFade(canvas, rect, false, alpha);
            canvas.restore();
        } else if (fade && blurScaled != null) {
            blurShaderPaint.setAlpha((int) (255 * alpha));
            canvas.drawRoundRect(rect, radius, radius, blurShaderPaint);
            fillPaint.setColor(color);
            fillPaint.setAlpha((int) (Color.alpha(color) * alpha));
            canvas.drawRoundRect(rect, radius, radius, fillPaint);
            RenderSurface.drawBottomFade(canvas, rect, radius, false, alpha);
        } else {
            // The tint is composited over a dark base, and that base is more opaque when blur is
            // unsupported.
            fillPaint.setColor(androidx.core.graphics.ColorUtils.compositeColors(color,
                    isBlurSupported() ? 0x29000000 : 0x80000000));
            fillPaint.setAlpha((int) (Color.alpha(fillPaint.getColor()) * alpha));
            canvas.drawRoundRect(rect, radius, radius, fillPaint);
            RenderSurface.drawBottomFade(canvas, rect, radius, false, alpha);
        }

        borderDrawer.draw(canvas, rect, radius, 0, alpha);
    }

    /**
     * The camera must still exist, because points are mapped onto the current texture view bounds.
     * The centroid of the corners is the pivot for a 0.5 to 1.1 pop scale. Each corner draws an L
     * reaching 18% toward its neighbours: corner (100,100) with next corner (300,100) ends that
     * arm at (136,100).
     */
    private void drawPoints(Canvas canvas, float alpha) {
        pointsAlpha = approach(pointsAlpha, resultPoints != null ? 1f : 0f);
        if (resultPoints == null || resultPoints.length < 3 || cameraView == null || pointsAlpha <= 0f) {
            return;
        }

        View textureView = cameraView.getTextureView();
        previewRect.set(
                cameraView.getLeft() + textureView.getLeft(),
                cameraView.getTop() + textureView.getTop(),
                cameraView.getLeft() + textureView.getRight(),
                cameraView.getTop() + textureView.getBottom());

        int cornerCount = Math.min(4, resultPoints.length);
        float centerX = 0f;
        float centerY = 0f;
        for (int i = 0; i < cornerCount; i += 1) {
            centerX += resultPoints[i].x;
            centerY += resultPoints[i].y;
        }
        centerX = previewRect.left + centerX / cornerCount * previewRect.width();
        centerY = previewRect.top + centerY / cornerCount * previewRect.height();
        overlayPath.rewind();
        for (int i = 0; i < cornerCount; i += 1) {
            // The modulo wraps around, so the first corner's previous corner is the last one.
            PointF previous = resultPoints[(i + cornerCount - 1) % cornerCount];
            PointF corner = resultPoints[i];
            PointF next = resultPoints[(i + 1) % cornerCount];
            float x = previewRect.left + corner.x * previewRect.width();
            float y = previewRect.top + corner.y * previewRect.height();
            float sx = previewRect.left + previous.x * previewRect.width();
            float sy = previewRect.top + previous.y * previewRect.height();
            float ex = previewRect.left + next.x * previewRect.width();
            float ey = previewRect.top + next.y * previewRect.height();
            overlayPath.moveTo(x + (sx - x) * 0.18f, y + (sy - y) * 0.18f);
            overlayPath.lineTo(x, y);
            overlayPath.lineTo(x + (ex - x) * 0.18f, y + (ey - y) * 0.18f);
        }

        canvas.save();
        float scale = AndroidUtilities.lerp(0.5f, 1.1f, pointsAlpha);
        canvas.scale(scale, scale, centerX, centerY);
        pointsPaint.setAlpha((int) (255 * pointsAlpha * alpha));
        canvas.drawPath(overlayPath, pointsPaint);
        canvas.restore();
    }

    /**
     * Skips alphas below about one 8-bit step. One top-left corner stroke is rendered once into
     * glowBitmap and reused. Offset pads it by half the stroke width plus 1px, so the stroke is
     * not cut at the bitmap edge. Each corner is then drawn by translating to it and mirroring
     * with negative scales: 0 is top-left, 1 top-right, 2 bottom-right and 3 bottom-left.
     */
    private void drawCorners(Canvas canvas, float cornerRadius, float alpha) {
        if (alpha <= 0.004f) {
            return;
        }

        float length = AndroidUtilities.dp(28);
        int offset = (int) Math.ceil(strokePaint.getStrokeWidth() / 2f) + 1;
        if (glowBitmap == null) {
            int size = (int) Math.ceil(length) + offset * 2;
            glowBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Path path = new Path();
            path.moveTo(offset, offset + length);
            path.lineTo(offset, offset + cornerRadius);
            path.quadTo(offset, offset, offset + cornerRadius, offset);
            path.lineTo(offset + length, offset);
            Paint pathPaint = new Paint(strokePaint);
            pathPaint.setAlpha(0xFF);
            new Canvas(glowBitmap).drawPath(path, pathPaint);
            glowBitmap.prepareToDraw();
        }
        glowPaint.setAlpha((int) (255 * alpha));

        RectF rect = scanRect;
        for (int index = 0; index < 4; index += 1) {
            boolean right = index == 1 || index == 2;
            boolean bottom = index >= 2;
            canvas.save();
            canvas.translate(right ? rect.right : rect.left, bottom ? rect.bottom : rect.top);
            canvas.scale(right ? -1f : 1f, bottom ? -1f : 1f);
            canvas.drawBitmap(glowBitmap, -offset, -offset, glowPaint);
            canvas.restore();
        }
    }

    /**
     * Moves 30% of the remaining gap on each frame and requests another frame; within 0.005 it
     * snaps to the target and stops requesting. Example: from 1 toward 0.88 the values are 0.964,
     * then about 0.939.
     */
    private float approach(float value, float target) {
        if (Math.abs(value - target) < 0.005f) {
            return target;
        }
        refresh();
        return value + (target - value) * 0.3f;
    }
}
