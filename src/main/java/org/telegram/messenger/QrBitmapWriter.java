package org.telegram.messenger;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.util.Map;

/**
 * Draws a QR code (zxing's module matrix) into a bitmap: rounded modules in one color on a
 * background, the grid inset by PADDING pixels, and an optional picture in a cleared center.
 */
public class QrBitmapWriter {

    /** Pixels between the bitmap's edge and the module grid. */
    public static final int PADDING = 16;

    private Drawable centerDrawable;
    private int centerImageSize;

    public void setCenterDrawable(Drawable drawable) {
        centerDrawable = drawable;
    }

    /** The side in pixels of the cleared center of the last encoded code (0 without a center picture). */
    public int getCenterImageSize() {
        return centerImageSize;
    }

    /**
     * Encodes contents (error correction level from hints, L by default) into a width x height
     * bitmap, reusing bitmap when it has that size. radiusFactor rounds the modules (0 square,
     * 1 round).
     */
    public Bitmap encode(String contents, int width, int height, Map<EncodeHintType, ?> hints, Bitmap bitmap,
                         float radiusFactor, int backgroundColor, int color) throws WriterException {
        ErrorCorrectionLevel level = ErrorCorrectionLevel.L;
        if (hints != null && hints.get(EncodeHintType.ERROR_CORRECTION) != null) {
            level = ErrorCorrectionLevel.valueOf(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
        }
        QRCode code = Encoder.encode(contents, level, hints);
        ByteMatrix matrix = code.getMatrix();
        int modules = matrix.getWidth();
        float cell = (Math.min(width, height) - PADDING * 2f) / modules;

        int centerModules = 0;
        if (centerDrawable != null) {
            centerModules = Math.max(3, (int) Math.ceil(modules * 0.24f));
            if ((modules - centerModules) % 2 != 0) {
                centerModules++;
            }
        }
        int centerStart = (modules - centerModules) / 2;
        centerImageSize = Math.round(centerModules * cell);

        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height || !bitmap.isMutable()) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        bitmap.eraseColor(backgroundColor);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        float radius = cell / 2f * Math.max(0f, Math.min(1f, radiusFactor));
        RectF rect = new RectF();
        for (int y = 0; y < modules; y++) {
            for (int x = 0; x < modules; x++) {
                if (matrix.get(x, y) != 1) {
                    continue;
                }
                if (centerModules > 0 && x >= centerStart && x < centerStart + centerModules && y >= centerStart && y < centerStart + centerModules) {
                    continue;
                }
                if (x < 7 && y < 7 || x >= modules - 7 && y < 7 || x < 7 && y >= modules - 7) {
                    continue;
                }
                rect.set(PADDING + x * cell, PADDING + y * cell, PADDING + (x + 1) * cell, PADDING + (y + 1) * cell);
                canvas.drawRoundRect(rect, radius, radius, paint);
            }
        }
        // The three finder patterns are drawn whole (a ring and its centre), not module by module:
        // readers look for unbroken dark-light-dark runs through them, also diagonally.
        for (int corner = 0; corner < 3; corner++) {
            float left = PADDING + (corner == 1 ? modules - 7 : 0) * cell;
            float top = PADDING + (corner == 2 ? modules - 7 : 0) * cell;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(cell);
            rect.set(left + cell / 2f, top + cell / 2f, left + cell * 6.5f, top + cell * 6.5f);
            canvas.drawRoundRect(rect, radius * 3f, radius * 3f, paint);
            paint.setStyle(Paint.Style.FILL);
            rect.set(left + cell * 2f, top + cell * 2f, left + cell * 5f, top + cell * 5f);
            canvas.drawRoundRect(rect, radius * 1.5f, radius * 1.5f, paint);
        }
        if (centerDrawable != null && centerImageSize > 0) {
            int left = Math.round(PADDING + centerStart * cell);
            centerDrawable.setBounds(left, left, left + centerImageSize, left + centerImageSize);
            centerDrawable.draw(canvas);
        }
        return bitmap;
    }
}
