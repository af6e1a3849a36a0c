/*
 * Draws a fixed vector icon laid out in a 52-unit square, scaled to the drawable's bounds. The
 * path is parsed once and shared by all instances. Each instance fills it in white into its own
 * bitmap at the size of the bounds and draws that bitmap for every frame. Alpha and colour filter
 * are applied only through the paint used for that draw. Intrinsic size is 18dp square.
 */
package org.telegram.ui.QrShare;

import pathdata.PathDataParser;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.telegram.messenger.AndroidUtilities;

final class QrLogoDrawable extends Drawable {
    /**
     * Shared by every instance and parsed on first use.
     */
    private static Path cachedPath;
    /**
     * Rasterised icon at the last bounds size; rebuilt only when width or height changes.
     */
    private Bitmap cachedBitmap;
    /**
     * Alpha and color filter act on this paint at blit time, so changing them never re-rasterises.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private static Path getIconPath() {
        if (cachedPath == null) {
            cachedPath = PathDataParser.createPath("M25.0339 38.8535L16.4947 44.2223C15.6075 44.7802 14.4361 44.5131 13.8782 43.6258C13.6038 43.1893 13.5188 42.6601 13.6426 42.1598L15.0264 36.5704C15.4811 34.7334 16.7041 33.1809 18.3835 32.3088L26.359 28.1671C26.7894 27.9436 26.9572 27.4137 26.7337 26.9833C26.5595 26.6481 26.1903 26.4617 25.8172 26.5208L16.9312 27.9261C14.8088 28.2617 12.6463 27.6475 11.0173 26.2465L7.5978 23.3054C6.8032 22.622 6.71306 21.4239 7.39646 20.6293C7.7225 20.2503 8.18486 20.0153 8.68322 19.9753L18.8056 19.1622C19.5221 19.1046 20.1443 18.6473 20.4134 17.9809L24.2843 8.39097C24.6766 7.41912 25.7823 6.94929 26.7542 7.34157C27.232 7.53443 27.6108 7.91321 27.8037 8.39097L31.6745 17.9809C31.9435 18.6473 32.5659 19.1046 33.2822 19.1622L43.4582 19.9795C44.5029 20.0634 45.2817 20.9784 45.1978 22.023C45.1582 22.5159 44.9279 22.9737 44.5559 23.2992L36.7229 30.1527C36.1947 30.6149 35.9647 31.3308 36.125 32.0141L38.5201 42.2261C38.7594 43.2465 38.1263 44.2677 37.106 44.507C36.6119 44.6228 36.0921 44.536 35.6626 44.2659L27.054 38.8535C26.4366 38.4654 25.6513 38.4654 25.0339 38.8535Z");
        }
        return cachedPath;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) {
            return;
        }
        Bitmap bitmap = this.cachedBitmap;
        // Moving the bounds without resizing reuses the bitmap, because the offset is applied when
        // the bitmap is drawn, not baked into it.
        if (bitmap == null || bitmap.getWidth() != bounds.width() || this.cachedBitmap.getHeight() != bounds.height()) {
            this.cachedBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
            Path path = new Path();
            Matrix matrix = new Matrix();
            // Maps the 52-unit path space onto the bounds; bounds that are not square stretch the
            // icon.
            matrix.setScale(bounds.width() / 52.0f, bounds.height() / 52.0f);
            getIconPath().transform(matrix, path);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Filled in opaque white, so a colour filter on the drawing paint decides the final
            // colour.
            paint.setColor(-1);
            new Canvas(this.cachedBitmap).drawPath(path, paint);
        }
        canvas.drawBitmap(this.cachedBitmap, bounds.left, bounds.top, this.paint);
    }

    @Override
    public int getIntrinsicHeight() {
        return AndroidUtilities.dp(18.0f);
    }

    @Override
    public int getIntrinsicWidth() {
        return AndroidUtilities.dp(18.0f);
    }

    @Override
    public int getOpacity() {
        // Pixels outside the path stay transparent in the bitmap.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
    }
}
