/*
 * Acts as the Java-side resource and drawing backend for a widget runtime. It creates and caches
 * fonts, decodes data-URI images, runs pixel canvases, and turns JSON drawing commands into
 * recorded frames that it hands to the owning host. Fonts, images and canvases live in concurrent
 * maps keyed by integer ids, so the renderer can fetch them during drawing through the
 * ResourceProvider and RenderResources callbacks. Per-layer commands arrive through recordLayer
 * and wait until the next record call, which paints the main content, builds layer draw ops from
 * the manifest, submits the frame and then clears the pending layers. Canvas and image sizes are
 * checked against one shared memory budget.
 */
package org.telegram.utils.twidget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Looper;
import android.os.Trace;
import android.util.Base64;

import java.util.concurrent.ConcurrentHashMap;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WidgetSandboxBackend implements JsonDrawingRenderer.ResourceProvider, WidgetCanvas.RenderResources {
    /**
     * 32 << 20 is 33,554,432 bytes, and it caps decoded image bytes plus all canvas memory
     * combined.
     */
    private static final long MEMORY_BUDGET = 32 << 20;
    private final WidgetHost owner;
    private final android.graphics.Rect bounds = new android.graphics.Rect();
    private final ConcurrentHashMap<Integer, Paint> fonts = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, Paint> deviceFonts = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, Bitmap> images = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, WidgetCanvas> canvases = new ConcurrentHashMap<>();
    private int nextFont;
    private final HashMap<Integer, JSONArray> pendingLayers = new HashMap<>();
    /**
     * Cached layer recordings keyed by layer id; the whole map is replaced on each layers() call,
     * so a layer missing from the latest manifest loses its cache.
     */
    private HashMap<Long, LayerContent> layerContents = new HashMap<>();
    /**
     * Parse time gathered by recordLayer since the last record; it is added to the reported parse
     * timing and reset after each record.
     */
    private long layerParseNanos;
    /**
     * Running total of allocation bytes for bitmaps held in images, adjusted in loadImage when a
     * bitmap is added or replaced.
     */
    private long imageBytes;
    private final JsonDrawingRenderer painter = new JsonDrawingRenderer();
    private EmbedWidgetLayoutData text;

    WidgetSandboxBackend(WidgetHost owner) {
        this.owner = owner;
    }

    /**
     * Throws on the main looper; recording, layout and canvas methods call this first so that
     * heavy work stays off the UI thread.
     */
    private static void assertWorker() {
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IllegalStateException("Native layout and recording must run off UI");
    }

    /**
     * Rejects more than 4194304 pixels, then counts 8 bytes per pixel for the requested canvas
     * plus image bytes plus every other canvas's current memory. The canvas's own old size is
     * skipped because it is about to be replaced. Example: a 1000×1000 canvas counts 8,000,000
     * bytes toward the budget.
     */
    private void checkCanvasSize(int id, int width, int height) {
        long pixels = (long) width * height;
        if (pixels > 4194304L) throw new IllegalArgumentException("Canvas dimensions");
        long memory = pixels * 8 + imageBytes;
        for (java.util.Map.Entry<Integer, WidgetCanvas> entry : canvases.entrySet()) {
            if (entry.getKey() != id) memory += entry.getValue().getMemorySize();
        }
        if (memory > MEMORY_BUDGET) throw new IllegalArgumentException("Canvas memory budget");
    }

    /**
     * Builds one draw op per descriptor in the manifest's "l" array, in device pixels. A layer
     * with pending commands is recorded again; otherwise its cached recording is reused only when
     * the cached version equals "cv", and if not the layer is skipped. The array is trimmed to the
     * layers kept.
     */
    private WidgetHost.FrameDrawOp[] layers(JSONObject manifest, float density) {
        JSONArray descriptors = manifest.optJSONArray("l");
        int count = descriptors == null ? 0 : descriptors.length();
        HashMap<Long, LayerContent> mounted = new HashMap<>();
        WidgetHost.FrameDrawOp[] specs = new WidgetHost.FrameDrawOp[count];
        int specCount = 0;
        for (int i = 0; i < count; i++) {
            JSONObject item = descriptors.optJSONObject(i);
            if (item == null) continue;
            long id = item.optLong("id");
            long version = item.optLong("cv");
            JSONArray boundsItem = item.optJSONArray("b");
            if (boundsItem == null) continue;
            // "b" is [x, y, width, height] in layout units; floor on the origin and ceil on the
            // far edge cover every touched pixel, e.g. x 1.3 and width 2 at density 2 give left 2
            // and right 7.
            int left = (int) Math.floor(boundsItem.optDouble(0) * density);
            int top = (int) Math.floor(boundsItem.optDouble(1) * density);
            int right = (int) Math.ceil((boundsItem.optDouble(0) + boundsItem.optDouble(2)) * density);
            int bottom = (int) Math.ceil((boundsItem.optDouble(1) + boundsItem.optDouble(3)) * density);
            LayerContent content = layerContents.get(id);
            // Fresh commands are looked up by the descriptor's id, as recordLayer stored them.
            JSONArray encoded = pendingLayers.get((int) id);
            if (encoded != null) {
                CanvasRecorder surface = CanvasRecorder.create("widget-sandbox-layer", left, top, right, bottom);
                Canvas canvas = surface.beginRecording();
                try {
                    // The recorder's coordinates begin at the layer's left/top, so translating by
                    // the negative origin before scaling lets the commands draw in layout units.
                    canvas.translate(-left, -top);
                    canvas.scale(density, density);
                    painter.draw(canvas, encoded, this, density);
                } finally {
                    surface.endRecording();
                }
                content = new LayerContent(surface, (int) version);
            } else if (content == null || content.cacheVersion != (int) version) continue;
            mounted.put(id, content);
            // "l" holds an optional 4-value matrix and "q" an 8-value clip quad; the quad is read
            // only when the matrix is present.
            JSONArray matrixItem = item.optJSONArray("l");
            float[] matrix = null;
            float[] clipQuad = null;
            if (matrixItem != null) {
                matrix = new float[4];
                JsonDrawingRenderer.fillValues(matrixItem, matrix, 4);
                JSONArray quad = item.optJSONArray("q");
                if (quad != null) {
                    clipQuad = new float[8];
                    JsonDrawingRenderer.fillValues(quad, clipQuad, 8);
                }
            }
            JSONArray clipItem = item.optJSONArray("k");
            // Clip values are cut down to whole groups of eight, so a trailing partial group is
            // ignored; 19 values yield 16.
            int clipLength = clipItem == null ? 0 : clipItem.length() / 8 * 8;
            float[] rawClips = new float[clipLength];
            JsonDrawingRenderer.fillValues(clipItem, rawClips, clipLength);
            specs[specCount++] = new WidgetHost.FrameDrawOp(content.surface, matrix, clipQuad,
                    item.optDouble("ts"), item.optDouble("td"), item.optInt("tr") != 0, rawClips);
        }
        // Only layers mounted in this frame keep their cached recordings.
        layerContents = mounted;
        if (specCount == count) return specs;
        WidgetHost.FrameDrawOp[] mountedSpecs = new WidgetHost.FrameDrawOp[specCount];
        System.arraycopy(specs, 0, mountedSpecs, 0, specCount);
        return mountedSpecs;
    }

    private static String text(byte[] value) {
        return new String(value, StandardCharsets.UTF_8);
    }

    /**
     * Maps a comma-separated, CSS-style family list to a platform typeface, taking the first
     * recognized or platform-known entry and starting from sans-serif. On API 28+ the weight is
     * clamped to 1..1000; older versions only choose bold when weight is 600 or more.
     */
    private static Typeface typeface(String families, int weight, boolean italic) {
        Typeface selected = Typeface.SANS_SERIF;
        familyLoop:
        for (String item : families.split(",")) {
            String family = item.trim().replace("\"", "").replace("'", "").toLowerCase(Locale.ROOT);
            if (family.isEmpty()) continue;
            switch (family) {
                case "inter":
                case "helvetica neue":
                case "helvetica":
                case "arial":
                case "sans-serif":
                case "system-ui":
                case "blinkmacsystemfont":
                case "-apple-system":
                case "segoe ui":
                case "roboto":
                case "ui-sans-serif":
                    selected = Typeface.SANS_SERIF;
                    break familyLoop;
                case "georgia":
                case "times new roman":
                case "times":
                case "serif":
                case "ui-serif":
                    selected = Typeface.SERIF;
                    break familyLoop;
                case "courier new":
                case "consolas":
                case "menlo":
                case "sf mono":
                case "monospace":
                case "ui-monospace":
                    selected = Typeface.MONOSPACE;
                    break familyLoop;
                default:
                    selected = Typeface.create(family, Typeface.NORMAL);
                    // An unknown family falls back to DEFAULT; try the next one in the list
                    if (selected != Typeface.DEFAULT) break familyLoop;
            }
        }
        if (Build.VERSION.SDK_INT >= 28) return Typeface.create(selected, Math.max(1, Math.min(1000, weight)), italic);
        return Typeface.create(selected, (weight < 600 ? Typeface.NORMAL : Typeface.BOLD) | (italic ? Typeface.ITALIC : Typeface.NORMAL));
    }

    /**
     * Turns entries such as "liga=0,kern=1" into "\"liga\" 0, \"kern\" 1". An entry is kept only
     * when '=' sits at index 4, the tag is four printable ASCII characters without a double quote,
     * and the value is one to five digits. Returns null when no entry survives.
     */
    static String featureSettings(String value) {
        if (value.isEmpty()) return null;
        StringBuilder settings = new StringBuilder();
        for (String entry : value.split(",")) {
            if (entry.indexOf('=') != 4) continue;
            String tag = entry.substring(0, 4);
            String featureValue = entry.substring(5);
            if (!tag.matches("[\\x20-\\x7e]{4}") || tag.indexOf('"') >= 0 || !featureValue.matches("\\d{1,5}")) continue;
            if (settings.length() > 0) settings.append(", ");
            settings.append('"').append(tag).append("\" ").append(featureValue);
        }
        if (settings.length() == 0) return null;
        return settings.toString();
    }

    /**
     * Keeps two paints per id, one at layout size and one scaled by density for measuring. It
     * returns the id followed by ascent, descent, line height, x-height and the width of "0", each
     * divided by density back into layout units. Ids come from an increasing counter and are not
     * reused after deleteFont.
     */
    float[] createFont(byte[] familyBytes, float size, int weight, boolean italic, byte[] features) {
        assertWorker();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setTextSize(size);
        paint.setTypeface(typeface(text(familyBytes), weight, italic));
        String settings = featureSettings(text(features));
        if (settings != null) paint.setFontFeatureSettings(settings);
        float density = owner.density;
        Paint deviceFont = new Paint(paint);
        deviceFont.setTextSize(size * density);
        Paint.FontMetrics metrics = deviceFont.getFontMetrics();
        int id = ++nextFont;
        fonts.put(id, paint);
        deviceFonts.put(id, deviceFont);
        // The bounds of "x" give the x-height in the returned array.
        deviceFont.getTextBounds("x", 0, 1, bounds);
        return new float[]{id, -metrics.ascent / density, metrics.descent / density,
                (metrics.descent - metrics.ascent + metrics.leading) / density,
                bounds.height() / density, deviceFont.measureText("0") / density};
    }

    void deleteFont(int id) {
        fonts.remove(id);
        deviceFonts.remove(id);
    }

    @Override
    public Paint font(int id) {
        return fonts.get(id);
    }

    @Override
    public Paint deviceFont(int id) {
        return deviceFonts.get(id);
    }

    /**
     * An unknown font id gives 0; otherwise the text is measured with the device-size paint and
     * divided by density.
     */
    float textWidth(int fontId, byte[] value) {
        Paint font = deviceFonts.get(fontId);
        return font == null ? 0 : font.measureText(text(value)) / owner.density;
    }

    byte[] formatIntl(byte[] value) {
        return IntlFormatter.formatIntl(text(value)).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Stores selectable-text layout that the next record passes along with the frame; any parse
     * failure sets it to null instead of keeping stale layout.
     */
    void selectableText(byte[] json) {
        assertWorker();
        try {
            text = EmbedWidgetLayoutData.parse(text(json), deviceFonts::get, owner.density);
        } catch (Exception ignored) {
            text = null;
        }
    }

    void signal(int id, byte[] value) {
        owner.onNativeEvent(id, text(value));
    }

    /**
     * Accepts only non-SVG data URIs of up to 2,097,152 characters. A base64 body is decoded
     * directly; any other body is percent-decoded as ISO-8859-1 bytes, with '+' kept literal. The
     * image header is read first, and the image is rejected if it exceeds 4194304 pixels or if, at
     * 4 bytes per pixel, it would push image plus canvas memory past the budget. Returns width and
     * height, or null on any failure.
     */
    float[] loadImage(int id, byte[] uriBytes) {
        String uri = text(uriBytes);
        int comma = uri.indexOf(',');
        if (!uri.startsWith("data:") || comma < 0 || uri.length() > 2 * 1024 * 1024) return null;
        String metadata = uri.substring(5, comma);
        if (metadata.contains("svg")) return null;
        byte[] data;
        try {
            String body = uri.substring(comma + 1);
            if (metadata.contains(";base64")) data = Base64.decode(body, Base64.DEFAULT);
            else data = URLDecoder.decode(body.replace("+", "%2B"), "ISO-8859-1").getBytes(StandardCharsets.ISO_8859_1);
        } catch (Exception ignored) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || (long) bounds.outWidth * bounds.outHeight > 4194304L) return null;
        long memory = imageBytes + (long) bounds.outWidth * bounds.outHeight * 4;
        for (WidgetCanvas canvas : canvases.values()) memory += canvas.getMemorySize();
        if (memory > MEMORY_BUDGET) return null;
        bounds.inJustDecodeBounds = false;
        Bitmap bitmap = PngRecovery.decodePng(data);
        // When the PNG path returns null, BitmapFactory decodes the image, reusing the options
        // object with inJustDecodeBounds now false.
        if (bitmap == null) bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bitmap == null) return null;
        // When an id is reused, the old bitmap's size is subtracted, so imageBytes counts only
        // bitmaps still held.
        Bitmap previous = images.put(id, bitmap);
        imageBytes += bitmap.getAllocationByteCount();
        if (previous != null) imageBytes -= previous.getAllocationByteCount();
        return new float[]{bitmap.getWidth(), bitmap.getHeight()};
    }

    @Override
    public Bitmap image(int id) {
        return images.get(id);
    }

    @Override
    public Bitmap canvas(int id) {
        WidgetCanvas canvas = canvases.get(id);
        return canvas == null ? null : canvas.getSnapshot();
    }

    @Override
    public Bitmap canvasBitmap(int id) {
        WidgetCanvas canvas = canvases.get(id);
        return canvas == null ? null : canvas.getBitmap();
    }

    /**
     * Empty regions and regions over 4194304 pixels give null; an id with no canvas gives a
     * zero-filled RGBA buffer of the requested size.
     */
    byte[] canvasRead(int id, int left, int top, int width, int height) {
        assertWorker();
        if (width <= 0 || height <= 0 || (long) width * height > 4194304L) return null;
        WidgetCanvas canvas = canvases.get(id);
        return canvas == null ? new byte[width * height * 4] : canvas.copyPixelsRgba(left, top, width, height);
    }

    /**
     * A zero or negative size releases the canvas. Otherwise the size is checked against the
     * budget first, and the canvas is created on first use and then rendered.
     */
    void canvasRun(int id, int width, int height, int[] commands) {
        assertWorker();
        if (width <= 0 || height <= 0) {
            canvasRelease(id);
            return;
        }
        checkCanvasSize(id, width, height);
        WidgetCanvas canvas = canvases.get(id);
        if (canvas == null) {
            canvas = new WidgetCanvas(id);
            canvases.put(id, canvas);
        }
        canvas.render(width, height, commands, this);
    }

    void canvasRelease(int id) {
        assertWorker();
        WidgetCanvas canvas = canvases.remove(id);
        if (canvas != null) canvas.release();
    }

    /**
     * Records a full frame. It stores the raw buffers on the host, paints the content scaled by
     * density, builds the layer ops, reports parse and paint timings, and submits the frame with
     * the current selectable text. animationEpoch turns the caller's epoch into an offset, in
     * seconds, from the nanoTime clock.
     */
    void record(byte[] content, byte[] meta, double epoch, int width, int height, float density, float opaqueHeight, int rangeStart, int rangeSize) throws JSONException {
        assertWorker();
        owner.primaryBuffer = content;
        owner.secondaryBuffer = meta;
        Trace.beginSection("WidgetSandbox:Record");
        long started = System.nanoTime();
        double animationEpoch = epoch - started / 1_000_000_000.0;
        CanvasRecorder surface = CanvasRecorder.create("widget-sandbox-content", 0, 0, width, height);
        try {
            JSONArray commands = new JSONArray(text(content));
            JSONObject manifest = new JSONObject(text(meta));
            long paintStarted = System.nanoTime();
            Canvas canvas = surface.beginRecording();
            try {
                canvas.scale(density, density);
                painter.draw(canvas, commands, this, density);
            } finally {
                surface.endRecording();
            }
            WidgetHost.FrameDrawOp[] layers = layers(manifest, density);
            owner.reportTiming((paintStarted - started + layerParseNanos) / 1_000_000.0f,
                    (System.nanoTime() - paintStarted) / 1_000_000.0f);
            owner.submitFrame(surface, layers, animationEpoch, width, height,
                    opaqueHeight, (System.nanoTime() - started) / 1_000_000.0f, rangeStart, rangeSize,
                    commands.length(), text);
        } catch (RuntimeException | JSONException error) {
            // A failed recording is discarded before the error is rethrown, so no half-built
            // surface is left behind.
            surface.discard();
            throw error;
        } finally {
            // Pending layer commands belong to a single record call and are cleared even when
            // recording fails.
            pendingLayers.clear();
            layerParseNanos = 0;
            Trace.endSection();
        }
    }

    /**
     * Parses the commands right away so their cost can be timed; a later call with the same id
     * before record replaces earlier commands.
     */
    void recordLayer(int id, int version, byte[] commands) throws JSONException {
        assertWorker();
        long started = System.nanoTime();
        pendingLayers.put(id, new JSONArray(text(commands)));
        layerParseNanos += System.nanoTime() - started;
    }

    /**
     * A layer recording paired with the manifest version it was made for; layers() reuses it only
     * while that version is unchanged.
     */
    private static final class LayerContent {
        final CanvasRecorder surface;
        final int cacheVersion;

        LayerContent(CanvasRecorder surface, int cacheVersion) {
            this.surface = surface;
            this.cacheVersion = cacheVersion;
        }
    }
}
