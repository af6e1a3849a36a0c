/*
 * Keeps the colour palette as a static int array filled during class initialisation: each key
 * constant is the index key() returned, holding its default colour. getColor reads that array, or
 * defers entirely to a ResourcesProvider when one is given. The rest are factories for paints,
 * ripples and shape drawables coloured from those keys. setDrawableColor recolours the kinds of
 * drawable these factories return.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextPaint;

import androidx.core.graphics.ColorUtils;

import org.telegram.messenger.AndroidUtilities;

import java.util.Arrays;
import java.util.HashSet;

/**
 * The colour theme: every colour key is an int index into the palette, resolved by {@link #getColor}
 * either from the default (light) palette or from a {@link ResourcesProvider} that a screen passes in.
 * Also builds the shared paints and the common selector and shape drawables.
 */
public class Theme {

    /**
     * Must stay declared above every key() call. Static initialisers run in textual order, and
     * palette would still be null at the first key().
     */
    private static int[] palette = new int[128];
    private static int keyCount;

    /**
     * Appends a colour and returns its index, doubling the array when full: the 129th key copies
     * 128 slots into 256.
     */
    private static int key(int color) {
        if (keyCount == palette.length) {
            palette = Arrays.copyOf(palette, keyCount * 2);
        }
        palette[keyCount] = color;
        return keyCount++;
    }

    // === COLOUR KEYS ===
    public static final int key_windowBackgroundWhite = key(0xFFFFFFFF);
    /**
     * Keys are numbered consecutively in declaration order from 0, so key_windowBackgroundWhite is
     * 0 and this is 1. Inserting a key shifts the index of every key after it.
     */
    public static final int key_windowBackgroundGray = key(0xFFF0F0F0);
    public static final int key_windowBackgroundWhiteBlackText = key(0xFF222222);
    public static final int key_windowBackgroundWhiteGrayText = key(0xFF8A8A8A);
    public static final int key_windowBackgroundWhiteHintText = key(0xFF979797);
    public static final int key_windowBackgroundWhiteBlueText = key(0xFF3A8DE0);
    public static final int key_windowBackgroundWhiteLinkText = key(0xFF2678B6);
    public static final int key_listSelector = key(0x0F000000);
    public static final int key_dividerLine = key(0xFFE3E3E3);
    public static final int key_dividerHighlight = key(0xFF3A8DE0);
    public static final int key_accent = key(0xFF3A8DE0);
    public static final int key_fiatAccent = key(0xFF2FA35B);
    public static final int key_textRed = key(0xFFE53935);
    public static final int key_selectionHighlight = key(0x4D3A8DE0);
    public static final int key_buttonBackground = key(0xFF3A8DE0);
    public static final int key_buttonText = key(0xFFFFFFFF);
    public static final int key_inputLine = key(0xFFDBDBDB);
    public static final int key_inputLineActive = key(0xFF3A8DE0);
    public static final int key_checkbox = key(0xFF3A8DE0);
    public static final int key_checkboxBorder = key(0xFFB0B0B0);
    public static final int key_checkboxCheck = key(0xFFFFFFFF);

    public static final int key_actionBarDefault = key(0xFFFFFFFF);
    public static final int key_actionBarDefaultTitle = key(0xFF222222);
    public static final int key_actionBarDefaultSubtitle = key(0xFF8A8A8A);
    public static final int key_actionBarDefaultIcon = key(0xFF5E5E5E);
    public static final int key_actionBarDefaultSelector = key(0x14000000);
    public static final int key_actionBarShadow = key(0x1A000000);

    public static final int key_dialogBackground = key(0xFFFFFFFF);
    public static final int key_dialogText = key(0xFF222222);
    public static final int key_dialogHint = key(0xFF979797);
    public static final int key_dialogHeaderHint = key(0xFF3A8DE0);
    public static final int key_dialogButton = key(0xFF3A8DE0);
    public static final int key_dialogTopBackground = key(0xFF3A8DE0);
    public static final int key_dialogDim = key(0x66000000);
    public static final int key_sheetBackground = key(0xFFFFFFFF);
    public static final int key_menuBackground = key(0xFFFFFFFF);
    public static final int key_menuShadow = key(0xFF000000);
    public static final int key_menuItemText = key(0xFF222222);
    public static final int key_menuItemIcon = key(0xFF6B6B6B);

    public static final int key_headerText = key(0xFF222222);
    public static final int key_noticeText = key(0xFF8A8A8A);
    public static final int key_amountText = key(0xFF222222);
    public static final int key_commentBorder = key(0xFFCFCFCF);
    public static final int key_commentText = key(0xFFE8E8E8);
    public static final int key_transferConfirmed = key(0xFF2FA35B);
    public static final int key_cardBackground = key(0xFFF4F4F4);
    public static final int key_signTextLabel = key(0xFF8A8A8A);
    public static final int key_signDataLabel = key(0xFF6B6B6B);
    public static final int key_actionButtonBackground = key(0xFF3A8DE0);
    public static final int key_addressIconBackground = key(0xFF3A8DE0);
    public static final int keyAddressBackground = key(0xFFF1F1F1);
    public static final int key_deleteZoneBackground = key(0xFFE53935);
    public static final int key_deleteZoneIcon = key(0xFFFFFFFF);
    public static final int key_blockBackground = key(0xFFF7F7F7);
    public static final int key_blockStroke = key(0xFFE0E0E0);
    public static final int key_mathText = key(0xFF222222);
    public static final int key_mathFilter = key(0xFF222222);
    public static final int quoteThemeKey = key(0xFF3A8DE0);
    public static final int keyMainIcon = key(0xFFFFFFFF);
    public static final int keyMainBackground = key(0xFF3A8DE0);
    public static final int keyFallbackBackground = key(0xFF3A8DE0);

    /** The colours of the "accent" scheme a widget may ask for (see ThemeParamsJson). */
    public static final int ACCENT_BACKGROUND_KEY = key(0xFFE6F2FF);
    public static final int ACCENT_TEXT_KEY = key(0xFF1B3A57);
    public static final int ACCENT_HINT_KEY = key(0xFF6A8BA8);
    public static final int ACCENT_LINK_KEY = key(0xFF2678B6);
    public static final int ACCENT_ACCENT_KEY = key(0xFF3A8DE0);
    /** The three colours averaged into the accent background. */
    public static final int BLEND_KEY_A = key(0xFFE6F2FF);
    public static final int BLEND_KEY_B = key(0xFFDCEBFA);
    public static final int BLEND_KEY_C = key(0xFFEEF6FF);

    // === SHARED PAINTS AND DRAWABLES (createCommonResources) ===
    public static TextPaint textPaint;
    /**
     * These statics stay null until createCommonResources runs. Their colours are read once there.
     */
    public static TextPaint timePaint;
    public static Drawable viewsDrawable;
    public static Drawable mediaPlaceholderDrawable;
    /** Ring drawn around an avatar so it stands off the header behind it. */
    public static Drawable U0;

    /**
     * Colours a screen resolves through itself (a dialog over a custom palette, a sheet...).
     */
    public interface ResourcesProvider {
        /**
         * Theme.getColor with a provider returns exactly this value, with no fallback to the
         * palette, so a provider must answer every key it may be asked for.
         */
        int getColor(int key);

        default boolean isDark() {
            return ColorUtils.calculateLuminance(getColor(key_windowBackgroundWhite)) < 0.5;
        }
    }

    /**
     * A view or drawable that paints colours itself: it repaints them in updateColors and lists the
     * keys it reads, so a theme change reaches it (see ThemeColorHelper).
     */
    public interface ColorKeysProvider {
        void updateColors();

        void addColorKeys(HashSet<Integer> keys);
    }

    /** Turns a key colour into its soft tint: a tenth of it laid over the window background. */
    public static final class ColorTransform {
        /**
         * The key colour's alpha is scaled to a tenth (opaque gives round(25.5) = 26) and
         * composited over the current window background.
         */
        public static int transform(int color) {
            return blendOver(getColor(key_windowBackgroundWhite), multAlpha(color, 0.1f));
        }
    }

    // === COLOURS ===

    public static int getDefaultColor(int key) {
        // Out-of-range keys give the fixed colour 0xFFFF0000 instead of throwing.
        return key >= 0 && key < keyCount ? palette[key] : 0xFFFF0000;
    }

    public static int getColor(int key) {
        // Always the default palette; screens with their own colours must use the overload that
        // takes a provider.
        return getDefaultColor(key);
    }

    public static int getColor(int key, ResourcesProvider resourcesProvider) {
        return resourcesProvider != null ? resourcesProvider.getColor(key) : getDefaultColor(key);
    }

    public static boolean isCurrentThemeDark() {
        // Luminance below 0.5 counts as dark: the default white background (luminance 1) is light.
        return ColorUtils.calculateLuminance(getColor(key_windowBackgroundWhite)) < 0.5;
    }

    public static boolean isDark(ResourcesProvider resourcesProvider) {
        return resourcesProvider != null ? resourcesProvider.isDark() : isCurrentThemeDark();
    }

    /** The colour with its alpha multiplied by the factor: multAlpha(0x80FF0000, 0.5f) is 0x40FF0000. */
    public static int multAlpha(int color, float factor) {
        // The product is clamped to 0..255, so a factor above 1 saturates: 0xC0 × 2 = 384 becomes
        // 255.
        int alpha = Math.max(0, Math.min(255, Math.round(Color.alpha(color) * factor)));
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    /** The colour seen when {@code color} is painted over {@code background}. */
    public static int blendOver(int background, int color) {
        // compositeColors takes the foreground first, the reverse of this method's parameters. A
        // fully transparent colour leaves background unchanged.
        return ColorUtils.compositeColors(color, background);
    }

    // === DRAWABLES ===

    /**
     * Creates the shared paints and drawables. Called once at start, after the display metrics are known.
     */
    public static void createCommonResources(Context context) {
        // Later calls return at once, so the paints keep the colours of the first call.
        if (textPaint != null) {
            return;
        }
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(AndroidUtilities.dp(16));
        textPaint.setColor(getColor(key_windowBackgroundWhiteBlackText));
        timePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        timePaint.setTextSize(AndroidUtilities.dp(12));
        timePaint.setColor(getColor(key_windowBackgroundWhiteGrayText));
        viewsDrawable = new EyeDrawable(AndroidUtilities.dp(14), AndroidUtilities.dp(10));
        // EyeDrawable paints in white, so this SRC_IN filter alone decides its colour.
        viewsDrawable.setColorFilter(new PorterDuffColorFilter(getColor(key_windowBackgroundWhiteGrayText), PorterDuff.Mode.SRC_IN));
        mediaPlaceholderDrawable = new ColorDrawable(getColor(key_windowBackgroundGray));
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setStroke(AndroidUtilities.dp(3), getColor(key_windowBackgroundWhite));
        U0 = ring;
    }

    public static Drawable createSelectorDrawable(int color) {
        // maskType 1 is a borderless ripple, and radius -1 makes it use the 20dp default.
        return createSelectorDrawable(color, 1, -1);
    }

    public static Drawable createSelectorDrawable(int color, int maskType) {
        return createSelectorDrawable(color, maskType, -1);
    }

    /**
     * A ripple in {@code color}. Mask types: 1 borderless circle, 2 rectangle, 3 bounded circle,
     * 7 rectangle rounded by {@code radius}; others a plain rectangle.
     */
    public static Drawable createSelectorDrawable(int color, int maskType, int radius) {
        // Only the mask's shape bounds the ripple, so the masks are filled opaque white. maskType
        // 7 with no positive radius falls through to the plain rectangle mask.
        Drawable mask = null;
        if (maskType == 3) {
            mask = new ShapeDrawable(new OvalShape());
        } else if (maskType == 7 && radius > 0) {
            mask = createRoundRectDrawable(radius, 0xFFFFFFFF);
        } else if (maskType != 1) {
            mask = new ColorDrawable(0xFFFFFFFF);
        }
        // No content layer: the drawable is transparent until pressed.
        RippleDrawable ripple = new RippleDrawable(ColorStateList.valueOf(color), null, mask);
        if (maskType == 1) {
            // Only the borderless type gets a radius, since it has no mask to bound it.
            ripple.setRadius(radius > 0 ? radius : AndroidUtilities.dp(20));
        }
        return ripple;
    }

    public static Drawable createCircleSelectorDrawable(int color) {
        return new RippleDrawable(ColorStateList.valueOf(color), null, new ShapeDrawable(new OvalShape()));
    }

    /** A background in {@code backgroundColor} with the list selector ripple over it. */
    public static Drawable createSelectorWithBackgroundDrawable(int backgroundColor, int maskType) {
        // maskType 3 gives an oval mask, any other a rectangle. The ripple colour always comes
        // from key_listSelector, whatever the background.
        Drawable mask = maskType == 3 ? new ShapeDrawable(new OvalShape()) : new ColorDrawable(0xFFFFFFFF);
        return new RippleDrawable(ColorStateList.valueOf(getColor(key_listSelector)), new ColorDrawable(backgroundColor), mask);
    }

    public static ShapeDrawable createRoundRectDrawable(int radius, int color) {
        float[] radii = new float[8];
        // All eight values (x and y for each corner) are the same.
        Arrays.fill(radii, radius);
        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
        drawable.getPaint().setColor(color);
        return drawable;
    }

    public static ShapeDrawable createCircleDrawable(int size, int color) {
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        // Gives views that size by intrinsic dimensions a size × size circle.
        drawable.setIntrinsicWidth(size);
        drawable.setIntrinsicHeight(size);
        drawable.getPaint().setColor(color);
        return drawable;
    }

    public static Drawable createSimpleSelectorRoundRectDrawable(int radius, int defaultColor, int pressedColor) {
        // This overload takes the radius first and passes it as both top and bottom radius to the
        // other.
        return createSimpleSelectorRoundRectDrawable(defaultColor, pressedColor, radius, radius);
    }

    /** A rounded rectangle in {@code defaultColor} with a {@code pressedColor} ripple, top and bottom radii apart. */
    public static Drawable createSimpleSelectorRoundRectDrawable(int defaultColor, int pressedColor, int topRadius, int bottomRadius) {
        // RoundRectShape reads pairs from top-left clockwise, so the first four values round the
        // top corners and the last four the bottom.
        float[] radii = {topRadius, topRadius, topRadius, topRadius, bottomRadius, bottomRadius, bottomRadius, bottomRadius};
        ShapeDrawable content = new ShapeDrawable(new RoundRectShape(radii, null, null));
        content.getPaint().setColor(defaultColor);
        // The mask has the same shape, so the ripple stays inside the rounded outline.
        ShapeDrawable mask = new ShapeDrawable(new RoundRectShape(radii, null, null));
        mask.getPaint().setColor(0xFFFFFFFF);
        return new RippleDrawable(ColorStateList.valueOf(pressedColor), content, mask);
    }

    public static void setDrawableColor(Drawable drawable, int color) {
        setDrawableColor(drawable, color, false);
    }

    /**
     * Recolours a drawable made here: the ripple colour of a selector when {@code selected}, else its
     * fill (shape, gradient, colour, or the content layer of a ripple).
     */
    public static void setDrawableColor(Drawable drawable, int color, boolean selected) {
        if (drawable == null) {
            return;
        }
        if (drawable instanceof RippleDrawable) {
            RippleDrawable ripple = (RippleDrawable) drawable;
            if (selected) {
                ripple.setColor(ColorStateList.valueOf(color));
            } else if (ripple.getNumberOfLayers() > 0 && ripple.getId(0) != android.R.id.mask) {
                setDrawableColor(ripple.getDrawable(0), color, false);
            }
        } else if (selected) {
            if (drawable instanceof StateListDrawable) {
                // With selected, only a StateListDrawable is tinted, as a whole. Other non-ripple
                // drawables are left unchanged.
                drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            }
        } else if (drawable instanceof ShapeDrawable) {
            ((ShapeDrawable) drawable).getPaint().setColor(color);
            // Changing the paint does not redraw by itself, so the drawable is invalidated.
            drawable.invalidateSelf();
        } else if (drawable instanceof GradientDrawable) {
            ((GradientDrawable) drawable).setColor(color);
        } else if (drawable instanceof ColorDrawable) {
            ((ColorDrawable) drawable).setColor(color);
        } else {
            drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
    }

    /** The drawable resource {@code res} tinted with the colour of {@code colorKey}, or null if it can't be loaded. */
    public static Drawable createDrawable(Context context, int res, int colorKey, ResourcesProvider resourcesProvider) {
        Drawable drawable;
        try {
            // An unknown resource id throws from getDrawable; that case returns null like a null
            // result.
            drawable = context.getResources().getDrawable(res, null);
        } catch (Exception e) {
            return null;
        }
        if (drawable == null) {
            return null;
        }
        // mutate gives this copy its own state, so the filter does not tint other drawables loaded
        // from the same resource.
        drawable = drawable.mutate();
        // MULTIPLY scales each pixel's channels by the key colour, so white parts take the colour
        // exactly and darker parts stay darker.
        drawable.setColorFilter(new PorterDuffColorFilter(getColor(colorKey, resourcesProvider), PorterDuff.Mode.MULTIPLY));
        return drawable;
    }

    /** The underline of a text field: the input line colour, the active colour while focused. */
    public static Drawable createEditTextDrawable(Context context, boolean alert) {
        StateListDrawable drawable = new StateListDrawable();
        // StateListDrawable picks the first matching state and the empty set matches any state, so
        // the focused entry must be added first.
        drawable.addState(new int[]{android.R.attr.state_focused}, new LineDrawable(getColor(alert ? key_dialogHeaderHint : key_inputLineActive), AndroidUtilities.dp(2)));
        drawable.addState(new int[0], new LineDrawable(getColor(key_inputLine), AndroidUtilities.dp(1)));
        return drawable;
    }

    private static final class LineDrawable extends Drawable {
        private final Paint paint = new Paint();
        private final int thickness;

        LineDrawable(int color, int thickness) {
            paint.setColor(color);
            this.thickness = thickness;
        }

        @Override
        public void draw(Canvas canvas) {
            // A band thickness pixels high along the bottom edge of the bounds.
            canvas.drawRect(getBounds().left, getBounds().bottom - thickness, getBounds().right, getBounds().bottom, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /** The views counter icon: an eye outline with its pupil. */
    private static final class EyeDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final int width, height;

        EyeDrawable(int width, int height) {
            this.width = width;
            this.height = height;
            // White, so a colour filter decides the final colour.
            paint.setColor(0xFFFFFFFF);
        }

        @Override
        public void draw(Canvas canvas) {
            float l = getBounds().left, t = getBounds().top, w = getBounds().width(), h = getBounds().height();
            // Stroke is an eighth of the height but at least 1px: a height of 20 gives 2.5, a
            // height of 6 gives 1.
            float stroke = Math.max(1f, h / 8f);
            path.reset();
            path.moveTo(l + stroke, t + h / 2f);
            // Two quadratic curves from the left middle to the right middle, bending up through a
            // control point above the bounds and back through one below, form the eye outline.
            path.quadTo(l + w / 2f, t - h / 3f, l + w - stroke, t + h / 2f);
            path.quadTo(l + w / 2f, t + h * 4f / 3f, l + stroke, t + h / 2f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            // The pupil is a filled circle of radius one fifth of the height, at the centre.
            canvas.drawCircle(l + w / 2f, t + h / 2f, h / 5f, paint);
        }

        @Override
        public int getIntrinsicWidth() {
            return width;
        }

        @Override
        public int getIntrinsicHeight() {
            return height;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
