package org.telegram.ui.Wallet;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.telegram.messenger.DispatchQueue;

/**
 * Helper utilities for creating outlines and shadows from sticker pixels.
 */
abstract class StickerShadowUtils {
    /**
     * Created lazily on first getOutlineQueue call and shared by all callers, without locking.
     */
    private static DispatchQueue outlineQueue;
    private static final int SHADOW_RADIUS = 8;
    private static final int REF_WIDTH = 288;
    private static final int REF_HEIGHT = 288;
    /**
     * The maximum squared distance is 8*8 + 8*8 = 128, hence 129 entries.
     */
    private static final int[] alphaLookup = new int[2 * SHADOW_RADIUS * SHADOW_RADIUS + 1];

    static {
        // Pre-compute an alpha curve indexed by squared distance.
        for (int i = 0; i < alphaLookup.length; i++) {
            double dist = Math.sqrt(i);
            // Alpha is full up to distance 6.5 and ramps linearly to 0 at 7.5. For example, index
            // 49 gives dist 7, so alpha is 127.
            double alpha = Math.max(0, Math.min(1.0, 7.5 - dist)) * 255;
            alphaLookup[i] = (int) alpha;
        }
    }

    /**
     * Generates an outline around the opaque pixels of a 288x288 ARGB image.
     *
     * @param source source ARGB pixels
     */
    static void computeShadow(int[] source, int[] output, int[] temporaryBuffer1, int[] temporaryBuffer2) {
        // Pass 1: Distance to nearest opaque pixel (Left to Right)
        for (int y = 0; y < REF_HEIGHT; y++) {
            // All buffers, source and output, must hold at least 288*288 entries;
            // temporaryBuffer2 needs at least 288.
            final int rowOffset = y * REF_WIDTH;
            int dist = SHADOW_RADIUS;
            for (int x = 0; x < REF_WIDTH; x++) {
                final int i = rowOffset + x;
                // Alpha of 128 or more counts as opaque.
                if ((source[i] >>> 24) >= 128) { // opaque check
                    dist = 0;
                } else {
                    // Distances are capped at SHADOW_RADIUS, meaning "nothing opaque within
                    // reach".
                    dist = Math.min(dist + 1, SHADOW_RADIUS);
                }
                temporaryBuffer1[i] = dist;
            }
            // Pass 1 (reverse): Right to Left
            dist = SHADOW_RADIUS;
            for (int x = REF_WIDTH - 1; x >= 0; x--) {
                final int i = rowOffset + x;
                if (temporaryBuffer1[i] == 0) {
                    dist = 0;
                } else {
                    dist = Math.min(dist + 1, SHADOW_RADIUS);
                }
                if (dist < temporaryBuffer1[i]) temporaryBuffer1[i] = dist;
            }
        }
        // Pass 2: 2D Euclidean-ish distance to nearest opaque pixel (Top to Bottom)
        for (int x = 0; x < REF_WIDTH; x++) {
            // Column (vertical) buffer analysis
            for (int i = 0; i < REF_HEIGHT; i++) {
                temporaryBuffer2[i] = temporaryBuffer1[i * REF_WIDTH + x];
            }

            for (int y = 0; y < REF_HEIGHT; y++) {
                // The default 128 maps to alpha 0.
                int minSq = alphaLookup.length - 1;
                // Optimization: only search within SHADOW_RADIUS vertical neighbors
                int start = Math.max(0, y - SHADOW_RADIUS);
                int end = Math.min(REF_HEIGHT - 1, y + SHADOW_RADIUS);
                for (int ky = start; ky <= end; ky++) {
                    int distToEdge = temporaryBuffer2[ky];
                    if (distToEdge < SHADOW_RADIUS) {
                        int dy = ky - y;
                        int sq = distToEdge * distToEdge + dy * dy;
                        if (sq < minSq) minSq = sq;
                    }
                }
                // Writing column x is safe because that column was copied into temporaryBuffer2
                // first and other columns are untouched.
                temporaryBuffer1[y * REF_WIDTH + x] = alphaLookup[minSq];
            }
        }

        // Pass 3: Merge Shadow with existing alpha
        for (int i = 0, n = REF_WIDTH * REF_HEIGHT; i < n; i++) {
            final int c = source[i];
            final int shadowAlpha = temporaryBuffer1[i];
            final int a = c >>> 24;
            // Use the max alpha so the sticker itself is never made more transparent
            final int finalAlpha = Math.max(shadowAlpha, a);
            output[i] = blendPixel(c, finalAlpha);
        }
    }

    /**
     * Heuristic to detect if a bitmap has enough visible content.
     * @param source Pixel array to check.
     * @return True if enough sampled pixels are not fully transparent.
     */
    static boolean hasEnoughAlpha(int[] source) {
        final int total = REF_WIDTH * REF_HEIGHT;
        // Samples every 7th pixel: about 11850 samples, so 592 is roughly 5% of them.
        final int step = 7;
        int opaqueCount = 0;
        for (int i = 0; i < total; i += step) {
            if ((source[i] >>> 24) > 0) opaqueCount++;
        }
        // Threshold on the number of sampled non-transparent pixels
        return opaqueCount > 592;
    }

    static int getSize() {
        return REF_WIDTH;
    }


    private static int blendPixel(int src, int shadowAlpha) {
        int srcA = src >>> 24;
        if (srcA == 255) return src;
        // A fully transparent pixel becomes white at the outline alpha.
        if (srcA == 0) return (shadowAlpha << 24) | 0xFFFFFF;

        // Composite the source pixel over white with the outline alpha.
        int shadow = shadowAlpha * (255 - srcA) / 255;
        // a stays at most 255, because the shadow fills only the remaining 255 - srcA, and a > 0
        // since srcA > 0.
        int a = srcA + shadow;
        int r = (((src >> 16) & 0xFF) * srcA + shadow * 255) / a;
        int g = (((src >> 8) & 0xFF) * srcA + shadow * 255) / a;
        int b = ((src & 0xFF) * srcA + shadow * 255) / a;
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    static DispatchQueue getOutlineQueue() {
        if (outlineQueue == null) {
            outlineQueue = new DispatchQueue("walletStickerOutline");
        }
        return outlineQueue;
    }

    static Bitmap createBlurredBitmap(int[] source) {
        Bitmap b = Bitmap.createBitmap(source, StickerShadowUtils.getSize(), StickerShadowUtils.getSize(), Bitmap.Config.ARGB_8888);
        Bitmap small = Bitmap.createScaledBitmap(b, 128, 128, true);
        Bitmap ba = small.extractAlpha();
        // The 128px alpha is drawn with a 24px margin on each side (128 + 48 = 176) so the blur is
        // not clipped.
        Bitmap blurred = Bitmap.createBitmap(176, 176, Bitmap.Config.ALPHA_8);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setMaskFilter(new BlurMaskFilter(5f, BlurMaskFilter.Blur.NORMAL));

        Canvas tmpCanvas = new Canvas(blurred);
        tmpCanvas.drawBitmap(ba, 24, 24, paint);

        b.recycle();
        small.recycle();
        ba.recycle();
        return blurred;
    }
}
