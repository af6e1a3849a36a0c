package graphics;

/** Colour arithmetic on ARGB ints. */
public final class ColorMath {

    private ColorMath() {
    }

    /** Per channel (alpha included) from a (ratio 0) to b (ratio 1). */
    public static int blend(int a, int b, float ratio) {
        float r = Math.max(0f, Math.min(1f, ratio));
        float inv = 1f - r;
        int alpha = Math.round(((a >>> 24) & 0xff) * inv + ((b >>> 24) & 0xff) * r);
        int red = Math.round(((a >> 16) & 0xff) * inv + ((b >> 16) & 0xff) * r);
        int green = Math.round(((a >> 8) & 0xff) * inv + ((b >> 8) & 0xff) * r);
        int blue = Math.round((a & 0xff) * inv + (b & 0xff) * r);
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    /** The colour with its alpha replaced (0..255, clamped). */
    public static int withAlpha(int color, int alpha) {
        return (color & 0x00ffffff) | (Math.max(0, Math.min(255, alpha)) << 24);
    }
}
