package org.telegram.utils.twidget;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.FontSizes;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.PageEmbedBlockView;

/**
 * Converts the app theme into a JSON object with the {@code colorScheme}, the snake_case
 * color {@code params}, the {@code button} colors and the {@code text} font parameters.
 * <p>
 * {@code opacity} is honoured by pre-blending each color over the theme background
 * (the scheme {@code bg_color} for main colors, the button color for the button text)
 * so the reported always-opaque color approximates how the color actually paints.
 */
public abstract class ThemeParamsJson {

    /**
     * Both key arrays are read by position in buildThemeParams and backgroundColor: 0 background,
     * 1 text, 2 hint, 3 link, 4 accent. Keep both in this order.
     */
    private static final int[] defaultColorKeys = {
            Theme.key_windowBackgroundWhite,
            Theme.key_windowBackgroundWhiteBlackText,
            Theme.key_windowBackgroundWhiteHintText,
            Theme.key_windowBackgroundWhiteLinkText,
            Theme.key_accent
    };

    private static final int[] accentColorKeys = {
            Theme.ACCENT_BACKGROUND_KEY,
            Theme.ACCENT_TEXT_KEY,
            Theme.ACCENT_HINT_KEY,
            Theme.ACCENT_LINK_KEY,
            Theme.ACCENT_ACCENT_KEY
    };

    // the keys averaged into the accent background;
    // used to reproduce that blend so the reported accent background matches what's painted.
    private static final int[] blendColorKeys = {
            Theme.BLEND_KEY_A,
            Theme.BLEND_KEY_B,
            Theme.BLEND_KEY_C
    };

    public static String buildThemeParams(Theme.ResourcesProvider resourcesProvider, boolean isAccent) {
        boolean isDark = resourcesProvider != null ? resourcesProvider.isDark() : Theme.isCurrentThemeDark();
        final int[] colorKeys = isAccent ? accentColorKeys : defaultColorKeys;

        try {
            // The background is flattened against black or white first, so every later toHexColor
            // call blends over an opaque base.
            int bgColor = blendWithScheme(backgroundColor(resourcesProvider, isAccent), isDark);
            int textColor = Theme.getColor(colorKeys[1], resourcesProvider);
            int hintColor = Theme.getColor(colorKeys[2], resourcesProvider);
            int linkColor = Theme.getColor(colorKeys[3], resourcesProvider);
            int accentColor = Theme.getColor(colorKeys[4], resourcesProvider);
            int buttonColor = Theme.getColor(Theme.key_buttonBackground, resourcesProvider);
            int buttonTextColor = Theme.getColor(Theme.key_buttonText, resourcesProvider);
            // secondary surface: a light wash of the accent blended over the background
            int secondaryBgColor = Theme.blendOver(bgColor, Theme.multAlpha(accentColor, 0.1f));

            JSONObject params = new JSONObject();
            // main colors: opacity pre-blended over the scheme bg
            params.put("bg_color", toHexColor(bgColor, bgColor));
            params.put("text_color", toHexColor(textColor, bgColor));
            params.put("hint_color", toHexColor(hintColor, bgColor));
            params.put("link_color", toHexColor(linkColor, bgColor));
            params.put("button_color", toHexColor(buttonColor, bgColor));
            // button text is painted on the button, so pre-blend it over the button color
            params.put("button_text_color", toHexColor(buttonTextColor, buttonColor));
            // derived keys: secondary surface + generic highlighted text
            params.put("secondary_bg_color", toHexColor(secondaryBgColor, bgColor));
            // Accent, subtitle and destructive reuse existing theme colors rather than introducing
            // new keys, so themeHash only has to track the colors it already reads.
            params.put("accent_text_color", toHexColor(accentColor, bgColor));
            params.put("subtitle_text_color", toHexColor(hintColor, bgColor));
            params.put("destructive_text_color", toHexColor(Theme.getColor(Theme.key_textRed, resourcesProvider), bgColor));
            // sections use the plain background; the accent enters via the section header text
            params.put("section_bg_color", toHexColor(bgColor, bgColor));
            params.put("section_header_text_color", toHexColor(accentColor, bgColor));
            // a translucent primary separates sections without adding background contrast
            int sectionSeparatorColor = Theme.multAlpha(textColor, 0.12f);
            params.put("section_separator_color", toHexColor(sectionSeparatorColor, bgColor));
            params.put("header_bg_color", toHexColor(secondaryBgColor, bgColor));
            params.put("bottom_bar_bg_color", toHexColor(secondaryBgColor, bgColor));

            JSONObject button = new JSONObject();
            button.put("text", toHexColor(accentColor, bgColor));

            JSONObject json = new JSONObject();
            json.put("colorScheme", isDark ? "dark" : "light");
            json.put("params", params);
            json.put("button", button);
            json.put("text", buildFontParams());
            return json.toString();
        } catch (Exception e) {
            FileLog.e(e);
            return "{\"colorScheme\":\"" + (isDark ? "dark" : "light") + "\"}";
        }
    }

    // the theme's effective background for the color scheme: the scheme background (read
    // from resources); for the accented variant, the non-zero blend colors are averaged into it.
    private static int backgroundColor(Theme.ResourcesProvider resourcesProvider, boolean isAccent) {
        int base = Theme.getColor(isAccent ? accentColorKeys[0] : defaultColorKeys[0], resourcesProvider);
        // Averaging starts only when the first blend key is non-zero. After that, every non-zero
        // blend key joins the average.
        if (isAccent && resolveColor(blendColorKeys[0], resourcesProvider) != 0) {
            // count starts at 1 for the base. For example, base (0,0,0) with blends (30,60,90) and
            // (60,0,30) gives (90,60,120)/3 = (30,20,40). The base's alpha is kept.
            int r = Color.red(base), g = Color.green(base), b = Color.blue(base), count = 1;
            for (int key : blendColorKeys) {
                int color = resolveColor(key, resourcesProvider);
                if (color == 0) continue;
                r += Color.red(color);
                g += Color.green(color);
                b += Color.blue(color);
                count++;
            }
            return Color.argb(Color.alpha(base), r / count, g / count, b / count);
        }
        return base;
    }

    // reads a color through the provider when present, else the global Theme
    private static int resolveColor(int key, Theme.ResourcesProvider resourcesProvider) {
        // Blend keys are read directly rather than through Theme.getColor, and themeHash reads
        // them the same way, so both see identical values.
        return resourcesProvider != null ? resourcesProvider.getColor(key) : Theme.getDefaultColor(key);
    }

    // flattens the color's opacity against `bgColor` and
    // formats as #rrggbb for viewers that can't parse an alpha-hex color.
    private static String toHexColor(int color, int bgColor) {
        int opaque = Theme.blendOver(bgColor, color);
        // Locale.US keeps the hex digits ASCII under any default locale. Alpha is dropped, so red
        // 255, green 0, blue 16 gives "#ff0010".
        return String.format(Locale.US, "#%02x%02x%02x", Color.red(opaque), Color.green(opaque), Color.blue(opaque));
    }

    private static int blendWithScheme(int color, boolean isDark) {
        return Theme.blendOver(isDark ? Color.BLACK : Color.WHITE, color);
    }

    public static String colorSchemeJson(boolean isDark) {
        return "{\"colorScheme\":\"" + (isDark ? "dark" : "light") + "\"}";
    }

    /**
     * Any value that buildThemeParams reads must feed this hash, or a cached JSON can outlive a
     * theme change. The hash is order-dependent, and int overflow just wraps.
     */
    public static int themeHash(Theme.ResourcesProvider resourcesProvider, boolean isAccent) {
        boolean isDark = resourcesProvider != null ? resourcesProvider.isDark() : Theme.isCurrentThemeDark();
        int hash = isDark ? 1 : 0;
        for (int key : (isAccent ? accentColorKeys : defaultColorKeys)) {
            hash = 31 * hash + Theme.getColor(key, resourcesProvider);
        }
        // the accent-blend keys are part of the accented-background formula, so track them too
        if (isAccent) {
            for (int key : blendColorKeys) {
                hash = 31 * hash + resolveColor(key, resourcesProvider);
            }
        }
        hash = 31 * hash + Theme.getColor(Theme.key_buttonBackground, resourcesProvider);
        hash = 31 * hash + Theme.getColor(Theme.key_buttonText, resourcesProvider);
        hash = 31 * hash + Theme.getColor(Theme.key_textRed, resourcesProvider);
        hash = 31 * hash + FontSizes.fontSize;
        // The text size is hashed by its bit pattern, so any size change alters the hash. A
        // missing paint counts as 0.
        hash = 31 * hash + (Theme.textPaint != null ? Float.floatToIntBits(Theme.textPaint.getTextSize()) : 0);
        // the padding is part of the text params, so track it too
        return 31 * hash + PageEmbedBlockView.getPadding();
    }

    private static JSONObject buildFontParams() throws JSONException {
        JSONObject font = new JSONObject();
        font.put("fontSize", FontSizes.fontSize);
        // The positive-size guard prevents division by zero below. Without a paint, lineHeight is
        // simply omitted.
        if (Theme.textPaint != null && Theme.textPaint.getTextSize() > 0) {
            Paint.FontMetrics fm = Theme.textPaint.getFontMetrics();
            // lineHeight is the ratio of the line box to font size, not a pixel value
            float lineHeight = (fm.descent - fm.ascent + fm.leading) / Theme.textPaint.getTextSize();
            // The ratio is clamped to [1, 3] and rounded to two decimals. For example, ascent -20,
            // descent 5, leading 0 at size 20 gives 25/20 = 1.25.
            font.put("lineHeight", Math.round(Math.max(1f, Math.min(3f, lineHeight)) * 100f) / 100.0);
        }
        // horizontal padding converted from pixels to dp
        font.put("padding", "8px " + Math.round(PageEmbedBlockView.getPadding() / AndroidUtilities.density) + "px");
        return font;
    }
}
