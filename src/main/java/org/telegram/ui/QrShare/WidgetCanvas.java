/*
 * Turns a sticker document into a white mask bitmap. DocumentThumbLoader waits until the
 * document's file exists on disk and then decodes it on the background queue through
 * loadLottieThumbnail. That call renders frame 0 with RLottieNative and recolors it to white. The
 * result comes back on the UI thread, and each loader schedules at most one decode.
 */
package org.telegram.ui.QrShare;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import java.io.File;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.RLottieNative;

/**
 * Renders the first Lottie frame of a sticker document as a white alpha mask
 * bitmap.
 */
abstract class WidgetCanvas {

    /**
     * Waits for the document file, decodes it on a background queue and hands
     * the bitmap to the callback on the UI thread unless cancelled.
     */
    static final class DocumentThumbLoader implements NotificationCenter.NotificationCenterDelegate {
        private final int accountId;
        private final TLRPC.Document document;
        private final int size;
        private final Utilities.BitmapCallback callback;
        private boolean scheduled;
        private boolean cancelled;
        private boolean finished;

        /**
         * The observer is added before the download starts, so a fileLoaded sent during loading is
         * not missed; an already cached file is scheduled at once by startLoadIfReady.
         */
        DocumentThumbLoader(int accountId, TLRPC.Document document, Object parent, int size, Utilities.BitmapCallback callback) {
            this.accountId = accountId;
            this.document = document;
            this.size = size;
            this.callback = callback;
            NotificationCenter.getInstance(accountId).addObserver(this, NotificationCenter.fileLoaded);
            if (!getCacheFile().exists()) {
                FileLoader.getInstance(accountId).loadFile(document, parent, 3, 1);
            }
            startLoadIfReady();
        }

        private void startLoadIfReady() {
            // fileLoaded fires for any file, so this document's file is checked again, and
            // scheduled prevents a second decode.
            if (cancelled || scheduled || !getCacheFile().exists()) {
                return;
            }
            scheduled = true;
            NotificationCenter.getInstance(accountId).removeObserver(this, NotificationCenter.fileLoaded);
            final File file = getCacheFile();
            Utilities.backgroundQueue.postRunnable(() -> decodeInBackground(file));
        }

        private File getCacheFile() {
            return FileLoader.getInstance(accountId).getPathToAttach(document, true);
        }

        private void onBitmapLoaded(Bitmap bitmap) {
            // finished becomes true even when cancelled or when decoding failed; a null bitmap
            // never reaches the callback.
            finished = true;
            if (cancelled) {
                if (bitmap != null) bitmap.recycle();
                return;
            }
            if (bitmap != null) callback.run(bitmap);
        }

        private void decodeInBackground(File file) {
            final Bitmap bitmap = loadLottieThumbnail(file, size);
            AndroidUtilities.runOnUIThread(() -> onBitmapLoaded(bitmap));
        }

        void cancel() {
            // Stops neither the download nor a decode already queued; their bitmap is recycled in
            // onBitmapLoaded.
            cancelled = true;
            NotificationCenter.getInstance(accountId).removeObserver(this, NotificationCenter.fileLoaded);
        }

        @Override
        public void didReceivedNotification(int id, int account, Object... args) {
            if (id == NotificationCenter.fileLoaded) {
                startLoadIfReady();
            }
        }

        boolean isFinished() {
            return finished;
        }
    }

    /** Loads frame 0 of a Lottie file as a thumbnail. */
    static Bitmap loadLottieThumbnail(File file, int size) {
        return renderLottieFrame(file, size);
    }

    /**
     * Renders frame 0 and recolors it to white so only its alpha is kept;
     * the result has mipmaps enabled.
     */
    private static Bitmap renderLottieFrame(File file, int size) {
        RLottieNative native_ = null;
        try {
            native_ = RLottieNative.create(file.getAbsolutePath());
            if (native_ == null) {
                return null;
            }
            Bitmap raw = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            native_.getFrame(0, raw, true);
            Bitmap white = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint p_ = new Paint(Paint.FILTER_BITMAP_FLAG);
            // An opaque white SRC_IN filter keeps each pixel's alpha and sets its RGB to white.
            p_.setColorFilter(new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN));
            new Canvas(white).drawBitmap(raw, 0, 0, p_);
            raw.recycle();
            // Mipmaps keep the mask smooth when it is drawn much smaller than size.
            white.setHasMipMap(true);
            return white;
        } catch (Throwable th) {
            // Any failure, including native errors, is logged and yields null, which the loader
            // treats as no result.
            FileLog.e(th);
            return null;
        } finally {
            // Runs on every path after creation, so the native handle is released after success or
            // failure.
            if (native_ != null) {
                native_.destroy();
            }
        }
    }
}
