/*
 * Draws a tinted copy of the sticker icon over a two-layer soft shadow. The shadow masks are built
 * once, from the first instance's icon, and every later instance shares them. Each instance keeps
 * its own mutated icon and color filter. Nothing is drawn until setTintRgb has run once. The tint
 * is a color matrix that turns the icon's base hue toward the requested color while keeping each
 * pixel's luminance.
 */
package org.telegram.ui.Wallet;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.AppContext;
import org.telegram.messenger.R;

final class ShadowDrawable extends Drawable {
    // sRGB luminance coefficients.
    private static final float[] lumaWeights = new float[]{0.2126f, 0.7152f, 0.0722f};

    /**
     * Clamped chroma of the icon's base color, computed lazily on the first tint.
     */
    private static float[] baseChroma;
    
    /**
     * Alpha-only masks in the 84-unit space the icon is rendered in. The int pairs hold the
     * offsets that extractAlpha returned, which say where each mask must be drawn to line up with
     * the icon.
     */
    private static Bitmap blurBitmap, spreadBitmap;
    private static final int[] blurOffset = new int[2], spreadOffset = new int[2];

    private final Drawable icon;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final int width, height;
    private int alpha = 255;
    private float alphaScale = 1f;
    /**
     * lastR starts negative, so the first setTintRgb never matches the cache and draw stays blank
     * until then.
     */
    private float lastR = -1f, lastG, lastB;

    ShadowDrawable(int width, int height) {
        this.width = width;
        this.height = height;
        icon = AppContext.applicationContext.getResources().getDrawable(R.drawable.stickerIcon).mutate();
        prepareBlurBitmaps(icon);
    }

    /**
     * Pulls each channel toward the largest one so that max minus min is at most 55% of max.
     * Colors already inside that limit pass through unchanged. Example: (1, 0.2, 0) has range 1
     * against limit 0.55, so scale is 0.55, giving (1, 0.56, 0.45).
     */
    private static float[] clampChroma(float r, float g, float b) {
        float max = Math.max(r, Math.max(g, b));
        float range = max - Math.min(r, Math.min(g, b));
        float limit = 0.55f * max;
        if (range > limit) {
            float scale = limit / range;
            r = max + (r - max) * scale;
            g = max + (g - max) * scale;
            b = max + (b - max) * scale;
        }
        return new float[]{r, g, b};
    }

    private static void prepareBlurBitmaps(Drawable icon) {
        // Only the first call renders; later instances reuse the static masks.
        if (blurBitmap != null) return;
        int size = 84;
        float sigmaDp = 1.5f;
        Bitmap silhouette = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, size, size);
        icon.draw(new Canvas(silhouette));
        Paint blurPaint = new Paint();
        blurPaint.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));
        blurBitmap = silhouette.extractAlpha(blurPaint, blurOffset);
        blurPaint.setMaskFilter(new BlurMaskFilter(sigmaDp * 3, BlurMaskFilter.Blur.NORMAL));
        spreadBitmap = silhouette.extractAlpha(blurPaint, spreadOffset);
        silhouette.recycle();
    }

    void setAlphaScale(float alphaScale) {
        this.alphaScale = alphaScale;
    }

    void setTintRgb(float r, float g, float b) {
        float[] clamped = clampChroma(r, g, b);
        r = clamped[0];
        g = clamped[1];
        b = clamped[2];
        // A repeated tint, compared after clamping, skips rebuilding the filter.
        if (r == lastR && g == lastG && b == lastB) return;
        lastR = r;
        lastG = g;
        lastB = b;

        // Hue-rotation matrix that turns the base chroma into the requested tint, keeping luminance.
        if (baseChroma == null) baseChroma = clampChroma(0, 0.47809f, 1f);
        double base00 = (baseChroma[0] - baseChroma[1]) / Math.sqrt(2);
        double base01 = (baseChroma[0] + baseChroma[1] - 2 * baseChroma[2]) / Math.sqrt(6);

        // hx and hy project a color onto the plane perpendicular to the gray axis. hue is the
        // angle from the base chroma to the requested one, wrapped into -π..π. scale is the ratio
        // of their lengths, reduced by up to 30% as the angle grows toward 60 degrees, where delta
        // reaches 1.
        double hx = (r - g) / Math.sqrt(2);
        double hy = (r + g - 2 * b) / Math.sqrt(6);
        double hue = Math.IEEEremainder(Math.atan2(hy, hx) - Math.atan2(base01, base00), 2 * Math.PI);
        double delta = Math.min(1, Math.abs(hue) / (Math.PI / 3));
        double mag = Math.hypot(hx, hy);
        double scale = mag / Math.hypot(base00, base01) * (1 - 0.3f * delta);

        double cos = Math.cos(hue), sin = Math.sin(hue) / Math.sqrt(3);
        double third = 1.0 / 3;
        // Rotation about the gray diagonal. Each output row gets a cosine term on its own channel,
        // minus sine on the next channel and plus sine on the one after, all multiplied by scale,
        // plus a shared gray term of one third.
        double diagonal = (cos - cos * third) * scale + third;
        double offDiagonal = third - cos * scale * third;
        float[] cm = new float[20];
        for (int out = 0; out < 3; out++) {
            for (int in = 0; in < 3; in++) {
                double value = out == in ? diagonal : offDiagonal;
                if (in == (out + 1) % 3) value -= scale * sin;
                else if (in == (out + 2) % 3) value += scale * sin;
                cm[out * 5 + in] = (float) value;
            }
        }

        // For each input channel, shifts its column so the weighted luminance of the outputs
        // equals that channel's own weight. Because the weights sum to 1, every filtered color
        // keeps the input's luminance.
        for (int r2 = 0; r2 < 3; r2++) {
            float luma = lumaWeights[0] * cm[r2]
                    + lumaWeights[1] * cm[r2 + 5]
                    + lumaWeights[2] * cm[r2 + 10];
            for (int c = 0; c < 3; c++)
                cm[c * 5 + r2] += lumaWeights[r2] - luma;
        }
        // Alpha passes through unchanged, and the offset entries stay zero.
        cm[18] = 1f;
        icon.setColorFilter(new ColorMatrixColorFilter(cm));
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (alpha <= 0 || lastR < 0) return;
        Rect b = getBounds();
        if (alphaScale > 0) {
            // The masks are drawn in the 84-unit space, scaled to the bounds. The wide blur is
            // dropped by dp(1) divided by sx, so it sits below the icon after scaling.
            float sx = b.width() / 84f, sy = b.height() / 84f;
            canvas.save();
            canvas.translate(b.left, b.top);
            canvas.scale(sx, sy);
            paint.setColor(0xFF000000);
            // The masks are alpha-only, so they draw in the paint's black at 35% and 55% of alpha
            // times alphaScale. An alphaScale of 0 or less skips the shadow.
            paint.setAlpha((int) (alpha * 0.35f * alphaScale));
            canvas.drawBitmap(blurBitmap, blurOffset[0], blurOffset[1] + AndroidUtilities.dp(1) / sx, paint);
            paint.setAlpha((int) (alpha * 0.55f * alphaScale));
            canvas.drawBitmap(spreadBitmap, spreadOffset[0], spreadOffset[1], paint);
            canvas.restore();
        }
        icon.setBounds(b);
        icon.setAlpha(alpha);
        icon.draw(canvas);
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }
}
