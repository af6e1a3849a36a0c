/*
 * Decodes an image twice. A bounds-only pass reads its size, a power-of-two sample size is chosen
 * from that, and a second pass decodes at that size. The EXIF orientation of the same source then
 * rotates the bitmap. Paths are read as files, and other uris go through the content resolver, so
 * each step reopens the source.
 */
package org.telegram.messenger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

/** Decoding pictures from files and content uris, scaled down to a size and turned upright. */
public class ImageLoader {

    /**
     * Decodes the picture at path (or, without a path, at uri) no larger than needed for
     * maxWidth x maxHeight: with useMaxScale the larger ratio decides, so the result covers the
     * box; otherwise it fits inside it. EXIF rotation is applied. Null when it can't be read.
     */
    public static Bitmap loadBitmap(String path, Uri uri, float maxWidth, float maxHeight, boolean useMaxScale) {
        if (path == null && uri != null && "file".equals(uri.getScheme())) {
            path = uri.getPath();
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(path, uri, options);
            // A bounds pass that reports no positive size means the source is not a readable
            // image.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            // Boxes under 1 px count as 1, so the ratio never divides by zero.
            float scaleW = options.outWidth / Math.max(1f, maxWidth);
            float scaleH = options.outHeight / Math.max(1f, maxHeight);
            float scale = useMaxScale ? Math.max(scaleW, scaleH) : Math.min(scaleW, scaleH);
            int sample = 1;
            // Picks the largest power of two not above scale. For 4000x3000 into 1000x1000,
            // useMaxScale gives ratio 4, so sample 4 and a 1000x750 bitmap. Without it the ratio
            // is 3, so sample 2 and a 2000x1500 bitmap.
            while (sample * 2 <= scale) {
                sample *= 2;
            }
            // Fresh options turn inJustDecodeBounds off, leaving the sample size as the only
            // setting for the real decode.
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap = decode(path, uri, options);
            if (bitmap == null) {
                return null;
            }
            // A source whose EXIF can't be read gets 0 here, meaning no rotation.
            int orientation = readOrientation(path, uri);
            if (orientation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);
                // When the rotation makes a new bitmap, the unrotated one is recycled. If
                // createBitmap hands back the same object, it is kept.
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                if (rotated != bitmap) {
                    bitmap.recycle();
                }
                bitmap = rotated;
            }
            return bitmap;
        } catch (Throwable e) {
            FileLog.e(e);
            return null;
        }
    }

    private static Bitmap decode(String path, Uri uri, BitmapFactory.Options options) throws Exception {
        if (path != null) {
            try (InputStream stream = new BufferedInputStream(new FileInputStream(path))) {
                return BitmapFactory.decodeStream(stream, null, options);
            }
        }
        if (uri == null) {
            return null;
        }
        // Each call opens a new stream from the resolver, because the bounds pass has already used
        // up the previous one.
        try (InputStream stream = AppContext.applicationContext.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(stream, null, options);
        }
    }

    /**
     * Only the 90, 180 and 270 degree cases are mapped. Flipped and transposed orientations count
     * as upright.
     */
    private static int readOrientation(String path, Uri uri) {
        try {
            ExifInterface exif;
            if (path != null) {
                exif = new ExifInterface(path);
            } else {
                try (InputStream stream = AppContext.applicationContext.getContentResolver().openInputStream(uri)) {
                    exif = new ExifInterface(stream);
                }
            }
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }
}
