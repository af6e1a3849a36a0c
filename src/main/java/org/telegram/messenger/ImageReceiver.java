/*
 * Keeps two slots, the main image and its thumb, each with its key, filter, source, awaited file,
 * drawable and a generation counter. setImage clears both slots and calls load on each. load tries
 * the shared memory cache first, then decodes stripped bytes at once or decodes an existing file,
 * and otherwise asks FileLoader for the file and waits for the fileLoaded notification. decode
 * works on the global queue for bitmaps and on the UI thread for Lottie, and drops its result when
 * the slot's generation has changed in the meantime. draw paints the thumb under the main image
 * while the image fades in, and the attach and detach calls register or remove the observer and
 * start or stop animations.
 */
package org.telegram.messenger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.View;

import org.telegram.ui.Components.LottieDrawable;

import java.io.File;

/**
 * Loads one image (and an optional thumb shown until it arrives) for a view and draws it into a
 * rectangle, center-cropped. Images come from local files, bitmaps, documents and profile photos
 * downloaded through FileLoader, or web files; animated stickers become LottieDrawables.
 */
public class ImageReceiver implements NotificationCenter.NotificationCenterDelegate {

    public interface ImageReceiverDelegate {
        void didSetImage(ImageReceiver imageReceiver, boolean set, boolean thumb, boolean memCache);
    }

    /**
     * Shared by every receiver and bounded by bitmap bytes, not by entry count: 32 * 1024 * 1024 =
     * 33,554,432 bytes, so about eight 1000x1000 ARGB_8888 bitmaps of 4,000,000 bytes each fit.
     */
    private static final LruCache<String, Bitmap> memCache = new LruCache<String, Bitmap>(32 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private final View parentView;
    /**
     * Used by load and by observer registration, so setCurrentAccount must come before setImage
     * when the image belongs to another account.
     */
    private int currentAccount = UserConfig.selectedAccount;
    private ImageReceiverDelegate delegate;
    private final Slot image = new Slot(false);
    private final Slot thumb = new Slot(true);
    private float imageX, imageY, imageW, imageH;
    private boolean attached;
    private boolean allowStartAnimation = true;
    /**
     * Read when decode builds a LottieDrawable; setAutoRepeat also updates an animation that is
     * already showing.
     */
    private int autoRepeat = 1;
    /**
     * Zero means the main image is drawn fully opaque; otherwise it holds the elapsedRealtime at
     * which the main image was set.
     */
    private long fadeStart;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect srcRect = new Rect();
    private final RectF dstRect = new RectF();
    /**
     * Buffer that getBitmap reuses for non-bitmap drawables; it is replaced only when the needed
     * size changes.
     */
    private Bitmap lottieFrame;

    /** What one of the two images (main or thumb) shows and where it is loading from. */
    private final class Slot {
        final boolean isThumb;
        String key;
        String filter;
        ImageLocation location;
        /**
         * The file that FileLoader was asked for; it stays non-null until that file is decoded or
         * the slot is cleared.
         */
        File waitingFile;
        Drawable drawable;
        /**
         * Async decodes capture this value and discard their result when it differs, so a late
         * result for an old image never replaces a newer one.
         */
        int generation;

        Slot(boolean isThumb) {
            this.isThumb = isThumb;
        }

        void clear() {
            key = null;
            filter = null;
            location = null;
            waitingFile = null;
            drawable = null;
            // Bumping the generation makes every pending decode for this slot stale.
            generation++;
        }
    }

    public ImageReceiver() {
        this(null);
    }

    public ImageReceiver(View view) {
        parentView = view;
    }

    public void setCurrentAccount(int account) {
        currentAccount = account;
    }

    public void setDelegate(ImageReceiverDelegate delegate) {
        this.delegate = delegate;
    }

    public void setImage(ImageLocation imageLocation, String imageFilter, ImageLocation thumbLocation, String thumbFilter, Object parentObject, int cacheType) {
        setImage(imageLocation, imageFilter, thumbLocation, thumbFilter, null, parentObject, cacheType);
    }

    /**
     * Shows thumbDrawable (or the thumb location's image) until the image arrives. Filters are
     * "W_H[_flags]" in dp; the flag "firstframe" keeps an animation on its first frame.
     */
    public void setImage(ImageLocation imageLocation, String imageFilter, ImageLocation thumbLocation, String thumbFilter, Drawable thumbDrawable, Object parentObject, int cacheType) {
        // The filter is part of the key, so one source with two filters is cached twice, e.g.
        // "avatar_5_77_small.jpg@50_50"; a null filter gives "...@null".
        String key = imageLocation != null ? imageLocation.getKey() + "@" + imageFilter : null;
        // An identical request that already shows a drawable returns early, with no reload and no
        // flicker; if it is still loading, it starts again.
        if (key != null && key.equals(image.key) && image.drawable != null) {
            return;
        }
        // Must run before the clears, because it decides whether to unregister by reading
        // waitingFile, which clear sets to null.
        stopWaiting();
        image.clear();
        thumb.clear();
        image.key = key;
        image.filter = imageFilter;
        image.location = imageLocation;
        // A given thumbDrawable takes precedence over thumbLocation. The thumb is loaded before
        // the image, so a cached thumb is already set when the image load starts.
        if (thumbDrawable != null) {
            thumb.drawable = thumbDrawable;
        } else if (thumbLocation != null) {
            thumb.key = thumbLocation.getKey() + "@" + thumbFilter;
            thumb.filter = thumbFilter;
            thumb.location = thumbLocation;
            load(thumb);
        }
        if (imageLocation != null) {
            load(image);
        }
        invalidate();
    }

    public void setImageBitmap(Bitmap bitmap) {
        // A null bitmap clears both slots and shows nothing.
        setImageDrawable(bitmap != null ? new BitmapDrawable(AppContext.applicationContext.getResources(), bitmap) : null);
    }

    public void setImageDrawable(Drawable drawable) {
        stopWaiting();
        image.clear();
        thumb.clear();
        // Passing memCacheHit true shows the drawable at full opacity, with no fade.
        setDrawable(image, drawable, true);
    }

    private void load(Slot slot) {
        ImageLocation location = slot.location;
        // A cache hit is shown at once and with no fade; a recycled bitmap counts as a miss.
        Bitmap cached = memCache.get(slot.key);
        if (cached != null && !cached.isRecycled()) {
            setDrawable(slot, new BitmapDrawable(AppContext.applicationContext.getResources(), cached), true);
            return;
        }
        // Captured before any async step so that decode can detect whether the slot was reused.
        int generation = slot.generation;
        // Stripped bytes are decoded on the calling thread; if decoding fails, the slot stays
        // empty and the delegate is not told.
        if (location.strippedBytes != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(location.strippedBytes, 0, location.strippedBytes.length);
            if (bitmap != null) {
                memCache.put(slot.key, bitmap);
                setDrawable(slot, new BitmapDrawable(AppContext.applicationContext.getResources(), bitmap), false);
            }
            return;
        }
        FileLoader fileLoader = FileLoader.getInstance(currentAccount);
        File file = fileLoader.getPathToLocation(location);
        // A path location goes to decode even when the file does not exist; other sources are
        // decoded only once their file is on disk.
        if (file.exists() || location.path != null) {
            decode(slot, generation, file);
            return;
        }
        slot.waitingFile = file;
        // While detached, the observer is not added; onAttachedToWindow adds it later if the file
        // is still missing.
        if (attached) {
            NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.fileLoaded);
        }
        fileLoader.loadLocation(location);
    }

    private void stopWaiting() {
        // The observer is removed only when some slot was waiting; waitingFile is kept, so
        // onAttachedToWindow can resume.
        if (image.waitingFile != null || thumb.waitingFile != null) {
            NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.fileLoaded);
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id != NotificationCenter.fileLoaded || args.length < 2) {
            return;
        }
        // args[1] must be the finished File; files are matched to slots by file name only.
        File file = (File) args[1];
        // Both slots are checked, so a thumb and an image waiting for the same name are both
        // decoded.
        for (Slot slot : new Slot[]{thumb, image}) {
            if (slot.waitingFile != null && slot.waitingFile.getName().equals(file.getName())) {
                slot.waitingFile = null;
                int generation = slot.generation;
                decode(slot, generation, file);
            }
        }
        // The observer stays registered until neither slot waits for a file.
        if (image.waitingFile == null && thumb.waitingFile == null) {
            NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.fileLoaded);
        }
    }

    /** Decodes a file off the UI thread and shows it, unless the slot was given another image meanwhile. */
    private void decode(Slot slot, int generation, File file) {
        String name = file.getName();
        // An animation is chosen by a .tgs or .json file name, or by a document whose mime type is
        // application/x-tgsticker.
        boolean lottie = name.endsWith(".tgs") || name.endsWith(".json")
                || slot.location != null && slot.location.document != null && "application/x-tgsticker".equals(slot.location.document.mime_type);
        // Computed on the calling thread from the filter or the current image rectangle, before
        // any background work starts.
        int[] size = filterSize(slot.filter);
        if (lottie) {
            AndroidUtilities.runOnUIThread(() -> {
                // Skips the build if the slot was given another image since decode was called.
                if (slot.generation == generation) {
                    LottieDrawable drawable = new LottieDrawable(file, size[0], size[1], true);
                    drawable.setParentView(parentView);
                    // autoRepeat 2 gives a repeat count of 0, and any other value gives -1.
                    drawable.setRepeatCount(autoRepeat == 2 ? 0 : -1);
                    setDrawable(slot, drawable, false);
                    // A filter containing "firstframe" leaves the animation stopped on its first
                    // frame.
                    if (allowStartAnimation && (slot.filter == null || !slot.filter.contains("firstframe"))) {
                        drawable.start();
                    }
                }
            });
            return;
        }
        String path = slot.location != null ? slot.location.path : null;
        Utilities.globalQueue.postRunnable(() -> {
            Bitmap bitmap;
            if (path != null && (path.startsWith("thumb://") || path.startsWith("vthumb://"))) {
                // "thumb://ID:PATH" is a gallery picture's preview, "vthumb://ID:PATH" a video's first frame.
                String source = path.substring(path.indexOf(':', path.indexOf("//") + 2) + 1);
                bitmap = path.startsWith("v") ? loadVideoFrame(source, size[0], size[1]) : ImageLoader.loadBitmap(source, null, size[0], size[1], false);
            } else {
                bitmap = ImageLoader.loadBitmap(file.getAbsolutePath(), null, size[0], size[1], false);
            }
            AndroidUtilities.runOnUIThread(() -> {
                // A stale generation means the slot was cleared or reused, so the bitmap is
                // neither cached nor shown.
                if (slot.generation != generation) {
                    return;
                }
                if (bitmap != null) {
                    memCache.put(slot.key, bitmap);
                    setDrawable(slot, new BitmapDrawable(AppContext.applicationContext.getResources(), bitmap), false);
                } else if (delegate != null) {
                    delegate.didSetImage(this, false, slot.isThumb, false);
                }
            });
        });
    }

    private static Bitmap loadVideoFrame(String path, int width, int height) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            Bitmap frame = retriever.getFrameAtTime(0);
            if (frame == null) {
                return null;
            }
            // The scale only ever shrinks the frame, and it uses the larger ratio so the frame
            // still covers the target. Example: a 2000x1000 frame with a 400x400 target gives
            // ratios 0.2 and 0.4, so the scale is 0.4 and the result is 800x400.
            float scale = Math.min(1f, Math.max((float) width / frame.getWidth(), (float) height / frame.getHeight()));
            return scale < 1f ? Bitmap.createScaledBitmap(frame, Math.max(1, (int) (frame.getWidth() * scale)), Math.max(1, (int) (frame.getHeight() * scale)), true) : frame;
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        } finally {
            // Runs on every path; an exception from release is ignored so it cannot replace the
            // result.
            try {
                retriever.release();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * "W_H[...]" values are in dp and converted to pixels. Example: "50_50_firstframe" gives
     * dp(50) for both sides. A missing or unparsable filter falls back to the image rectangle, or
     * to 1280 on any side that is not set yet.
     */
    private int[] filterSize(String filter) {
        int w = 0, h = 0;
        if (filter != null) {
            String[] parts = filter.split("_");
            try {
                if (parts.length >= 2) {
                    w = AndroidUtilities.dp(Float.parseFloat(parts[0]));
                    h = AndroidUtilities.dp(Float.parseFloat(parts[1]));
                }
            } catch (NumberFormatException ignore) {
            }
        }
        // If either side is missing or not positive, both sides fall back together.
        if (w <= 0 || h <= 0) {
            w = imageW > 0 ? (int) imageW : 1280;
            h = imageH > 0 ? (int) imageH : 1280;
        }
        return new int[]{w, h};
    }

    private void setDrawable(Slot slot, Drawable drawable, boolean memCacheHit) {
        slot.drawable = drawable;
        // Only the main image restarts the fade; setting a thumb leaves the fade alone.
        if (!slot.isThumb && drawable != null) {
            fadeStart = memCacheHit ? 0 : SystemClock.elapsedRealtime();
        }
        if (drawable != null) {
            // Setting the view as callback lets animated drawables ask the parent view to redraw.
            drawable.setCallback(parentView);
        }
        invalidate();
        // The delegate hears only about drawables that were set, never about clears.
        if (delegate != null && drawable != null) {
            delegate.didSetImage(this, true, slot.isThumb, memCacheHit);
        }
    }

    public void invalidate() {
        if (parentView != null) {
            parentView.invalidate();
        }
    }

    public void setImageCoords(float x, float y, float width, float height) {
        imageX = x;
        imageY = y;
        imageW = width;
        imageH = height;
    }

    /** The image's opacity while it fades in over its thumb or the background (0..1). */
    public float getCurrentAlpha() {
        if (image.drawable == null) {
            return 0f;
        }
        if (fadeStart == 0) {
            return 1f;
        }
        // The fade is linear over 150 ms; for example, 75 ms after the image is set the alpha is
        // 0.5. Reaching 1 resets fadeStart, so later calls skip the clock.
        float alpha = (SystemClock.elapsedRealtime() - fadeStart) / 150f;
        if (alpha >= 1f) {
            fadeStart = 0;
            return 1f;
        }
        return alpha;
    }

    /** Draws the thumb and the image into the image rectangle; false when there is nothing to draw. */
    public boolean draw(Canvas canvas) {
        float alpha = getCurrentAlpha();
        boolean drawn = false;
        // The thumb is drawn while the image is missing (alpha 0) or still fading, and it is
        // hidden once the image is opaque.
        if (thumb.drawable != null && alpha < 1f) {
            drawDrawable(canvas, thumb.drawable, 1f);
            drawn = true;
        }
        if (image.drawable != null) {
            drawDrawable(canvas, image.drawable, alpha);
            drawn = true;
            // Redraws are requested until the fade ends, because no other code moves the fade
            // forward.
            if (alpha < 1f) {
                invalidate();
            }
        }
        return drawn;
    }

    private void drawDrawable(Canvas canvas, Drawable drawable, float alpha) {
        dstRect.set(imageX, imageY, imageX + imageW, imageY + imageH);
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap == null || bitmap.isRecycled()) {
                return;
            }
            // Center crop: the larger ratio makes the bitmap cover the rectangle, and srcRect is
            // the centered part with the rectangle's aspect. Example: a 200x100 bitmap drawn into
            // 100x100 gives scale 1, w 100, h 100, left 50, so srcRect is (50,0,150,100).
            float scale = Math.max(imageW / bitmap.getWidth(), imageH / bitmap.getHeight());
            int w = Math.min(bitmap.getWidth(), Math.round(imageW / scale));
            int h = Math.min(bitmap.getHeight(), Math.round(imageH / scale));
            int left = (bitmap.getWidth() - w) / 2;
            int top = (bitmap.getHeight() - h) / 2;
            srcRect.set(left, top, left + w, top + h);
            paint.setAlpha((int) (alpha * 255));
            canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
        } else {
            // Other drawables, such as animations, are stretched to the whole rectangle with no
            // crop.
            drawable.setBounds((int) dstRect.left, (int) dstRect.top, (int) dstRect.right, (int) dstRect.bottom);
            drawable.setAlpha((int) (alpha * 255));
            drawable.draw(canvas);
        }
    }

    /** The image's pixels: the bitmap, or an animation's current frame. */
    public Bitmap getBitmap() {
        Drawable drawable = image.drawable;
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        if (drawable != null) {
            // The size comes from the intrinsic size, or else from the rectangle, and is at least
            // 1 pixel.
            int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : Math.max(1, (int) imageW);
            int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : Math.max(1, (int) imageH);
            if (lottieFrame == null || lottieFrame.getWidth() != w || lottieFrame.getHeight() != h) {
                lottieFrame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            lottieFrame.eraseColor(0);
            // The bounds are copied before setBounds changes them, so rendering this frame does
            // not move the drawable on screen.
            Rect bounds = new Rect(drawable.getBounds());
            drawable.setBounds(0, 0, w, h);
            drawable.draw(new Canvas(lottieFrame));
            drawable.setBounds(bounds);
            // The same reused bitmap is returned every time and is overwritten by the next call.
            return lottieFrame;
        }
        return null;
    }

    public LottieDrawable getLottieAnimation() {
        return image.drawable instanceof LottieDrawable ? (LottieDrawable) image.drawable : null;
    }

    public boolean isAnimationRunning() {
        return image.drawable instanceof Animatable && ((Animatable) image.drawable).isRunning();
    }

    public void setAllowStartAnimation(boolean value) {
        allowStartAnimation = value;
    }

    /** How an animation repeats: 1 loops, 2 plays once. */
    public void setAutoRepeat(int value) {
        autoRepeat = value;
        // An animation that is already showing gets the new repeat count at once.
        LottieDrawable lottie = getLottieAnimation();
        if (lottie != null) {
            lottie.setRepeatCount(value == 2 ? 0 : -1);
        }
    }

    public void startAnimation() {
        if (image.drawable instanceof Animatable) {
            ((Animatable) image.drawable).start();
        }
    }

    public void stopAnimation() {
        if (image.drawable instanceof Animatable) {
            ((Animatable) image.drawable).stop();
        }
    }

    /** Resumes loading and animations when the view is shown; true when an image is already there. */
    public boolean onAttachedToWindow() {
        attached = true;
        boolean waiting = false;
        for (Slot slot : new Slot[]{thumb, image}) {
            File file = slot.waitingFile;
            // A file that arrived while detached is decoded now; one still missing makes the
            // receiver observe fileLoaded again.
            if (file != null && file.exists()) {
                slot.waitingFile = null;
                int generation = slot.generation;
                decode(slot, generation, file);
            } else if (file != null) {
                waiting = true;
            }
        }
        if (waiting) {
            NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.fileLoaded);
        }
        // As in decode, animations start only when allowed and when the filter lacks "firstframe".
        if (allowStartAnimation && image.drawable instanceof Animatable && (image.filter == null || !image.filter.contains("firstframe"))) {
            ((Animatable) image.drawable).start();
        }
        return image.drawable != null;
    }

    public void onDetachedFromWindow() {
        // Waiting files are kept, so a later attach can pick them up again.
        attached = false;
        stopWaiting();
        if (image.drawable instanceof Animatable) {
            ((Animatable) image.drawable).stop();
        }
    }
}
