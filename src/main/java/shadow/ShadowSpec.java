package shadow;

import android.graphics.Color;

/**
 * What ShadowRenderer draws around a shape: an outer and an inner shadow shifted along the angle,
 * a border outside the shape whose alpha follows the angle, and a fill band inside the edge.
 * Distances and widths are in pixels, the angle in degrees (0 shifts along +y), alphas 0..1.
 */
public final class ShadowSpec {
    public float angle;

    public int outerColor;
    public float outerDistance;

    public int innerColor;
    public float innerDistance;

    public int strokeColor;
    public float strokeWidth;
    /** The border's alpha along the angle, on the front (sin > 0) and the back side, and how fast it falls from one to the other. */
    public float strokeAlpha = 1f;
    public float strokeFrontAlpha = 1f;
    public float strokeBackAlpha = 1f;
    public float strokeFalloff = 1f;

    public int fillColor;
    public float fillWidth;

    public boolean hasOuter() {
        return outerDistance != 0f && Color.alpha(outerColor) > 0;
    }

    public boolean hasInner() {
        return innerDistance != 0f && Color.alpha(innerColor) > 0;
    }

    public boolean hasStroke() {
        return strokeWidth > 0f && Color.alpha(strokeColor) > 0;
    }

    public boolean hasFill() {
        return fillWidth > 0f && Color.alpha(fillColor) > 0;
    }

    /** A border with one alpha all round, so the angle and falloff don't change it. */
    public boolean isSolid() {
        return strokeFrontAlpha == strokeAlpha && strokeBackAlpha == strokeAlpha;
    }
}
