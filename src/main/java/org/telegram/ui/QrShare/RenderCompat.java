/*
 * Wraps platform graphics calls behind API-level checks, so callers can hold RenderNode instances
 * as plain Objects. Callers test supportsRenderNodeLayers first, then call createNamedNode,
 * beginRecording, endRecording2 and drawRenderNode in that order. Alpha or a blur effect can be
 * set on a node at any point. getCornerRadius reads the screen corner radius from window insets on
 * API 31 and up, and otherwise from system dimension resources cached in a static field.
 */
package org.telegram.ui.QrShare;

import android.content.res.Resources;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.os.Build;
import android.view.RoundedCorner;
import android.view.View;
import android.view.WindowInsets;

import graphicscompat.BlendColorFilterSupport;
import graphicscompat.BlendColorFilters;

import org.telegram.messenger.RenderNodes;

/**
 * API-gated RenderNode/RenderEffect access; render nodes are passed around
 * as plain Objects.
 */
public abstract class RenderCompat {

    /**
     * RenderNode and Canvas.drawRenderNode are public platform API from level 29.
     */
    public static boolean supportsRenderNodeLayers() {
        return Build.VERSION.SDK_INT >= 29;
    }

    public static boolean supportsRenderEffects() {
        return Build.VERSION.SDK_INT >= 29;
    }

    public static boolean isSdkAtLeast31() {
        return Build.VERSION.SDK_INT >= 31;
    }

    public static Object createNamedNode(String name) {
        return RenderNodes.createRenderNode(name);
    }

    public static void setPaintBlendMode(Paint paint, int blendModeId) {
        paint.setBlendMode(toBlendMode(blendModeId));
    }

    /**
     * Returns true only once the node has a finished recording; a null node counts as not ready,
     * so callers can test before creating one.
     */
    public static boolean isDisplayListReady(Object renderNode) {
        return renderNode != null && ((RenderNode) renderNode).hasDisplayList();
    }

    /**
     * Sizes the node to width by height at the origin so its bounds match the content; the
     * returned canvas must be closed with endRecording2 before the node is drawn.
     */
    public static Canvas beginRecording(Object renderNode, int width, int height) {
        RenderNode node = (RenderNode) renderNode;
        node.setPosition(0, 0, width, height);
        return node.beginRecording();
    }

    public static void endRecording2(Object renderNode) {
        ((RenderNode) renderNode).endRecording();
    }

    public static void drawRenderNode(Canvas canvas, Object renderNode) {
        canvas.drawRenderNode((RenderNode) renderNode);
    }

    public static void setNodeAlpha(Object renderNode, float alpha) {
        ((RenderNode) renderNode).setAlpha(alpha);
    }

    /**
     * Blurs equally on both axes; a radius of zero or less removes any effect already on the node.
     */
    public static void setBlurEffect(Object renderNode, float radius, Shader.TileMode edge) {
        ((RenderNode) renderNode).setRenderEffect(
                radius > 0f ? RenderEffect.createBlurEffect(radius, radius, edge) : null);
    }

    /**
     * The filter effect takes the clamped blur as its input, so one combined effect replaces
     * whatever the node had.
     */
    public static void setColorMatrixBlurEffect(Object renderNode, float radius, float[] matrix20) {
        // The color matrix is applied to the blurred content.
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix20);
        RenderEffect blur = RenderEffect.createBlurEffect(
                radius, radius, Shader.TileMode.CLAMP);
        ((RenderNode) renderNode).setRenderEffect(
                RenderEffect.createColorFilterEffect(filter, blur));
    }

    /**
     * Below API 26, clipPath with DIFFERENCE removes the path area from the current clip, giving
     * the same result.
     */
    public static void clipOutPath(Canvas canvas, Path path) {
        if (Build.VERSION.SDK_INT >= 26) {
            canvas.clipOutPath(path);
        } else {
            canvas.clipPath(path, Region.Op.DIFFERENCE);
        }
    }

    /**
     * SRC_IN keeps the alpha of what is drawn and replaces its color with the given one.
     */
    public static ColorFilter getBlendColorFilter(int color) {
        BlendColorFilterSupport.prepare();
        return (ColorFilter) BlendColorFilters.create(color, BlendMode.SRC_IN);
    }

    /**
     * Maps ids 1-6 to PLUS, SCREEN, COLOR_DODGE, OVERLAY, SOFT_LIGHT and
     * COLOR_BURN; any other id yields null, which clears the blend mode.
     */
    private static BlendMode toBlendMode(int id) {
        switch (id) {
            case 1:
                return BlendMode.PLUS;
            case 2:
                return BlendMode.SCREEN;
            case 3:
                return BlendMode.COLOR_DODGE;
            case 4:
                return BlendMode.OVERLAY;
            case 5:
                return BlendMode.SOFT_LIGHT;
            case 6:
                return BlendMode.COLOR_BURN;
            default:
                return null;
        }
    }

    /**
     * A negative value means not yet computed; the lookup stores a value of zero or more, so it
     * runs only once.
     */
    private static float cornerRadiusCache = -1f;

    /** Fallback corner radius read from the system dimension resources. */
    private static float getSystemCornerRadius() {
        if (cornerRadiusCache < 0f) {
            float radius = 0f;
            try {
                Resources resources = Resources.getSystem();
                int id = resources.getIdentifier("rounded_corner_radius_top", "dimen", "android");
                if (id != 0) {
                    radius = resources.getDimensionPixelSize(id);
                }
                // If the top-specific dimension is missing or zero, the general
                // rounded_corner_radius dimension is tried next.
                if (radius <= 0f) {
                    id = resources.getIdentifier("rounded_corner_radius", "dimen", "android");
                    if (id != 0) {
                        radius = resources.getDimensionPixelSize(id);
                    }
                }
            } catch (Exception ignore) {
            }
            // The clamp keeps the cache at zero or more, so a failed lookup is cached as 0 and is
            // not retried.
            cornerRadiusCache = Math.max(0f, radius);
        }
        return cornerRadiusCache;
    }

    /**
     * Top-left screen corner radius via WindowInsets.getRoundedCorner; -1 when
     * no insets are available.
     */
    private static float getWindowCornerRadius(View referenceView) {
        WindowInsets insets = referenceView != null
                ? referenceView.getRootWindowInsets() : null;
        if (insets == null) return -1f;
        RoundedCorner corner = insets.getRoundedCorner(0);
        // A window with no rounded top-left corner reports 0, which getCornerRadius returns as is
        // instead of falling back.
        return corner != null ? corner.getRadius() : 0f;
    }

    /**
     * On API 31 and up, any inset result wins, for example 0 for square corners; only -1 from
     * missing insets, or an older API, reaches the resource lookup.
     */
    public static float getCornerRadius(View referenceView) {
        if (Build.VERSION.SDK_INT >= 31) {
            float radius = getWindowCornerRadius(referenceView);
            if (radius >= 0f) return radius;
        }
        return getSystemCornerRadius();
    }
}
