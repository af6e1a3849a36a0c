/*
 * Replays a packed int command stream onto an ARGB_8888 bitmap owned by one canvas id. render
 * walks the array with a shared cursor, and each command decodes its clip paths, geometry and
 * paint state into instance fields before drawing. Floats travel as raw bit patterns, and strings
 * and pixels travel as little-endian bytes packed four per word, so every reader must advance the
 * cursor by exactly what it consumes. Images, fonts and other canvases' bitmaps come from a
 * RenderResources callback. render, getSnapshot and release are synchronized, and getSnapshot
 * hands out an immutable copy that is rebuilt only after a new render.
 */
package org.telegram.utils.twidget;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Build;

import java.nio.charset.StandardCharsets;

final class WidgetCanvas {
    /**
     * Indexed by the stream's blend-mode value on devices before Android Q; slot 0 is null so mode
     * 0 keeps default source-over compositing, and values from 16 up have no entry here and fall
     * back the same way.
     */
    private static final PorterDuff.Mode[] PORTER_DUFF_MODES = {
            null,
            PorterDuff.Mode.SRC_IN,
            PorterDuff.Mode.SRC_OUT,
            PorterDuff.Mode.SRC_ATOP,
            PorterDuff.Mode.DST_OVER,
            PorterDuff.Mode.DST_IN,
            PorterDuff.Mode.DST_OUT,
            PorterDuff.Mode.DST_ATOP,
            PorterDuff.Mode.ADD,
            PorterDuff.Mode.SRC,
            PorterDuff.Mode.XOR,
            PorterDuff.Mode.MULTIPLY,
            PorterDuff.Mode.SCREEN,
            PorterDuff.Mode.OVERLAY,
            PorterDuff.Mode.DARKEN,
            PorterDuff.Mode.LIGHTEN
    };

    /**
     * Lookups supplied by the caller of render; a null from image, canvasBitmap or font makes
     * drawContent skip that image or text command.
     */
    interface RenderResources {
        Bitmap image(int id);

        Bitmap canvasBitmap(int id);

        Paint font(int textId);
    }

    /**
     * Lets an image command recognise that its source is this canvas itself, which forces a
     * temporary copy of the bitmap.
     */
    private final int canvasId;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint layerPaint = new Paint();
    /**
     * Set to CLEAR in the constructor, so any path drawn with it resets the covered pixels to
     * fully transparent.
     */
    private final Paint clearPaint = new Paint();
    private final Path fillPath = new Path();
    private final Path clipPath = new Path();
    private final Matrix matrix = new Matrix();
    private final Matrix inverseMatrix = new Matrix();
    /**
     * Android matrix slots in row-major order; readPaintState fills the first six and drawContent
     * forces the last row to 0, 0, 1.
     */
    private final float[] matrixValues = new float[9];
    /**
     * Gradient geometry read by applyFill: linear uses slots 0-3, radial 2-5, sweep 0-2.
     */
    private final float[] transformValues = new float[6];
    /**
     * Image source rectangle in slots 0-3 and destination rectangle in 4-7, each as x, y, width,
     * height.
     */
    private final float[] imageParams = new float[8];
    private final RectF bounds = new RectF();
    private final Rect rect = new Rect();
    private Bitmap bitmap;
    private Bitmap cacheBitmap;
    private Canvas canvas;
    /**
     * Bumped at the end of every render; getSnapshot compares it with cachedVersion, which starts
     * at -1 so the first snapshot always copies.
     */
    private int version;
    private int cachedVersion = -1;
    /**
     * Only non-null while render runs; cursor is the index of the next unread word and is shared
     * by every reader method.
     */
    private int[] commands;
    private int cursor;
    private int commandType;
    private int fillColor;
    private int gradientType;
    private int[] gradientColors;
    private float[] gradientPositions;
    private int shadowColor;
    private float shadowBlur;
    private float shadowDx;
    private float shadowDy;
    private float alpha;
    private int layerBlendMode;
    private float strokeWidth;
    private int strokeCap;
    private int strokeJoin;
    private float strokeMiter;
    private float[] dashArray;
    private float dashPhase;
    private int bitmapSourceId;
    private int imageId;
    private boolean filterBitmap;
    private int fontId;
    private boolean hasStroke;
    private String text;
    private float translateX;
    private float translateY;
    private float scaleX;
    private float textStartX;

    WidgetCanvas(int canvasId) {
        this.canvasId = canvasId;
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /**
     * Only the drawing bitmap is recycled; the snapshot copy is just dropped, so a Bitmap already
     * returned by getSnapshot stays usable.
     */
    synchronized void release() {
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = null;
        canvas = null;
        cacheBitmap = null;
    }

    /**
     * Reuses the bitmap when the size is unchanged, so earlier content stays and new commands draw
     * over it unless the stream erases first; a size change recycles the old bitmap and starts
     * from a blank one.
     */
    synchronized void render(int width, int height, int[] commands, RenderResources resources) {
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }
        this.commands = commands;
        cursor = 0;
        // Each executeCommand call must consume exactly one command's words, since the loop only
        // stops when the cursor reaches the end of the array.
        while (cursor < commands.length) {
            executeCommand(resources);
        }
        this.commands = null;
        version++;
    }

    /**
     * Returns a shared read-only copy so callers never hold the bitmap the next render draws into;
     * repeated calls between renders return the same object.
     */
    synchronized Bitmap getSnapshot() {
        if (bitmap == null) {
            return null;
        }
        if (cachedVersion != version || cacheBitmap == null) {
            cacheBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            cachedVersion = version;
        }
        return cacheBitmap;
    }

    /**
     * Doubles the 4-byte-per-pixel size of the drawing bitmap whether or not a snapshot exists,
     * e.g. a 100x50 canvas reports 100 * 50 * 4 * 2 = 40000 bytes.
     */
    long getMemorySize() {
        if (bitmap == null) {
            return 0;
        }
        return (long) bitmap.getWidth() * bitmap.getHeight() * 4 * 2;
    }

    Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * The result always covers the full requested width by height in RGBA byte order; only the
     * part overlapping the bitmap is filled and the rest stays zero, e.g. x = -2 with width 4
     * copies bitmap columns 0 and 1 into output columns 2 and 3.
     */
    byte[] copyPixelsRgba(int x, int y, int width, int height) {
        byte[] copied = new byte[Math.max(width, 0) * Math.max(height, 0) * 4];
        if (bitmap == null) {
            return copied;
        }
        int left = Math.max(0, x);
        int top = Math.max(0, y);
        int right = Math.min(bitmap.getWidth(), x + width);
        int bottom = Math.min(bitmap.getHeight(), y + height);
        if (right <= left || bottom <= top) {
            return copied;
        }
        int copiedWidth = right - left;
        int copiedHeight = bottom - top;
        int[] pixels = new int[copiedWidth * copiedHeight];
        // getPixels returns ARGB ints for the clipped rectangle only, with row stride copiedWidth;
        // the loop then re-indexes each one into the caller's requested frame.
        bitmap.getPixels(pixels, 0, copiedWidth, left, top, copiedWidth, copiedHeight);
        for (int py = top; py < bottom; py++) {
            for (int px = left; px < right; px++) {
                int color = pixels[(py - top) * copiedWidth + (px - left)];
                int target = ((py - y) * width + (px - x)) * 4;
                copied[target] = (byte) Color.red(color);
                copied[target + 1] = (byte) Color.green(color);
                copied[target + 2] = (byte) Color.blue(color);
                copied[target + 3] = (byte) Color.alpha(color);
            }
        }
        return copied;
    }

    /**
     * Every command starts with its type word. Type 0 erases all pixels and type 6 writes raw
     * pixels, and neither carries a clip list; every other type follows with a clip count and that
     * many path-plus-fill-rule clips.
     */
    private void executeCommand(RenderResources resources) {
        commandType = commands[cursor++];
        if (commandType == 0) {
            bitmap.eraseColor(0);
            return;
        }
        if (commandType == 6) {
            readPixels();
            return;
        }
        boolean clipApplied = false;
        int clipCount = commands[cursor++];
        if (clipCount > 0) {
            // Clips intersect cumulatively and are undone by the matching restore, so they affect
            // this command alone.
            canvas.save();
            for (int i = 0; i < clipCount; i++) {
                readPath(clipPath, false);
                setPathFillType(clipPath, commands[cursor++]);
                canvas.clipPath(clipPath);
            }
            clipApplied = true;
        }
        if (commandType == 1 || commandType == 2 || commandType == 3) {
            readPath(fillPath, commandType == 3);
        }
        // Type 3 only punches its path out to transparency and reads no paint state; types 1, 2, 4
        // and 5 read their paint state and draw through drawLayered, and 4 and 5 have no path
        // geometry.
        if (commandType == 3) {
            canvas.drawPath(fillPath, clearPaint);
        } else {
            readPaintState();
            drawLayered(resources);
        }
        if (clipApplied) {
            canvas.restore();
        }
    }

    // Verbs come first, followed by the packed float coordinates they consume.
    private void readPath(Path path, boolean punchHole) {
        // Layout is verbCount, pointCount, the verb words, then pointCount float words; pointCount
        // counts floats, not points, e.g. moveTo, lineTo, close gives 3 verbs and 4 floats, 9
        // words in all.
        path.rewind();
        int verbCount = commands[cursor++];
        int pointCount = commands[cursor++];
        int verbCursor = cursor;
        int pointCursor = verbCursor + verbCount;
        for (int i = 0; i < verbCount; i++) {
            switch (commands[verbCursor++]) {
                case 0:
                    path.moveTo(readFloat(pointCursor), readFloat(pointCursor + 1));
                    pointCursor += 2;
                    break;
                case 1:
                    path.lineTo(readFloat(pointCursor), readFloat(pointCursor + 1));
                    pointCursor += 2;
                    break;
                case 2:
                    path.quadTo(
                            readFloat(pointCursor),
                            readFloat(pointCursor + 1),
                            readFloat(pointCursor + 2),
                            readFloat(pointCursor + 3)
                    );
                    pointCursor += 4;
                    break;
                case 3:
                    path.cubicTo(
                            readFloat(pointCursor),
                            readFloat(pointCursor + 1),
                            readFloat(pointCursor + 2),
                            readFloat(pointCursor + 3),
                            readFloat(pointCursor + 4),
                            readFloat(pointCursor + 5)
                    );
                    pointCursor += 6;
                    break;
                case 4:
                    path.close();
                    break;
                // Unknown verbs are skipped and consume no coordinates.
                default:
                    break;
            }
        }
        // Advances by the declared counts rather than by what the verbs consumed, so the stream
        // stays aligned even when the two disagree.
        cursor += verbCount + pointCount;
        // Paths read for type 3 are forced to the non-zero winding rule; clip and fill paths get
        // their rule from a separate word instead.
        if (punchHole) {
            path.setFillType(Path.FillType.WINDING);
        }
    }

    /**
     * Reads in fixed order the fill-rule word, six matrix floats, alpha, blend mode and an
     * optional shadow, then the fill, text, stroke and image parts that apply to the current type.
     */
    private void readPaintState() {
        if (commandType == 1 || commandType == 2) {
            setPathFillType(fillPath, commands[cursor]);
        }
        // The fill-rule slot is present for every type but only applied to path fills and strokes.
        cursor++;
        // Stream order is the first matrix column, then the second, then the translation, landing
        // in Android's scale-x, skew-y, skew-x, scale-y, translate-x, translate-y slots.
        matrixValues[0] = readFloat();
        matrixValues[3] = readFloat();
        matrixValues[1] = readFloat();
        matrixValues[4] = readFloat();
        matrixValues[2] = readFloat();
        matrixValues[5] = readFloat();
        // Clamped to 0..1; drawLayered later turns it into a 0-255 paint alpha, e.g. 0.5 becomes
        // 128.
        alpha = Math.max(0, Math.min(1, readFloat()));
        layerBlendMode = commands[cursor++];
        // A zero shadow color disables the shadow; offsets and blur keep stale values then but are
        // only read when the color is non-zero.
        shadowColor = 0;
        if (commands[cursor++] != 0) {
            shadowColor = commands[cursor++];
            shadowDx = readFloat();
            shadowDy = readFloat();
            shadowBlur = readFloat();
        }
        // Gradient type 0 is followed by one solid color word; any other type brings six geometry
        // floats and a stop list.
        if (commandType == 1 || commandType == 2 || commandType == 4) {
            gradientType = commands[cursor++];
            fillColor = 0;
            gradientColors = null;
            gradientPositions = null;
            if (gradientType == 0) {
                fillColor = commands[cursor++];
            } else {
                for (int i = 0; i < 6; i++) {
                    transformValues[i] = readFloat();
                }
                readGradient();
            }
        }
        // Reset per command so a stroke flag from an earlier text command does not carry over;
        // stroke data follows for type 2 and for text whose own flag is set.
        hasStroke = false;
        if (commandType == 4) {
            readText();
        }
        if (commandType == 2 || hasStroke) {
            readStroke();
        }
        // Image data: source canvas id, image id, eight rectangle floats and a bitmap-filtering
        // flag.
        if (commandType == 5) {
            bitmapSourceId = commands[cursor++];
            imageId = commands[cursor++];
            for (int i = 0; i < 8; i++) {
                imageParams[i] = readFloat();
            }
            filterBitmap = commands[cursor++] != 0;
        }
    }

    /**
     * Each stop is a position float then a color word. Zero stops leaves the gradient arrays null,
     * so applyFill falls back to fillColor, which is 0. A single stop is widened to the same color
     * at 0 and 1, since Android gradients need at least two colors.
     */
    private void readGradient() {
        int stopCount = commands[cursor++];
        if (stopCount == 0) {
            return;
        }
        int colorCount = Math.max(2, stopCount);
        int positionCount = stopCount == 1 ? 2 : stopCount;
        int[] colors = new int[colorCount];
        float[] positions = new float[positionCount];
        for (int i = 0; i < stopCount; i++) {
            positions[i] = Math.max(0, Math.min(1, readFloat()));
            colors[i] = commands[cursor++];
        }
        if (stopCount == 1) {
            colors[1] = colors[0];
            positions[0] = 0;
            positions[1] = 1;
        }
        gradientPositions = positions;
        gradientColors = colors;
    }

    /**
     * Text data: font id, UTF-8 bytes, translation, horizontal scale, start x, then a flag saying
     * whether stroke data follows.
     */
    private void readText() {
        fontId = commands[cursor++];
        text = new String(readBytes(), StandardCharsets.UTF_8);
        translateX = readFloat();
        translateY = readFloat();
        scaleX = readFloat();
        textStartX = readFloat();
        hasStroke = commands[cursor++] != 0;
    }

    private void readStroke() {
        strokeWidth = readFloat();
        strokeCap = commands[cursor++];
        strokeJoin = commands[cursor++];
        strokeMiter = readFloat();
        int dashCount = commands[cursor++];
        dashArray = null;
        if (dashCount > 0) {
            dashArray = new float[dashCount];
            for (int i = 0; i < dashCount; i++) {
                dashArray[i] = readFloat();
            }
        }
        dashPhase = readFloat();
    }

    /**
     * Pixel payload: x and y as floats truncated to ints, width, height, byte length, then the
     * bytes packed four per word.
     */
    private void readPixels() {
        int x = (int) readFloat();
        int y = (int) readFloat();
        int width = commands[cursor++];
        int height = commands[cursor++];
        int byteLength = commands[cursor++];
        int packedStart = cursor;
        // The cursor skips the payload before validation, so a rejected or fully off-bitmap block
        // still leaves the stream aligned; 10 bytes take (10 + 3) >> 2 = 3 words.
        cursor += (byteLength + 3) >> 2;
        // The length must equal width * height * 4, giving one word per pixel that is indexed
        // directly by pixel number.
        if (width <= 0 || height <= 0 || byteLength != width * height * 4) {
            return;
        }
        // Clipped to the bitmap as in copyPixelsRgba, with source indices still measured from the
        // unclipped x and y.
        int left = Math.max(0, x);
        int top = Math.max(0, y);
        int right = Math.min(bitmap.getWidth(), x + width);
        int bottom = Math.min(bitmap.getHeight(), y + height);
        if (right <= left || bottom <= top) {
            return;
        }
        int copiedWidth = right - left;
        int copiedHeight = bottom - top;
        int[] pixels = new int[copiedWidth * copiedHeight];
        for (int py = top; py < bottom; py++) {
            for (int px = left; px < right; px++) {
                int source = (py - y) * width + (px - x);
                // Packed RGBA words become ARGB colors.
                int red = commands[packedStart + source] & 0xff;
                // Byte 0 of each word is red and byte 3 is alpha, so the word 0x80FF0000 (bytes 00
                // 00 FF 80) becomes blue at alpha 128.
                int green = (commands[packedStart + source] >>> 8) & 0xff;
                int blue = (commands[packedStart + source] >>> 16) & 0xff;
                int alpha = (commands[packedStart + source] >>> 24) & 0xff;
                pixels[(py - top) * copiedWidth + (px - left)] =
                        (alpha << 24) | (red << 16) | (green << 8) | blue;
            }
        }
        // Replaces the covered pixels rather than blending over them.
        bitmap.setPixels(pixels, 0, copiedWidth, left, top, copiedWidth, copiedHeight);
    }

    /**
     * A length word, then bytes little-endian within each word: byte i is bits (i & 3) * 8 of word
     * i >> 2, so a 5-byte string spans 2 words after the length.
     */
    private byte[] readBytes() {
        int length = commands[cursor++];
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (commands[cursor + (i >> 2)] >>> ((i & 3) * 8));
        }
        cursor += (length + 3) >> 2;
        return bytes;
    }

    /**
     * Floats are stored as raw IEEE bit patterns in the int array.
     */
    private float readFloat() {
        return Float.intBitsToFloat(commands[cursor++]);
    }

    private float readFloat(int index) {
        return Float.intBitsToFloat(commands[index]);
    }

    /**
     * A plain solid fill with full alpha, no shadow and no blend mode is drawn straight onto the
     * canvas; shadows go through drawBlurredShadow; other commands at full alpha with no blend
     * mode draw without a layer; anything else draws into an offscreen layer composited with the
     * alpha and blend mode on restore.
     */
    private void drawLayered(RenderResources resources) {
        boolean needsLayer = commandType != 1
                || gradientType != 0
                || alpha != 1
                || shadowColor != 0
                || layerBlendMode != 0;
        if (!needsLayer) {
            strokePaint.setColor(fillColor);
            canvas.drawPath(fillPath, strokePaint);
            return;
        }
        if (shadowColor != 0) {
            drawBlurredShadow(resources);
            return;
        }
        // alpha is clamped, so not below 1 means exactly 1.
        if (!(alpha < 1) && layerBlendMode == 0) {
            drawContent(canvas, resources);
            return;
        }
        layerPaint.reset();
        layerPaint.setAlpha(Math.round(alpha * 255));
        applyPorterDuffMode(layerPaint, layerBlendMode);
        canvas.saveLayer(null, layerPaint);
        drawContent(canvas, resources);
        canvas.restore();
    }

    /**
     * Draws the current command onto target inside a save/restore pair, so the matrix and any
     * translate or scale never reach the next command.
     */
    private void drawContent(Canvas target, RenderResources resources) {
        // Forces an affine matrix, since the stream supplies only six values.
        matrixValues[6] = 0;
        matrixValues[7] = 0;
        matrixValues[8] = 1;
        matrix.setValues(matrixValues);
        fillPaint.reset();
        fillPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        target.save();
        switch (commandType) {
            case 1:
            case 2:
                // Transforming the path by the inverse and then concatenating the matrix leaves
                // its geometry where the stream placed it, while gradient coordinates and stroke
                // width are laid out in the matrix's space; a non-invertible matrix, such as a
                // zero scale, draws nothing.
                if (matrix.invert(inverseMatrix)) {
                    fillPath.transform(inverseMatrix);
                    target.concat(matrix);
                    applyFill(fillPaint);
                    if (commandType == 2) {
                        fillPaint.setStyle(Paint.Style.STROKE);
                        applyStroke(fillPaint);
                    }
                    target.drawPath(fillPath, fillPaint);
                }
                break;
            case 4:
                // The provider's Paint is copied, so setting shader, color and stroke here never
                // alters the shared font Paint.
                Paint base = resources.font(fontId);
                if (base != null) {
                    Paint textPaint = new Paint(base);
                    target.concat(matrix);
                    // Text is placed by the matrix, then the translation, then a horizontal-only
                    // scale, and drawn with its baseline at y = 0 starting at textStartX.
                    target.translate(translateX, translateY);
                    target.scale(scaleX, 1.0f);
                    textPaint.setShader(null);
                    applyFill(textPaint);
                    if (hasStroke) {
                        textPaint.setStyle(Paint.Style.STROKE);
                        applyStroke(textPaint);
                    }
                    target.drawText(text, textStartX, 0.0f, textPaint);
                }
                break;
            case 5:
                Bitmap source;
                boolean copyCanvasSource;
                // A non-zero bitmapSourceId selects a canvas bitmap, possibly this one; zero
                // selects an image by imageId.
                if (bitmapSourceId != 0) {
                    source = bitmapSourceId == canvasId ? bitmap : resources.canvasBitmap(bitmapSourceId);
                    copyCanvasSource = bitmapSourceId == canvasId;
                } else {
                    source = resources.image(imageId);
                    copyCanvasSource = false;
                }
                if (source != null) {
                    // Drawing this canvas onto itself needs a temporary copy.
                    Bitmap copy = copyCanvasSource ? source.copy(Bitmap.Config.ARGB_8888, false) : null;
                    if (copy != null) {
                        source = copy;
                    }
                    target.concat(matrix);
                    fillPaint.setFilterBitmap(filterBitmap);
                    bounds.set(
                            imageParams[4],
                            imageParams[5],
                            imageParams[4] + imageParams[6],
                            imageParams[5] + imageParams[7]
                    );
                    // A negative source width scales the whole source into the destination;
                    // otherwise the source rectangle is truncated to whole pixels, e.g. x 1.7 and
                    // width 2.6 give left 1 and right 4.
                    if (imageParams[2] < 0) {
                        target.drawBitmap(source, null, bounds, fillPaint);
                    } else {
                        rect.set(
                                (int) imageParams[0],
                                (int) imageParams[1],
                                (int) (imageParams[0] + imageParams[2]),
                                (int) (imageParams[1] + imageParams[3])
                        );
                        target.drawBitmap(source, rect, bounds, fillPaint);
                    }
                    // Only the temporary self-copy is recycled; bitmaps from the resources are
                    // left alone.
                    if (copy != null) {
                        copy.recycle();
                    }
                }
                break;
            default:
                break;
        }
        target.restore();
    }

    /**
     * Renders the content into a full-size scratch bitmap, extracts its alpha as a blurred mask,
     * then inside one layer draws the mask tinted with shadowColor at the shadow offset and the
     * content over it, so alpha and blend mode apply to shadow and content together.
     */
    private void drawBlurredShadow(RenderResources resources) {
        Bitmap source = Bitmap.createBitmap(
                bitmap.getWidth(),
                bitmap.getHeight(),
                Bitmap.Config.ARGB_8888
        );
        drawContent(new Canvas(source), resources);
        Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Half the blur value becomes a radius and (radius - 0.5) / 0.57735 is the mask blur, e.g.
        // shadowBlur 10 gives (5 - 0.5) / 0.57735 ≈ 7.79; a blur of 1 or less leaves the mask
        // sharp.
        float radius = shadowBlur / 2f;
        if (radius > 0.5f) {
            shadowPaint.setMaskFilter(new BlurMaskFilter(
                    (radius - 0.5f) / 0.57735f,
                    BlurMaskFilter.Blur.NORMAL
            ));
        }
        int[] offset = new int[2];
        // extractAlpha reports in offset where the grown mask's top-left lies relative to the
        // source, and that is added to the shadow offset when drawing.
        Bitmap shadowAlpha = source.extractAlpha(shadowPaint, offset);
        layerPaint.reset();
        layerPaint.setAlpha(Math.round(alpha * 255));
        applyPorterDuffMode(layerPaint, layerBlendMode);
        canvas.saveLayer(null, layerPaint);
        Paint drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Drawing an alpha-only bitmap takes its color from the paint, which is what tints the
        // mask.
        drawPaint.setColor(shadowColor);
        canvas.drawBitmap(shadowAlpha, offset[0] + shadowDx, offset[1] + shadowDy, drawPaint);
        canvas.drawBitmap(source, 0, 0, null);
        canvas.restore();
        // Both scratch bitmaps are allocated per shadowed command and recycled once drawn.
        shadowAlpha.recycle();
        source.recycle();
    }

    /**
     * Gradients set the paint color to opaque black so the paint's own alpha does not dim the
     * shader; with no gradient or no stops, the solid fillColor is used and any shader cleared.
     */
    private void applyFill(Paint paint) {
        if (gradientType != 0 && gradientColors != null) {
            int[] colors = gradientColors;
            float[] positions = gradientPositions;
            paint.setColor(0xff000000);
            // Linear runs from point 0,1 to point 2,3 of transformValues; radial is centred at 3,4
            // with end radius 5 and start radius 2; any other type is a sweep around 1,2 starting
            // at angle 0.
            if (gradientType == 1) {
                paint.setShader(new LinearGradient(
                        transformValues[0],
                        transformValues[1],
                        transformValues[2],
                        transformValues[3],
                        colors,
                        positions,
                        Shader.TileMode.CLAMP
                ));
            } else if (gradientType == 2) {
                float startRadius = transformValues[2];
                // Kept at 0.01 or more, since RadialGradient rejects a non-positive radius.
                float endRadius = Math.max(transformValues[5], 0.01f);
                // A start radius is emulated by squeezing the stops into ratio..1, e.g. start 20
                // and end 100 give ratio 0.2, so a stop at 0.5 moves to 0.2 + 0.5 * 0.8 = 0.6; the
                // clone keeps the stored stops intact.
                if (startRadius > 0 && startRadius < endRadius) {
                    positions = positions.clone();
                    float ratio = startRadius / endRadius;
                    for (int i = 0; i < positions.length; i++) {
                        positions[i] = ratio + positions[i] * (1.0f - ratio);
                    }
                }
                paint.setShader(new RadialGradient(
                        transformValues[3],
                        transformValues[4],
                        endRadius,
                        colors,
                        positions,
                        Shader.TileMode.CLAMP
                ));
            } else {
                SweepGradient sweep = new SweepGradient(
                        transformValues[1],
                        transformValues[2],
                        colors,
                        positions
                );
                Matrix sweepMatrix = new Matrix();
                // The start angle arrives in radians and rotates the sweep about its own centre,
                // e.g. π/2 starts it at 90 degrees.
                sweepMatrix.setRotate(
                        (float) Math.toDegrees(transformValues[0]),
                        transformValues[1],
                        transformValues[2]
                );
                sweep.setLocalMatrix(sweepMatrix);
                paint.setShader(sweep);
            }
        } else {
            paint.setShader(null);
            paint.setColor(fillColor);
        }
    }

    /**
     * Cap and join values 1 and 2 choose round and square, or round and bevel; anything else gives
     * a butt cap or miter join.
     */
    private void applyStroke(Paint paint) {
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(strokeCap == 1
                ? Paint.Cap.ROUND
                : strokeCap == 2 ? Paint.Cap.SQUARE : Paint.Cap.BUTT
        );
        paint.setStrokeJoin(strokeJoin == 1
                ? Paint.Join.ROUND
                : strokeJoin == 2 ? Paint.Join.BEVEL : Paint.Join.MITER
        );
        paint.setStrokeMiter(strokeMiter);
        paint.setPathEffect(null);
        if (dashArray == null) {
            return;
        }
        // Odd-length dash lists are repeated once to make an even count, e.g. 5, 3, 1 becomes 5,
        // 3, 1, 5, 3, 1, since DashPathEffect needs on-off pairs; negatives become 0 and an
        // all-zero list disables dashing.
        int length = dashArray.length % 2 == 1 ? dashArray.length * 2 : dashArray.length;
        float[] intervals = new float[length];
        float sum = 0;
        for (int i = 0; i < length; i++) {
            intervals[i] = Math.max(0, dashArray[i % dashArray.length]);
            sum += intervals[i];
        }
        if (sum > 0) {
            paint.setPathEffect(new DashPathEffect(intervals, dashPhase));
        }
    }

    /**
     * Android Q and later use the 26-entry BlendMode table, earlier releases the 16-entry
     * PorterDuff table; mode 0 or an out-of-range value clears any blend setting, leaving
     * source-over.
     */
    private static void applyPorterDuffMode(Paint paint, int mode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            BlendModes.applyBlendMode(paint, mode);
            return;
        }
        PorterDuff.Mode porterDuffMode = null;
        if (mode > 0 && mode < PORTER_DUFF_MODES.length) {
            porterDuffMode = PORTER_DUFF_MODES[mode];
        }
        paint.setXfermode(porterDuffMode != null ? new PorterDuffXfermode(porterDuffMode) : null);
    }

    /**
     * A non-zero rule word selects even-odd filling, zero selects non-zero winding.
     */
    private static void setPathFillType(Path path, int rule) {
        path.setFillType(rule != 0 ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);
    }

    /**
     * BlendMode references live in this nested class, which is only reached after the SDK check in
     * applyPorterDuffMode.
     */
    private static abstract class BlendModes {
        private static final android.graphics.BlendMode[] blendModes = {
                android.graphics.BlendMode.SRC_OVER,
                android.graphics.BlendMode.SRC_IN,
                android.graphics.BlendMode.SRC_OUT,
                android.graphics.BlendMode.SRC_ATOP,
                android.graphics.BlendMode.DST_OVER,
                android.graphics.BlendMode.DST_IN,
                android.graphics.BlendMode.DST_OUT,
                android.graphics.BlendMode.DST_ATOP,
                android.graphics.BlendMode.PLUS,
                android.graphics.BlendMode.SRC,
                android.graphics.BlendMode.XOR,
                android.graphics.BlendMode.MULTIPLY,
                android.graphics.BlendMode.SCREEN,
                android.graphics.BlendMode.OVERLAY,
                android.graphics.BlendMode.DARKEN,
                android.graphics.BlendMode.LIGHTEN,
                android.graphics.BlendMode.COLOR_DODGE,
                android.graphics.BlendMode.COLOR_BURN,
                android.graphics.BlendMode.HARD_LIGHT,
                android.graphics.BlendMode.SOFT_LIGHT,
                android.graphics.BlendMode.DIFFERENCE,
                android.graphics.BlendMode.EXCLUSION,
                android.graphics.BlendMode.HUE,
                android.graphics.BlendMode.SATURATION,
                android.graphics.BlendMode.COLOR,
                android.graphics.BlendMode.LUMINOSITY
        };

        /**
         * Index 0 maps to null rather than SRC_OVER, clearing the paint's blend mode, which
         * composites the same as source-over.
         */
        static void applyBlendMode(Paint paint, int value) {
            android.graphics.BlendMode blendMode = null;
            if (value > 0 && value < blendModes.length) {
                blendMode = blendModes[value];
            }
            paint.setBlendMode(blendMode);
        }
    }
}
