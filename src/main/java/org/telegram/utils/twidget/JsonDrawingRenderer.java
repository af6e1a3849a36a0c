/*
 * Draws a JSON array of drawing items onto an Android Canvas. draw passes the array to
 * renderItems, which switches on each item's "k" code to draw rects, ovals, text, bitmaps,
 * gradients, paths and shadows, or to open and close clips, transforms and effect layers. The
 * Paint, Path, RectF and float-array fields are scratch space that the helpers overwrite in turn,
 * and the nested renderItems call made for backdrop effects shares them too. A RenderState per
 * renderItems call tracks the current target canvas, a copy of the accumulated transform, and
 * stacks of saved matrices and layers; whatever is still open when the array ends is unwound.
 * Effect layers use RenderEffect on hardware canvases from Android S (API 31) and an offscreen
 * bitmap passed to native code otherwise.
 */
package org.telegram.utils.twidget;

import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.RenderNodes;

/**
 * Callers create one instance and call draw; apart from scratch objects and two size-capped
 * caches, the fields hold nothing between draws.
 */
final class JsonDrawingRenderer {
    /**
     * Used for solid and shader fills; every path that sets a shader on it clears it afterwards,
     * or clears it through resetPaintColor, because later items reuse this paint.
     */
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set to STROKE style once in the constructor; width, cap, join, miter and dash are rewritten
     * for each item by applyStrokeWidth or applyStrokeStyle.
     */
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Draws provider bitmaps and finished offscreen layers with bitmap filtering.
     */
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Carries only a colour and, while drawShadow runs, a blur mask filter that it removes before
     * returning.
     */
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Holds the current shape or parsed path; clipPathScratch is separate so that a clip or mask
     * can be built while this path is still in use.
     */
    private final Path pathScratch = new Path();
    private final Path clipPathScratch = new Path();
    /**
     * Only drawShadow uses this, to build the frame or outline that is filled with the shadow
     * colour.
     */
    private final Path fillPath = new Path();
    private final RectF rectScratch = new RectF();
    /**
     * Keeps the "l" clip rect apart from rectScratch, which the drawing code in the same item
     * fills with "r".
     */
    private final RectF clipRectScratch = new RectF();
    /**
     * Holds an item's "r" rect in shadow, layer and alpha-group code, where rectScratch is needed
     * for a derived rect.
     */
    private final RectF boundsRect = new RectF();
    /**
     * Eight corner radii as x/y pairs in the order Path.addRoundRect expects.
     */
    private final float[] radii = new float[8];
    /**
     * Filled by fillValues; gradients read four or seven slots from it and transform items read
     * six.
     */
    private final float[] valueBuffer = new float[8];
    /**
     * The transform of the latest "k" 12 item, built from matrixValues on each such item.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Keyed by the boxed float radius; when a new radius arrives and the map holds 32 entries, the
     * whole map is dropped.
     */
    private final HashMap blurFilterCache = new HashMap();
    /**
     * Keyed by the identity of the provider's Paint and holding a copy of it, so setting colour
     * and shader for text items never changes the provider's object; cleared wholesale at 64
     * entries.
     */
    private final IdentityHashMap paintCache = new IdentityHashMap();
    /**
     * Row-major 3x3 values for Matrix.setValues and getValues.
     */
    private final float[] matrixValues = new float[9];

    JsonDrawingRenderer() {
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * org.json's optDouble turns a missing or non-numeric entry into NaN.
     */
    private static float getFloat(JSONArray array, int index) {
        return (float) array.optDouble(index);
    }

    // Opcodes: 0 moveTo, 1 lineTo, 2 quadTo, 3 cubicTo, 4 close; coordinates come from "v".
    static Path parsePath(JSONObject drawing, Path path) {
        // rewind clears the path that is passed in, which is usually a scratch path holding an
        // earlier shape.
        path.rewind();
        JSONArray operations = drawing.optJSONArray("o");
        JSONArray floats = drawing.optJSONArray("v");
        if (operations == null)
            return path;
        int floatOffset = 0;
        int floatCount = floats == null ? 0 : floats.length();
        for (int index = 0; index < operations.length(); index++) {
            int operation = operations.optInt(index);
            // Each opcode uses a fixed count of floats: cubicTo 6, quadTo 4, close 0, and moveTo,
            // lineTo or any unknown code 2. For o = [0, 1, 4] and v = [0, 0, 10, 0], moveTo reads
            // v[0..1], lineTo reads v[2..3] and close reads nothing.
            int nextOffset = floatOffset + (operation == 3 ? 6 : operation == 2 ? 4 : operation == 4 ? 0 : 2);
            // Stops at the first operation whose floats would run past the end of "v" and keeps
            // the path built so far; with no "v", only close operations at the start get through.
            if (nextOffset > floatCount)
                break;
            switch (operation) {
                case 0:
                    path.moveTo(getFloat(floats, floatOffset++), getFloat(floats, floatOffset++));
                    break;
                case 1:
                    path.lineTo(getFloat(floats, floatOffset++), getFloat(floats, floatOffset++));
                    break;
                case 2:
                    path.quadTo(getFloat(floats, floatOffset++), getFloat(floats, floatOffset++), getFloat(floats, floatOffset++), getFloat(floats, floatOffset++));
                    break;
                case 3:
                    path.cubicTo(getFloat(floats, floatOffset++), getFloat(floats, floatOffset++), getFloat(floats, floatOffset++), getFloat(floats, floatOffset++), getFloat(floats, floatOffset++), getFloat(floats, floatOffset++));
                    break;
                case 4:
                    path.close();
                    break;
            }
            // Setting the cursor from nextOffset keeps it aligned even for an unknown opcode,
            // which draws nothing but still skips two floats.
            floatOffset = nextOffset;
        }
        // A nonzero "e" selects even-odd filling; when it is missing, winding is used.
        path.setFillType(drawing.optInt("e") != 0 ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);
        return path;
    }

    /**
     * The array holds x, y, width, height: [10, 20, 30, 40] gives left 10, top 20, right 40,
     * bottom 60. A missing key gives an empty rect, and missing entries become NaN.
     */
    static RectF parseRect(JSONObject object, String key, RectF result) {
        JSONArray values = object.optJSONArray(key);
        if (values == null) {
            result.setEmpty();
            return result;
        }
        float x = (float) values.optDouble(0);
        float y = (float) values.optDouble(1);
        result.set(x, y, x + (float) values.optDouble(2), y + (float) values.optDouble(3));
        return result;
    }

    /**
     * Builds a rect or per-corner rounded rect from rectKey and "q" into result after rewinding
     * it; it also overwrites rectScratch and radii, so callers must not rely on those afterwards.
     */
    private Path buildPath(JSONObject drawing, String rectKey, Path result) {
        parseRect(drawing, rectKey, rectScratch);
        result.rewind();
        JSONArray radiusArray = drawing.optJSONArray("q");
        if (radiusArray == null) {
            result.addRect(rectScratch, Path.Direction.CW);
        } else {
            for (int i = 0; i < 8; i++)
                radii[i] = (float) radiusArray.optDouble(i);
            result.addRoundRect(rectScratch, radii, Path.Direction.CW);
        }
        return result;
    }

    // Returns the common radius when all eight values match, otherwise -1.
    private static float parseUniformRadius(JSONArray radiusArray) {
        // Fewer than eight entries counts as not uniform, which sends callers to the per-corner
        // path. A missing entry reads as NaN, which never equals anything, so it also yields -1.
        if (radiusArray.length() < 8)
            return -1;
        double radius = radiusArray.optDouble(0);
        for (int i = 1; i < 8; i++) {
            if (radiusArray.optDouble(i) != radius)
                return -1;
        }
        return (float) radius;
    }

    /**
     * Appends to result without rewinding it. Each radius is shifted by delta and held at zero or
     * above: radius 6 with delta -8 becomes 0, and with delta 3 becomes 9. Without "q" a plain
     * rect is added and delta has no effect.
     */
    private void appendRoundRect(Path result, JSONObject drawing, RectF rect, float delta) {
        JSONArray radiusArray = drawing.optJSONArray("q");
        if (radiusArray == null) {
            result.addRect(rect, Path.Direction.CW);
        } else {
            for (int i = 0; i < 8; i++)
                radii[i] = Math.max((float) radiusArray.optDouble(i) + delta, 0);
            result.addRoundRect(rect, radii, Path.Direction.CW);
        }
    }

    /**
     * optLong keeps ARGB values written as unsigned numbers, such as 4278190080 for opaque black,
     * and the int cast keeps the low 32 bits. A missing key gives 0, which is fully transparent.
     */
    static int getColor(JSONObject object, String key) {
        return (int) object.optLong(key);
    }

    /**
     * One BlurMaskFilter per distinct radius is reused across items and draws.
     */
    private BlurMaskFilter getBlurFilter(float radius) {
        BlurMaskFilter filter = (BlurMaskFilter) blurFilterCache.get(radius);
        if (filter == null) {
            if (blurFilterCache.size() >= 32)
                blurFilterCache.clear();
            filter = new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL);
            blurFilterCache.put(radius, filter);
        }
        return filter;
    }

    /**
     * Turns a blur radius into the sigma that RenderEffect blur takes: radius 2.5 gives 2.0 /
     * 0.57735 ≈ 3.46. Radii of 0.5 or less give 0, which callers treat as no blur.
     */
    private static float blurSigma(float blurRadius) {
        return blurRadius > 0.5f ? (blurRadius - 0.5f) / 0.57735f : 0;
    }

    /**
     * Multiplies red, green and blue by scale and leaves alpha unchanged, so 0.5 halves
     * brightness.
     */
    private static ColorMatrixColorFilter scaleColorFilter(float scale) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setScale(scale, scale, scale, 1.0f);
        return new ColorMatrixColorFilter(matrix);
    }

    /**
     * Clears the shader first, because a shader left from an earlier gradient would otherwise
     * paint instead of the solid colour.
     */
    private static void resetPaintColor(Paint paint, int color) {
        paint.setShader(null);
        paint.setColor(color);
    }

    /**
     * Returns a per-instance copy of the provider's Paint; a null source gives null, and the text
     * item is then skipped.
     */
    private Paint getCachedPaint(Paint source) {
        if (source == null)
            return null;
        Paint paint = (Paint) paintCache.get(source);
        if (paint == null) {
            if (paintCache.size() >= 64)
                paintCache.clear();
            paint = new Paint(source);
            paintCache.put(source, paint);
        }
        return paint;
    }

    /**
     * Clips only when the item has "l"; callers save the canvas first so that the clip can be
     * undone.
     */
    private void applyClipRect(Canvas canvas, JSONObject drawing) {
        if (drawing.has("l"))
            canvas.clipRect(parseRect(drawing, "l", clipRectScratch));
    }

    /**
     * Chooses between three routes: no "q", or eight radii all equal to 0, gives drawRect; a
     * uniform positive radius gives drawRoundRect; mixed, short or uniformly negative radii go
     * through buildPath with per-corner radii.
     */
    private void drawShapeRect(Canvas canvas, JSONObject drawing, Paint paint) {
        JSONArray radiusArray = drawing.optJSONArray("q");
        float radius = radiusArray == null ? 0 : parseUniformRadius(radiusArray);
        if (radius == 0) {
            canvas.drawRect(parseRect(drawing, "r", rectScratch), paint);
        } else if (radius > 0) {
            canvas.drawRoundRect(
                    parseRect(drawing, "r", rectScratch),
                    radius,
                    radius,
                    paint
            );
        } else {
            canvas.drawPath(buildPath(drawing, "r", pathScratch), paint);
        }
    }

    /**
     * Each slot takes values[i] when it is present and numeric, else defaults[i], else 0. With
     * values null, count 6 and defaults 1, 0, 0, 1, 0, 0, output is the identity transform; with
     * values [2, 5], it becomes 2, 5, 0, 1, 0, 0.
     */
    static void fillValues(JSONArray values, float[] output, int count, float... defaults) {
        for (int i = 0; i < count; i++) {
            float value = i < defaults.length ? defaults[i] : 0;
            if (values != null && i < values.length())
                value = (float) values.optDouble(i, value);
            output[i] = value;
        }
    }

    /**
     * Stops alternate position and colour, so colours sit at the odd indexes and a trailing
     * unpaired entry is ignored. The array is at least two long, so a single stop is copied into a
     * flat two-colour gradient.
     */
    static int[] parseGradientColors(JSONArray stops) {
        int count = stops.length() / 2;
        int[] colors = new int[Math.max(2, count)];
        for (int i = 0; i < count; i++)
            colors[i] = (int) stops.optLong(i * 2 + 1);
        if (count == 1)
            colors[1] = colors[0];
        return colors;
    }

    /**
     * Positions sit at the even indexes and are clamped to 0..1. A single stop yields {0, 1} to
     * match the two copied colours; callers require at least one full pair.
     */
    static float[] parseGradientStops(JSONArray source) {
        int count = source.length() / 2;
        if (count == 1)
            return new float[]{0, 1};
        float[] results = new float[count];
        for (int i = 0; i < count; i++)
            results[i] = Math.max(0, Math.min(1, (float) source.optDouble(i * 2)));
        return results;
    }

    /**
     * Type 6 is linear, 7 is radial and anything else is sweep. The four "a" numbers are the start
     * and end points for linear; the centre, horizontal radius and vertical radius for radial; and
     * the centre plus an angle in degrees for sweep.
     */
    private void drawGradient(Canvas canvas, JSONObject drawing, int type) {
        JSONArray stops = drawing.optJSONArray("s");
        if (stops == null || stops.length() < 2)
            return;
        int[] colors = parseGradientColors(stops);
        float[] positions = parseGradientStops(stops);
        JSONArray geometry = drawing.optJSONArray("a");
        fillValues(geometry, valueBuffer, 4);
        float left = valueBuffer[0];
        float top = valueBuffer[1];
        float right = valueBuffer[2];
        float bottom = valueBuffer[3];
        // The save covers both clips and the radial or sweep transform below, so the single
        // restore undoes them all.
        canvas.save();
        applyClipRect(canvas, drawing);
        canvas.clipPath(buildPath(drawing, "r", clipPathScratch));
        // Opaque black stops a leftover paint alpha from fading the shader, because the paint's
        // alpha still multiplies shader output.
        fillPaint.setColor(Color.BLACK);
        // More than 16 colours go through the banded drawing. This branch restores before
        // returning, because the early return skips the shared restore at the end.
        if (type == 6 && colors.length > 16) {
            drawSegmentedLinearGradient(canvas, left, top, right, bottom, colors, positions);
            canvas.restore();
            return;
        } else if (type == 6) {
            fillPaint.setShader(new LinearGradient(left, top, right, bottom, colors, positions, Shader.TileMode.CLAMP));
        } else if (type == 7) {
            // Both radii are held at 0.01 or more, because RadialGradient rejects a radius of zero
            // or less and the ratio below divides by radius.
            float radius = Math.max(right, 0.01f);
            float ratio = Math.max(bottom, 0.01f);
            fillPaint.setShader(new RadialGradient(left, top, radius, colors, positions, Shader.TileMode.CLAMP));
            canvas.translate(left, top);
            // Scaling y about the centre turns the circle into an ellipse: right 50 and bottom 25
            // give a y scale of 0.5, so the vertical radius is 25.
            canvas.scale(1, ratio / radius);
            canvas.translate(-left, -top);
        } else {
            fillPaint.setShader(new SweepGradient(left, top, colors, positions));
            // A sweep starts along the positive x axis, so rotating by angle - 90 puts angle 0 at
            // the top of the centre.
            canvas.rotate(right - 90, left, top);
        }
        parseRect(drawing, "r", rectScratch);
        // The rect is padded by 4000 on every side so that it still covers the shape after the
        // scale or rotation; the clips limit what is actually painted.
        canvas.drawRect(rectScratch.left - 4000, rectScratch.top - 4000, rectScratch.right + 4000, rectScratch.bottom + 4000, fillPaint);
        fillPaint.setShader(null);
        canvas.restore();
    }

    // Draws a many-stop linear gradient as a series of two-color bands along the gradient axis.
    private void drawSegmentedLinearGradient(Canvas canvas, float left, float top, float right, float bottom, int[] colors, float[] positions) {
        // Measures the axis from the start to the end point; a zero-length axis draws nothing, and
        // the caller still restores.
        double dx = right - left;
        double dy = bottom - top;
        float length = (float) Math.hypot(dx, dy);
        if (length <= 0)
            return;
        // After the translate and rotate, x runs along the gradient axis from the start point, so
        // each band is a plain x-range rect; the ±8000 extents cover the clip. The caller's
        // restore undoes this transform.
        canvas.translate(left, top);
        canvas.rotate((float) Math.toDegrees(Math.atan2(dy, dx)));
        int count = positions.length - 1;
        // Before the first stop the first colour is solid, which matches what CLAMP tiling would
        // show.
        resetPaintColor(fillPaint, colors[0]);
        canvas.drawRect(-8000, -8000, positions[0] * length, 8000, fillPaint);
        for (int i = 0; i < count; i++) {
            float start = positions[i] * length;
            float end = positions[i + 1] * length;
            // Zero-width or reversed bands, from repeated or unsorted positions, are skipped.
            if (end <= start)
                continue;
            // Two equal neighbouring colours are drawn as a solid fill and need no shader.
            if (colors[i] == colors[i + 1]) {
                resetPaintColor(fillPaint, colors[i]);
            } else {
                fillPaint.setColor(Color.BLACK);
                fillPaint.setShader(new LinearGradient(start, 0, end, 0, colors[i], colors[i + 1], Shader.TileMode.CLAMP));
            }
            canvas.drawRect(start, -8000, end, 8000, fillPaint);
        }
        // This path runs only with more than 16 colours, where colours and positions have the same
        // length, so colors[count] is the last stop's colour and is filled solid past it.
        resetPaintColor(fillPaint, colors[count]);
        canvas.drawRect(positions[count] * length, -8000, 8000, 8000, fillPaint);
        fillPaint.setShader(null);
    }

    /**
     * Returns null unless key is present and the stops array holds at least two pairs. A key value
     * of 1 gives a linear gradient between coordinate points 0-1 and 2-3; any other value gives a
     * radial gradient centred at slots 0-1 with the radius in slot 4, held at 0.01 or more.
     */
    private Shader createGradientShader(JSONObject drawing, String key, String coordinatesKey, String stopsKey) {
        JSONArray stops = drawing.optJSONArray(stopsKey);
        if (!drawing.has(key) || stops == null || stops.length() < 4)
            return null;
        int[] colors = parseGradientColors(stops);
        float[] positions = parseGradientStops(stops);
        fillValues(drawing.optJSONArray(coordinatesKey), valueBuffer, 7);
        return drawing.optInt(key) == 1 ?
                new LinearGradient(valueBuffer[0], valueBuffer[1], valueBuffer[2], valueBuffer[3], colors, positions, Shader.TileMode.CLAMP) :
                new RadialGradient(valueBuffer[0], valueBuffer[1], Math.max(valueBuffer[4], 0.01f), colors, positions, Shader.TileMode.CLAMP);
    }

    /**
     * "lc" 1 gives a round cap, 2 a square cap and any other value butt; "lj" 1 gives a round
     * join, 2 bevel and any other value miter. "ml" overrides defaultMiter. The path effect is
     * cleared before the dash check, so a dash from an earlier item never carries over.
     */
    static void applyStrokeStyle(Paint paint, JSONObject drawing, float width, float defaultMiter) {
        paint.setStrokeWidth(width);
        int cap = drawing.optInt("lc");
        int join = drawing.optInt("lj");
        paint.setStrokeCap(cap == 1 ? Paint.Cap.ROUND : cap == 2 ? Paint.Cap.SQUARE : Paint.Cap.BUTT);
        paint.setStrokeJoin(join == 1 ? Paint.Join.ROUND : join == 2 ? Paint.Join.BEVEL : Paint.Join.MITER);
        paint.setStrokeMiter((float) drawing.optDouble("ml", defaultMiter));
        JSONArray intervals = drawing.optJSONArray("d");
        paint.setPathEffect(null);
        if (intervals == null || intervals.length() == 0)
            return;
        int count = intervals.length();
        // An odd dash pattern is repeated so that the interval count is even.
        if (count % 2 == 1)
            count *= 2;
        // An odd pattern is read twice over: [4, 2, 1] becomes [4, 2, 1, 4, 2, 1], because
        // DashPathEffect needs an even number of intervals.
        float[] data = new float[count];
        float total = 0;
        for (int index = 0; index < count; index++) {
            // Negative intervals become 0, and the index modulo the original length repeats the
            // pattern.
            data[index] = Math.max(0, (float) intervals.optDouble(index % intervals.length()));
            total += data[index];
        }
        // A pattern whose intervals are all zero leaves the stroke solid; "do" gives the dash
        // phase.
        if (total > 0)
            paint.setPathEffect(new DashPathEffect(data, (float) drawing.optDouble("do")));
    }

    /**
     * Stroked rect and oval items carry only a width, so this puts every other stroke setting back
     * to defaults.
     */
    private void applyStrokeWidth(float width) {
        // Resets the cap, join, miter and dash that applyStrokeStyle may have left on the shared
        // stroke paint.
        strokePaint.setStrokeWidth(width);
        strokePaint.setStrokeCap(Paint.Cap.BUTT);
        strokePaint.setStrokeJoin(Paint.Join.MITER);
        strokePaint.setStrokeMiter(4);
        strokePaint.setPathEffect(null);
    }

    /**
     * Fill is drawn first and the stroke goes over it along the same path. A "g" gradient takes
     * precedence over the solid "f" colour, and a solid fill whose alpha byte is zero is skipped.
     */
    private void drawFillAndStroke(Canvas canvas, JSONObject drawing) {
        Path path = parsePath(drawing, pathScratch);
        Shader fillGradient = createGradientShader(drawing, "g", "ga", "s");
        if (fillGradient != null) {
            fillPaint.setColor(Color.BLACK);
            fillPaint.setShader(fillGradient);
            canvas.drawPath(path, fillPaint);
            fillPaint.setShader(null);
        } else if (drawing.has("f") && getColor(drawing, "f") >>> 24 != 0) {
            resetPaintColor(fillPaint, getColor(drawing, "f"));
            canvas.drawPath(path, fillPaint);
        }
        // A missing "sw" reads as NaN, which fails every > 0 test below, so no stroke is drawn.
        float strokeWidth = (float) drawing.optDouble("sw");
        Shader strokeGradient = strokeWidth > 0 ? createGradientShader(drawing, "sg", "sga", "ss") : null;
        // The stroke needs "sc" even when it uses a gradient; it is drawn when that colour is not
        // fully transparent or a gradient exists, and the width is positive.
        if (drawing.has("sc") && (getColor(drawing, "sc") >>> 24 != 0 || strokeGradient != null) && strokeWidth > 0) {
            strokePaint.setColor(strokeGradient == null ? getColor(drawing, "sc") : Color.BLACK);
            strokePaint.setShader(strokeGradient);
            applyStrokeStyle(strokePaint, drawing, strokeWidth, 4);
            canvas.drawPath(path, strokePaint);
            // Dash and shader are cleared at once because later rect and oval strokes share this
            // paint.
            strokePaint.setPathEffect(null);
            strokePaint.setShader(null);
        }
    }

    /**
     * "a" gives dx, dy, blur and spread; "c" the colour; "r" the shape; and a nonzero "n" makes it
     * an inner shadow. scale is the density passed in by renderItems.
     */
    private void drawShadow(Canvas canvas, JSONObject drawing, float scale) {
        JSONArray shadowValues = drawing.optJSONArray("a");
        fillValues(shadowValues, valueBuffer, 4);
        float dx = valueBuffer[0];
        float dy = valueBuffer[1];
        float blur = Math.max(valueBuffer[2], 0);
        float spread = valueBuffer[3];
        int color = getColor(drawing, "c");
        parseRect(drawing, "r", boundsRect);
        // An empty shape or a fully transparent colour draws nothing.
        if (boundsRect.isEmpty() || color >>> 24 == 0)
            return;
        // Below Android P a blurred shadow is skipped entirely, so only sharp shadows draw there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && blur / 2 * scale > 0.5f)
            return;
        boolean isInner = drawing.optInt("n") != 0;
        shadowPaint.setColor(color);
        // Half the blur is taken in device pixels and converted with the blurSigma formula, then
        // divided back by scale. For blur 6 at scale 2 the half-blur is 6 pixels, giving (6 - 0.5)
        // / 0.57735 ≈ 9.53 and a filter radius of ≈ 4.76; half-blurs of 0.5 pixels or less draw
        // sharp.
        shadowPaint.setMaskFilter(blur / 2 * scale > 0.5f ? getBlurFilter((blur / 2 * scale - 0.5f) / 0.57735f / scale) : null);
        JSONArray radiusArray = drawing.optJSONArray("q");
        float uniformRadius = radiusArray == null ? 0 : parseUniformRadius(radiusArray);
        // An outer shadow with no radii or one uniform radius takes this shortcut: an offset,
        // spread-grown rect or round rect is drawn with the shape itself clipped out, so the
        // shadow appears only around it. Non-uniform radii give -1 and fall through.
        if (!isInner && uniformRadius >= 0) {
            rectScratch.set(
                    boundsRect.left - spread + dx,
                    boundsRect.top - spread + dy,
                    boundsRect.right + spread + dx,
                    boundsRect.bottom + spread + dy
            );
            // The corner grows with spread and stays at zero or more; without "q" the shadow keeps
            // square corners.
            float shadowRadius = radiusArray != null ? Math.max(uniformRadius + spread, 0) : 0;
            canvas.save();
            // clipOutRect exists from Android O; before it, a DIFFERENCE clip removes the same
            // area.
            if (uniformRadius == 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    canvas.clipOutRect(boundsRect);
                } else {
                    canvas.clipRect(boundsRect, Region.Op.DIFFERENCE);
                }
            } else {
                Path clipPath = buildPath(drawing, "r", clipPathScratch);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    canvas.clipOutPath(clipPath);
                } else {
                    canvas.clipPath(clipPath, Region.Op.DIFFERENCE);
                }
            }
            if (shadowRadius > 0) {
                canvas.drawRoundRect(rectScratch, shadowRadius, shadowRadius, shadowPaint);
            } else {
                canvas.drawRect(rectScratch, shadowPaint);
            }
            canvas.restore();
            shadowPaint.setMaskFilter(null);
            return;
        }
        // Reached for inner shadows and for outer shadows with non-uniform corners; both fill
        // fillPath under a clip to the shape.
        fillPath.rewind();
        if (isInner) {
            // Inner shadow: a large frame with the shape cut out, clipped to the shape.
            float margin = blur * 1.5f + Math.abs(spread) + Math.abs(dx) + Math.abs(dy) + 2;
            rectScratch.set(
                    boundsRect.left - margin,
                    boundsRect.top - margin,
                    boundsRect.right + margin,
                    boundsRect.bottom + margin
            );
            fillPath.addRect(rectScratch, Path.Direction.CW);
            // The hole is the shape shrunk by spread, with its corners shrunk by the same amount.
            // When spread is at least half the shape's size the hole is empty and is not added, so
            // the frame shades the whole shape.
            rectScratch.set(
                    boundsRect.left + spread,
                    boundsRect.top + spread,
                    boundsRect.right - spread,
                    boundsRect.bottom - spread
            );
            if (!rectScratch.isEmpty())
                appendRoundRect(fillPath, drawing, rectScratch, -spread);
            // Even-odd filling leaves the hole unpainted, so only the frame, clipped to the shape
            // below, shows along the shape's inner edges.
            fillPath.setFillType(Path.FillType.EVEN_ODD);
        } else {
            rectScratch.set(
                    boundsRect.left - spread,
                    boundsRect.top - spread,
                    boundsRect.right + spread,
                    boundsRect.bottom + spread
            );
            // Corners grow with spread only when "q" is present; without it appendRoundRect adds a
            // plain rect anyway.
            appendRoundRect(fillPath, drawing, rectScratch, drawing.has("q") ? spread : 0);
        }
        // The offset moves the frame or outline but not the clip built next, so the shadow shifts
        // against the fixed shape.
        fillPath.offset(dx, dy);
        canvas.save();
        Path maskPath = buildPath(drawing, "r", clipPathScratch);
        // An inner shadow is clipped to the shape; an outer one has the shape clipped out.
        if (isInner) {
            canvas.clipPath(maskPath);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            canvas.clipOutPath(maskPath);
        } else {
            canvas.clipPath(maskPath, Region.Op.DIFFERENCE);
        }
        canvas.drawPath(fillPath, shadowPaint);
        canvas.restore();
        shadowPaint.setMaskFilter(null);
    }

    /**
     * Returns true when any item has "k" 17; draw uses this to decide whether to isolate the
     * drawing in a layer.
     */
    private static boolean hasBackdropEffect(JSONArray render) {
        for (int i = 0; i < render.length(); i++) {
            JSONObject item = render.optJSONObject(i);
            if (item != null && item.optInt("k") == 17)
                return true;
        }
        return false;
    }

    /**
     * Resources are looked up by integer handle; a null result makes the text or bitmap item that
     * asked for it draw nothing.
     */
    interface ResourceProvider {
        Paint deviceFont(int handle);

        Bitmap image(int handle);

        Bitmap canvas(int handle);
    }

    /**
     * canvas changes while an effect layer redirects drawing. matrix copies every transform
     * concatenated by "k" 12 items so that layers and backdrops can map between spaces.
     * matrixStack runs in step with the canvas saves that renderItems pairs with it, and saveCount
     * counts those saves on the current canvas.
     */
    private static final class RenderState {
        Canvas canvas;
        final Matrix matrix = new Matrix();
        final ArrayList matrixStack = new ArrayList();
        final ArrayList layerStack = new ArrayList();
        int saveCount;

        RenderState(Canvas canvas) {
            this.canvas = canvas;
        }

        /**
         * Pairs one canvas restore with popping one matrix snapshot; callers check saveCount > 0
         * first.
         */
        void restoreMatrix() {
            canvas.restore();
            matrix.set((Matrix) matrixStack.remove(matrixStack.size() - 1));
            saveCount--;
        }

        /**
         * Only records the snapshot; the caller must already have called save or saveLayerAlpha on
         * the canvas.
         */
        void saveMatrix() {
            matrixStack.add(new Matrix(matrix));
            saveCount++;
        }
    }

    /**
     * saveCountBefore and savedCanvas are what popLayer returns to. node is set on the
     * RenderEffect path and bitmap on the software path; when neither is set the layer only marks
     * a level. On the software path inverse holds the current transform post-scaled by density,
     * and offsetX, offsetY give the layer's pixel origin.
     */
    private static final class LayerState {
        int saveCountBefore;
        int offsetX;
        int offsetY;
        Canvas savedCanvas;
        Bitmap bitmap;
        float scale;
        final Matrix inverse = new Matrix();
        JSONArray effects;
        Object node;
    }

    /**
     * Handles only the first count items, so a backdrop can re-render just what lies beneath it; a
     * nested call passes allowBackdrop false so that backdrop items in that range do not recurse.
     */
    private void renderItems(Canvas canvas, JSONArray render, int count, ResourceProvider provider, float density, boolean allowBackdrop) {
        RenderState state = new RenderState(canvas);
        for (int index = 0; index < count; index++) {
            JSONObject item = render.optJSONObject(index);
            if (item == null)
                continue;
            // Read for each item, because layer items replace state.canvas.
            Canvas target = state.canvas;
            switch (item.optInt("k")) {
                // A filled rect, with the optional "l" clip saved and restored around it so the
                // clip never leaks to later items.
                case 0: {
                    boolean clipped = item.has("l");
                    if (clipped) {
                        target.save();
                        applyClipRect(target, item);
                    }
                    resetPaintColor(fillPaint, getColor(item, "c"));
                    drawShapeRect(target, item, fillPaint);
                    if (clipped)
                        target.restore();
                    break;
                }
                // A stroked rect with width "w", default 1.
                case 1:
                    strokePaint.setColor(getColor(item, "c"));
                    applyStrokeWidth((float) item.optDouble("w", 1));
                    drawShapeRect(target, item, strokePaint);
                    break;
                // Type 2 fills an oval and type 3 strokes one. The stroked oval is inset by half
                // the width so the stroke stays inside "r": width 4 on 0..100 draws the centre
                // line on 2..98.
                case 2:
                case 3: {
                    Paint paint;
                    float strokeWidth;
                    if (item.optInt("k") == 2) {
                        paint = fillPaint;
                        resetPaintColor(paint, getColor(item, "c"));
                        strokeWidth = 0;
                    } else {
                        paint = strokePaint;
                        strokePaint.setColor(getColor(item, "c"));
                        strokeWidth = (float) item.optDouble("w", 1);
                        applyStrokeWidth(strokeWidth);
                    }
                    RectF oval = parseRect(item, "r", rectScratch);
                    if (paint == strokePaint)
                        oval.inset(
                                strokeWidth / 2,
                                strokeWidth / 2
                        );
                    target.drawOval(rectScratch, paint);
                    break;
                }
                // Text in the provider's Paint for font handle "f". Positions are multiplied by
                // density under a 1/density scale: at density 3, x 10 becomes 30 and lands where x
                // 10 would without the scale, while the text size taken from the Paint shrinks to
                // a third.
                case 4: {
                    Paint paint = getCachedPaint(provider.deviceFont(item.optInt("f")));
                    if (paint == null)
                        break;
                    paint.setColor(getColor(item, "c"));
                    paint.setShader(null);
                    target.save();
                    target.scale(1f / density, 1f / density);
                    target.drawText(item.optString("t"), (float) item.optDouble("x") * density, (float) item.optDouble("y") * density, paint);
                    target.restore();
                    break;
                }
                // A provider canvas "cv" takes precedence over image "i"; the bitmap is stretched
                // into "r". With "q" it is also clipped to rounded corners built on "l" when
                // present, otherwise on "r".
                case 5: {
                    Bitmap bitmap = item.has("cv") ? provider.canvas(item.optInt("cv")) : provider.image(item.optInt("i"));
                    if (bitmap == null)
                        break;
                    target.save();
                    applyClipRect(target, item);
                    if (item.has("q")) {
                        target.clipPath(buildPath(item, item.has("l") ? "l" : "r", clipPathScratch));
                    }
                    target.drawBitmap(bitmap, null, parseRect(item, "r", rectScratch), bitmapPaint);
                    target.restore();
                    break;
                }
                // Linear, radial and sweep gradients share drawGradient, which reads the type from
                // "k".
                case 6:
                case 7:
                case 8:
                    drawGradient(target, item, item.optInt("k"));
                    break;
                // Opens a clip to the "p" path, or to the "r" rect with "q" corners, that stays in
                // force until a matching "k" 10 or 13 item. saveMatrix is called too, so the pop
                // restores this save.
                case 9: {
                    target.save();
                    state.saveMatrix();
                    JSONObject mask = item.optJSONObject("p");
                    target.clipPath(mask != null ? parsePath(mask, clipPathScratch) : buildPath(item, "r", clipPathScratch));
                    break;
                }
                // Each of these closes one save made by "k" 9 or 12; a close with nothing open is
                // ignored.
                case 10:
                case 13:
                    if (state.saveCount > 0)
                        state.restoreMatrix();
                    break;
                // A path item whose "p" object holds the path and its fill and stroke.
                case 11: {
                    JSONObject path = item.optJSONObject("p");
                    if (path != null)
                        drawFillAndStroke(target, path);
                    break;
                }
                // "m" holds six numbers a, b, c, d, e, f, placed into the matrix as rows [a c e],
                // [b d f], [0 0 1]; with no "m" this is the identity. "o" is the group's opacity
                // and a nonzero "h" hides the group.
                case 12: {
                    float alpha = (float) item.optDouble("o", 1);
                    boolean flipped = item.optInt("h") != 0;
                    fillValues(item.optJSONArray("m"), valueBuffer, 6, 1, 0, 0, 1, 0, 0);
                    matrixValues[0] = valueBuffer[0];
                    matrixValues[1] = valueBuffer[2];
                    matrixValues[2] = valueBuffer[4];
                    matrixValues[3] = valueBuffer[1];
                    matrixValues[4] = valueBuffer[3];
                    matrixValues[5] = valueBuffer[5];
                    matrixValues[6] = 0;
                    matrixValues[7] = 0;
                    matrixValues[8] = 1;
                    matrix.setValues(matrixValues);
                    // Opacity below 1 routes the group through saveLayerAlpha, so its children
                    // blend once as a whole: 0.5 gives round(127.5) = 128. The "r" bounds are
                    // mapped into the parent space and grown by one pixel; without "r" the layer
                    // is unbounded.
                    if (alpha < 1 && !flipped) {
                        int alphaValue = Math.round(Math.max(0, Math.min(1, alpha)) * 255);
                        if (parseRect(item, "r", boundsRect) != null && !boundsRect.isEmpty()) {
                            matrix.mapRect(rectScratch, boundsRect);
                            rectScratch.inset(-1, -1);
                            target.saveLayerAlpha(rectScratch, alphaValue);
                        } else {
                            target.saveLayerAlpha(null, alphaValue);
                        }
                    } else {
                        target.save();
                    }
                    // The snapshot is pushed before concatenating, so the matching close restores
                    // both the canvas and state.matrix to their values before this group.
                    state.saveMatrix();
                    target.concat(matrix);
                    // preConcat on the copy matches canvas.concat, which also applies the new
                    // matrix before the existing one.
                    state.matrix.preConcat(matrix);
                    // An empty clip keeps everything inside the group from drawing until its
                    // close.
                    if (flipped)
                        target.clipRect(0, 0, 0, 0);
                    break;
                }
                case 14:
                    drawShadow(target, item, density);
                    break;
                case 15:
                    pushLayer(state, item, density);
                    break;
                case 16:
                    if (!state.layerStack.isEmpty())
                        popLayer(state, density);
                    break;
                // A backdrop item needs allowBackdrop, Android S or later and a
                // hardware-accelerated target; otherwise it is skipped.
                case 17:
                    if (allowBackdrop && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                            target.isHardwareAccelerated())
                        EffectHelper.renderBackdropEffect(this, state, render, index, item, provider, density);
                    break;
            }
        }
        // Layers are closed before the remaining saves, because each popLayer first restores the
        // saves made inside it and then returns drawing to its outer canvas.
        while (!state.layerStack.isEmpty())
            popLayer(state, density);
        while (state.saveCount > 0)
            state.restoreMatrix();
    }

    /**
     * A LayerState is pushed even when nothing is redirected, so the matching "k" 16 always pops
     * this layer; each early return leaves drawing on the current canvas, unfiltered.
     */
    private void pushLayer(RenderState state, JSONObject drawing, float density) {
        LayerState layer = new LayerState();
        layer.savedCanvas = state.canvas;
        layer.saveCountBefore = state.saveCount;
        state.layerStack.add(layer);
        JSONArray effects = drawing.optJSONArray("fl");
        if (effects == null || effects.length() == 0)
            return;
        parseRect(drawing, "r", boundsRect);
        if (boundsRect.isEmpty())
            return;
        // Bounds grow to leave room for blur and drop-shadow spread before any layer is sized.
        expandRectForEffects(effects, boundsRect);
        // When buildRenderEffect yields nothing, beginFilterLayer returns null and items keep
        // drawing straight to the current canvas.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && state.canvas.isHardwareAccelerated()) {
            Canvas layerCanvas = EffectHelper.beginFilterLayer(layer, boundsRect, effects, density);
            if (layerCanvas != null) {
                state.canvas = layerCanvas;
                // The new canvas has no saves of its own; the outer count is kept in
                // saveCountBefore and restored by popLayer.
                state.saveCount = 0;
            }
        } else {
            // Software fallback: render into an offscreen bitmap, only for unrotated transforms.
            state.matrix.getValues(matrixValues);
            // A nonzero skew or rotation entry leaves the layer unredirected, and its items draw
            // unfiltered.
            if (matrixValues[1] != 0 || matrixValues[3] != 0)
                return;
            // The current transform scaled by density maps item units to device pixels; bounds
            // 10..20 under an identity transform at density 2 become x 20 with width 20.
            layer.inverse.set(state.matrix);
            layer.inverse.postScale(density, density);
            layer.inverse.mapRect(rectScratch, boundsRect);
            int x = (int) Math.floor(rectScratch.left);
            int y = (int) Math.floor(rectScratch.top);
            int width = (int) Math.ceil(rectScratch.right) - x;
            int height = (int) Math.ceil(rectScratch.bottom) - y;
            // Empty bounds, or more than 4096 × 4096 pixels, skip the offscreen layer.
            if (width <= 0 || height <= 0 || (long) width * height > 4096L * 4096)
                return;
            layer.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            layer.offsetX = x;
            layer.offsetY = y;
            // The pixel scale given to the native filter is density times the horizontal scale of
            // the current transform.
            layer.scale = density * Math.abs(matrixValues[0]);
            layer.effects = effects;
            Canvas offscreen = new Canvas(layer.bitmap);
            // Translating by -x, -y puts device pixel (x, y) at the bitmap origin, and the
            // concatenated transform lets items keep drawing in their own units.
            offscreen.translate(-x, -y);
            offscreen.concat(layer.inverse);
            state.canvas = offscreen;
            state.saveCount = 0;
        }
    }

    // Grows the rect so blur and drop-shadow effects are not cut off.
    private static void expandRectForEffects(JSONArray effects, RectF result) {
        float expandLeft = 0;
        float expandTop = 0;
        float expandRight = 0;
        float expandBottom = 0;
        // Each blur (type 0) adds three times its amount to every side, and several blurs add up.
        // A drop shadow (type 9) sets each side to at least 1.5 times its blur adjusted by its
        // offset: amount 4 with dx 2 gives at least 4 on the left and 8 on the right.
        for (int i = 0; i < effects.length(); i++) {
            JSONArray effect = effects.optJSONArray(i);
            if (effect == null)
                continue;
            float amount = Math.max(0, (float) effect.optDouble(1));
            if (effect.optInt(0) == 0) {
                expandLeft += amount * 3;
                expandTop += amount * 3;
                expandRight += amount * 3;
                expandBottom += amount * 3;
            } else if (effect.optInt(0) == 9) {
                float dx = (float) effect.optDouble(2);
                float dy = (float) effect.optDouble(3);
                float padding = amount * 1.5f;
                expandLeft = Math.max(expandLeft, padding - dx);
                expandRight = Math.max(expandRight, padding + dx);
                expandTop = Math.max(expandTop, padding - dy);
                expandBottom = Math.max(expandBottom, padding + dy);
            }
        }
        result.set(
                result.left - expandLeft,
                result.top - expandTop,
                result.right + expandRight,
                result.bottom + expandBottom
        );
    }

    /**
     * A layer that redirected nothing restores only down to saveCountBefore, which undoes saves
     * opened inside it on the same canvas; a redirected layer restores everything on its inner
     * canvas, down to 0.
     */
    private void popLayer(RenderState state, float density) {
        LayerState layer = (LayerState) state.layerStack.remove(state.layerStack.size() - 1);
        int targetSaveCount = layer.node == null && layer.bitmap == null ? layer.saveCountBefore : 0;
        while (state.saveCount > targetSaveCount)
            state.restoreMatrix();
        // The RenderEffect path ends recording and draws the node onto the canvas that was current
        // before the layer.
        if (layer.node != null) {
            EffectHelper.endFilterLayer(layer, density);
            state.canvas = layer.savedCanvas;
        } else if (layer.bitmap != null) {
            // The filled bitmap, the effect list as UTF-8 JSON text and the pixel scale go to
            // WidgetSandboxNative.filterPixels before the bitmap is drawn back.
            WidgetSandboxNative.filterPixels(layer.bitmap, layer.effects.toString().getBytes(StandardCharsets.UTF_8), layer.scale);
            state.canvas = layer.savedCanvas;
            Matrix restore = new Matrix();
            // Drawing under the inverse of the offscreen transform places bitmap pixel (0, 0) at
            // offsetX, offsetY in that transform's pixel space; when the transform cannot be
            // inverted, the layer's content is not drawn.
            if (layer.inverse.invert(restore)) {
                state.canvas.save();
                state.canvas.concat(restore);
                state.canvas.drawBitmap(layer.bitmap, layer.offsetX, layer.offsetY, bitmapPaint);
                state.canvas.restore();
            }
        }
        // For a redirected layer the outer canvas's save count comes back from the snapshot, since
        // the inner canvas counted from zero.
        if (layer.node != null || layer.bitmap != null)
            state.saveCount = layer.saveCountBefore;
    }

    /**
     * Holds the RenderEffect and RenderNode calls; each of its methods is reached only behind an
     * Android S check, since popLayer calls endFilterLayer only for a node that beginFilterLayer
     * set.
     */
    private static abstract class EffectHelper {
        // Effect types: 0 blur, 1 brightness scale, 9 drop shadow.
        static RenderEffect buildRenderEffect(JSONArray effects, float density, Shader.TileMode tileMode) {
            // Effects are composed in list order, each wrapping the result so far; entry 1 of each
            // effect is its amount.
            RenderEffect result = null;
            for (int i = 0; i < effects.length(); i++) {
                JSONArray effect = effects.optJSONArray(i);
                if (effect == null)
                    continue;
                float amount = (float) effect.optDouble(1);
                switch (effect.optInt(0)) {
                    case 0: {
                        // The amount is in item units, so it is scaled to pixels first: amount 2
                        // at density 2 gives radius 4 and sigma (4 - 0.5) / 0.57735 ≈ 6.06.
                        float blur = blurSigma(amount * density);
                        if (blur <= 0)
                            break;
                        result = result == null ? RenderEffect.createBlurEffect(blur, blur, tileMode) :
                                RenderEffect.createBlurEffect(blur, blur, result, tileMode);
                        break;
                    }
                    case 1:
                        if (result == null) {
                            result = RenderEffect.createColorFilterEffect(scaleColorFilter(amount));
                        } else {
                            result = RenderEffect.createColorFilterEffect(scaleColorFilter(amount), result);
                        }
                        break;
                    // The chain so far is tinted with colour entry 4 using SRC_IN, offset by
                    // entries 2 and 3 in pixels and blurred by half the amount, and then the
                    // untinted chain is drawn over that shadow with SRC_OVER.
                    case 9: {
                        if (result == null)
                            result = RenderEffect.createOffsetEffect(0, 0);
                        RenderEffect tinted = RenderEffect.createColorFilterEffect(new PorterDuffColorFilter((int) effect.optLong(4), PorterDuff.Mode.SRC_IN), result);
                        RenderEffect shadow = RenderEffect.createOffsetEffect((float) effect.optDouble(2) * density, (float) effect.optDouble(3) * density, tinted);
                        float shadowBlur = blurSigma(amount / 2 * density);
                        if (shadowBlur > 0)
                            shadow = RenderEffect.createBlurEffect(shadowBlur, shadowBlur, shadow, Shader.TileMode.DECAL);
                        result = RenderEffect.createBlendModeEffect(shadow, result, BlendMode.SRC_OVER);
                        break;
                    }
                }
            }
            return result;
        }

        /**
         * Returns null when the effects build nothing. Otherwise the node covers the bounds in
         * device pixels, floored and ceiled and widened by one pixel: left 10.3 at density 2 gives
         * floor(20.6) - 1 = 19. The recording canvas is moved back by that origin and scaled by
         * density so items draw in their own units.
         */
        static Canvas beginFilterLayer(LayerState layer, RectF rect, JSONArray effects, float density) {
            RenderEffect renderEffect = buildRenderEffect(effects, density, Shader.TileMode.DECAL);
            if (renderEffect == null)
                return null;
            android.graphics.RenderNode node = RenderNodes.createRenderNode("widget-filter");
            layer.offsetX = (int) Math.floor(rect.left * density) - 1;
            layer.offsetY = (int) Math.floor(rect.top * density) - 1;
            node.setPosition(
                    layer.offsetX,
                    layer.offsetY,
                    (int) Math.ceil(rect.right * density) + 1,
                    (int) Math.ceil(rect.bottom * density) + 1
            );
            node.setRenderEffect(renderEffect);
            layer.node = node;
            Canvas recordingCanvas = node.beginRecording();
            recordingCanvas.translate(-layer.offsetX, -layer.offsetY);
            recordingCanvas.scale(density, density);
            return recordingCanvas;
        }

        /**
         * The node's position is in pixels, so it is drawn under a 1/density scale that is saved
         * and restored around it.
         */
        static void endFilterLayer(LayerState layer, float density) {
            android.graphics.RenderNode node = (android.graphics.RenderNode) layer.node;
            node.endRecording();
            layer.savedCanvas.save();
            layer.savedCanvas.scale(1f / density, 1f / density);
            layer.savedCanvas.drawRenderNode(node);
            layer.savedCanvas.restore();
        }

        // Re-renders the items before the backdrop item into a node and draws it filtered inside the item's shape.
        static void renderBackdropEffect(
                JsonDrawingRenderer renderer,
                RenderState state,
                JSONArray render,
                int backdropIndex,
                JSONObject drawing,
                ResourceProvider provider,
                float density
        ) {
            // CLAMP edges make the blur near the bounds repeat the edge pixels instead of fading
            // out, unlike the DECAL edges used for filter layers.
            JSONArray effectArray = drawing.optJSONArray("fl");
            RenderEffect renderEffect = effectArray == null ? null : buildRenderEffect(effectArray, density, Shader.TileMode.CLAMP);
            Matrix inverse = new Matrix();
            // Nothing is drawn without a usable effect or when the current transform cannot be
            // inverted.
            if (renderEffect == null || !state.matrix.invert(inverse))
                return;
            RectF bounds = parseRect(drawing, "r", new RectF());
            if (bounds.isEmpty())
                return;
            android.graphics.RenderNode backdrop = RenderNodes.createRenderNode("widget-backdrop");
            // The node covers "r" in device pixels of the current transformed space.
            int left = (int) Math.floor(bounds.left * density);
            int top = (int) Math.floor(bounds.top * density);
            int right = (int) Math.ceil(bounds.right * density);
            int bottom = (int) Math.ceil(bounds.bottom * density);
            backdrop.setPosition(left, top, right, bottom);
            Canvas backdropCanvas = backdrop.beginRecording();
            backdropCanvas.translate(-left, -top);
            backdropCanvas.scale(density, density);
            // The items before backdropIndex replay their own transforms from the root, so the
            // inverse of the current transform first cancels the transform already on the target;
            // when the node is drawn there, they line up with what was drawn beneath.
            backdropCanvas.concat(inverse);
            renderer.renderItems(backdropCanvas, render, backdropIndex, provider, density, false);
            backdrop.endRecording();
            backdrop.setRenderEffect(renderEffect);
            Canvas target = state.canvas;
            target.save();
            target.clipPath(renderer.buildPath(drawing, "r", renderer.clipPathScratch));
            // Clearing inside the shape erases what is already there, so the filtered copy
            // replaces it instead of blending over it; draw's isolating layer keeps this clear
            // from reaching the canvas beneath the drawing.
            target.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // The node is positioned in pixels, so it is drawn under a 1/density scale.
            target.scale(1f / density, 1f / density);
            target.drawRenderNode(backdrop);
            target.restore();
        }
    }

    /**
     * When a backdrop item can run, the whole drawing goes into its own layer so that the CLEAR
     * inside renderBackdropEffect erases only this drawing's content; restoreToCount then
     * composites that layer back onto the canvas.
     */
    void draw(Canvas canvas, JSONArray render, ResourceProvider provider, float density) {
        boolean isolateBackdrop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                canvas.isHardwareAccelerated() &&
                hasBackdropEffect(render);
        int saveCount = isolateBackdrop ? canvas.saveLayer(null, null) : -1;
        renderItems(canvas, render, render.length(), provider, density, true);
        if (isolateBackdrop)
            canvas.restoreToCount(saveCount);
    }
}
