// Stand-in for the native Lottie renderer library (the app's JNI rlottie build), which can't be
// loaded here. It renders the subset of Lottie JSON the app's own animations use: shape layers
// with transform (anchor, position, scale, rotation, opacity; static or keyframed with linear
// easing between keyframes), groups, ellipses, rectangles, plain paths, fills and strokes.
package org.telegram.ui.Components;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps each parsed animation under a handle from create until destroy, and redraws a frame from
 * the JSON on every getFrame call, walking layers from last to first so that earlier layers land
 * on top. rlottie eases keyframes along their bezier in and out tangents; this stub's value
 * interpolates in a straight line between keyframes. Masks, mattes, gradient fills, trim paths and
 * layer parenting are all rendered by rlottie but skipped here.
 */
final class RLottieNativeLib {

    private static final HashMap<Long, JSONObject> animations = new HashMap<>();
    private static final AtomicLong lastHandle = new AtomicLong();

    private RLottieNativeLib() {
    }

    /** Parses the animation; fills params with width, height, frame rate, frame count. 0 on error. */
    static long create(String json, int[] params) {
        try {
            JSONObject root = new JSONObject(json);
            params[0] = root.getInt("w");
            params[1] = root.getInt("h");
            params[2] = (int) Math.round(root.optDouble("fr", 30));
            params[3] = (int) Math.max(1, Math.round(root.optDouble("op", 1) - root.optDouble("ip", 0)));
            long handle = lastHandle.incrementAndGet();
            synchronized (animations) {
                animations.put(handle, root);
            }
            return handle;
        } catch (JSONException e) {
            return 0;
        }
    }

    static void destroy(long handle) {
        synchronized (animations) {
            animations.remove(handle);
        }
    }

    /** Draws the frame scaled to the bitmap. Returns 1, or 0 for an unknown handle. */
    static int getFrame(long handle, int frame, Bitmap bitmap, boolean clear) {
        JSONObject root;
        synchronized (animations) {
            root = animations.get(handle);
        }
        if (root == null) {
            return 0;
        }
        Canvas canvas = new Canvas(bitmap);
        if (clear) {
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        }
        float t = (float) (root.optDouble("ip", 0) + frame);
        canvas.scale(bitmap.getWidth() / (float) root.optInt("w", 1), bitmap.getHeight() / (float) root.optInt("h", 1));
        JSONArray layers = root.optJSONArray("layers");
        if (layers == null) {
            return 1;
        }
        for (int i = layers.length() - 1; i >= 0; i--) {
            JSONObject layer = layers.optJSONObject(i);
            // Layer parenting is not applied here: each layer uses only its own transform, whereas
            // rlottie also applies the transform of the layer its parent index names.
            if (layer == null || layer.optInt("ty") != 4 || t < layer.optDouble("ip", 0) || t >= layer.optDouble("op", Double.MAX_VALUE)) {
                continue;
            }
            canvas.save();
            float alpha = applyTransform(canvas, layer.optJSONObject("ks"), t);
            drawShapes(canvas, layer.optJSONArray("shapes"), t, alpha);
            canvas.restore();
        }
        return 1;
    }

    private static float applyTransform(Canvas canvas, JSONObject ks, float t) {
        if (ks == null) {
            return 1f;
        }
        float[] p = value(ks.optJSONObject("p"), t, 0, 0);
        float[] a = value(ks.optJSONObject("a"), t, 0, 0);
        float[] s = value(ks.optJSONObject("s"), t, 100, 100);
        float[] r = value(ks.optJSONObject("r"), t, 0);
        float[] o = value(ks.optJSONObject("o"), t, 100);
        Matrix m = new Matrix();
        m.postTranslate(-a[0], -a[1]);
        m.postScale(s[0] / 100f, s[1] / 100f);
        m.postRotate(r[0]);
        m.postTranslate(p[0], p[1]);
        canvas.concat(m);
        return o[0] / 100f;
    }

    private static void drawShapes(Canvas canvas, JSONArray items, float t, float alpha) {
        if (items == null) {
            return;
        }
        Path path = new Path();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String ty = item.optString("ty");
            switch (ty) {
                case "tr":
                    break;
                case "gr": {
                    canvas.save();
                    JSONArray children = item.optJSONArray("it");
                    float groupAlpha = alpha;
                    if (children != null) {
                        for (int j = 0; j < children.length(); j++) {
                            JSONObject child = children.optJSONObject(j);
                            if (child != null && "tr".equals(child.optString("ty"))) {
                                groupAlpha *= applyTransform(canvas, child, t);
                            }
                        }
                    }
                    drawShapes(canvas, children, t, groupAlpha);
                    canvas.restore();
                    break;
                }
                case "el": {
                    float[] c = value(item.optJSONObject("p"), t, 0, 0);
                    float[] size = value(item.optJSONObject("s"), t, 0, 0);
                    path.addOval(new RectF(c[0] - size[0] / 2, c[1] - size[1] / 2, c[0] + size[0] / 2, c[1] + size[1] / 2), Path.Direction.CW);
                    break;
                }
                case "rc": {
                    float[] c = value(item.optJSONObject("p"), t, 0, 0);
                    float[] size = value(item.optJSONObject("s"), t, 0, 0);
                    float[] radius = value(item.optJSONObject("r"), t, 0);
                    path.addRoundRect(new RectF(c[0] - size[0] / 2, c[1] - size[1] / 2, c[0] + size[0] / 2, c[1] + size[1] / 2), radius[0], radius[0], Path.Direction.CW);
                    break;
                }
                case "sh":
                    addPath(path, item.optJSONObject("ks"));
                    break;
                case "fl":
                case "st": {
                    float[] color = value(item.optJSONObject("c"), t, 0, 0, 0, 1);
                    float[] opacity = value(item.optJSONObject("o"), t, 100);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setColor(Color.argb(Math.round(255 * alpha * opacity[0] / 100f * (color.length > 3 ? color[3] : 1f)),
                            Math.round(255 * color[0]), Math.round(255 * color[1]), Math.round(255 * color[2])));
                    if ("st".equals(ty)) {
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(value(item.optJSONObject("w"), t, 1)[0]);
                    }
                    canvas.drawPath(path, paint);
                    break;
                }
                default:
                    break;
            }
        }
    }

    private static void addPath(Path path, JSONObject property) {
        if (property == null) {
            return;
        }
        Object k = property.opt("k");
        if (k instanceof JSONArray) {
            // Only the first keyframe's start shape is drawn, so an animated path stays still
            // here, whereas Lottie players morph the path between its keyframes.
            k = ((JSONArray) k).optJSONObject(0) != null && ((JSONArray) k).optJSONObject(0).has("s")
                    ? ((JSONArray) k).optJSONObject(0).optJSONArray("s").optJSONObject(0) : null;
        }
        if (!(k instanceof JSONObject)) {
            return;
        }
        JSONObject shape = (JSONObject) k;
        JSONArray v = shape.optJSONArray("v"), in = shape.optJSONArray("i"), out = shape.optJSONArray("o");
        if (v == null || v.length() == 0) {
            return;
        }
        int n = v.length();
        path.moveTo((float) v.optJSONArray(0).optDouble(0), (float) v.optJSONArray(0).optDouble(1));
        int count = shape.optBoolean("c") ? n : n - 1;
        for (int i = 0; i < count; i++) {
            int j = (i + 1) % n;
            float x0 = (float) v.optJSONArray(i).optDouble(0), y0 = (float) v.optJSONArray(i).optDouble(1);
            float x1 = (float) v.optJSONArray(j).optDouble(0), y1 = (float) v.optJSONArray(j).optDouble(1);
            float ox = out != null ? (float) out.optJSONArray(i).optDouble(0) : 0, oy = out != null ? (float) out.optJSONArray(i).optDouble(1) : 0;
            float ix = in != null ? (float) in.optJSONArray(j).optDouble(0) : 0, iy = in != null ? (float) in.optJSONArray(j).optDouble(1) : 0;
            path.cubicTo(x0 + ox, y0 + oy, x1 + ix, y1 + iy, x1, y1);
        }
        if (shape.optBoolean("c")) {
            path.close();
        }
    }

    /** The property's value at time t: static, or linear between the keyframes around t. */
    private static float[] value(JSONObject property, float t, float... fallback) {
        if (property == null) {
            return fallback;
        }
        Object k = property.opt("k");
        if (property.optInt("a") == 1 && k instanceof JSONArray) {
            JSONArray frames = (JSONArray) k;
            JSONObject prev = null;
            for (int i = 0; i < frames.length(); i++) {
                JSONObject frame = frames.optJSONObject(i);
                if (frame == null) {
                    continue;
                }
                if (frame.optDouble("t") > t) {
                    if (prev == null) {
                        return numbers(frame.opt("s"), fallback);
                    }
                    float[] from = numbers(prev.has("s") ? prev.opt("s") : null, fallback);
                    float[] to = numbers(prev.has("e") ? prev.opt("e") : frame.opt("s"), from);
                    float span = (float) (frame.optDouble("t") - prev.optDouble("t"));
                    float f = span <= 0 ? 1f : (float) ((t - prev.optDouble("t")) / span);
                    float[] out = new float[from.length];
                    for (int j = 0; j < out.length; j++) {
                        out[j] = from[j] + ((j < to.length ? to[j] : from[j]) - from[j]) * f;
                    }
                    return out;
                }
                prev = frame;
            }
            return prev != null ? numbers(prev.opt("s"), fallback) : fallback;
        }
        return numbers(k, fallback);
    }

    private static float[] numbers(Object value, float[] fallback) {
        if (value instanceof Number) {
            return new float[]{((Number) value).floatValue()};
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            float[] out = new float[array.length()];
            for (int i = 0; i < out.length; i++) {
                out[i] = (float) array.optDouble(i);
            }
            return out.length > 0 ? out : fallback;
        }
        return fallback;
    }
}
