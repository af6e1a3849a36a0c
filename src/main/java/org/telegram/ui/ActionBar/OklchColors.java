package org.telegram.ui.ActionBar;

import android.graphics.Color;

/**
 * Conversions between colours and the OKLab / OKLCH spaces (lightness, chroma, hue in degrees),
 * through linear sRGB.
 */
public final class OklchColors {

    private OklchColors() {
    }

    /** The colour's channels as linear sRGB, 0..1. */
    public static double[] colorToLinear(int color) {
        return new double[]{toLinear(Color.red(color) / 255.0), toLinear(Color.green(color) / 255.0), toLinear(Color.blue(color) / 255.0)};
    }

    public static double[] linearToOklab(double[] rgb) {
        double l = Math.cbrt(0.4122214708 * rgb[0] + 0.5363325363 * rgb[1] + 0.0514459929 * rgb[2]);
        double m = Math.cbrt(0.2119034982 * rgb[0] + 0.6806995451 * rgb[1] + 0.1073969566 * rgb[2]);
        double s = Math.cbrt(0.0883024619 * rgb[0] + 0.2817188376 * rgb[1] + 0.6299787005 * rgb[2]);
        return new double[]{
                0.2104542553 * l + 0.7936177850 * m - 0.0040720468 * s,
                1.9779984951 * l - 2.4285922050 * m + 0.4505937099 * s,
                0.0259040371 * l + 0.7827717662 * m - 0.8086757660 * s
        };
    }

    /** OKLab to OKLCH; a grey (no chroma) has a NaN hue. */
    public static double[] oklabToOklch(double[] lab) {
        double chroma = Math.hypot(lab[1], lab[2]);
        double hue = chroma < 1e-7 ? Double.NaN : Math.toDegrees(Math.atan2(lab[2], lab[1]));
        if (hue < 0) {
            hue += 360;
        }
        return new double[]{lab[0], chroma, hue};
    }

    /** OKLCH (hue in degrees, NaN read as 0) to linear sRGB, which may fall outside 0..1. */
    public static double[] oklchToLinear(double[] lch) {
        double hue = Double.isNaN(lch[2]) ? 0 : Math.toRadians(lch[2]);
        double a = lch[1] * Math.cos(hue), b = lch[1] * Math.sin(hue);
        double l = lch[0] + 0.3963377774 * a + 0.2158037573 * b;
        double m = lch[0] - 0.1055613458 * a - 0.0638541728 * b;
        double s = lch[0] - 0.0894841775 * a - 1.2914855480 * b;
        l = l * l * l;
        m = m * m * m;
        s = s * s * s;
        return new double[]{
                4.0767416621 * l - 3.3077115913 * m + 0.2309699292 * s,
                -1.2684380046 * l + 2.6097574011 * m - 0.3413193965 * s,
                -0.0041960863 * l - 0.7034186147 * m + 1.7076147010 * s
        };
    }

    /** Linear sRGB to gamma-encoded sRGB channels, 0..1. */
    public static double[] linearToSrgb(double[] rgb) {
        return new double[]{toSrgb(rgb[0]), toSrgb(rgb[1]), toSrgb(rgb[2])};
    }

    /** An opaque colour from sRGB channels, clamped to 0..1. */
    public static int srgbToColor(double[] rgb) {
        return Color.rgb(channel(rgb[0]), channel(rgb[1]), channel(rgb[2]));
    }

    private static int channel(double value) {
        return (int) Math.round(Math.max(0, Math.min(1, value)) * 255);
    }

    private static double toLinear(double x) {
        return x <= 0.04045 ? x / 12.92 : Math.pow((x + 0.055) / 1.055, 2.4);
    }

    private static double toSrgb(double x) {
        return x <= 0.0031308 ? 12.92 * x : 1.055 * Math.pow(Math.max(0, x), 1 / 2.4) - 0.055;
    }
}
