/*
 * Draws round-rect shadows and fades in software from small cached bitmaps. drawRoundRectShadow
 * first makes initGradients build one alpha sweep gradient per preset. It then renders a compact
 * bitmap with buildCornerBitmap, caches it by preset, size and radius, and stretches it over the
 * target as up to nine slices. The fades share one 1-by-64 alpha ramp, drawn directly by
 * drawTopFade or through a clamped shader by drawBottomFade, and computeAlpha scales both. Paints,
 * matrices and rects are static and reused by every call.
 */
package org.telegram.ui.QrShare;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;

import java.util.HashMap;

import org.telegram.messenger.AndroidUtilities;

/**
 * Software-drawn round-rect shadows and fades for the QR share screen.
 */
public abstract class RenderSurface {

    // Vertical white alpha ramp used by the top and bottom fades.
    private static Bitmap fadeBitmap;
    /**
     * The first drawBottomFade creates this shader and installs it on shaderPaint; later calls
     * only change its local matrix.
     */
    private static BitmapShader fadeShader;
    private static final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private static final Paint shaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private static final RectF tempRectF = new RectF();
    private static final Matrix tempMatrix = new Matrix();
    // Per-preset alpha sweep gradients for the rim stroke, one stop per 5 degrees.
    private static final SweepGradient[] sweepGradients = new SweepGradient[4];
    /**
     * Stays -1 until initGradients runs and is never reset afterwards, so the gradients are built
     * once.
     */
    private static int gradientsState = -1;
    private static final Paint shadowPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Key combines preset index, core bitmap size and quantized radius; initGradients clears the
     * map when it builds the gradients.
     */
    private static final HashMap<Long, Bitmap> cornerCache = new HashMap<>();

    /**
     * The bitmap is w by h plus pad on every side, and everything is drawn around the rect inset
     * by pad.
     */
    private static Bitmap buildCornerBitmap(int index, float r, int w, int h, int pad) {
        float[] preset = QrBorderPresets.presets[index];
        int bw = w + (pad << 1), bh = h + (pad << 1);
        Bitmap bitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        RectF local = new RectF(pad, pad, pad + w, pad + h);
        float spread = AndroidUtilities.dpf(preset[4]);
        if (spread > 0.05f) {
            Matrix matrix = new Matrix();
            // Scaling x by width/height points the sweep's 45-degree stop at the rect's corners; a
            // 40 by 20 rect gives scale 2, mapping (1,1) to (2,1).
            matrix.setScale(local.width() / Math.max(1f, local.height()), 1f);
            matrix.postTranslate(local.centerX(), local.centerY());
            SweepGradient gradient = sweepGradients[index];
            gradient.setLocalMatrix(matrix);
            Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(spread);
            stroke.setShader(gradient);
            RectF strokeRect = new RectF(local);
            // Growing the rect by half the stroke width puts the stroke's inner edge on the rect's
            // edge, and r + spread/2 keeps the corners concentric.
            strokeRect.inset(-spread / 2f, -spread / 2f);
            canvas.drawRoundRect(strokeRect, r + spread / 2f, r + spread / 2f, stroke);
        }
        // Each side paints the round rect minus a copy of it shifted vertically.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xffffffff);
        Path outer = new Path();
        Path hole = new Path();
        RectF holeRect = new RectF();
        // Side 0 shifts the hole down by preset[0], which leaves a sliver along the top edge; side
        // 1 shifts it up by preset[2], which leaves one along the bottom.
        for (int side = 0; side < 2; side++) {
            float offset = side == 0 ? AndroidUtilities.dpf(preset[0]) : -AndroidUtilities.dpf(preset[2]);
            float opacity = (side == 0 ? preset[1] : preset[3]) / 100f;
            if (opacity <= 0.004f || Math.abs(offset) < 0.1f) continue;
            outer.rewind();
            outer.addRoundRect(local, r, r, Path.Direction.CW);
            holeRect.set(local);
            holeRect.offset(0, offset);
            hole.rewind();
            hole.addRoundRect(holeRect, r, r, Path.Direction.CW);
            canvas.save();
            RenderCompat.clipOutPath(canvas, hole);
            // Opacity is a percentage: a preset value of 40 gives 0.4 and alpha 102.
            paint.setAlpha(Math.round(Math.min(1f, opacity) * 255));
            canvas.drawPath(outer, paint);
            canvas.restore();
        }
        bitmap.prepareToDraw();
        return bitmap;
    }

    /** White with the alpha taken from the shadow opacity parameter. */
    public static int shadowColor() {
        // A parameter of 50 gives 127.5 + 0.5, truncated to 128, so the color is 0x80ffffff.
        return 0x00ffffff | (((int) (QrBorderPresets.parameters[3] * 255f / 100f + 0.5f)) << 24);
    }

    /**
     * Draws a soft round-rect shadow as a nine-slice of a bitmap cached per
     * preset, corner radius and size. Returns false when the platform level
     * does not support it.
     */
    public static boolean drawRoundRectShadow(Canvas canvas, RectF base, float r,
                                              int index, float alpha) {
        // False tells the caller to draw its shadow another way; true is also returned when there
        // is nothing to draw.
        if (!RenderCompat.supportsRenderEffects()) return false;
        if (alpha <= 0.004f) return true;
        initGradients();
        float[] preset = QrBorderPresets.presets[index];
        float left = base.left + AndroidUtilities.dpf(preset[8]);
        float top = base.top + AndroidUtilities.dpf(preset[8]);
        float right = base.right - AndroidUtilities.dpf(preset[8]);
        float bottom = base.bottom - AndroidUtilities.dpf(preset[8]);
        float w = right - left, h = bottom - top;
        if (w < 1f || h < 1f) return true;
        // The radius shrinks along with the inset and never exceeds half the shorter side.
        r = Math.min(Math.max(0f, r - AndroidUtilities.dpf(preset[8])), Math.min(w, h) / 2f);
        float radius = AndroidUtilities.dpf(preset[4]);
        float offsetY = Math.max(
                AndroidUtilities.dpf(preset[0]), AndroidUtilities.dpf(preset[2]));
        // pad leaves room for the stroke outside the rect; overlap covers a corner's curve plus
        // the larger vertical shift.
        int pad = (int) Math.ceil(radius) + 2;
        int overlap = (int) Math.ceil(offsetY + r) + 1;
        int cw = Math.round(w), ch = Math.round(h);
        // Only an axis longer than two corners plus 2px is sliced. For example, r 12 and shift 3
        // give overlap 16, so a 200px width uses a 34px core whose middle 2px column stretches to
        // 168px.
        boolean stretchX = cw >= overlap * 2 + 2, stretchY = ch >= overlap * 2 + 2;
        int bw = stretchX ? overlap * 2 + 2 : cw;
        int bh = stretchY ? overlap * 2 + 2 : ch;
        // The radius enters in quarter-pixel steps, so 12.05 and 12.1 both become 48 and share a
        // bitmap.
        long key = ((long) index << 56)
                ^ ((long) bw << 16)
                ^ bh
                ^ ((long) Math.round(4f * r) << 32);
        Bitmap bitmap = cornerCache.get(key);
        if (bitmap == null) {
            bitmap = buildCornerBitmap(index, r, bw, bh, pad);
            cornerCache.put(key, bitmap);
        }
        int bmpW = bitmap.getWidth(), bmpH = bitmap.getHeight();
        int sx = stretchX ? 3 : 1, sy = stretchY ? 3 : 1;
        // Stops are source columns in the bitmap and coords are their destinations; an unsliced
        // axis has one cell that maps the whole bitmap onto the rect plus pad.
        xStops[0] = 0;
        xCoords[0] = left - pad;
        if (stretchX) {
            xStops[1] = pad + overlap; xStops[2] = bmpW - pad - overlap;
            xCoords[1] = left + overlap; xCoords[2] = right - overlap;
        }
        xStops[sx] = bmpW; xCoords[sx] = right + pad;
        yStops[0] = 0;
        yCoords[0] = top - pad;
        if (stretchY) {
            yStops[1] = pad + overlap; yStops[2] = bmpH - pad - overlap;
            yCoords[1] = top + overlap; yCoords[2] = bottom - overlap;
        }
        yStops[sy] = bmpH; yCoords[sy] = bottom + pad;
        shadowPaint.setAlpha((int) (Math.min(1f, alpha) * 255f));
        // Draws 1, 3 or 9 cells, depending on which axes are sliced.
        for (int gy = 0; gy < sy; gy++)
            for (int gx = 0; gx < sx; gx++) {
                tempRect.set(xStops[gx], yStops[gy], xStops[gx + 1], yStops[gy + 1]);
                tempDst.set(xCoords[gx], yCoords[gy],
                        xCoords[gx + 1], yCoords[gy + 1]);
                canvas.drawBitmap(bitmap, tempRect, tempDst, shadowPaint);
            }
        return true;
    }

    /**
     * Scratch objects for the slice loop, shared by every call instead of allocated per draw.
     */
    private static final Rect tempRect = new Rect();
    private static final RectF tempDst = new RectF();
    private static final int[] xStops = new int[4];
    private static final int[] yStops = new int[4];
    private static final float[] xCoords = new float[4];
    private static final float[] yCoords = new float[4];

    private static void initGradients() {
        if (gradientsState == 1) return;
        gradientsState = 1;
        cornerCache.clear();
        for (int q = 0; q < 4; q++) {
            float[] preset = QrBorderPresets.presets[q];
            // The 73 stops cover 0 to 360 degrees in 5-degree steps with both ends included, so
            // the ring closes on the same color.
            int stops = 73;
            int[] colors = new int[stops];
            float[] positions = new float[stops];
            for (int i = 0; i < stops; i++) {
                double angle = Math.toRadians(i * 5);
                // Alpha moves from the upper/lower edge value toward the
                // stroke value by |cos|^power.
                float combined = (float) Math.pow(Math.abs(Math.cos(angle)), preset[6]);
                // Sweep angles run clockwise from the positive x axis with y pointing down, so a
                // negative sine is the upper half and uses preset[11].
                float edge = ((float) Math.sin(angle) < 0 ? preset[11] : preset[12]) / 100f;
                float stroke = preset[5];
                // With stroke 60, edge 20 and power 2, at 45 degrees combined is 0.5 and factor is
                // 0.4, which gives alpha 102; the colors carry alpha only, with zero RGB.
                float factor = edge + (stroke / 100f - edge) * combined;
                colors[i] = ((int) (Math.max(0f, Math.min(1f, factor)) * 255f + 0.5f)) << 24;
                positions[i] = i / (float) (stops - 1);
            }
            sweepGradients[q] = new SweepGradient(0, 0, colors, positions);
        }
    }

    static void drawTopFade(Canvas canvas, RectF b, boolean dimmed, float opacity) {
        RectF rect = tempRectF;
        rect.set(b.left, b.top, b.right,
                b.top + Math.min(b.height(), AndroidUtilities.dp(40f)));
        bitmapPaint.setAlpha(computeAlpha(dimmed, opacity));
        canvas.drawBitmap(getFadeBitmap(), null, rect, bitmapPaint);
    }

    /**
     * Fills the round rect with the fade ramp stretched over its upper 40dp.
     */
    public static void drawBottomFade(Canvas canvas, RectF b, float rail, boolean dimmed, float opacity) {
        // Below the ramp, CLAMP repeats its last row of alpha 1 over the rest of the rect, and the
        // paint alpha multiplies the ramp's own alpha.
        Bitmap fade = getFadeBitmap();
        if (fadeShader == null) {
            fadeShader = new BitmapShader(fade, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shaderPaint.setShader(fadeShader);
        }
        Matrix matrix = tempMatrix;
        matrix.setScale(b.width() / fade.getWidth(),
                Math.min(b.height(), AndroidUtilities.dp(40f)) / fade.getHeight());
        matrix.postTranslate(b.left, b.top);
        fadeShader.setLocalMatrix(matrix);
        shaderPaint.setAlpha(computeAlpha(dimmed, opacity));
        canvas.drawRoundRect(b, rail, rail, shaderPaint);
    }

    private static int computeAlpha(boolean dimmed, float opacity) {
        // Undimmed fades use 0.3125 of the opacity, so opacity 1 gives 79 undimmed and 255 dimmed.
        return (int) (Math.max(0f, Math.min(1f, opacity)) * 255f * (dimmed ? 1f : 0.3125f));
    }

    private static Bitmap getFadeBitmap() {
        if (fadeBitmap == null) {
            int[] pixels = new int[64];
            for (int i = 0; i < pixels.length; i++) {
                // Each row samples the ramp at its center, so alpha runs from 64 in the top row
                // down to 1 in the bottom row, all with white RGB.
                float t = 1f - (i + 0.5f) / pixels.length;
                pixels[i] = ((int) (t * 64f + 0.5f)) << 24 | 0xffffff;
            }
            fadeBitmap = Bitmap.createBitmap(pixels, 1, pixels.length, Bitmap.Config.ARGB_8888);
        }
        return fadeBitmap;
    }
}
