package org.telegram.ui.QrShare;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.Encoder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

import org.telegram.messenger.FontSizes;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.QrBitmapWriter;

/**
 * Draws an animated QR code with morphing, fade-in and disintegration effects.
 * Uses a pre-rendered QR bitmap for accurate finder patterns,
 * overlaid with animated dots for fill and morph transitions.
 */
public final class QrCodeAnimator {

    // ── QR Matrix bitmap data ────────────────────────────────────────────────

    public static final class QrMatrix {
        Bitmap bitmap;
        int width;
        int spriteY; // y-offset of dot sprites in bitmap
        final Rect bounds = new Rect();

        /** Module count (grid size) */
        int moduleCount;
        /** Pixels per module in the generated bitmap */
        float cellSize;
        /** margin in pixels around the module grid */
        int margin = 16;
        /** true = dark module, indexed [row * moduleCount + col] */
        boolean[] modules;
        /** per-module random noise for organic animations */
        float[] noise;
        /** inner cells (center image cutout) */
        int innerStart, innerEnd;
        /** center image size in pixels */
        int dataLength;

        // ── Dot animation precomputed data ──
        int dotCount;
        float[] dotX, dotY;       // pixel position within bitmap
        float[] dotPhase;         // distance from center 0-1 + noise jitter
        boolean[] dotSettled;     // whether the module under this dot is dark
        int[] dotCell;            // 4 slots per dot: gridX at [0], gridY at [1]
    }

    // ── Particles ────────────────────────────────────────────────────────────

    private static final int MAX_PARTICLES = 2400;
    private final float[] particleX = new float[MAX_PARTICLES];
    private final float[] particleY = new float[MAX_PARTICLES];
    private final float[] particleVx = new float[MAX_PARTICLES];
    private final float[] particleVy = new float[MAX_PARTICLES];
    private final float[] particleSize = new float[MAX_PARTICLES];
    private final float[] particleLife = new float[MAX_PARTICLES];
    private final float[] particleAge = new float[MAX_PARTICLES];
    private final float[] particleRotation = new float[MAX_PARTICLES];
    private final float[] particleSpin = new float[MAX_PARTICLES];
    // NaN marks burst particles; any other value marks disintegration particles.
    private final float[] particleSettle = new float[MAX_PARTICLES];
    private static final byte PARTICLE_SPARKLE   = 1;
    private static final byte PARTICLE_SPARK     = 2;
    private final byte[] particleKind = new byte[MAX_PARTICLES];
    private int particleCount;

    // ── Animation state ──────────────────────────────────────────────────────

    private QrMatrix currentQr;
    private QrMatrix previousQr;
    private float progress = 1f;
    private int mode = 0;               // 0=morph, 1=disintegrate and scale in, 2=fade in

    // Area that limits and tints the particles
    private final RectF clipRect = new RectF();

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final android.graphics.Rect srcRect = new android.graphics.Rect();
    private final RectF dstRect = new RectF();
    private final Random random = new Random();
    private int color = Color.BLACK;

    private static float computeFadeAlpha(long elapsed) {
        float[] p = QrBorderPresets.parameters;
        // p[51] is the duration in ms, at least 100. p[53] is the remap point in percent. p[52] is
        // the blend weight of the Hermite curve.
        float duration = Math.max(100f, p[51]);
        float t = Math.min(1f, elapsed / duration);

        // Optional time remap: reach lowThreshold at stepPos, then continue linearly to 1
        float low = lowThreshold;
        float stepPos = p[53] / 100f;
        if (stepPos > 0.01f) {
            if (t < stepPos) {
                // Piecewise linear remap. For example, with stepPos 0.4, t = 0.2 maps to half of
                // lowThreshold, and t = 0.4 maps to exactly lowThreshold.
                t = t * low / stepPos;
            } else {
                t = low + (t - stepPos) * (1f - low) / Math.max(0.01f, 1f - stepPos);
            }
        }

        float s = 0.467f;
        float eased = sineDecay(t * s);

        // Past highThreshold, blend toward a cubic Hermite curve that ends exactly at 1
        float os = p[52];
        if (os > 0f) {
            float peakLow = highThreshold;
            if (t > peakLow) {
                float v0 = sineDecay(peakLow * s);
                // A forward difference over 0.002 gives the curve's slope at peakLow.
                float dt = 0.002f;
                float v1 = sineDecay((peakLow + dt) * s);
                float spanHigh = 1f - peakLow;
                // The slope is scaled to the Hermite span and capped at 3·(1 − v0). With end slope
                // 0, that cap keeps the curve from rising above 1 before t = 1.
                float m0 = Math.min((v1 - v0) / dt * spanHigh, (1f - v0) * 3f);
                float p2t = (t - peakLow) / spanHigh;
                float t2 = p2t * p2t;
                float t3 = t2 * p2t;
                float overshootEased = (2f * t3 - 3f * t2 + 1f) * v0
                        + (t3 - 2f * t2 + p2t) * m0
                        + (-2f * t3 + 3f * t2) * 1f;
                eased += (overshootEased - eased) * os;
            }
        }

        // Returns exactly 1 once the time is up, so the fade always ends even if the eased value
        // falls short.
        return t >= 1f ? 1f : Math.min(1f, eased);
    }

    /** Damped oscillation step response, slightly amplified and clamped to 1. */
    private static float sineDecay(float t) {
        double omega = Math.sqrt(0.18999999999999995) * 10.134169850289656;
        double x = t;
        double exp = Math.exp(-9.120752865260691 * x);
        double phase = omega * x;
        return (float) Math.min(1.0,
                (1.0 - exp * (Math.cos(phase) + 0.9 / Math.sqrt(0.18999999999999995) * Math.sin(phase))) * 1.02);
    }

    // ── Animation state ──────────────────────────────────────────────────────

    long extraDelay = 0; // ms added to the start time of a fade-in
    private float externalProgress = -1; // if >= 0, the fade-in follows the preset curve
    private long lastFrameTime;
    private long transitionStart; // start time of the current transition
    private float centerX, centerY;
    private float size, originY;

    private boolean animateIn;
    private PorterDuffColorFilter colorFilter;
    private float[] vertices;
    private float[] texCoords;
    private float[] burstVertices;
    private float[] burstTexCoords;
    private short[] indices;
    private int[] vertexColors;
    private int[] burstColors;
    private Bitmap innerBitmap, outerBitmap;
    private BitmapShader innerShader, outerShader;
    private final Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private boolean[] spawned;

    private long fadeStartTime;
    private boolean fadeRunning; // keeps the preset fade running until it completes
    // ── Constants ────────────────────────────────────────────────────────────

    private static final int SPRITE_CELL = 48;
    private static final int SPRITE_LEVELS = 8;

    /**
     * Computed once at class load, because computeFadeAlpha reads them on every frame.
     */
    private static final float lowThreshold = findLowThreshold();
    private static final float highThreshold = findHighThreshold();

    /** First t in 0..1 (step 0.001) at which the decay curve reaches 0.5; 0.5 if none. */
    private static float findLowThreshold() {
        // These scans use the same t·0.467 scaling as computeFadeAlpha, so the thresholds are in
        // its time units.
        for (int i = 0; i <= 1000; i++) {
            float t = i / 1000f;
            if (sineDecay(t * 0.467f) >= 0.5f) {
                return t;
            }
        }
        return 0.5f;
    }

    /** First t in 0..1 (step 0.001) at which the decay curve reaches 0.8; 0.8 if none. */
    private static float findHighThreshold() {
        for (int i = 0; i <= 1000; i++) {
            float t = i / 1000f;
            if (sineDecay(t * 0.467f) >= 0.8f) {
                return t;
            }
        }
        return 0.8f;
    }

    // ── Hardware capability check ────────────────────────────────────────────

    /** True when render node layers are supported and the device is in the top
     *  performance class; otherwise a hardware-accelerated fade-in is skipped. */
    static boolean isReducedMotion() {
        return RenderCompat.supportsRenderNodeLayers() && FontSizes.getDevicePerformanceClass() == 2;
    }

    // ── Public API ───────────────────────────────────────────────────────────

    /** Level M QR with default settings and no center drawable. */
    static QrMatrix createQrMatrix(String data, int size) {
        return renderQr(data, size, ErrorCorrectionLevel.M, 0.75f, null);
    }

    /**
     * Renders the QR bitmap and samples its module grid. Returns null on failure.
     */
    public static QrMatrix renderQr(String data, int size, ErrorCorrectionLevel errorCorrectionLevel,
                                             float logoSize, Drawable logoDrawable) {
        try {
            HashMap<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrectionLevel);
            hints.put(EncodeHintType.MARGIN, 0);

            QrBitmapWriter qrEncoder = new QrBitmapWriter();
            if (logoDrawable != null) {
                qrEncoder.setCenterDrawable(logoDrawable);
            }

            QrMatrix m = new QrMatrix();
            Bitmap rendered = qrEncoder.encode(data, size, size, hints, null, logoSize, 0, Color.WHITE);
            m.width = rendered.getWidth();

            // The module count comes from encoding the same data with the same level and hints, so
            // the sampled grid lines up with the rendered bitmap.
            m.moduleCount = Encoder.encode(data, errorCorrectionLevel, hints).getMatrix().getWidth();
            // Example: a width of 500 px with a margin of 16 leaves 468 px; for 25 modules each
            // cell is 18.72 px.
            m.cellSize = (m.width - m.margin * 2f) / m.moduleCount;
            m.modules = new boolean[m.moduleCount * m.moduleCount];
            m.noise = new float[m.moduleCount * m.moduleCount];

            // Seeded by the data's hash, so the same content always gets the same noise and the
            // same animation pattern.
            Random noiseRandom = new Random(data.hashCode());
            for (int y = 0; y < m.moduleCount; y++) {
                for (int x = 0; x < m.moduleCount; x++) {
                    int px = (int)(m.margin + (x + 0.5f) * m.cellSize);
                    int py = (int)(m.margin + (y + 0.5f) * m.cellSize);
                    boolean dark = false;
                    for (int dx = -1; dx <= 1 && !dark; dx++) {
                        // Three samples across the cell, at −0.3, 0 and +0.3 of its width, clamped
                        // to the bitmap. The module is dark if any sample has alpha above 40.
                        int sx = Math.max(0, Math.min(m.width - 1, px + (int)(dx * m.cellSize * 0.3f)));
                        dark = android.graphics.Color.alpha(rendered.getPixel(sx, py)) > 40;
                    }
                    m.modules[y * m.moduleCount + x] = dark;
                    m.noise[y * m.moduleCount + x] = noiseRandom.nextFloat();
                }
            }

            Bitmap sprites = createRoundRectBitmap();
            // The sprite strip sits 2 px below the QR in the same bitmap, so one shader covers
            // both cells and sprites.
            m.spriteY = m.width + 2;
            int bw = Math.max(m.width, sprites.getWidth());
            int bh = m.spriteY + sprites.getHeight();
            m.bitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(m.bitmap);
            c.drawBitmap(rendered, 0, 0, null);
            c.drawBitmap(sprites, 0, m.spriteY, null);
            // After the copy, m.bitmap holds everything the animator draws from, so the
            // intermediate bitmap is released.
            rendered.recycle();

            m.bitmap.prepareToDraw();
            // bounds covers only the QR square and leaves out the sprite strip below it.
            m.bounds.set(0, 0, m.width, m.width);

            m.dataLength = qrEncoder.getCenterImageSize();
            // Find inner cutout area (center image drawing area)
            int inner = Math.round(qrEncoder.getCenterImageSize() / m.cellSize) + 2; // +2 for padding
            m.innerStart = (m.moduleCount - inner) / 2;
            m.innerEnd = m.innerStart + inner;
            return m;
        } catch (Exception e) { return null; }
    }

    /** Center image size relative to the QR bitmap width (0 when there is no QR). */
    public static float getFillRatio(QrMatrix qr) {
        if (qr == null) return 0f;
        return (float) qr.dataLength / qr.width;
    }

    /** Blends two sRGB colors in Oklab space. Inputs and output are all in sRGB;
     *  alpha is interpolated linearly. */
    static int blendColors(int from, int to, float t) {
        // Endpoints are returned unchanged, so t = 0 and t = 1 give the exact input colors with no
        // round-trip error.
        if (t <= 0f) return from;
        if (t >= 1f) return to;
        float fr = srgbToLinear(Color.red(from) / 255f);
        float fg = srgbToLinear(Color.green(from) / 255f);
        float fb = srgbToLinear(Color.blue(from) / 255f);
        float tr = srgbToLinear(Color.red(to) / 255f);
        float tg = srgbToLinear(Color.green(to) / 255f);
        float tb = srgbToLinear(Color.blue(to) / 255f);

        // linear sRGB → Oklab
        float fl = 0.4122214708f * fr + 0.5363325363f * fg + 0.0514459929f * fb;
        float fm = 0.2119034982f * fr + 0.6806995451f * fg + 0.1073969566f * fb;
        float fs = 0.0883024619f * fr + 0.2817188376f * fg + 0.6299787005f * fb;
        fl = (float) Math.cbrt(fl); fm = (float) Math.cbrt(fm); fs = (float) Math.cbrt(fs);

        float tl = 0.4122214708f * tr + 0.5363325363f * tg + 0.0514459929f * tb;
        float tm = 0.2119034982f * tr + 0.6806995451f * tg + 0.1073969566f * tb;
        float ts = 0.0883024619f * tr + 0.2817188376f * tg + 0.6299787005f * tb;
        tl = (float) Math.cbrt(tl); tm = (float) Math.cbrt(tm); ts = (float) Math.cbrt(ts);

        float ll = fl + (tl - fl) * t;
        float am = fm + (tm - fm) * t;
        float bs = fs + (ts - fs) * t;

        // Oklab → linear sRGB
        float l3 = ll * ll * ll, m3 = am * am * am, s3 = bs * bs * bs;
        float rl =  4.0767416621f * l3 - 3.3077115913f * m3 + 0.2309699292f * s3;
        float gl = -1.2684380046f * l3 + 2.6097574011f * m3 - 0.3413193965f * s3;
        float bl = -0.0041960863f * l3 - 0.7034186147f * m3 + 1.7076147010f * s3;

        // Alpha is blended linearly and is not part of the Oklab step.
        int a = (int) (Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * t);
        int r = toColorChannel(linearToSrgb(rl));
        int g = toColorChannel(linearToSrgb(gl));
        int b = toColorChannel(linearToSrgb(bl));
        return Color.argb(a, r, g, b);
    }

    /** sRGB gamma-encoded [0,1] component → linear light. */
    private static float srgbToLinear(float c) {
        return c <= 0.04045f ? c / 12.92f : (float) Math.pow((c + 0.055f) / 1.055f, 2.4f);
    }

    /** Linear light → sRGB gamma-encoded [0,1] component. */
    private static float linearToSrgb(float c) {
        return c <= 0.0031308f ? c * 12.92f : 1.055f * (float) Math.pow(c, 1f / 2.4f) - 0.055f;
    }

    /** Linear light [0,1] → byte [0,255], clamped. */
    private static int toColorChannel(float c) {
        return Math.max(0, Math.min(255, Math.round(c * 255f)));
    }

    /** Ease-out that overshoots to 1.08 at 0.6 and settles back to 1. */
    private static float easeOutOvershoot(float x) {
        if (x <= 0f) return 0f;
        if (x >= 1f) return 1f;
        final float splitPoint = 0.60f;
        final float target = 1.08f;
        if (x < splitPoint) {
            float t = x / splitPoint;
            return target * (1f - (1f - t) * (1f - t) * (1f - t));
        }
        float t = (x - splitPoint) / 0.4f;
        float ease = t * t * (3f - 2f * t);
        return target - 0.08f * ease;
    }

    /** Scale curve for the scale-in: rises from 0.92 to 1.04 at 0.45,
     *  then settles smoothly to 1. */
    private static float easeOutSoft(float x) {
        if (x >= 1f) return 1f;
        if (x < 0.45f) {
            float inv = 1f - x / 0.45f;
            return (1f - inv * inv) * 0.12f + 0.92f;
        }
        float t = (x - 0.45f) / 0.55f;
        return 1.04f - 0.04f * t * t * (3f - t * 2f);
    }

    /**
     * Builds the dot animation data from the bitmap module grid: one dot per
     * module outside the center cutout, with a phase from its distance to the
     * center plus noise.
     */
    private static void buildDots(QrMatrix qr) {
        // Built lazily once per matrix and reused by later transitions.
        if (qr.dotX != null) return; // already built

        // Count modules, excluding the cut-out area behind the center image.
        int count = 0;
        for (int y = 0; y < qr.moduleCount; y++)
            for (int x = 0; x < qr.moduleCount; x++) {
                boolean inInner = x >= qr.innerStart && x < qr.innerEnd
                        && y >= qr.innerStart && y < qr.innerEnd;
                if (!inInner) count++;
            }
        qr.dotCount = count;
        qr.dotX = new float[count];
        qr.dotY = new float[count];
        qr.dotPhase = new float[count];
        qr.dotSettled = new boolean[count];
        qr.dotCell = new int[count * 4];

        float cx = (qr.moduleCount - 1) / 2f, cy = (qr.moduleCount - 1) / 2f;
        // maxDist is the center-to-corner distance, so dist falls in 0..1.
        float maxDist = cx * 1.4142f;

        int idx = 0;
        for (int y = 0; y < qr.moduleCount; y++)
            for (int x = 0; x < qr.moduleCount; x++) {
                boolean inInner = x >= qr.innerStart && x < qr.innerEnd
                        && y >= qr.innerStart && y < qr.innerEnd;
                if (inInner) continue;

                int mi = y * qr.moduleCount + x;
                float dist = (float) Math.hypot(x - cx, y - cy) / maxDist;
                // A second value in 0..1 is derived from the same per-module noise, separate from
                // the sweep noise used by the morph.
                float noise = fraction(qr.noise[mi] * 3.17f);
                boolean inFinder = isFinderArea(qr, x, y);

                qr.dotX[idx] = qr.margin + (x + 0.5f) * qr.cellSize;
                qr.dotY[idx] = qr.margin + (y + 0.5f) * qr.cellSize;
                // Finder modules get a shorter phase and no noise, so the three finders form early
                // and evenly.
                qr.dotPhase[idx] = inFinder ? dist * 0.5f * 0.85f
                                                       : dist * 0.5f + noise * 0.06f;
                qr.dotSettled[idx] = qr.modules[mi];
                // dotCell uses a stride of 4; only slots 0 and 1 are written.
                qr.dotCell[idx * 4] = x;
                qr.dotCell[idx * 4 + 1] = y;
                idx++;
            }
    }

    /** Writes one textured quad (positions, texture coordinates and vertex colors) at index idx. */
    private static void addQuad(float[] v, float[] t, int[] c, int idx, float x0, float y0, float x1, float y1,
                                float tx0, float ty0, float tx1, float ty1, int color) {
        // Each quad takes 8 floats (4 corners × x,y) in the position and texture arrays and 4 ints
        // in the color array.
        int vi = idx * 8;
        v[vi + 0] = x0; v[vi + 1] = y0;
        v[vi + 2] = x1; v[vi + 3] = y0;
        v[vi + 4] = x1; v[vi + 5] = y1;
        v[vi + 6] = x0; v[vi + 7] = y1;
        t[vi + 0] = tx0; t[vi + 1] = ty0;
        t[vi + 2] = tx1; t[vi + 3] = ty0;
        t[vi + 4] = tx1; t[vi + 5] = ty1;
        t[vi + 6] = tx0; t[vi + 7] = ty1;
        int vci = idx * 4;
        c[vci + 0] = color; c[vci + 1] = color;
        c[vci + 2] = color; c[vci + 3] = color;
    }

    /**
     * Alpha is stripped so callers can OR in their own alpha byte at bits 24..31.
     */
    private int colorRgb() { return color & 0xffffff; }

    /** Spawns a few particles at an erased module, flying away from the
     *  QR center with an upward lift. Some are small glowing sparks,
     *  some blink white. */
    private void spawnBurst(float x, float y, float settlePx) {
        float ox = x - centerX, oy = y - centerY;
        float dist = (float) Math.hypot(ox, oy);
        // The minimum of 1 px avoids dividing by zero for a module at the exact center.
        if (dist < 1f) dist = 1f;
        float nx = ox / dist, ny = oy / dist; // direction away from the center
        float r = random.nextFloat();
        // Burst size: 12% of bursts get 2 particles, 58% get 3 and 30% get 5.
        int count = r < 0.12f ? 2 : (r < 0.7f ? 3 : 5);
        for (int i = 0; i < count; i++) {
            int idx = nextParticleIndex();
            if (idx < 0) break;
            float clusterRoll = random.nextFloat();
            // The first particle of a burst is never a spark, so each burst has at least one
            // module-sized piece.
            boolean cluster = i > 0 && clusterRoll < 0.3f;
            boolean sparkle = !cluster && random.nextFloat() < 0.14f;
            particleKind[idx] = cluster ? PARTICLE_SPARK : sparkle ? PARTICLE_SPARKLE : 0;
            particleX[idx] = x + (random.nextFloat() - 0.5f) * settlePx * 0.5f;
            particleY[idx] = y + (random.nextFloat() - 0.5f) * settlePx * 0.5f;
            if (cluster) {
                // Small glowing sparks
                particleSize[idx] = AndroidUtilities.dpf(0.9f + random.nextFloat() * 0.9f);
            } else if (i == 0 && r < 0.12f) {
                particleSize[idx] = (1.25f + random.nextFloat() * 0.45f) * settlePx; // occasional lump
            } else {
                particleSize[idx] = (0.3f + random.nextFloat() * 0.55f) * settlePx;
            }
            float speed = AndroidUtilities.dp(110f) + random.nextFloat() * AndroidUtilities.dp(150f);
            float spread = 0.45f + random.nextFloat() * 0.35f; // 0.45..0.80 along the direction
            particleVx[idx] = nx * speed * spread + (random.nextFloat() - 0.5f) * AndroidUtilities.dp(90f);
            // The vertical speed not spent along the outward direction is turned into upward lift,
            // plus a fixed 30 dp.
            particleVy[idx] = ny * speed * spread
                    - speed * (1f - spread) - AndroidUtilities.dp(30f); // extra lift
            particleLife[idx] = 0.30f + random.nextFloat() * 0.20f;
            particleAge[idx] = 0;
            particleRotation[idx] = random.nextFloat() * 90f;
            particleSpin[idx] = (random.nextFloat() - 0.5f) * 720f;
            // NaN marks a burst particle for the updater
            particleSettle[idx] = Float.NaN;
        }
    }

    private static Bitmap sharedRoundRects;

    private static synchronized Bitmap createRoundRectBitmap() {
        // Shared by every matrix and only copied from, so it is created once under the class lock.
        if (sharedRoundRects != null) return sharedRoundRects;
        int w = SPRITE_CELL * SPRITE_LEVELS;
        int h = SPRITE_CELL;
        // Sprite strip of white cells going from a circle (level 0) to a
        // rounded square (last level); tinted through the paint's shader colors.
        sharedRoundRects = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(sharedRoundRects);
        Paint rp = new Paint(Paint.ANTI_ALIAS_FLAG);
        rp.setColor(Color.WHITE);
        RectF rr = new RectF();
        for (int i = 0; i < SPRITE_LEVELS; i++) {
            // The corner radius shrinks from 22.5 to 6.75 px. On the 45 px inner square, level 0
            // is a full circle.
            float brightness = 1f - i * 0.7f / (SPRITE_LEVELS - 1);
            rr.set(i * SPRITE_CELL + 1.5f, 1.5f, (i + 1) * SPRITE_CELL - 1.5f, SPRITE_CELL - 1.5f);
            float radius = brightness * 22.5f;
            c.drawRoundRect(rr, radius, radius, rp);
        }
        return sharedRoundRects;
    }

    /** Is this module part of the QR finder patterns (top-left/top-right/bottom-left)? */
    private static boolean isFinderArea(QrMatrix qr, int x, int y) {
        // Each finder pattern is a 7×7 block at the top-left, top-right or bottom-left corner.
        return (x < 7 && y < 7) ||
                (x >= qr.moduleCount - 7 && y < 7) ||
                (x < 7 && y >= qr.moduleCount - 7);
    }

    /**
     * True while a transition is still running (progress < 1) or particles
     * are still alive.
     */
    public boolean isAnimating() {
        return progress < 1f || particleCount > 0;
    }

    /** Center image size scaled to a box of the given size. */
    float getScaledInk(float boxPx) {
        return currentQr == null ? 0f : ((float) currentQr.dataLength * boxPx / currentQr.width);
    }

    /** Replaces the current QR without touching the transition state. */
    void setQr(QrMatrix next) {
        currentQr = next;
    }

    void setQrImmediate(QrMatrix qr) {
        currentQr = qr;
        previousQr = null;
        progress = 1f;
    }

    /** A value >= 0 makes the fade-in follow the preset curve instead of a linear timer. */
    public void setExternalProgress(float progress) {
        externalProgress = progress;
    }

    /** Area used by the particles: burst particles slow down and fade above it,
     *  and particles outside it are tinted toward white. */
    void setClipRect(float left, float top, float right, float bottom) {
        clipRect.set(left, top, right, bottom);
    }

    public void setTint(int color) {
        // The first call always builds a filter; after that it is rebuilt only when the color
        // changes.
        if (this.color != color || colorFilter == null) {
            this.color = color;
            colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /** Starts a morph transition toward a new QR. */
    void animateTo(QrMatrix newQr) {
        startTransition(newQr, 0);
    }

    void startTransition(QrMatrix newQr, int mode) {
        // The first QR is shown immediately, since there is nothing to morph from.
        if (currentQr == null) {
            setQrImmediate(newQr);
            return;
        }
        // Without render node layers the morph falls back to disintegration
        if (mode == 0 && !RenderCompat.supportsRenderNodeLayers()) {
            mode = 1;
        }
        // Keep the old source while the previous transition is still running.
        previousQr = progress < 1f && previousQr != null ? previousQr : currentQr;
        currentQr = newQr;
        progress = 0f;
        this.mode = mode;
        transitionStart = System.currentTimeMillis();
        // Reuse the spawned array when it is large enough and only clear it; otherwise allocate it
        // for the outgoing grid.
        if (spawned != null && spawned.length < previousQr.moduleCount * previousQr.moduleCount) {
            spawned = new boolean[previousQr.moduleCount * previousQr.moduleCount];
        } else if (spawned == null) {
            spawned = new boolean[previousQr.moduleCount * previousQr.moduleCount];
        } else {
            Arrays.fill(spawned, false);
        }
        animateIn = this.mode == 1;
    }

    public void showQrImmediate(QrMatrix qr) {
        currentQr = qr;
        previousQr = null;
        mode = 2;
        progress = 0;
        // A zero start time makes the next draw start the fade-in, including extraDelay.
        transitionStart = 0;
        fadeStartTime = 0;
        fadeRunning = false;
    }

    long getElapsedSinceStart() {
        // Long.MAX_VALUE means there is no fade-in or it began over 1500 ms ago. -1 means it has
        // not started yet.
        if (mode != 2) return Long.MAX_VALUE;
        if (transitionStart == 0) return -1;
        long elapsed = System.currentTimeMillis() - transitionStart;
        return elapsed > 1500 ? Long.MAX_VALUE : elapsed;
    }

    float getProgress() {
        // Clamped because progress is negative while extraDelay is still pending.
        return mode == 2 ? Math.max(0, progress) : 1f;
    }

    public void draw(Canvas canvas, float bx, float by, float bSize) {
        long now = System.currentTimeMillis();
        // dt is capped at 50 ms so a stalled frame cannot throw particles far. The first frame
        // assumes 16 ms. The frame time is updated even when there is no QR.
        float dt = lastFrameTime == 0 ? 16f / 1000f : Math.min(0.05f, (now - lastFrameTime) / 1000f);
        lastFrameTime = now;
        if (currentQr == null) return;
        // Without full animation support, skip the fade-in
        if (mode == 2 && progress < 1f) {
            Canvas hw = canvas;
            // When the canvas is hardware-accelerated and isReducedMotion() is false, the fade-in
            // is finished at once and the full QR is drawn.
            if (hw.isHardwareAccelerated() && !isReducedMotion()) {
                if (transitionStart == 0) transitionStart =now;
                progress = 1f;
                fadeRunning = false;
            }
        }
        long duration = mode == 2 ? 380 : 450;
        // The timer starts on the first draw rather than when the transition is requested. A
        // fade-in is shifted by extraDelay, and until that delay passes progress is negative.
        if (progress < 1f && transitionStart == 0) {
            transitionStart = now + (mode == 2 ? extraDelay : 0);
        }
        // The preset fade curve applies only when mode is 2 (fade-in)
        if (mode == 2 && (externalProgress >= 0 || fadeRunning)) {
            if (fadeStartTime == 0) fadeStartTime = now;
            fadeRunning = true;
            progress = Math.max(progress, computeFadeAlpha(now - fadeStartTime));
            if (progress >= 1f) fadeRunning = false;
        } else if (progress < 1f) {
            progress = Math.min(1f, (float) (now - transitionStart) / duration);
        }
        bitmapPaint.setColorFilter(colorFilter);
        centerX = bx + bSize / 2f;
        centerY = by + bSize / 2f;
        this.size = bSize;
        this.originY = by;
        if (mode == 2 && progress < 1f) drawQrFrame(canvas, currentQr, bx, by, bSize, progress);
        else if (mode == 1 && previousQr != null && progress < 1f) {
            // animateIn is consumed on the first mode-1 frame, so the old QR turns into particles
            // only once.
            if (animateIn) { animateIn = false; spawnParticles(previousQr, bx, by, bSize); }
            // The scale-in runs on progress / 0.92. easeOutSoft returns 1 for x ≥ 1, so the scale
            // is already settled for the last 8% of the transition.
            float q = Math.max(0, progress / 0.92f);
            if (q > 0) {
                float s = easeOutSoft(q);
                canvas.save();
                canvas.scale(s, s, centerX, centerY);
                drawQrFrame(canvas, currentQr, bx, by, bSize, q);
                canvas.restore();
            }
        } else if (progress >= 1f || previousQr == null) {
            drawQrBitmap(canvas, currentQr, bx, by, bSize, Float.NaN, true);
        } else drawTransition(canvas, bx, by, bSize);
        updateParticles(canvas, dt);
    }

    boolean isFadingIn() {
        return mode == 2 && progress < 1f;
    }

    /** Turns the dark modules of the outgoing QR into particles that fly upward,
     *  rows nearer the top starting later. */
    private void spawnParticles(QrMatrix qr, float bx, float by, float bSize) {
        float s = bSize / qr.width;
        for (int y = 0; y < qr.moduleCount; y++) {
            for (int x = 0; x < qr.moduleCount; x++) {
                if (!qr.modules[y * qr.moduleCount + x]) continue;
                if (x >= qr.innerStart && x < qr.innerEnd && y >= qr.innerStart && y < qr.innerEnd) continue;
                // About 40% of dark modules are skipped, which keeps the burst within the particle
                // pool.
                if (random.nextFloat() < 0.4f) continue;
                int idx = nextParticleIndex();
                // Stop as soon as the pool is full; the rest of the modules simply get no
                // particle.
                if (idx < 0) return;
                float px = bx + (qr.margin + (x + 0.5f) * qr.cellSize) * s;
                float py = by + (qr.margin + (y + 0.5f) * qr.cellSize) * s;
                float ox = px - centerX;
                // The outward push grows with horizontal distance from the center, up to 18% of
                // the speed at the box edge.
                float dist = Math.max(1f, Math.abs(ox));
                float speed = AndroidUtilities.dp(1000f) + random.nextFloat() * AndroidUtilities.dp(900f);
                float angle = (float) Math.toRadians((random.nextFloat() - 0.5f) * 36f);
                particleKind[idx] = random.nextFloat() < 0.12f ? PARTICLE_SPARKLE : 0;
                particleX[idx] = px;
                particleY[idx] = py;
                particleSize[idx] = qr.cellSize * s * (random.nextFloat() * 0.6f + 0.7f);
                particleVx[idx] = (float) Math.sin(angle) * speed
                        + Math.signum(ox) * Math.min(1f, dist / (bSize * 0.5f)) * speed * 0.18f;
                particleVy[idx] = -(float) Math.cos(angle) * speed;
                particleLife[idx] = random.nextFloat() * 0.06f + 0.24f;
                // Negative age delays the start, in groups of four rows
                particleAge[idx] = -((qr.moduleCount - 1 - y) / 4) * 0.018f;
                particleRotation[idx] = random.nextFloat() * 90f;
                particleSpin[idx] = (random.nextFloat() - 0.5f) * 720f;
                // Any non-NaN value marks a disintegration particle.
                particleSettle[idx] = 1f;
            }
        }
    }

    // ── Draw: Transition (incremental dot morph) ────────────────────────────

    private void drawTransition(Canvas canvas, float bx, float by, float bSize) {
        QrMatrix from = previousQr;
        QrMatrix to = currentQr;

        buildDots(from);
        buildDots(to);
        ensureBuffers(Math.max(from.dotCount, to.dotCount));

        // Shaders are rebuilt only when the source bitmap changes.
        if (innerBitmap != from.bitmap) {
            innerShader = new BitmapShader(from.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            innerPaint.setShader(innerShader);
            innerBitmap = from.bitmap;
        }
        if (outerBitmap != to.bitmap) {
            outerShader = new BitmapShader(to.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            outerPaint.setShader(outerShader);
            outerBitmap = to.bitmap;
        }

        float eraseRadius = computeRadius(from, progress);
        float fillRadius = computeRadius(to, progress);
        float inScale = bSize / from.width;
        float outScale = bSize / to.width;

        // Both fronts sweep upward from the bottom row; noise staggers each module.
        final float fadeSpan = 2.2f, overshoot = 1.6f;

        int vInner = 0;
        for (int i = 0; i < from.dotCount; i++) {
            if (!from.dotSettled[i]) continue;
            int gx = from.dotCell[i * 4];
            int gy = from.dotCell[i * 4 + 1];
            int mi = gy * from.moduleCount + gx;
            // The front reaches a module by its row counted from the bottom, plus up to 3.2 rows
            // of noise. For 25 modules, the bottom row falls in 0..3.2 and the top row in
            // 24..27.2.
            float sweepAt = (from.moduleCount - 1 - gy) + from.noise[mi] * 3.2f;
            if (eraseRadius > sweepAt) {
                // spawned is indexed like from.modules, so each erased module bursts exactly once
                // per transition. That is why startTransition sizes it to previousQr and clears
                // it.
                if (!spawned[mi]) {
                    spawned[mi] = true;
                    float px = from.margin + (gx + 0.5f) * from.cellSize;
                    float py = from.margin + (gy + 0.5f) * from.cellSize;
                    spawnBurst(bx + px * inScale, by + py * inScale,
                            from.cellSize * inScale);
                }
                continue;
            }
            // Modules close to the erase front wobble sideways, lift and fade slightly
            float dwell = 1f - Math.min(1f, (sweepAt - eraseRadius) / fadeSpan);
            float waveX = 0f, waveY = 0f;
            if (dwell > 0f) {
                float p = (gx * 13 + gy * 7) + progress * 60f;
                waveX = (float) Math.sin(p) * AndroidUtilities.dpf(1.4f) * dwell;
                waveY = -dwell * AndroidUtilities.dpf(1.5f);
            }
            float lx0 = from.margin + gx * from.cellSize;
            float ly0 = from.margin + gy * from.cellSize;
            float lx1 = lx0 + from.cellSize;
            float ly1 = ly0 + from.cellSize;
            addQuad(vertices, texCoords, vertexColors, vInner,
                    bx + lx0 * inScale + waveX, by + ly0 * inScale + waveY,
                    bx + lx1 * inScale + waveX, by + ly1 * inScale + waveY,
                    lx0, ly0, lx1, ly1,
                    ((int)(255 * (1f - dwell * 0.25f))) << 24 | colorRgb());
            vInner++;
        }

        // Incoming modules grow in behind the fill front.
        int vOuter = 0;
        boolean allSettled = true;
        for (int i = 0; i < to.dotCount; i++) {
            if (!to.dotSettled[i]) continue;
            int gx = to.dotCell[i * 4];
            int gy = to.dotCell[i * 4 + 1];
            // The extra 1.6 rows keep each incoming module behind the erase front at the same row.
            float shapeRadius = (to.moduleCount - 1 - gy)
                    + to.noise[gy * to.moduleCount + gx] * 3.2f
                    + overshoot;
            if (fillRadius <= shapeRadius) { // not reached yet
                allSettled = false;
                continue;
            }

            // s goes from 0 to 1 while the fill front moves 2.4 rows past the module.
            float s = Math.min(1f, (fillRadius - shapeRadius) / 2.4f);
            float lx0 = to.margin + gx * to.cellSize;
            float ly0 = to.margin + gy * to.cellSize;
            float lx1 = lx0 + to.cellSize, ly1 = ly0 + to.cellSize;
            // Scale grows from 0.35 with a slight overshoot
            float spring = easeOutCubic(s);
            float scale = 0.35f + 0.65f * spring;
            // Snap to the exact cell once grown, or once past 0.4 and within 1% of full size. The
            // quad then matches the bitmap cell with no leftover scaling.
            if (s >= 1f || s > 0.4f && Math.abs(scale - 1f) < 0.01f) {
                addQuad(burstVertices, burstTexCoords, burstColors, vOuter,
                        bx + lx0 * outScale, by + ly0 * outScale,
                        bx + lx1 * outScale, by + ly1 * outScale,
                        lx0, ly0, lx1, ly1,
                        0xff000000 | colorRgb());
                vOuter++;
                continue; // fully settled
            }
            float cx = (lx0 + lx1) * 0.5f * outScale + bx;
            float cy = (ly0 + ly1) * 0.5f * outScale + by;
            float half = (to.cellSize * 0.5f) * outScale * scale;
            addQuad(burstVertices, burstTexCoords, burstColors, vOuter,
                    cx - half, cy - half, cx + half, cy + half,
                    lx0, ly0, lx1, ly1,
                    (((int)(Math.min(1f, s * 2.5f) * 255f)) << 24) | colorRgb());
            vOuter++;
            allSettled = false;
        }

        // Fully settled: nothing left of the old QR and every new module grown —
        // show the exact QR bitmap and end the transition.
        if (vInner == 0 && allSettled) {
            progress = 1f;
            dstRect.set(bx, by, bx + bSize, by + bSize);
            canvas.drawBitmap(to.bitmap, to.bounds, dstRect, bitmapPaint);
            return;
        }
 
        if (vInner > 0) {
            canvas.drawVertices(Canvas.VertexMode.TRIANGLES, vInner * 8, vertices, 0,
                    texCoords, 0, vertexColors, 0,
                    indices, 0, vInner * 6, innerPaint);
        }

        if (vOuter > 0) {
            canvas.drawVertices(Canvas.VertexMode.TRIANGLES, vOuter * 8, burstVertices, 0,
                    burstTexCoords, 0, burstColors, 0,
                    indices, 0, vOuter * 6, outerPaint);
        }

        // Center image area of the new QR is drawn directly from its bitmap
        int ds = to.innerStart, de = to.innerEnd;
        canvas.save();
        canvas.clipRect(
            bx + (to.margin + ds * to.cellSize) * outScale,
            by + (to.margin + ds * to.cellSize) * outScale,
            bx + (to.margin + de * to.cellSize) * outScale,
            by + (to.margin + de * to.cellSize) * outScale);

        dstRect.set(bx, by, bx + bSize, by + bSize);
        canvas.drawBitmap(to.bitmap, to.bounds, dstRect, bitmapPaint);
        canvas.restore();
    }

    // ── Draw: Dots animation ──────────────────────────────────────────────────
    // Dots spread from the center to the edges; dark modules turn into full
    // cells at the end, light modules shrink away.

    private void drawDotsTransition(Canvas canvas, QrMatrix qr,
                                    float bx, float by, float bSize, float p) {
        buildDots(qr);
        // vDot can hold one cell per dot plus the cutout cells, and vPart one sprite per dot. The
        // sprites are later appended after the cells in the burst buffers, so the combined count
        // must fit.
        ensureBuffers(qr.dotCount * 2 + qr.moduleCount * qr.moduleCount);
        if (outerBitmap != qr.bitmap) {
            outerShader = new BitmapShader(qr.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            outerPaint.setShader(outerShader);
            outerBitmap = qr.bitmap;
        }

        float s = bSize / qr.width;
        // Global opacity ramp over the first 10% of the animation
        float clear = Math.min(1f, Math.max(0f, p) / 0.10f);
        float dotR = qr.cellSize * 0.5f;

        int vDot = 0, vPart = 0;
        boolean allDone = true;

        for (int i = 0; i < qr.dotCount; i++) {
            // dotPhase stays below about 0.56 (0.5 for the corner distance plus 0.06 of noise). At
            // p = 1, (1 - 0.56) / 0.434 ≈ 1.01, so every dot completes.
            float localP = easeInOutCubic((p - qr.dotPhase[i]) / 0.434f);
            float px = qr.dotX[i] * s + bx;
            float py = qr.dotY[i] * s + by;

            if (qr.dotSettled[i]) {
                // ── Dark module: growing sprite that turns into a full cell ──
                float origin = localP > 0.75f ? (localP - 0.75f) * 4f : 0f;
                if (origin < 1f) {
                    allDone = false;
                    float region = dotR * s * (0.2f + 0.8f * localP);
                    // Rounds localP to a sprite column 0..7. Growing dots go from the round sprite
                    // toward the squarer one.
                    int level = Math.min(SPRITE_LEVELS - 1, (int) (localP * (SPRITE_LEVELS - 1) + 0.5f));
                    float alpha = (1f - origin) * clear;
                    if (alpha > 0.004f) {
                        int color = ((int)(alpha * 255)) << 24 | colorRgb();
                        addQuad(vertices, texCoords, vertexColors, vPart,
                                px - region, py - region,
                                px + region, py + region,
                                level * SPRITE_CELL, qr.spriteY,
                                level * SPRITE_CELL + SPRITE_CELL, qr.spriteY + SPRITE_CELL,
                                color);
                        vPart++;
                    }
                }
                // ── Full cell taken from the QR bitmap ──
                if (origin > 0f) {
                    int dotIndex = i * 4;
                    float lx0 = qr.margin + qr.dotCell[dotIndex] * qr.cellSize;
                    float ly0 = qr.margin + qr.dotCell[dotIndex + 1] * qr.cellSize;
                    float lx1 = lx0 + qr.cellSize, ly1 = ly0 + qr.cellSize;
                    addQuad(burstVertices, burstTexCoords, burstColors, vDot,
                            lx0 * s + bx, ly0 * s + by,
                            lx1 * s + bx, ly1 * s + by,
                            lx0, ly0, lx1, ly1,
                            ((int)(0xff * clear)) << 24 | colorRgb());
                    vDot++;
                }
            } else {
                // ── Light module: small dot that shrinks and fades out ──
                float bf = localP;
                if (bf < 1f) allDone = false;

                float dotScale = (1f - bf) * 0.2f;
                float alpha = 0.9f * clear * (bf < 0.7f ? 1f : 1f - (bf - 0.7f) / 0.3f);
                if (dotScale > 0.01f && alpha > 0.004f) {
                    float rDraw = dotR * s * dotScale;
                    int c = ((int)(alpha * 255)) << 24 | colorRgb();
                    addQuad(vertices, texCoords, vertexColors, vPart,
                            px - rDraw, py - rDraw,
                            px + rDraw, py + rDraw,
                            0, qr.spriteY,
                            SPRITE_CELL, qr.spriteY + SPRITE_CELL,
                            c);
                    vPart++;
                }
            }
        }

        // ── Dark cells inside the center cutout fade in ──
        float fp = easeOutCubicClamped((p - 0.05f) / 0.45f);
        if (fp > 0f) {
            int cring = (int)(clear * 255f * fp);
            for (int yRow = qr.innerStart; yRow < qr.innerEnd; yRow++) {
                for (int xCol = qr.innerStart; xCol < qr.innerEnd; xCol++) {
                    if (!qr.modules[yRow * qr.moduleCount + xCol]) continue;
                    float lx0 = qr.margin + xCol * qr.cellSize;
                    float ly0 = qr.margin + yRow * qr.cellSize;
                    float lx1 = lx0 + qr.cellSize, ly1 = ly0 + qr.cellSize;
                    addQuad(burstVertices, burstTexCoords, burstColors, vDot,
                            lx0 * s + bx, ly0 * s + by,
                            lx1 * s + bx, ly1 * s + by,
                            lx0, ly0, lx1, ly1, (cring << 24) | colorRgb());
                    vDot++;
                }
            }
        }

        // Fully settled: draw the exact QR bitmap instead of the quads.
        if (allDone && clear >= 1f) {
            dstRect.set(bx, by, bx + bSize, by + bSize);
            canvas.drawBitmap(qr.bitmap, qr.bounds, dstRect, bitmapPaint);
            return;
        }

        // Sprites go after the cells in the same buffer so one draw call covers both
        if (vPart > 0) {
            // Sprites are placed after the cells so a single drawVertices call draws both with the
            // same shader.
            System.arraycopy(vertices, 0, burstVertices, vDot * 8, vPart * 8);
            System.arraycopy(texCoords, 0, burstTexCoords, vDot * 8, vPart * 8);
            System.arraycopy(vertexColors, 0, burstColors, vDot * 4, vPart * 4);
        }
        int totalVerts = vDot + vPart;
        if (totalVerts > 0) {
            canvas.drawVertices(Canvas.VertexMode.TRIANGLES, totalVerts * 8, burstVertices, 0,
                    burstTexCoords, 0, burstColors, 0,
                    indices, 0, totalVerts * 6, outerPaint);
        }
    }

    // ── Easing and buffers ───────────────────────────────────────────────────

    private static float easeInOutCubic(float t) {
        if (t < 0f) t = 0f; else if (t > 1f) t = 1f;
        return t < 0.5f ? 4f * t * t * t : 1f - (-2f * t + 2f) * (-2f * t + 2f) * (-2f * t + 2f) * 0.5f;
    }

    private static float easeOutCubicClamped(float t) {
        t = Math.max(0f, Math.min(1f, t));
        float inv = 1f - t;
        return 1f - inv * inv * inv;
    }

    /** Ease-out with a slight overshoot, used for growing incoming modules. */
    private static float easeOutCubic(float x) {
        float t = x - 1f;
        return 1f + 3.2f * t * t * t + 2.2f * t * t;
    }

    private int nextParticleIndex() {
        if (particleCount >= MAX_PARTICLES) return -1;
        return particleCount++;
    }

    private void ensureBuffers(int maxDots) {
        // All seven arrays are reallocated together. Only vertices' length is checked, so they
        // must keep the same per-quad sizes.
        if (vertices == null || vertices.length < maxDots * 8) {
            vertices = new float[maxDots * 8];
            texCoords = new float[maxDots * 8];
            vertexColors = new int[maxDots * 4];
            burstVertices = new float[maxDots * 8];
            burstTexCoords = new float[maxDots * 8];
            burstColors = new int[maxDots * 4];
            indices = new short[maxDots * 6];
            // Two triangles per quad, (0,1,2) and (0,2,3), matching addQuad's corner order:
            // top-left, top-right, bottom-right, bottom-left.
            for (int i = 0; i < maxDots; i++) {
                int b = i * 6, v = i * 4;
                indices[b + 0] = (short) (v);
                indices[b + 1] = (short) (v + 1);
                indices[b + 2] = (short) (v + 2);
                indices[b + 3] = (short) (v);
                indices[b + 4] = (short) (v + 2);
                indices[b + 5] = (short) (v + 3);
            }
        }
    }

    private static float fraction(float v) {
        return v - (float) Math.floor(v);
    }

    /** Position of the sweep front in module rows, counted from the bottom. */
    private float computeRadius(QrMatrix from, float p) {
        // The front starts at -1.5 rows and eases out to moduleCount + 4.5. For 25 modules that is
        // -1.5 to 29.5, past the largest sweepAt of 24 + 3.2 = 27.2, so every old module is erased
        // by p = 1.
        float f = 1f - p;
        return -1.5f + (from.moduleCount + 6f) * (1f - f * f * (0.55f + 0.45f * f));
    }

    private void drawDots(Canvas canvas, QrMatrix qr,
                          float bx, float by, float bSize, float p) {
        drawDotsTransition(canvas, qr, bx, by, bSize, p);
    }


    private void drawQrFrame(Canvas canvas, QrMatrix qr,
                             float bx, float by, float bSize, float p) {
        // Fade-in uses the dot animation; the rest of this method draws the mode-1 scale-in.
        if (mode == 2) { drawDots(canvas, qr, bx, by, bSize, p); return; }

        float s = bSize / qr.width;
        float cx = (qr.moduleCount - 1) / 2f, cy = (qr.moduleCount - 1) / 2f;
        float maxDist = cx * 1.4142f;
        float r = 0.52f, d = 0.367f;

        for (int y = 0; y < qr.moduleCount; y++)
            for (int x = 0; x < qr.moduleCount; x++) {
                int mi = y * qr.moduleCount + x;
                if (!qr.modules[mi] || isFinderArea(qr, x, y)) continue;
                float dist = (float) Math.hypot(x - cx, y - cy) / maxDist;
                float noise = qr.noise[mi];
                // Modules start from the center outward, between 0.05 and about 0.63.
                float start = 0.05f + dist * r + noise * 0.06f;
                float localSqrt = (p - start) / d;
                if (localSqrt <= 0f) continue;
                float lp = localSqrt >= 1f ? 1f : 1f - (1f - localSqrt) * (1f - localSqrt) * (1f - localSqrt);
                float scale = mode == 2 ? 0.4f + 0.6f * lp : easeOutOvershoot(localSqrt);
                float alpha = mode == 2 ? lp : Math.min(1f, localSqrt * 6f);
                drawModule(canvas, qr, x, y, bx, by, s, scale, alpha);
            }

        drawFinderPatterns(canvas, qr, bx, by, bSize, p);
    }

    private void drawModule(Canvas canvas, QrMatrix qr, int x, int y,
                            float bx, float by, float s, float scale, float alpha) {
        if (x >= qr.innerStart && x < qr.innerEnd && y >= qr.innerStart && y < qr.innerEnd)
            return;
        int srcX = (int)(qr.margin + x * qr.cellSize);
        int srcY = (int)(qr.margin + y * qr.cellSize);
        // Floor on the left and top edges and ceil on the right and bottom, so a fractional cell
        // size still copies the whole cell.
        int srcR = (int)Math.ceil(qr.margin + (x + 1) * qr.cellSize);
        int srcB = (int)Math.ceil(qr.margin + (y + 1) * qr.cellSize);
        srcRect.set(srcX, srcY, srcR, srcB);
        float cx = bx + (srcX + srcR) / 2f * s, cy = by + (srcY + srcB) / 2f * s;
        float hw = (srcR - srcX) / 2f * s * scale, hh = (srcB - srcY) / 2f * s * scale;
        dstRect.set(cx - hw, cy - hh, cx + hw, cy + hh);
        // The alpha is restored right after drawing because bitmapPaint is shared with the other
        // draw paths.
        bitmapPaint.setAlpha((int)(alpha * 255));
        canvas.drawBitmap(qr.bitmap, srcRect, dstRect, bitmapPaint);
        bitmapPaint.setAlpha(255);
    }

    private void drawQrBitmap(Canvas canvas, QrMatrix qr,
                              float bx, float by, float bSize, float alpha, boolean visible) {
        if (visible) {
            dstRect.set(bx, by, bx + bSize, by + bSize);
            canvas.drawBitmap(qr.bitmap, qr.bounds, dstRect, bitmapPaint);
        }
    }

    /** Draws the three QR finder patterns as complete squares that pop in
     *  with an overshoot; the pop runs over progress 0 to 0.32. */
    private void drawFinderPatterns(Canvas canvas, QrMatrix qr,
                                    float bx, float by, float bSize, float p) {
        float s = bSize / qr.width;

        float pop = p / 0.32f;
        if (pop <= 0f) {
            bitmapPaint.setAlpha(255);
            return;
        }

        for (int corner = 0; corner < 3; corner++) {
            int cx = (corner == 1) ? qr.moduleCount - 7 : 0;
            int cy = (corner == 2) ? qr.moduleCount - 7 : 0;

            float sx = qr.margin + cx * qr.cellSize;
            float sy = qr.margin + cy * qr.cellSize;
            float sx2 = qr.margin + (cx + 7) * qr.cellSize;
            float sy2 = qr.margin + (cy + 7) * qr.cellSize;
            float left = bx + sx * s, top = by + sy * s;
            float cdx = bx + sx2 * s, cdy = by + sy2 * s;
            float popScale = easeOutOvershoot(pop);
            canvas.save();
            canvas.scale(popScale, popScale, (left + cdx) / 2f, (top + cdy) / 2f);
            // Clip to the finder square
            canvas.clipRect(left - 1, top - 1, cdx + 1, cdy + 1);

            // The whole bitmap is drawn; the clip leaves only this finder square visible.
            dstRect.set(bx, by, bx + bSize, by + bSize);
            bitmapPaint.setAlpha(255);
            canvas.drawBitmap(qr.bitmap, qr.bounds, dstRect, bitmapPaint);
            canvas.restore();
        }
        bitmapPaint.setAlpha(255);
    }

    // ── Particle physics ─────────────────────────────────────────────────────

    /**
     * Advances and draws all particles. Expired particles are removed by
     * moving the last particle into their slot.
     *
     * Burst particles drift upward with drag and fade out above the clip rect;
     * particles outside the clip rect are tinted toward white.
     */
    private void updateParticles(Canvas canvas, float dt) {
        // Walk backwards so the swap-remove below is safe. The particle moved into slot i comes
        // from a higher index that was already advanced this frame, so it is neither skipped nor
        // advanced twice.
        for (int i = particleCount - 1; i >= 0; i--) {
            particleAge[i] += dt;
            if (particleAge[i] >= particleLife[i]) {
                particleCount--;
                particleX[i] = particleX[particleCount]; particleY[i] = particleY[particleCount];
                particleVx[i] = particleVx[particleCount]; particleVy[i] = particleVy[particleCount];
                particleSize[i] = particleSize[particleCount]; particleLife[i] = particleLife[particleCount];
                particleAge[i] = particleAge[particleCount];
                particleRotation[i] = particleRotation[particleCount];
                particleSpin[i] = particleSpin[particleCount];
                particleSettle[i] = particleSettle[particleCount];
                particleKind[i] = particleKind[particleCount];
                continue;
            }

            // Burst particles carry NaN in particleSettle. NaN never compares equal to anything,
            // so only Float.isNaN can detect it.
            boolean burstParticle = Float.isNaN(particleSettle[i]);
            // Only disintegration particles can have a negative age, which spawnParticles sets as
            // a start delay. Until the age reaches 0 they stay in place.
            boolean settle = !burstParticle && particleAge[i] < 0f;

            if (settle) {
                // Delayed start: drawn in place as a plain module until its age reaches 0
                shapePaint.setColor(color);
                shapePaint.setAlpha(255);
                float rs = particleSize[i];
                dstRect.set(particleX[i] - rs / 2f, particleY[i] - rs / 2f,
                        particleX[i] + rs / 2f, particleY[i] + rs / 2f);
                canvas.drawRoundRect(dstRect, rs * 0.3f, rs * 0.3f, shapePaint);
                continue;
            }

            if (burstParticle) {
                // Slight upward pull with air drag
                particleVy[i] -= AndroidUtilities.dp(20f) * dt;
                // Frame-rate independent drag; dt is capped at 50 ms, so these factors stay
                // positive.
                particleVx[i] *= 1f - dt * 2.4f;
                particleVy[i] *= 1f - dt * 3f;
                // Slow down once well above the clip rect
                if (!clipRect.isEmpty() && particleY[i] < clipRect.top - AndroidUtilities.dp(56f))
                    particleVy[i] *= 0.85f;
            } else {
                // Damp both axes and accelerate upward
                float f = Math.max(0f, 1f - dt * 6.5f);
                particleVx[i] *= f;
                particleVy[i] = particleVy[i] * f - AndroidUtilities.dp(260f) * dt;
            }

            particleX[i] += particleVx[i] * dt;
            particleY[i] += particleVy[i] * dt;
            particleRotation[i] += particleSpin[i] * dt;

            // Burst particles fade in quickly then out; others stay opaque
            // until 35% of their life, then fade out.
            float t = particleAge[i] / particleLife[i];
            // Burst particles fade in over the first 8% of their life. Others stay opaque until
            // 35% of their life, then fade out.
            float fade = !burstParticle ? (t < 0.35f ? 1f : 1f - (t - 0.35f) / 0.65f)
                    : (t < 0.08f ? t / 0.08f : 1f - (t - 0.08f) / 0.92f);
            // Burst particles above the clip rect fade out over a short distance
            if (burstParticle && !clipRect.isEmpty()) {
                float boundary = clipRect.top - AndroidUtilities.dp(56f);
                float intoField = boundary - particleY[i];
                // 24 dp above the boundary, a burst particle is fully transparent.
                if (intoField > 0f)
                    fade *= Math.max(0f, 1f - intoField / AndroidUtilities.dp(24f));
            }
            float e = 1f - t;
            // By the end of its life a particle shrinks to 65% of its size, or to 15% for burst
            // particles.
            float sc = 1f - (1f - e * e) * (!burstParticle ? 0.35f : 0.85f);
            float rs = particleSize[i] * sc;

            // Spark: white dot with a faint glow
            if (particleKind[i] == PARTICLE_SPARK) {
                shapePaint.setColor(0xFFFFFFFF);
                shapePaint.setAlpha((int) (255 * fade * 0.9f));
                canvas.drawCircle(particleX[i], particleY[i], rs, shapePaint);
                shapePaint.setAlpha((int) (255 * fade * 0.22f));
                canvas.drawCircle(particleX[i], particleY[i], rs * 2.6f, shapePaint);
                continue;
            }

            // Tint toward white by the distance outside the clip rect
            int drawColor;
            // Distance outside the clip rect divided by 36 dp, capped at 1. For example, 18 dp
            // outside is a half blend toward white.
            float freedom = !clipRect.isEmpty() ? Math.min(1f, Math.max(
                    Math.max(clipRect.left - particleX[i], Math.max(0f, particleX[i] - clipRect.right)),
                    Math.max(clipRect.top - particleY[i], Math.max(0f, particleY[i] - clipRect.bottom)))
                    / AndroidUtilities.dp(36f)) : 0f;
            if (freedom > 0) {
                drawColor = blendColors(color, Color.WHITE, freedom);
            } else {
                drawColor = color;
            }
            shapePaint.setColor(drawColor);
            shapePaint.setAlpha((int) (255 * fade));

            canvas.save();
            canvas.rotate(particleRotation[i], particleX[i], particleY[i]);
            // Rounded-square module
            dstRect.set(particleX[i] - rs / 2f, particleY[i] - rs / 2f,
                    particleX[i] + rs / 2f, particleY[i] + rs / 2f);
            canvas.drawRoundRect(dstRect, rs * 0.3f, rs * 0.3f, shapePaint);
            if (particleKind[i] == PARTICLE_SPARKLE) {
                // White flash that rises and falls early in the particle's life
                float bt = Math.min(1f, t * 1.6f);
                float twinkle = (float) Math.sin(bt * Math.PI);
                shapePaint.setColor(0xFFFFFFFF);
                shapePaint.setAlpha((int) (200 * fade * twinkle));
                canvas.drawRoundRect(dstRect, rs * 0.3f, rs * 0.3f, shapePaint);
            }
            canvas.restore();
        }
    }
}
