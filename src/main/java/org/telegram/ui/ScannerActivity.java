/*
 * Reads QR codes from the camera preview and hands the first one found to a Delegate. createView
 * builds the screen, starts a private HandlerThread and, once the camera reports ready, posts
 * scanLoop to it. scanLoop copies the preview into a reused bitmap, decodes it with zxing, and
 * either re-posts itself after 150 ms or passes the text to the UI thread. onCodeFound runs once
 * per screen: it lets the delegate take the code, otherwise reports it and closes.
 * onFragmentDestroy stops the loop, frees the camera and thread, and tells the delegate.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MrzRecognizer;
import org.telegram.messenger.R;
import org.telegram.messenger.camera.CameraController;
import org.telegram.messenger.camera.CameraView;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BackDrawable;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

/**
 * A camera screen that reads QR codes: frames of the camera preview are decoded with zxing on a
 * worker thread, and the first code found goes to the delegate, then the screen closes.
 */
public class ScannerActivity extends BaseFragment {

    public static final int TYPE_QR = 1;

    /**
     * Every method is called on the UI thread: getSubtitle from createView, the code callbacks
     * from onCodeFound, and onDismiss from onFragmentDestroy.
     */
    public interface Delegate {
        /**
         * Text shown under the title; none by default.
         */
        default String getSubtitle() {
            return null;
        }

        /**
         * Lets the delegate take a found code itself (cancel closes the scanner); when it returns
         * false the code goes to didFindQr.
         */
        default boolean processQr(String text, Runnable cancel) {
            return false;
        }

        /**
         * Called only when processQr returned false, just before the screen closes without
         * animation.
         */
        void didFindQr(String text);

        default void didFindMrz(MrzRecognizer.Result result) {
        }

        default void onDismiss() {
        }
    }

    /**
     * May be null; every use checks it first.
     */
    private final Delegate delegate;
    private CameraView cameraView;
    private HandlerThread scanThread;
    private Handler scanHandler;
    /**
     * Reused for every frame and reset after each attempt, so it is only touched on the scan
     * thread.
     */
    private final QRCodeReader reader = new QRCodeReader();
    /**
     * The scan bitmap, recreated only when the scaled preview size changes. Only scanLoop on the
     * scan thread reads or writes it.
     */
    private Bitmap frame;
    /**
     * Set on the UI thread by onCodeFound and onFragmentDestroy. Once true, scanLoop returns
     * without re-posting, so scanning stops for good.
     */
    private boolean found;

    public ScannerActivity(Delegate delegate) {
        super();
        this.delegate = delegate;
    }

    /**
     * Opens the scanner for codes of the given type (TYPE_QR) over parent, as a sheet or as a
     * pushed screen.
     */
    public static void open(BaseFragment parent, boolean showAsSheet, int type, Delegate delegate) {
        ScannerActivity scanner = new ScannerActivity(delegate);
        if (showAsSheet) {
            parent.showAsSheet(scanner, new BaseFragment.SheetParams());
        } else {
            parent.presentFragment(scanner);
        }
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonDrawable(new BackDrawable(false));
        actionBar.setTitle(LocaleController.getString(R.string.ScanQrTitle));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xff000000);

        String subtitle = delegate != null ? delegate.getSubtitle() : null;
        TextView hint = new TextView(context);
        hint.setTextColor(0xffffffff);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        hint.setGravity(Gravity.CENTER);
        hint.setText(!TextUtils.isEmpty(subtitle) ? subtitle : LocaleController.getString(R.string.ScanQrHint));
        root.addView(hint, LayoutHelper.createFrame(-1, -2, Gravity.BOTTOM, 24, 0, 24, 48));

        // Started before the camera view exists, because the camera-ready callback posts to
        // scanHandler.
        scanThread = new HandlerThread("ScannerActivity");
        scanThread.start();
        scanHandler = new Handler(scanThread.getLooper());

        // Without camera permission no preview is added and scanLoop is never posted; only the
        // hint is shown on black.
        if (CameraView.isCameraAllowed()) {
            CameraController.getInstance().initCamera(null);
            cameraView = new CameraView(context, false);
            cameraView.setUseMaxPreview(true);
            cameraView.setOptimizeForBarcode(true);
            // Fires when the camera is ready; the first scan waits 150 ms, after which scanLoop
            // schedules itself.
            cameraView.setDelegate(() -> scanHandler.postDelayed(scanLoop, 150));
            root.addView(cameraView, 0, LayoutHelper.createFrame(-1, -1));
        }
        fragmentView = root;
        return root;
    }

    /**
     * Runs on the scan thread: grabs the preview frame, decodes it and retries every 150 ms until
     * a code is found.
     */
    private final Runnable scanLoop = new Runnable() {
        @Override
        public void run() {
            // Read once into a local so a concurrent destroy that nulls the field cannot fail
            // mid-run.
            CameraView camera = cameraView;
            if (camera == null || found) {
                return;
            }
            TextureView textureView = camera.getTextureView();
            int width = textureView == null ? 0 : textureView.getWidth();
            int height = textureView == null ? 0 : textureView.getHeight();
            if (width > 0 && height > 0) {
                // Caps the longer side at 720 px: a 1440x1080 preview gives scale 0.5 and a
                // 720x540 frame, while 600x400 keeps scale 1. Math.max(1, …) keeps each side at
                // least 1 px.
                float scale = Math.min(1f, 720f / Math.max(width, height));
                width = Math.max(1, (int) (width * scale));
                height = Math.max(1, (int) (height * scale));
                if (frame == null || frame.getWidth() != width || frame.getHeight() != height) {
                    frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                }
                textureView.getBitmap(frame);
                String text = decode(frame);
                if (text != null) {
                    // The loop ends here without re-posting; onCodeFound still ignores the code if
                    // the screen has already finished.
                    AndroidUtilities.runOnUIThread(() -> onCodeFound(text));
                    return;
                }
            }
            // Also reached while the texture view has no size yet, so scanning keeps waiting for
            // layout.
            scanHandler.postDelayed(this, 150);
        }
    };

    /**
     * Returns null whenever zxing throws, which includes a frame that simply holds no code.
     */
    private String decode(Bitmap bitmap) {
        try {
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            return result == null ? null : result.getText();
        } catch (Exception e) {
            return null;
        } finally {
            // Clears reader state after every attempt so the next frame starts fresh.
            reader.reset();
        }
    }

    private void onCodeFound(String text) {
        if (found || isFinished) {
            return;
        }
        found = true;
        // When the delegate takes the code, the screen stays open with found set, so scanning does
        // not resume; the delegate closes it through the cancel runnable.
        if (delegate != null && delegate.processQr(text, this::finishFragment)) {
            return;
        }
        if (delegate != null) {
            delegate.didFindQr(text);
        }
        // Closed at once: what the delegate opens for the code must not meet a running close.
        finishFragment(false);
    }

    @Override
    public void onFragmentDestroy() {
        // Stops any scanLoop run already queued before the thread is quit.
        found = true;
        if (cameraView != null) {
            cameraView.destroy(true, null);
            cameraView = null;
        }
        if (scanThread != null) {
            // Pending scans are dropped first, so quitSafely does not run them.
            scanHandler.removeCallbacksAndMessages(null);
            scanThread.quitSafely();
            scanThread = null;
        }
        if (delegate != null) {
            delegate.onDismiss();
        }
        super.onFragmentDestroy();
    }
}
