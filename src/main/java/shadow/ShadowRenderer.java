/*
 * Paints rounded-rectangle and arbitrary-path shadows from a ShadowSpec by rasterizing a small
 * white alpha mask per layer and tinting it at draw time with a color filter and paint alpha. Each
 * public draw call goes through up to four layer passes, which turn the spec into quantized
 * ShadowParams, hash them into a long key, and look that key up first in per-instance last-used
 * slots and then in a shared LRU. Only on a miss is a mask built: as a NinePatch for rounded
 * rects, or as an exact-size bitmap for paths. ShadowParams is one static object reused by every
 * call, so its values are only valid until the next computeParams call.
 */
package shadow;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.SweepGradient;
import android.os.Build;
import android.util.LruCache;

import ninepatch.NinePatchChunk;

/**
 * Low-allocation renderer that paints a {@link ShadowSpec} as a stretchable {@link NinePatch}.
 *
 * <p>For a widget of size {@code w x h} the renderer rasterizes a small bitmap once per
 * {@code (type, spec, radii)} combination, uses {@link NinePatch} stretching to draw the arbitrary
 * widget rectangle, and caches the result in a static LRU. The first draw for a new combination
 * pays a single bitmap build; every subsequent draw of the same piece is just a {@code blit}.
 *
 * <p>Layers:
 * <ul>
 *   <li>{@link #TYPE_OUTER}: the shape, clipped by a copy shifted along the angle.</li>
 *   <li>{@link #TYPE_INNER}: the same with the shift reversed.</li>
 *   <li>{@link #TYPE_STROKE}: a border outside the shape with angle-dependent alpha.</li>
 *   <li>{@link #TYPE_FILL}: a stroke clipped to the inside of the shape.</li>
 * </ul>
 */
public final class ShadowRenderer {
    /**
     * Layer ids double as indexes into the four-slot per-instance arrays below, so they must stay
     * in the range 0 to 3.
     */
    private static final int TYPE_OUTER = 0;
    private static final int TYPE_INNER = 1;
    private static final int TYPE_STROKE = 2;
    private static final int TYPE_FILL = 3;

    /**
     * Cache value; the rounded-rect builder fills only patch and the path builder fills only
     * bitmap, and inset is the transparent margin the mask extends past the widget bounds.
     */
    private static final class CachedShadow {
        final NinePatch patch;
        final Bitmap bitmap;
        final int inset;
        final int byteCount;

        CachedShadow(NinePatch patch, Bitmap bitmap, int inset, int byteCount) {
            this.patch = patch;
            this.bitmap = bitmap;
            this.inset = inset;
            this.byteCount = byteCount;
        }
    }

    /**
     * Quantized description of one layer mask; for the stroke layer the blur and alpha fields
     * carry the spec's back, front, base alpha and falloff scaled by 1000 rather than blur values.
     */
    private static final class ShadowParams {
        final int[] radii = new int[8];
        float offsetX;
        float offsetY;
        int left;
        int right;
        int top;
        int bottom;
        int width;
        int height;
        boolean stretchX;
        boolean stretchY;
        int blurX;
        int blurY;
        int alphaStart;
        int alphaEnd;
        int angleDegrees;
        int strokeWidth;
        int type;

        /**
         * Folds every field that changes the rasterized mask into a 64-bit FNV-1a style hash,
         * starting from the FNV offset basis; the fixed borders are left out because they follow
         * from radii, offsets and stroke width.
         */
        long computeKey() {
            long hash = 0xcbf29ce484222325L;
            hash = mix(hash, type);
            for (int radius : radii) {
                hash = mix(hash, radius);
            }
            hash = mix(hash, Float.floatToIntBits(offsetX));
            hash = mix(hash, Float.floatToIntBits(offsetY));
            // A stretchable axis hashes as -1 instead of its size, so every widget wide enough to
            // stretch reuses one mask; for example widths 200 and 300 with a 26 px minimum share
            // an entry.
            hash = mix(hash, stretchX ? -1 : width);
            hash = mix(hash, stretchY ? -1 : height);
            hash = mix(hash, strokeWidth);
            hash = mix(hash, angleDegrees);
            hash = mix(hash, blurX);
            hash = mix(hash, blurY);
            hash = mix(hash, alphaStart);
            hash = mix(hash, alphaEnd);
            return hash;
        }

        /**
         * One FNV step: xor in the value, then multiply by the 64-bit FNV prime.
         */
        private static long mix(long hash, int value) {
            return (hash ^ value) * 0x100000001b3L;
        }
    }

    /**
     * Shared across all renderers and sized in bytes through sizeOf, so the 4 MiB budget holds
     * about 1165 masks of 30x30 ARGB_8888 pixels, 3600 bytes each.
     */
    private static final LruCache<Long, CachedShadow> cache = new LruCache<Long, CachedShadow>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(Long key, CachedShadow value) {
            return value.byteCount;
        }
    };

    private static final float[] radiiScratch = new float[8];
    /**
     * Returned by every computeParams call, so a caller must compute the key and build the mask
     * before asking for another layer's params.
     */
    private static final ShadowParams sharedParams = new ShadowParams();

    /**
     * Last key and entry per layer type for this instance; when a layer's key repeats from the
     * previous draw, the LRU lookup is skipped.
     */
    private final long[] keys = new long[4];
    private final CachedShadow[] entries = new CachedShadow[4];
    /**
     * Last opaque color per layer type, paired with filters so a PorterDuffColorFilter is only
     * allocated when that layer's color changes.
     */
    private final int[] colors = new int[4];
    private final PorterDuffColorFilter[] filters = new PorterDuffColorFilter[4];
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Radii after scaleRadii, written by draw and read by drawPiece within the same call.
     */
    private final float[] scaledRadii = new float[8];
    private final Rect bounds = new Rect();

    /** Draws the enabled layers for a rounded rectangle; {@code radii} are scaled down to fit the rect. */
    public void draw(Canvas canvas,
                     float left,
                     float top,
                     float right,
                     float bottom,
                     float[] radii,
                     ShadowSpec spec,
                     float parentAlpha) {
        float widgetWidth = right - left;
        float widgetHeight = bottom - top;
        // Widgets under one pixel on either axis, and fully transparent parents, draw nothing and
        // build no cache entries.
        if (widgetWidth < 1f || widgetHeight < 1f || parentAlpha <= 0f) {
            return;
        }
        // Scaled once per draw so all four layers see the same fitted radii.
        scaleRadii(radii, widgetWidth, widgetHeight, scaledRadii);
        // Layers paint in this order, so the fill lands over the inner shadow, which lands over
        // the outer shadow and the stroke.
        if (spec.hasStroke()) {
            drawPiece(canvas, TYPE_STROKE, left, top, right, bottom, spec, spec.strokeColor, parentAlpha);
        }
        if (spec.hasOuter()) {
            drawPiece(canvas, TYPE_OUTER, left, top, right, bottom, spec, spec.outerColor, parentAlpha);
        }
        if (spec.hasInner()) {
            drawPiece(canvas, TYPE_INNER, left, top, right, bottom, spec, spec.innerColor, parentAlpha);
        }
        if (spec.hasFill()) {
            drawPiece(canvas, TYPE_FILL, left, top, right, bottom, spec, spec.fillColor, parentAlpha);
        }
    }

    /**
     * Draws the enabled layers for an arbitrary path. {@code pathKey} identifies the path shape
     * in the bitmap cache.
     */
    public void drawPath(Canvas canvas,
                         Path path,
                         long pathKey,
                         float left,
                         float top,
                         float right,
                         float bottom,
                         ShadowSpec spec,
                         float parentAlpha) {
        float widgetWidth = right - left;
        float widgetHeight = bottom - top;
        if (widgetWidth < 1f || widgetHeight < 1f || parentAlpha <= 0f) {
            return;
        }
        if (spec.hasStroke()) {
            drawPathPiece(canvas, TYPE_STROKE, path, pathKey, left, top, right, bottom, spec, spec.strokeColor, parentAlpha);
        }
        if (spec.hasOuter()) {
            drawPathPiece(canvas, TYPE_OUTER, path, pathKey, left, top, right, bottom, spec, spec.outerColor, parentAlpha);
        }
        if (spec.hasInner()) {
            drawPathPiece(canvas, TYPE_INNER, path, pathKey, left, top, right, bottom, spec, spec.innerColor, parentAlpha);
        }
        if (spec.hasFill()) {
            drawPathPiece(canvas, TYPE_FILL, path, pathKey, left, top, right, bottom, spec, spec.fillColor, parentAlpha);
        }
    }

    private void drawPiece(Canvas canvas,
                           int type,
                           float left,
                           float top,
                           float right,
                           float bottom,
                           ShadowSpec spec,
                           int color,
                           float parentAlpha) {
        // Sizes are rounded to whole pixels because the mask and the NinePatch bounds are
        // integer-sized.
        int width = Math.round(right - left);
        int height = Math.round(bottom - top);
        ShadowParams params = computeParams(type, spec, scaledRadii, width, height);
        long key = params.computeKey();

        // A miss in the per-instance slot falls back to the LRU, and only a miss there rasterizes
        // a new patch, which is then shared with other renderers.
        CachedShadow entry = entries[type];
        if (entry == null || keys[type] != key) {
            entry = cache.get(key);
            if (entry == null) {
                entry = buildPatch(type, spec, params);
                cache.put(key, entry);
            }
            keys[type] = key;
            entries[type] = entry;
        }

        // The mask's alpha comes from rasterization and the tint's alpha goes to the paint, so the
        // filter color is forced opaque; SRC_IN then replaces the mask's white with this color
        // while keeping its coverage.
        int cleanColor = (color & 0x00ffffff) | 0xff000000;
        PorterDuffColorFilter filter = filters[type];
        if (filter == null || colors[type] != cleanColor) {
            colors[type] = cleanColor;
            filter = new PorterDuffColorFilter(cleanColor, PorterDuff.Mode.SRC_IN);
            filters[type] = filter;
        }
        paint.setColorFilter(filter);
        // Spec alpha times parent alpha capped at 1; for example color alpha 128 with parentAlpha
        // 0.5 gives 64.
        paint.setAlpha(Math.round(Color.alpha(color) * Math.min(1f, parentAlpha)));

        // The bitmap has inset transparent pixels on each side, so the drawn bounds grow by the
        // same amount to keep the shape aligned with the widget.
        int drawLeft = Math.round(left) - entry.inset;
        int drawTop = Math.round(top) - entry.inset;
        int drawRight = Math.round(right) + entry.inset;
        int drawBottom = Math.round(bottom) + entry.inset;
        bounds.set(drawLeft, drawTop, drawRight, drawBottom);
        entry.patch.draw(canvas, bounds, paint);
    }

    private void drawPathPiece(Canvas canvas,
                               int type,
                               Path path,
                               long pathKey,
                               float left,
                               float top,
                               float right,
                               float bottom,
                               ShadowSpec spec,
                               int color,
                               float parentAlpha) {
        // Rasterize the path shape itself; the cache key uses rounded coordinates.
        int pathLeft = Math.round(left);
        int pathTop = Math.round(top);
        int width = Math.round(right - left);
        int height = Math.round(bottom - top);
        // Path masks are not stretched, so width and height are also mixed into the key below
        // along with the caller's path id.
        ShadowParams params = computeParams(type, spec, radiiScratch, width, height);
        long key = pathKey;
        // Same FNV step as mix, chaining the path id, the layer params and the exact size; the
        // position is left out because the mask is built relative to the rounded top-left corner.
        key = (key ^ params.computeKey()) * 0x100000001b3L;
        key = (key ^ width) * 0x100000001b3L;
        key = (key ^ height) * 0x100000001b3L;

        // Same two-level lookup as drawPiece, but a miss builds a full-size bitmap for the path.
        CachedShadow entry = entries[type];
        if (entry == null || keys[type] != key) {
            entry = cache.get(key);
            if (entry == null) {
                entry = buildBitmap(type, spec, params, path, pathLeft, pathTop, width, height);
                cache.put(key, entry);
            }
            keys[type] = key;
            entries[type] = entry;
        }

        // Skips the blit when the combined alpha rounds to 0.
        if (!setupPaint(type, color, parentAlpha)) {
            return;
        }
        // The cached bitmap has the path's top-left at (inset, inset), so shifting back by inset
        // places it over the path's rounded position.
        canvas.drawBitmap(entry.bitmap, pathLeft - entry.inset, pathTop - entry.inset, paint);
    }

    /**
     * Finds one uniform factor so that no pair of adjacent radii along a side exceeds that side;
     * for example x radii 60 and 60 on a 100 px wide top edge give 100 / 120, about 0.833, applied
     * to all eight values. Indexes follow the Path x/y pairs for top-left, top-right, bottom-right
     * and bottom-left.
     */
    private static void scaleRadii(float[] radii, float width, float height, float[] out) {
        float s0 = 1f;
        s0 = ratio(s0, width, radii[0] + radii[2]);
        s0 = ratio(s0, width, radii[6] + radii[4]);
        s0 = ratio(s0, height, radii[1] + radii[7]);
        s0 = ratio(s0, height, radii[3] + radii[5]);
        for (int i = 0; i < 8; i++) {
            out[i] = Math.max(0f, radii[i]) * s0;
        }
    }

    /**
     * Shrinks s only when the pair overflows; a zero or negative sum leaves it unchanged.
     */
    private static float ratio(float s, float limit, float sum) {
        return sum > limit && sum > 0 ? Math.min(s, limit / sum) : s;
    }

    private static ShadowParams computeParams(int type,
                                              ShadowSpec spec,
                                              float[] radii,
                                              int width,
                                              int height) {
        // Rewrites every field of the shared object, so stale values from an earlier layer never
        // leak into this key.
        ShadowParams params = sharedParams;
        params.type = type;
        for (int i = 0; i < 8; i++) {
            // Radii are stored in quarter pixels; 8.3 becomes 33, which buildPatch turns back into
            // 8.25.
            params.radii[i] = Math.round(radii[i] * 4f);
        }

        double radians = Math.toRadians(spec.angle);
        float sin = (float) Math.sin(radians);
        float cos = (float) Math.cos(radians);

        if (type == TYPE_FILL) {
            params.offsetX = 0f;
            params.offsetY = 0f;
            // Width is kept in sixteenths of a pixel, so a 3 px fill becomes 48.
            params.strokeWidth = Math.round(spec.fillWidth * 16f);
            params.blurX = 0;
            params.blurY = 0;
            params.alphaStart = 0;
            params.alphaEnd = 0;
            params.angleDegrees = 0;
        } else if (type == TYPE_STROKE) {
            params.offsetX = 0f;
            params.offsetY = 0f;
            params.strokeWidth = Math.round(spec.strokeWidth * 16f);
            // Alphas are kept in thousandths; a back alpha of 0.25 becomes 250.
            params.blurX = Math.round(spec.strokeBackAlpha * 1000f);
            params.blurY = Math.round(spec.strokeFrontAlpha * 1000f);
            params.alphaStart = Math.round(spec.strokeAlpha * 1000f);
            params.alphaEnd = Math.round(spec.strokeFalloff * 1000f);
            // Angle is kept in half degrees and dropped for solid strokes, together with the
            // falloff, since neither changes a solid mask.
            params.angleDegrees = spec.isSolid() ? 0 : Math.round(spec.angle * 2f);
            if (spec.isSolid()) {
                params.alphaEnd = 0;
            }
        } else {
            float spread = type == TYPE_OUTER ? spec.outerDistance : -spec.innerDistance;
            // The shift follows sine for x and cosine for y and is quantized to eighths of a
            // pixel; angle 90 with distance 5 gives 40 / 8 = 5 for x and 0 for y. Inner layers
            // negate the distance, reversing the shift.
            params.offsetX = Math.round(sin * spread * 8f) / 8f;
            params.offsetY = Math.round(cos * spread * 8f) / 8f;
            params.blurX = 0;
            params.blurY = 0;
            params.alphaStart = 0;
            params.alphaEnd = 0;
            params.angleDegrees = 0;
            params.strokeWidth = 0;
        }

        float maxLeftRadius = Math.max(radii[0], radii[6]);
        float maxRightRadius = Math.max(radii[2], radii[4]);
        float maxTopRadius = Math.max(radii[1], radii[3]);
        float maxBottomRadius = Math.max(radii[5], radii[7]);
        float absOffsetX = Math.abs(params.offsetX);
        float absOffsetY = Math.abs(params.offsetY);
        float band = type == TYPE_FILL ? Math.max(0f, spec.fillWidth) : 0f;
        // Each fixed border is the larger corner radius on that side plus the shift (and the fill
        // width for the fill layer), rounded up, plus 1. For example, radius 8 and |offsetX| 2.5
        // give left = ceil(10.5) + 1 = 12.
        params.left = (int) Math.ceil(maxLeftRadius + absOffsetX + band) + 1;
        params.right = (int) Math.ceil(maxRightRadius + absOffsetX + band) + 1;
        params.top = (int) Math.ceil(maxTopRadius + absOffsetY + band) + 1;
        params.bottom = (int) Math.ceil(maxBottomRadius + absOffsetY + band) + 1;
        // Stretching needs room for both fixed borders plus a 2 px stretch band; with left and
        // right 12, widths of 26 or more stretch to a 26 px mask.
        params.stretchX = width >= params.left + params.right + 2;
        params.stretchY = height >= params.top + params.bottom + 2;
        // A narrower widget is rasterized at its own size and not stretched on that axis.
        params.width = params.stretchX ? params.left + params.right + 2 : width;
        params.height = params.stretchY ? params.top + params.bottom + 2 : height;
        return params;
    }

    private static CachedShadow buildPatch(int type, ShadowSpec spec, ShadowParams params) {
        // Stroke masks need room outside the shape for the outward stroke plus 2 px; a 3.5 px
        // stroke gives a margin of 6, while other layers keep a 1 px border.
        int margin = type == TYPE_STROKE ? (int) Math.ceil(spec.strokeWidth) + 2 : 1;
        int bitmapWidth = params.width + margin * 2;
        int bitmapHeight = params.height + margin * 2;
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // The shape occupies the mask's params-sized area, offset by margin on every side.
        RectF rect = new RectF(margin, margin, margin + params.width, margin + params.height);
        float[] radii = new float[8];
        for (int i = 0; i < 8; i++) {
            radii[i] = params.radii[i] / 4f;
        }

        Paint drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        drawPaint.setColor(Color.WHITE);

        if (type == TYPE_STROKE) {
            float stroke = spec.strokeWidth;
            RectF strokeRect = new RectF(rect);
            // A negative inset grows the rect by half the stroke on each side, so a stroke
            // centered on it covers the band from the shape edge outward; with stroke 4 the rect
            // grows by 2 and the band spans 0 to 4 px outside.
            float halfStroke = -stroke / 2f;
            strokeRect.inset(halfStroke, halfStroke);
            float[] strokeRadii = new float[8];
            for (int i = 0; i < 8; i++) {
                // Rounded corners grow by half the stroke to stay concentric, while square corners
                // stay square.
                strokeRadii[i] = radii[i] > 0f ? radii[i] + stroke / 2f : 0f;
            }
            Path path = new Path();
            path.addRoundRect(strokeRect, strokeRadii, Path.Direction.CW);
            drawPaint.setStyle(Paint.Style.STROKE);
            drawPaint.setStrokeWidth(stroke);
            if (spec.isSolid()) {
                // A solid stroke gets a single alpha, capped at 1 and scaled to 0 to 255.
                drawPaint.setAlpha(Math.round(Math.min(1f, spec.strokeAlpha) * 255f));
            } else {
                // Otherwise alpha varies around the shape through a sweep gradient centered on the
                // rect.
                drawPaint.setShader(createSweepGradient(spec, rect));
            }
            canvas.drawPath(path, drawPaint);
        } else if (type == TYPE_FILL) {
            Path path = new Path();
            path.addRoundRect(rect, radii, Path.Direction.CW);
            drawStroke(canvas, path, spec.fillWidth, drawPaint);
        } else {
            // The shape is drawn with its shifted copy cut out, leaving only the crescent on the
            // side opposite the shift.
            Path hole = new Path();
            hole.addRoundRect(rect, radii, Path.Direction.CW);
            Path clip = new Path();
            clip.addRoundRect(
                    rect.left + params.offsetX,
                    rect.top + params.offsetY,
                    rect.right + params.offsetX,
                    rect.bottom + params.offsetY,
                    radii,
                    Path.Direction.CW);
            canvas.save();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                canvas.clipOutPath(clip);
            } else {
                canvas.clipPath(clip, Region.Op.DIFFERENCE);
            }
            canvas.drawPath(hole, drawPaint);
            canvas.restore();
        }

        // Lets the platform prepare the bitmap before its first draw.
        bitmap.prepareToDraw();

        // The stretch band starts just past the fixed left and top borders and is 2 px wide when
        // the axis stretches, or one pixel at the center when it does not.
        int cx = margin + (params.stretchX ? params.left : params.width / 2);
        int cy = margin + (params.stretchY ? params.top : params.height / 2);
        byte[] chunk = NinePatchChunk.create(
                cx,
                cx + (params.stretchX ? 2 : 1),
                cy,
                cy + (params.stretchY ? 2 : 1),
                0,
                0,
                0,
                0,
                1).array();
        NinePatch patch = new NinePatch(bitmap, chunk, null);
        // Byte count is taken from the bitmap so the LRU charges each entry its real pixel memory.
        return new CachedShadow(patch, null, margin, bitmap.getByteCount());
    }

    private static CachedShadow buildBitmap(int type,
                                            ShadowSpec spec,
                                            ShadowParams params,
                                            Path path,
                                            int pathLeft,
                                            int pathTop,
                                            int width,
                                            int height) {
        // Same margin rule as buildPatch, but the bitmap is the widget's exact size plus margins.
        int margin = type == TYPE_STROKE ? (int) Math.ceil(spec.strokeWidth) + 2 : 1;
        int bitmapWidth = width + margin * 2;
        int bitmapHeight = height + margin * 2;
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Shift path so its original position lands at (margin, margin) inside the bitmap.
        Path shapePath = new Path(path);
        // Moves the path's rounded top-left to (margin, margin); any sub-pixel remainder stays
        // inside the mask.
        shapePath.offset(margin - pathLeft, margin - pathTop);

        Paint drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        drawPaint.setColor(Color.WHITE);
        canvas.save();

        if (type == TYPE_STROKE) {
            RectF rect = new RectF(margin, margin, margin + width, margin + height);
            drawPaint.setStyle(Paint.Style.STROKE);
            // The stroke is doubled because the clip below removes its inner half, leaving
            // strokeWidth visible outside the shape; round joins keep sharp path corners from
            // spiking.
            drawPaint.setStrokeWidth(spec.strokeWidth * 2f);
            drawPaint.setStrokeJoin(Paint.Join.ROUND);
            if (spec.isSolid()) {
                drawPaint.setAlpha(Math.round(Math.min(1f, spec.strokeAlpha) * 255f));
            } else {
                drawPaint.setShader(createSweepGradient(spec, rect));
            }
            // Cut out the shape interior so only the outer half of the stroke shows.
            clipOutside(canvas, shapePath);
            canvas.drawPath(shapePath, drawPaint);
        } else if (type == TYPE_FILL) {
            drawStroke(canvas, shapePath, spec.fillWidth, drawPaint);
        } else {
            // Same crescent as the rounded-rect outer and inner layers, with the shifted copy of
            // the path as the clip.
            Path clip = new Path(shapePath);
            clip.offset(params.offsetX, params.offsetY);
            clipOutside(canvas, clip);
            canvas.drawPath(shapePath, drawPaint);
        }

        canvas.restore();

        bitmap.prepareToDraw();
        return new CachedShadow(null, bitmap, margin, bitmap.getByteCount());
    }

    /**
     * Cuts the given shape out of the current clip, using clipOutPath from API 26 and the
     * DIFFERENCE region op before that.
     */
    @SuppressWarnings("deprecation")
    private static void clipOutside(Canvas canvas, Path shape) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            canvas.clipOutPath(shape);
        } else {
            canvas.clipPath(shape, Region.Op.DIFFERENCE);
        }
    }

    /**
     * Strokes at double width inside a clip to the path, so exactly width pixels show inward; a
     * fill width of 3 strokes 6 px and keeps 3. Mutates the given paint's style, width and join.
     */
    private static void drawStroke(Canvas canvas, Path path, float width, Paint paint) {
        canvas.save();
        canvas.clipPath(path);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width * 2f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    /**
     * Same tint and alpha setup as drawPiece, and reports whether anything will be visible.
     */
    private boolean setupPaint(int type, int color, float parentAlpha) {
        int cleanColor = (color & 0x00ffffff) | 0xff000000;
        PorterDuffColorFilter filter = filters[type];
        if (filter == null || colors[type] != cleanColor) {
            colors[type] = cleanColor;
            filter = new PorterDuffColorFilter(cleanColor, PorterDuff.Mode.SRC_IN);
            filters[type] = filter;
        }
        paint.setColorFilter(filter);
        paint.setAlpha(Math.round(Color.alpha(color) * Math.min(1f, parentAlpha)));
        return paint.getAlpha() > 0;
    }

    /** Angle-driven border alpha, approximated as a 72-step sweep gradient. */
    private static SweepGradient createSweepGradient(ShadowSpec spec, RectF rect) {
        // The ring is sampled every 360 / 72 = 5 degrees, with 73 stops so the last stop repeats
        // the first at 360.
        int steps = 72;
        int[] colors = new int[steps + 1];
        float[] positions = new float[steps + 1];
        for (int i = 0; i <= steps; i++) {
            double angle = Math.toRadians(i * (360 / steps));
            // t is 1 where cosine is ±1 and falls toward 0 near 90 and 270 degrees, faster for
            // larger falloff; it blends from the edge alpha toward the base strokeAlpha, with the
            // result clamped to 0 to 1.
            float t = (float) Math.pow(Math.abs(Math.cos(angle)), spec.strokeFalloff);
            // Angles with negative sine use the back alpha and the rest use the front alpha.
            float edge = Math.sin(angle) < 0f ? spec.strokeBackAlpha : spec.strokeFrontAlpha;
            float value = Math.max(0f, Math.min(1f, edge + (spec.strokeAlpha - edge) * t));
            int alpha = Math.round(value * 255f);
            // Colors are white with varying alpha, since the draw-time SRC_IN filter replaces the
            // color and keeps only this coverage.
            colors[i] = (alpha << 24) | 0x00ffffff;
            positions[i] = i / (float) steps;
        }
        SweepGradient gradient = new SweepGradient(0f, 0f, colors, positions);
        Matrix matrix = new Matrix();
        // Rotates the gradient by the spec angle, stretches it on x to the rect's aspect ratio so
        // the sweep follows a non-square shape, then moves its origin to the rect center.
        matrix.setRotate(-spec.angle);
        matrix.postScale(rect.width() / Math.max(1f, rect.height()), 1f);
        matrix.postTranslate(rect.centerX(), rect.centerY());
        gradient.setLocalMatrix(matrix);
        return gradient;
    }
}
