/*
 * Tracks which theme color key feeds each colored attribute of a view, applies the resolved color
 * at once, and on a theme change walks the root view trees to re-resolve and re-apply those
 * colors. Setters resolve a key, optionally combined with a second key or a number from a
 * ColorSpec, push the color into the view, and record a ColorBinding in a ViewThemeState kept in
 * the view's tag. That state has four kinds of storage: fixed typed slots for TextView, ImageView
 * and background attributes, a slot-id list for widget-specific and caller-supplied colors,
 * drawable color-filter bindings, and a background/ripple pair. A refresh writes the new color
 * only when the view still shows the color last applied or already shows the target, so colors set
 * by other code are left alone. One shared ViewTreeWalker drives both refresh and key collection,
 * visiting each view once with the parent before its children, and a new walker is made when a
 * walk is already running.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;

import org.telegram.messenger.FileLog;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ViewIds;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.RadioButton;
import org.telegram.ui.Components.GlassRecyclerView;
import org.telegram.ui.Components.ThemedTextView;

/**
 * Binds theme color keys to view attributes and re-applies the resolved colors
 * when the theme changes, unless the attribute was changed elsewhere in the meantime.
 */
@SuppressWarnings({"ForLoopReplaceableByForEach", "unused", "rawtypes", "unchecked"})
public abstract class ThemeColorHelper {

    // === STATE ===
    private static final ViewTreeWalker sSharedWalker = new ViewTreeWalker();
    // Counter bumped once per applyThemeToAll, starting at 1; it is only read through
    // getGeneration, so callers can tell whether a global refresh has happened since they last
    // looked.
    private static int generation = 1;
    // Frame time and progress of the last animation step that triggered a global refresh; -1 means
    // no step yet, so the first call refreshes.
    private static long lastAnimationTime = -1;
    private static float animationProgress;

    // === PUBLIC API — COLOR PRIMITIVES ===

    public static ColorSpec colorSpec(int colorKey) {
        // A second key of -1 means there is no second key; addBindingKeys skips negative second
        // keys when collecting.
        return new ColorSpec(colorKey, -1, MODE_SOLID, 0f);
    }

    // The alpha travels in the float field and is truncated to int in resolveColor, and ColorUtils
    // rejects values outside 0–255; e.g. alphaSpec(key, 128) turns an opaque 0xFF2196F3 into
    // 0x802196F3.
    public static ColorSpec alphaSpec(int colorKey, int alpha) {
        return new ColorSpec(colorKey, -1, MODE_ALPHA, alpha);
    }

    // The factor is handed to Theme.multAlpha together with the color resolved from the key, on
    // every resolve.
    public static ColorSpec scaleSpec(int colorKey, float factor) {
        return new ColorSpec(colorKey, -1, MODE_SCALE, factor);
    }

    // Both keys are resolved again on each refresh and combined by Theme.blendOver, with the first
    // key's color passed as base.
    public static ColorSpec mixSpec(int colorA, int colorB) {
        return new ColorSpec(colorA, colorB, MODE_MIX, 0f);
    }

    // Ratio 0 gives the first color and 1 the second; 0.25 between 0xFF000000 and 0xFFFFFFFF gives
    // 0xFF3F3F3F, since each channel is 0*0.75 + 255*0.25 = 63 after truncation.
    public static ColorSpec blendSpec(int colorA, int colorB, float ratio) {
        return new ColorSpec(colorA, colorB, MODE_BLEND, ratio);
    }

    // The resolved color is passed through Theme.ColorTransform.transform every time the binding
    // resolves, so a refresh re-runs the transform on the new base color.
    public static ColorSpec tintSpec(int colorKey) {
        return new ColorSpec(colorKey, -1, MODE_TINT, 0f);
    }

    /**
     * Collects the color keys used by all root views and their children.
     */
    public static HashSet collectColorKeys() {
        HashSet keys = new HashSet();
        // Keys land in this set as boxed Integers; the walker holds the set only until finish
        // clears its reference, so the caller keeps the only copy.
        ViewTreeWalker walker = obtainWalker(true, MODE_COLLECT_KEYS, keys);
        try {
            // Each root's whole subtree is visited; the walker's identity map keeps a view reached
            // twice from being processed twice.
            List views = getAllViews();
            for (int i = 0; i < views.size(); ++i) {
                walker.walkView((View) views.get(i));
            }
        } finally {
            // finish runs in finally so that a failing view cannot leave the shared walker marked
            // active, which would make every later walk allocate a new walker.
            walker.finish();
        }
        return keys;
    }

    /**
     * Performs dynamic theme refresh.
     */
    public static void applyThemeToAll(boolean full, View dialog) {
        // Bumped before walking, so getGeneration already reports the new pass while views are
        // being refreshed.
        ++generation;
        ViewTreeWalker walker = obtainWalker(full, MODE_REFRESH, null);
        try {
            List views = getAllViews();
            for (int i = 0; i < views.size(); ++i) {
                walker.walkView((View) views.get(i));
            }
            // The dialog is walked after the roots with the same visited map, so a dialog already
            // reached inside a root is not refreshed twice, and a null dialog is ignored by
            // walkView.
            walker.walkView(dialog);
        } finally {
            walker.finish();
        }
    }

    // Runs the full variant of a global refresh with no extra dialog to visit.
    public static void invalidateAllColors() {
        applyThemeToAll(true, null);
    }

    public static void applyAnimationProgress(float progress, View dialog) {
        long now = AnimationUtils.currentAnimationTimeMillis();
        // Repeated calls within one animation frame with unchanged progress are collapsed; a
        // global refresh runs when the frame time or progress changed, and the final step
        // (progress 1 or more) is always applied with full set. Trace: progress 0.5 at frame time
        // 1000 refreshes; a second 0.5 at 1000 does not; 1.0 at 1000 does.
        if (progress >= 1.0f || now != lastAnimationTime || progress != animationProgress) {
            lastAnimationTime = now;
            animationProgress = progress;
            applyThemeToAll(progress >= 1.0f, dialog);
            return;
        }
        // On a collapsed call only a dialog with no window token is refreshed, on its own, without
        // touching the root views.
        if (dialog != null && dialog.getWindowToken() == null) {
            refreshView(dialog, false);
        }
    }

    /**
     * Refreshes theme-dependent attributes on a single view
     */
    public static void refreshView(View view, boolean full) {
        // Uses the same walker as a global refresh, so the view and all of its descendants are
        // refreshed, each once.
        ViewTreeWalker walker = obtainWalker(full, MODE_REFRESH, null);
        try {
            walker.walkView(view);
        } finally {
            walker.finish();
        }
    }

    // Removing the tag drops every binding of this view, so later refreshes skip it and key
    // collection no longer reports its bound keys; the next setter call starts from a fresh state.
    public static void clearColorTag(View view) {
        if (view != null) {
            view.setTag(ViewIds.themeStateTag, null);
        }
    }

    public static int getGeneration() {
        return generation;
    }

    // === PUBLIC API — TEXT COLOR ===

    public static void setTextColor(TextView view, int colorKey) {
        // The plain variants pass a null provider, which ColorBinding.configure records as no
        // provider at all, so the binding can never count as cleared.
        setTextColorWith(view, colorKey, null);
    }

    public static void setTextColorWith(TextView view, int colorKey, Theme.ResourcesProvider theme) {
        applyTextColor(view, colorKey, -1, MODE_SOLID, 0f, theme);
    }

    public static void setTextColorSpec(TextView view, ColorSpec spec) {
        setTextColorSpecWith(view, spec, null);
    }

    public static void setTextColorSpecWith(TextView view, ColorSpec spec, Theme.ResourcesProvider theme) {
        // The spec's fields feed resolveColor directly and are stored unchanged, so every refresh
        // recomputes with the same mode and parameter.
        applyTextColor(view, spec.firstColor, spec.secondColor, spec.mode, spec.alpha, theme);
    }

    // === PUBLIC API — HINT TEXT COLOR ===

    public static void setHintTextColor(TextView view, int colorKey) {
        setHintTextColorWith(view, colorKey, null);
    }

    public static void setHintTextColorWith(TextView view, int colorKey, Theme.ResourcesProvider theme) {
        // Stored in typed slot 1; refresh leaves it alone while the view's hint colors are a
        // stateful list.
        applyTextViewColor(view, TYPE_HINT_TEXT_COLOR, colorKey, -1, MODE_SOLID, 0f, theme);
    }

    public static void setHintTextColorSpecWith(TextView view, ColorSpec spec, Theme.ResourcesProvider theme) {
        applyTextViewColor(view, TYPE_HINT_TEXT_COLOR, spec.firstColor, spec.secondColor, spec.mode, spec.alpha, theme);
    }

    // === PUBLIC API — LINK TEXT COLOR ===

    public static void setLinkTextColor(TextView view, int colorKey) {
        setLinkTextColorWith(view, colorKey, null);
    }

    public static void setLinkTextColorWith(TextView view, int colorKey, Theme.ResourcesProvider theme) {
        // Refresh compares against the default color of the link ColorStateList, which stands for
        // the whole list.
        applyTextViewColor(view, TYPE_LINK_TEXT_COLOR, colorKey, -1, MODE_SOLID, 0f, theme);
    }

    public static void setLinkTextColorSpecWith(TextView view, ColorSpec spec, Theme.ResourcesProvider theme) {
        applyTextViewColor(view, TYPE_LINK_TEXT_COLOR, spec.firstColor, spec.secondColor, spec.mode, spec.alpha, theme);
    }

    // === PUBLIC API — HIGHLIGHT COLOR ===

    public static void setHighlightColor(TextView view, int colorKey) {
        setHighlightColorWith(view, colorKey, null);
    }

    public static void setHighlightColorWith(TextView view, int colorKey, Theme.ResourcesProvider theme) {
        // The highlight color has no state list, so refresh compares the plain int directly.
        applyTextViewColor(view, TYPE_HIGHLIGHT_COLOR, colorKey, -1, MODE_SOLID, 0f, theme);
    }

    public static void setHighlightColorSpecWith(TextView view, ColorSpec spec, Theme.ResourcesProvider theme) {
        applyTextViewColor(view, TYPE_HIGHLIGHT_COLOR, spec.firstColor, spec.secondColor, spec.mode, spec.alpha, theme);
    }

    // === PUBLIC API — IMAGE TINT ===

    public static void setImageTint(ImageView view, int colorKey, PorterDuff.Mode tintMode) {
        setImageTintWith(view, colorKey, null, tintMode);
    }

    public static void setImageTintWith(ImageView view, int colorKey, Theme.ResourcesProvider theme, PorterDuff.Mode tintMode) {
        // A new PorterDuffColorFilter is created here; refresh treats the tint as still managed
        // only while the ImageView holds this exact filter object.
        applyImageTint(view, colorKey, -1, MODE_SOLID, 0f, theme, tintMode);
    }

    public static void setImageTintSpec(ImageView view, ColorSpec spec, Theme.ResourcesProvider theme, PorterDuff.Mode tintMode) {
        // The tint mode is stored with the binding, so a filter rebuilt on refresh blends the same
        // way.
        applyImageTint(view, spec.firstColor, spec.secondColor, spec.mode, spec.alpha, theme, tintMode);
    }

    // === PUBLIC API — DRAWABLE TINT ===

    public static void setDrawableTint(View view, Drawable drawable, int colorKey, PorterDuff.Mode tintMode) {
        setDrawableTintWith(view, drawable, colorKey, null, tintMode);
    }

    public static void setDrawableTintWith(View view, Drawable drawable, int colorKey, Theme.ResourcesProvider theme, PorterDuff.Mode tintMode) {
        // The view only anchors the binding; the filter is set on the drawable, and a null view
        // tints once without tracking.
        applyDrawableTint(view, drawable, colorKey, -1, MODE_SOLID, 0f, theme, tintMode);
    }

    public static void setDrawableTintSpec(View view, Drawable drawable, ColorSpec spec, Theme.ResourcesProvider theme, PorterDuff.Mode tintMode) {
        applyDrawableTint(view, drawable, spec.firstColor, spec.secondColor, spec.mode, spec.alpha, theme, tintMode);
    }

    // === PUBLIC API — BACKGROUND COLOR ===

    public static void setBackgroundColor(View view, int colorKey) {
        setBackgroundColorWith(view, colorKey, null);
    }

    public static void setBackgroundColorWith(View view, int colorKey, Theme.ResourcesProvider theme) {
        // Refresh reads the color back from a ColorDrawable background, or from the ActionBar
        // paths, so a later background of another drawable type stops updates.
        applyBackgroundColor(view, colorKey, -1, MODE_SOLID, 0f, theme);
    }

    public static void setBackgroundColorSpecWith(View view, ColorSpec spec, Theme.ResourcesProvider theme) {
        applyBackgroundColor(view, spec.firstColor, spec.secondColor, spec.mode, spec.alpha, theme);
    }

    // === PUBLIC API — BACKGROUND DRAWABLE ===

    public static void setBackgroundDrawableRes(View view, Context context, int res, int colorKey) {
        setBackgroundDrawableResWith(view, context, res, colorKey, null);
    }

    public static void setBackgroundDrawableResWith(View view, Context context, int res, int colorKey, Theme.ResourcesProvider theme) {
        // Theme.createDrawable receives the resource, key and provider; the background is replaced
        // even when it returns null.
        Drawable drawable = Theme.createDrawable(context, res, colorKey, theme);
        view.setBackground(drawable);
        // With no drawable there is nothing to keep in step, so no binding is recorded.
        if (drawable == null) {
            return;
        }
        ColorBinding binding = configureBinding(view, TYPE_DRAWABLE_COLOR, colorKey, -1, MODE_SOLID, 0f, theme);
        // Held weakly; refresh treats the binding as live only while this same drawable is still
        // the view's background.
        binding.drawableRef = new WeakReference<>(drawable);
        // Records the key's color as what the drawable shows, so the first refresh sets a MULTIPLY
        // filter only once the resolved color differs from it.
        binding.currentColor = Theme.getColor(colorKey, theme);
    }

    public static void setBackgroundDrawableSpec(View view, Drawable drawable, ColorSpec background, ColorSpec ripple) {
        setBackgroundDrawableSpecWith(view, drawable, background, ripple, null);
    }

    public static void setBackgroundDrawableSpecWith(View view, Drawable drawable, ColorSpec background, ColorSpec ripple, Theme.ResourcesProvider theme) {
        view.setBackground(drawable);
        // The background is set first; storeDrawableBindings then ties its state to this drawable
        // and replaces any earlier background and ripple bindings.
        storeDrawableBindings(view, drawable, background, ripple, theme);
    }

    public static void setBackgroundDrawableSpecOnly(View view, Drawable drawable, ColorSpec color) {
        setBackgroundDrawableSpecOnlyWith(view, drawable, color, null);
    }

    public static void setBackgroundDrawableSpecOnlyWith(View view, Drawable drawable, ColorSpec color, Theme.ResourcesProvider theme) {
        view.setBackground(drawable);
        // Passing no ripple spec means only the background color is kept in step.
        storeDrawableBindings(view, drawable, color, null, theme);
    }

    // === PUBLIC API — CUSTOM TEXT COLOR (TextColorView) ===

    public static void setCustomTextColor(TextColorView view, int colorKey) {
        setCustomTextColorWith(view, colorKey, null);
    }

    public static void setCustomTextColorWith(TextColorView view, int colorKey, Theme.ResourcesProvider theme) {
        // Shares typed slot 0 with plain TextView text colors; refresh tells them apart by the
        // view's class.
        applyTextColor(view, colorKey, -1, MODE_SOLID, 0f, theme);
    }

    // === PUBLIC API — THEMED VIEW COLORS ===

    public static void setTitleColor(ActionBar view, int colorKey) {
        setTitleColorWith(view, colorKey, null);
    }

    public static void setTitleColorWith(ActionBar view, int colorKey, Theme.ResourcesProvider theme) {
        // Kept in the slot list under TYPE_TEXT and written through ActionBar.setTitleColor on
        // refresh.
        applyBinding(view, TYPE_TEXT, colorKey, -1, MODE_SOLID, 0f, theme);
    }

    public static void setSubtitleColor(ActionBar view, int colorKey) {
        setSubtitleColorWith(view, colorKey, null);
    }

    public static void setSubtitleColorWith(ActionBar view, int colorKey, Theme.ResourcesProvider theme) {
        // Read back through getSubtitleColorInternal when refresh checks whether the color was
        // changed elsewhere.
        applyBinding(view, TYPE_SUBTEXT, colorKey, -1, MODE_SOLID, 0f, theme);
    }

    public static void setLabelColor(ThemedTextView view, int colorKey) {
        setLabelColorWith(view, colorKey, null);
    }

    public static void setLabelColorWith(ThemedTextView view, int colorKey, Theme.ResourcesProvider theme) {
        // ThemedTextView colors are compared on RGB only during refresh, so alpha changes made
        // elsewhere do not stop updates.
        applyTextColor(view, colorKey, -1, MODE_SOLID, 0f, theme);
    }

    public static void setLabelColorSpec(ThemedTextView view, ColorSpec spec) {
        setLabelColorSpecWith(view, spec, null);
    }

    public static void setLabelColorSpecWith(ThemedTextView view, ColorSpec spec, Theme.ResourcesProvider theme) {
        applyTextColor(view, spec.firstColor, spec.secondColor, spec.mode, spec.alpha, theme);
    }

    // === PUBLIC API — THEMED VIEW FLAG COLORS ===

    public static void setPrimaryFlagColor(ActionBar view, int colorKey, boolean reverse) {
        setPrimaryFlagColorWith(view, colorKey, null, reverse);
    }

    public static void setPrimaryFlagColorWith(ActionBar view, int colorKey, Theme.ResourcesProvider theme, boolean reverse) {
        // reverse picks the alt slot, a separate binding, so a normal and a reversed primary color
        // can both be bound on one ActionBar; applyColorToView passes the same choice on as a
        // boolean.
        applyBinding(view, reverse ? TYPE_PRIMARY_ALT_COLOR : TYPE_PRIMARY_COLOR, colorKey, -1, MODE_SOLID, 0f, theme);
    }

    public static void setSecondaryFlagColor(ActionBar view, int colorKey, boolean reverse) {
        setSecondaryFlagColorWith(view, colorKey, null, reverse);
    }

    public static void setSecondaryFlagColorWith(ActionBar view, int colorKey, Theme.ResourcesProvider theme, boolean reverse) {
        // Same split as the primary color: the reversed variant has its own slot id and its own
        // stored color.
        applyBinding(view, reverse ? TYPE_SECONDARY_ALT_COLOR : TYPE_SECONDARY_COLOR, colorKey, -1, MODE_SOLID, 0f, theme);
    }

    // === PUBLIC API — LIST COLORS ===

    public static void setSelectorColor(GlassRecyclerView view, int colorKey) {
        setSelectorColorWith(view, colorKey, null);
    }

    public static void setSelectorColorWith(GlassRecyclerView view, int colorKey, Theme.ResourcesProvider theme) {
        // Only GlassRecyclerView instances are written or read; any other view makes refresh leave
        // the binding alone.
        applyBinding(view, TYPE_SELECTOR_COLOR, colorKey, -1, MODE_SOLID, 0f, theme);
    }

    public static void setGlowColor2(RecyclerView view, int colorKey) {
        // Delegates with a null provider; the color is later installed by replacing the list's
        // edge effect factory.
        setGlowColorWith(view, colorKey, null);
    }

    public static void setGlowColorWith(RecyclerView view, int colorKey, Theme.ResourcesProvider theme) {
        // Refresh reads the glow color from the installed GlowEdgeEffectFactory; a list using some
        // other factory reads as 0.
        applyBinding(view, TYPE_GLOW_COLOR, colorKey, -1, MODE_SOLID, 0f, theme);
    }

    // === PUBLIC API — RADIO BUTTON COLORS ===

    public static void setRadioColors(RadioButton view, int backgroundColor, int checkedColor) {
        setRadioColorsWith(view, backgroundColor, checkedColor, null);
    }

    public static void setRadioColorsWith(RadioButton view, int backgroundColor, int checkedColor, Theme.ResourcesProvider theme) {
        // The widget receives both colors in one call first; each color then gets its own binding,
        // and applyBinding sets each one again and records what was applied.
        view.setColors(Theme.getColor(backgroundColor, theme), Theme.getColor(checkedColor, theme));
        applyBinding(view, TYPE_RADIO_BACKGROUND, backgroundColor, -1, MODE_SOLID, 0f, theme);
        applyBinding(view, TYPE_RADIO_CHECKED, checkedColor, -1, MODE_SOLID, 0f, theme);
    }

    // === PUBLIC API — CURSOR COLORS ===

    public static void setCursorColor(EditTextBoldCursor view, int colorKey) {
        setCursorColorWith(view, colorKey, null);
    }

    public static void setCursorColorWith(EditTextBoldCursor view, int colorKey, Theme.ResourcesProvider theme) {
        // Slot 30 falls in the default branch of applyColorToView and readBoundColor, which
        // handles only EditTextBoldCursor.
        applyBinding(view, TYPE_CURSOR_COLOR, colorKey, -1, MODE_SOLID, 0f, theme);
    }

    public static void setCursorLineColors(EditTextBoldCursor view, int normalLine, int activeLine, int errorLine) {
        setCursorLineColorsWith(view, normalLine, activeLine, errorLine, null);
    }

    public static void setCursorLineColorsWith(EditTextBoldCursor view, int normalLine, int activeLine, int errorLine, Theme.ResourcesProvider theme) {
        // setColors takes all three line colors at once, so the bindings are only configured
        // afterwards rather than applied one by one.
        view.setColors(Theme.getColor(normalLine, theme), Theme.getColor(activeLine, theme), Theme.getColor(errorLine, theme));
        // Each currentColor is read back from the widget's getters instead of the resolved value,
        // so the changed-elsewhere check compares against what the widget actually stores.
        configureBinding(view, TYPE_CURSOR_LINE, normalLine, -1, MODE_SOLID, 0f, theme).currentColor = view.getLineColor();
        configureBinding(view, TYPE_CURSOR_ACTIVE_LINE_COLOR, activeLine, -1, MODE_SOLID, 0f, theme).currentColor = view.getActiveLineColor();
        configureBinding(view, TYPE_CURSOR_ERROR_LINE_COLOR, errorLine, -1, MODE_SOLID, 0f, theme).currentColor = view.getErrorLineColor();
    }

    public static void setCursorHintColor(EditTextBoldCursor view, int colorKey) {
        setCursorHintColorWith(view, colorKey, null);
    }

    public static void setCursorHintColorWith(EditTextBoldCursor view, int colorKey, Theme.ResourcesProvider theme) {
        // Bound under TYPE_CURSOR_HINT_COLOR and written through setHintColor, separate from the
        // TextView hint slot used by setHintTextColor.
        applyBinding(view, TYPE_CURSOR_HINT_COLOR, colorKey, -1, MODE_SOLID, 0f, theme);
    }

    public static void setCursorHandlesColor(EditTextBoldCursor view, int colorKey) {
        setCursorHandlesColorWith(view, colorKey, null);
    }

    public static void setCursorHandlesColorWith(EditTextBoldCursor view, int colorKey, Theme.ResourcesProvider theme) {
        // Handle color, read back through getHandlesColor when refresh checks for outside changes.
        applyBinding(view, TYPE_CURSOR_HANDLES_COLOR, colorKey, -1, MODE_SOLID, 0f, theme);
    }

    public static void setCursorHeaderHintColor(EditTextBoldCursor view, int colorKey) {
        setCursorHeaderHintColorWith(view, colorKey, null);
    }

    public static void setCursorHeaderHintColorWith(EditTextBoldCursor view, int colorKey, Theme.ResourcesProvider theme) {
        // Header hint color, stored as its own slot so it refreshes independently of the plain
        // hint.
        applyBinding(view, TYPE_CURSOR_HEADER_HINT_COLOR, colorKey, -1, MODE_SOLID, 0f, theme);
    }

    /**
     * Binds a custom or computed color directly to a raw view instance.
     */
    public static void setBindingWithProviders(View view, int slot, int colorKey, Theme.ResourcesProvider theme, ColorProvider provider, ColorApplier applier) {
        // The applier writes the color now and on each refresh, and the provider is how refresh
        // reads the view's current color; without a provider refresh never calls the applier. The
        // slot shares the slot-list id space with the built-in ids 1–6 and 20–36, so reusing one
        // of those takes over that binding.
        applyWithProviders(view, slot, colorKey, -1, MODE_SOLID, 0f, theme, provider, applier);
    }

    /**
     * Binds a custom or computed color specification directly to a raw view instance.
     */
    public static void setBindingSpecWithProviders(View view, int slot, ColorSpec spec, Theme.ResourcesProvider theme, ColorProvider provider, ColorApplier applier) {
        // The spec's second key and parameter are stored, so refresh recomputes the same
        // combination before handing it to the applier.
        applyWithProviders(view, slot, spec.firstColor, spec.secondColor, spec.mode, spec.alpha, theme, provider, applier);
    }

    // === TYPED INDEX CONSTANTS ===

    // Indices of the per-view typed slots
    private static final int TYPE_HINT_TEXT_COLOR = 1;
    private static final int TYPE_LINK_TEXT_COLOR = 2;
    private static final int TYPE_HIGHLIGHT_COLOR = 3;
    private static final int TYPE_BACKGROUND_COLOR = 4;
    private static final int TYPE_IMAGE_TINT = 5;
    private static final int TYPE_TEXT_COLOR = 0;
    // Length of ViewThemeState.typedSlots; every typed index above must stay below it.
    private static final int TYPED_SLOT_COUNT = 6;

    // ActionBar color bindings
    private static final int TYPE_TEXT = 5;
    private static final int TYPE_SUBTEXT = 6;
    private static final int TYPE_PRIMARY_COLOR = 1;
    private static final int TYPE_PRIMARY_ALT_COLOR = 2;
    private static final int TYPE_SECONDARY_COLOR = 3;
    private static final int TYPE_SECONDARY_ALT_COLOR = 4;

    // Other bindings kept in the per-view slot list
    private static final int TYPE_SELECTOR_COLOR = 20;
    private static final int TYPE_GLOW_COLOR = 21;
    private static final int TYPE_DRAWABLE_COLOR = 22;
    private static final int TYPE_RADIO_BACKGROUND = 23;
    private static final int TYPE_RADIO_CHECKED = 24;
    private static final int TYPE_CURSOR_COLOR = 30;
    private static final int TYPE_CURSOR_LINE = 31;
    private static final int TYPE_CURSOR_ACTIVE_LINE_COLOR = 32;
    private static final int TYPE_CURSOR_ERROR_LINE_COLOR = 33;
    private static final int TYPE_CURSOR_HINT_COLOR = 34;
    private static final int TYPE_CURSOR_HEADER_HINT_COLOR = 35;
    private static final int TYPE_CURSOR_HANDLES_COLOR = 36;

    // Color resolution modes
    private static final int MODE_ALPHA = 1;
    private static final int MODE_SCALE = 2;
    private static final int MODE_BLEND = 3;
    private static final int MODE_MIX = 4;
    private static final int MODE_TINT = 5;
    // MODE_SOLID is also what any unknown mode falls back to in resolveColor.
    private static final int MODE_SOLID = 0;

    // Tree walker operations
    private static final int MODE_COLLECT_KEYS = 1;
    private static final int MODE_REFRESH = 0;

    // === INTERNAL COMPUTE ===

    private static int resolveColor(int primary, int secondary, int mode, float param, Theme.ResourcesProvider theme) {
        // The first key is always resolved; the second is looked up only by the blend and mix
        // modes.
        int base = Theme.getColor(primary, theme);
        int result;
        switch (mode) {
            case MODE_ALPHA:
                // param arrives as a float and is truncated, so 127.9 becomes alpha 127.
                result = androidx.core.graphics.ColorUtils.setAlphaComponent(base, (int) param);
                break;
            case MODE_SCALE:
                result = Theme.multAlpha(base, param);
                break;
            case MODE_BLEND:
                // blendARGB interpolates each ARGB channel separately, alpha included.
                result = androidx.core.graphics.ColorUtils.blendARGB(base, Theme.getColor(secondary, theme), param);
                break;
            case MODE_MIX:
                result = Theme.blendOver(base, Theme.getColor(secondary, theme));
                break;
            case MODE_TINT:
                result = Theme.ColorTransform.transform(base);
                break;
            default:
                result = base;
                break;
        }
        return result;
    }

    // === INTERNAL APPLY ===

    private static void applyBinding(View view, int paintType, int primary, int secondary, int mode, float param, Theme.ResourcesProvider theme) {
        // configureBinding marks the binding static and drops any provider and applier;
        // currentColor is updated only after applyColorToView, because the drawable branch
        // compares against the previous value to decide whether to set a filter.
        ColorBinding binding = configureBinding(view, paintType, primary, secondary, mode, param, theme);
        int color = binding.resolveCurrentColor();
        applyColorToView(view, binding, color);
        binding.currentColor = color;
    }

    private static void applyTextColor(View view, int primary, int secondary, int mode, float param, Theme.ResourcesProvider theme) {
        int color = resolveColor(primary, secondary, mode, param, theme);
        // The view must be a TextView, TextColorView or ThemedTextView; any other type fails the
        // final cast before a binding is stored.
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        } else if (view instanceof TextColorView) {
            ((TextColorView) view).setTextColor(color);
        } else {
            ((ThemedTextView) view).setTextColor(color);
        }
        // Typed slot 0 holds the text color for all three view kinds; refresh branches on the view
        // type to read it back.
        storeBinding(view, TYPE_TEXT_COLOR, primary, secondary, mode, param, theme, color, null);
    }

    private static void applyTextViewColor(TextView view, int type, int primary, int secondary, int mode, float param, Theme.ResourcesProvider theme) {
        int color = resolveColor(primary, secondary, mode, param, theme);
        // A type other than the three handled leaves the view untouched but still records a
        // binding in that slot.
        switch (type) {
            case TYPE_HINT_TEXT_COLOR:
                view.setHintTextColor(color);
                break;
            case TYPE_LINK_TEXT_COLOR:
                view.setLinkTextColor(color);
                break;
            case TYPE_HIGHLIGHT_COLOR:
                view.setHighlightColor(color);
                break;
        }
        storeBinding(view, type, primary, secondary, mode, param, theme, color, null);
    }

    private static void applyImageTint(ImageView view, int primary, int secondary, int mode, float param, Theme.ResourcesProvider theme, PorterDuff.Mode tintMode) {
        int color = resolveColor(primary, secondary, mode, param, theme);
        PorterDuffColorFilter filter = new PorterDuffColorFilter(color, tintMode);
        view.setColorFilter(filter);
        // The filter object is stored along with the color, because refresh checks the identity of
        // the view's filter to detect changes made elsewhere.
        ColorBinding binding = storeBinding(view, TYPE_IMAGE_TINT, primary, secondary, mode, param, theme, color, filter);
        binding.tintMode = tintMode;
    }

    private static void applyBackgroundColor(View view, int primary, int secondary, int mode, float param, Theme.ResourcesProvider theme) {
        int color = resolveColor(primary, secondary, mode, param, theme);
        // setBackgroundColor leaves the view with a color background, which is what refresh reads
        // back through ColorDrawable.
        view.setBackgroundColor(color);
        storeBinding(view, TYPE_BACKGROUND_COLOR, primary, secondary, mode, param, theme, color, null);
    }

    private static void applyDrawableTint(View view, Drawable drawable, int primary, int secondary, int mode, float param, Theme.ResourcesProvider theme, PorterDuff.Mode tintMode) {
        int color = resolveColor(primary, secondary, mode, param, theme);
        PorterDuffColorFilter filter = new PorterDuffColorFilter(color, tintMode);
        // The drawable is tinted even when no view is given; without a view nothing is tracked and
        // later refreshes will not touch it.
        drawable.setColorFilter(filter);
        if (view == null) {
            return;
        }
        ViewThemeState state = getViewState(view, true);
        if (state.filterBindings == null) {
            state.filterBindings = new ArrayList(2);
        }
        ColorBinding binding = null;
        // Scans from the end so removing an entry never shifts one not yet visited; the entry for
        // this drawable is reused, so each drawable has at most one binding in the list.
        int i = state.filterBindings.size() - 1;
        // Drop bindings whose drawable is gone or whose filter was replaced elsewhere
        while (i >= 0) {
            ColorBinding candidate = (ColorBinding) state.filterBindings.get(i);
            Drawable candidateDrawable = (Drawable) candidate.drawableRef.get();
            if (candidateDrawable == drawable) {
                binding = candidate;
            } else if (candidateDrawable == null || !(candidate.ownsFilter || candidateDrawable.getColorFilter() == candidate.tintFilter)) {
                state.filterBindings.remove(i);
            }
            i--;
        }
        if (binding == null) {
            binding = new ColorBinding();
            binding.drawableRef = new WeakReference<>(drawable);
            state.filterBindings.add(binding);
        }
        binding.configure(primary, secondary, mode, param, theme);
        binding.currentColor = color;
        binding.tintFilter = filter;
        binding.tintMode = tintMode;
        // If the drawable does not hand back the same filter object, e.g. its getColorFilter
        // returns null, identity checks would always fail, so ownsFilter is set and refresh
        // re-tints without checking; when the same object comes back, refresh stops once another
        // filter replaces it.
        binding.ownsFilter = drawable.getColorFilter() != filter;
    }

    private static void applyWithProviders(View view, int paintType, int primary, int secondary, int mode, float param, Theme.ResourcesProvider theme, ColorProvider provider, ColorApplier applier) {
        // Unlike configureBinding this marks the binding non-static and keeps the provider and
        // applier, so refreshColors reads and writes through them. The applier runs before the
        // binding is created, so an exception there leaves no binding.
        int color = resolveColor(primary, secondary, mode, param, theme);
        applier.applyColor(view, color);
        ColorBinding binding = getOrCreateBinding(view, paintType);
        binding.configure(primary, secondary, mode, param, theme);
        binding.provider = provider;
        binding.applier = applier;
        binding.isStatic = false;
        binding.currentColor = color;
    }

    /**
     * Re-applies a typed slot binding if the view still shows the previously applied color.
     */
    private static void applyColorBinding(View view, int paintType, ColorBinding binding) {
        // A binding whose weakly held theme provider was collected is skipped entirely, leaving
        // the view's color and currentColor as they were.
        if (binding.isReferenceCleared()) {
            return;
        }
        int target = binding.resolveCurrentColor();
        switch (paintType) {
            case TYPE_TEXT_COLOR: {
                if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    // A stateful list holds several colors, so one current color can't be
                    // compared; such text colors are left alone.
                    if (textView.getTextColors().isStateful()) {
                        return;
                    }
                    int current = textView.getCurrentTextColor();
                    // The rule every case shares: go on only if the view shows the color last
                    // applied or already the target. Example: last applied 0xFF000000, target
                    // 0xFFFFFFFF; a view showing 0xFF000000 is repainted, one showing 0xFF444444
                    // was changed elsewhere and is skipped, keeping currentColor at 0xFF000000.
                    if (current != binding.currentColor && current != target) {
                        return;
                    }
                    if (current != target) {
                        textView.setTextColor(target);
                    }
                } else {
                    boolean isRoot = view instanceof TextColorView;
                    if (!isRoot && !(view instanceof ThemedTextView)) {
                        return;
                    }
                    int current;
                    if (isRoot) {
                        current = ((TextColorView) view).getTextColor();
                    } else {
                        current = ((ThemedTextView) view).getTextColor();
                    }
                    // These views are compared on RGB only, so 0x80112233 against a stored
                    // 0xFF112233 still counts as unchanged.
                    if (!sameRgb(current, binding.currentColor) && !sameRgb(current, target)) {
                        return;
                    }
                    if (current != target) {
                        if (isRoot) {
                            ((TextColorView) view).setTextColor(target);
                        } else {
                            ((ThemedTextView) view).setTextColor(target);
                        }
                    }
                }
                break;
            }
            case TYPE_HINT_TEXT_COLOR: {
                TextView textview = (TextView) view;
                // A null or stateful hint color list is skipped, for the same reason as stateful
                // text colors.
                if (textview.getHintTextColors() == null || textview.getHintTextColors().isStateful()) {
                    return;
                }
                int current = textview.getCurrentHintTextColor();
                if (current != binding.currentColor && current != target) {
                    return;
                }
                if (current != target) {
                    textview.setHintTextColor(target);
                }
                break;
            }
            case TYPE_LINK_TEXT_COLOR: {
                TextView textputs = (TextView) view;
                if (textputs.getLinkTextColors() == null || textputs.getLinkTextColors().isStateful()) {
                    return;
                }
                // The link list's default color stands for the whole list; stateful lists returned
                // before this read.
                int current = textputs.getLinkTextColors().getDefaultColor();
                if (current != binding.currentColor && current != target) {
                    return;
                }
                if (current != target) {
                    textputs.setLinkTextColor(target);
                }
                break;
            }
            case TYPE_HIGHLIGHT_COLOR: {
                TextView textputgets = (TextView) view;
                // Highlight is a single int, so no state list check is needed before comparing.
                int current = textputgets.getHighlightColor();
                if (current != binding.currentColor && current != target) {
                    return;
                }
                if (current != target) {
                    textputgets.setHighlightColor(target);
                }
                break;
            }
            case TYPE_BACKGROUND_COLOR: {
                int current;
                // The color is read from wherever the view really paints its background. A custom
                // ActionBar background comes first, then the parent that holds it, then a plain
                // ColorDrawable. Any other background type is skipped.
                if (view instanceof ActionBar && ((ActionBar) view).hasCustomBackground) {
                    current = ((ActionBar) view).getBackgroundColor();
                } else {
                    ActionBar holderView = view instanceof ActionBarMenu ? ((ActionBarMenu) view).themedParent : null;
                    if (holderView != null && holderView.hasCustomBackground && holderView.isBackgroundFor(view)) {
                        current = ((ActionBarMenu) view).themedParent.getBackgroundColorFor(view);
                    } else {
                        Drawable background = view.getBackground();
                        if (!(background instanceof ColorDrawable)) {
                            return;
                        }
                        current = ((ColorDrawable) background).getColor();
                    }
                }
                if (current != binding.currentColor && current != target) {
                    return;
                }
                if (current != target) {
                    view.setBackgroundColor(target);
                }
                break;
            }
            // Ownership is proven by the filter object rather than its color: any other filter set
            // since, or none, stops updates; a new filter is built only when the color actually
            // changes.
            case TYPE_IMAGE_TINT: {
                ImageView imageView = (ImageView) view;
                if (imageView.getColorFilter() != binding.tintFilter) {
                    return;
                }
                if (target != binding.currentColor) {
                    PorterDuffColorFilter filter = new PorterDuffColorFilter(target, binding.tintMode);
                    imageView.setColorFilter(filter);
                    binding.tintFilter = filter;
                }
                break;
            }
            default:
                break;
        }
        // Reached only through a break, so currentColor advances only for an accepted view; early
        // returns keep the old value so an outside change goes on being respected.
        binding.currentColor = target;
    }

    private static void applyColorToView(View view, ColorBinding binding, int color) {
        // Writes by slot id; a view of the wrong class is left as it is, and the default branch
        // covers the EditTextBoldCursor ids 30–36.
        switch (binding.slot) {
            case TYPE_PRIMARY_COLOR:
            case TYPE_PRIMARY_ALT_COLOR:
                if (view instanceof ActionBar) {
                    ((ActionBar) view).setPrimaryColor(color, binding.slot == TYPE_PRIMARY_ALT_COLOR);
                }
                break;
            case TYPE_SECONDARY_COLOR:
            case TYPE_SECONDARY_ALT_COLOR:
                if (view instanceof ActionBar) {
                    ((ActionBar) view).setSecondaryColor(color, binding.slot == TYPE_SECONDARY_ALT_COLOR);
                }
                break;
            case TYPE_TEXT:
                if (view instanceof ActionBar) {
                    ((ActionBar) view).setTitleColor(color);
                }
                break;
            case TYPE_SUBTEXT:
                if (view instanceof ActionBar) {
                    ((ActionBar) view).setSubtitleColor(color);
                }
                break;
            case TYPE_SELECTOR_COLOR:
                if (view instanceof GlassRecyclerView) {
                    ((GlassRecyclerView) view).setSelectorDrawableColor(color);
                }
                break;
            case TYPE_GLOW_COLOR:
                if (view instanceof RecyclerView) {
                    setGlowColor((RecyclerView) view, color);
                }
                break;
            case TYPE_DRAWABLE_COLOR:
                Drawable drawable = binding.drawableRef != null ? (Drawable) binding.drawableRef.get() : null;
                // Compares with the binding's previous color, which callers update only after this
                // call, so an unchanged color sets no new filter; MULTIPLY scales the drawable's
                // pixels by the color.
                if (drawable != null && color != binding.currentColor) {
                    drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
                    view.invalidate();
                }
                break;
            case TYPE_RADIO_BACKGROUND:
                if (view instanceof RadioButton) {
                    ((RadioButton) view).setBackgroundColor(color);
                }
                break;
            case TYPE_RADIO_CHECKED:
                if (view instanceof RadioButton) {
                    ((RadioButton) view).setCheckedColor(color);
                }
                break;
            default:
                if (view instanceof EditTextBoldCursor) {
                    EditTextBoldCursor editText = (EditTextBoldCursor) view;
                    switch (binding.slot) {
                        case TYPE_CURSOR_COLOR:
                            editText.setCursorColor(color);
                            break;
                        case TYPE_CURSOR_LINE:
                            editText.setLineColor(color);
                            break;
                        case TYPE_CURSOR_ACTIVE_LINE_COLOR:
                            editText.setActiveLineColor(color);
                            break;
                        case TYPE_CURSOR_ERROR_LINE_COLOR:
                            editText.setErrorLineColor(color);
                            break;
                        case TYPE_CURSOR_HINT_COLOR:
                            editText.setHintColor(color);
                            break;
                        case TYPE_CURSOR_HEADER_HINT_COLOR:
                            editText.setHeaderHintColor(color);
                            break;
                        case TYPE_CURSOR_HANDLES_COLOR:
                            editText.setHandlesColor(color);
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Reads the color the view currently shows for a slot, or a value that never matches the stored color.
     */
    private static int readBoundColor(View view, ColorBinding binding) {
        // Each case returns the widget's own stored value for the slot, so refreshColors can apply
        // the changed-elsewhere rule. The fallback ~x differs from x in every bit, e.g.
        // ~0xFF000000 is 0x00FFFFFF.
        switch (binding.slot) {
            case TYPE_PRIMARY_COLOR:
                return view instanceof ActionBar ? ((ActionBar) view).primaryColor : ~binding.currentColor;
            case TYPE_PRIMARY_ALT_COLOR:
                return view instanceof ActionBar ? ((ActionBar) view).primaryAltColor : ~binding.currentColor;
            case TYPE_SECONDARY_COLOR:
                return view instanceof ActionBar ? ((ActionBar) view).secondaryColor : ~binding.currentColor;
            case TYPE_SECONDARY_ALT_COLOR:
                return view instanceof ActionBar ? ((ActionBar) view).secondaryAltColor : ~binding.currentColor;
            case TYPE_TEXT:
                return view instanceof ActionBar ? ((ActionBar) view).getTitleColorToSet() : ~binding.currentColor;
            case TYPE_SUBTEXT:
                return view instanceof ActionBar ? ((ActionBar) view).getSubtitleColorInternal() : ~binding.currentColor;
            case TYPE_SELECTOR_COLOR:
                return view instanceof GlassRecyclerView ? ((GlassRecyclerView) view).getSelectorDrawableColor() : ~binding.currentColor;
            case TYPE_GLOW_COLOR:
                // getGlowColor gives 0 when another factory is installed.
                return view instanceof RecyclerView ? getGlowColor((RecyclerView) view) : ~binding.currentColor;
            case TYPE_DRAWABLE_COLOR:
                Drawable drawable = binding.drawableRef != null ? (Drawable) binding.drawableRef.get() : null;
                // The drawable slot has no color to read back: while this exact drawable is still
                // the background it is taken to show the last applied color.
                if (drawable != null && view.getBackground() == drawable) {
                    return binding.currentColor;
                }
                return ~binding.currentColor;
            case TYPE_RADIO_BACKGROUND:
                return view instanceof RadioButton ? ((RadioButton) view).getColor() : ~binding.currentColor;
            case TYPE_RADIO_CHECKED:
                return view instanceof RadioButton ? ((RadioButton) view).getCheckedColor() : ~binding.currentColor;
            default:
                if (view instanceof EditTextBoldCursor) {
                    EditTextBoldCursor editText = (EditTextBoldCursor) view;
                    switch (binding.slot) {
                        case TYPE_CURSOR_COLOR:
                            return editText.getCursorColor();
                        case TYPE_CURSOR_LINE:
                            return editText.getLineColor();
                        case TYPE_CURSOR_ACTIVE_LINE_COLOR:
                            return editText.getActiveLineColor();
                        case TYPE_CURSOR_ERROR_LINE_COLOR:
                            return editText.getErrorLineColor();
                        case TYPE_CURSOR_HINT_COLOR:
                            return editText.getHintColor();
                        case TYPE_CURSOR_HEADER_HINT_COLOR:
                            return editText.getHeaderHintColor();
                        case TYPE_CURSOR_HANDLES_COLOR:
                            return editText.getHandlesColor();
                    }
                }
                return ~binding.currentColor;
        }
    }

    // === INTERNAL BINDING MANAGEMENT ===

    private static ViewThemeState getViewState(View view, boolean create) {
        // State lives in the view's tag under ViewIds.themeStateTag; a tag of any other type
        // counts as absent and is overwritten when create is set.
        Object tag = view.getTag(ViewIds.themeStateTag);
        if (tag instanceof ViewThemeState) {
            return (ViewThemeState) tag;
        }
        // Read-only callers such as refresh and key collection get null instead of allocating
        // state for views with no bindings.
        if (!create) {
            return null;
        }
        ViewThemeState state = new ViewThemeState();
        view.setTag(ViewIds.themeStateTag, state);
        return state;
    }

    private static ColorBinding storeBinding(View view, int paintType, int primary, int secondary, int mode, float param, Theme.ResourcesProvider theme, int currentColor, Object filter) {
        // A typed slot keeps one binding per index, reconfigured in place when the attribute is
        // set again; tintFilter is overwritten each time and is null for all but the image tint.
        ViewThemeState state = getViewState(view, true);
        ColorBinding binding = state.typedSlots[paintType];
        if (binding == null) {
            binding = new ColorBinding();
            state.typedSlots[paintType] = binding;
        }
        binding.configure(primary, secondary, mode, param, theme);
        binding.currentColor = currentColor;
        binding.tintFilter = filter;
        return binding;
    }

    // The list starts with room for two; each slot id maps to at most one binding, created on
    // first use and found by linear search.
    private static ColorBinding getOrCreateBinding(View view, int paintType) {
        ViewThemeState state = getViewState(view, true);
        if (state.slotList == null) {
            state.slotList = new ArrayList(2);
        }
        int i = 0;
        while (i < state.slotList.size()) {
            if (((ColorBinding) state.slotList.get(i)).slot == paintType) {
                return (ColorBinding) state.slotList.get(i);
            }
            i++;
        }
        ColorBinding binding = new ColorBinding();
        binding.slot = paintType;
        state.slotList.add(binding);
        return binding;
    }

    // Static bindings refresh through readBoundColor and applyColorToView; a provider or applier
    // left from an earlier setBindingWithProviders on the same slot is discarded. Callers set
    // currentColor themselves.
    private static ColorBinding configureBinding(View view, int paintType, int primary, int secondary, int mode, float param, Theme.ResourcesProvider theme) {
        ColorBinding binding = getOrCreateBinding(view, paintType);
        binding.configure(primary, secondary, mode, param, theme);
        binding.provider = null;
        binding.applier = null;
        binding.isStatic = true;
        return binding;
    }

    private static void storeDrawableBindings(View view, Drawable drawable, ColorSpec background, ColorSpec ripple, Theme.ResourcesProvider theme) {
        ViewThemeState state = getViewState(view, true);
        state.backgroundDrawable = drawable;
        // Earlier bindings are dropped even when the new call brings no spec, so a call without a
        // ripple stops ripple updates.
        state.backgroundBinding = null;
        state.rippleBinding = null;
        if (drawable == null) {
            return;
        }
        if (background != null) {
            state.backgroundBinding = new ColorBinding();
            state.backgroundBinding.configure(background.firstColor, background.secondColor, background.mode, background.alpha, theme);
            // Starts from the color the drawable shows now, 0 when getDrawableColor can't read it,
            // not the resolved one; if they differ, the first refresh still applies the target
            // because the drawable matches currentColor.
            state.backgroundBinding.currentColor = getDrawableColor(drawable);
        }
        if (ripple != null) {
            state.rippleBinding = new ColorBinding();
            state.rippleBinding.configure(ripple.firstColor, ripple.secondColor, ripple.mode, ripple.alpha, theme);
            // The ripple color is never read back, so its currentColor is the resolved target and
            // refresh changes it only when the target moves.
            state.rippleBinding.currentColor = state.rippleBinding.resolveCurrentColor();
        }
    }

    // === INTERNAL COLOR KEY COLLECTION ===

    private static void collectKeys(View view, HashSet out) {
        // Views that list their own keys add them first, then the bound keys of every storage kind
        // follow; filter bindings whose drawable is gone still count until applyDrawableTint
        // prunes them.
        if (view instanceof Theme.ColorKeysProvider) {
            ((Theme.ColorKeysProvider) view).addColorKeys(out);
        }
        ViewThemeState state = getViewState(view, false);
        if (state == null) {
            return;
        }
        for (int i = 0; i < state.typedSlots.length; i++) {
            if (state.typedSlots[i] != null) {
                addBindingKeys(state.typedSlots[i], out);
            }
        }
        if (state.filterBindings != null) {
            for (int i = 0; i < state.filterBindings.size(); i++) {
                addBindingKeys((ColorBinding) state.filterBindings.get(i), out);
            }
        }
        if (state.slotList != null) {
            for (int i = 0; i < state.slotList.size(); i++) {
                addBindingKeys((ColorBinding) state.slotList.get(i), out);
            }
        }
        if (state.backgroundBinding != null) {
            addBindingKeys(state.backgroundBinding, out);
        }
        if (state.rippleBinding != null) {
            addBindingKeys(state.rippleBinding, out);
        }
    }

    // === INTERNAL THEME REFRESH ===

    /**
     * Re-resolves every color bound to the view and applies those the view still shows unchanged.
     */
    public static void refreshColors(View view) {
        ViewThemeState state = getViewState(view, false);
        if (state == null) {
            return;
        }
        // Typed slots are handled first, in index order 0 to 5, each under the rules of
        // applyColorBinding.
        for (int i = 0; i < TYPED_SLOT_COUNT; i++) {
            ColorBinding binding = state.typedSlots[i];
            if (binding != null) {
                applyColorBinding(view, i, binding);
            }
        }
        // One invalidate covers all filter bindings and runs only if some drawable received a new
        // filter.
        if (state.filterBindings != null) {
            boolean changed = false;
            for (int i = 0; i < state.filterBindings.size(); i++) {
                changed |= applyFilterBinding((ColorBinding) state.filterBindings.get(i));
            }
            if (changed) {
                view.invalidate();
            }
        }
        applyDrawableBindings(view, state);
        if (state.slotList != null) {
            for (int i = 0; i < state.slotList.size(); i++) {
                ColorBinding binding = (ColorBinding) state.slotList.get(i);
                // The same change rule as applyColorBinding, with the current reading taken from
                // the widget for static bindings or from the caller's provider otherwise.
                if (binding.isReferenceCleared()) {
                    continue;
                }
                int target = binding.resolveCurrentColor();
                int current;
                if (binding.isStatic) {
                    current = readBoundColor(view, binding);
                } else {
                    ColorProvider provider = binding.provider;
                    if (provider != null) {
                        current = provider.computeColor(view);
                    } else {
                        // Without a provider the complement can never equal currentColor, so the
                        // applier is never invoked for this binding.
                        current = ~binding.currentColor;
                    }
                }
                if (current == binding.currentColor || current == target) {
                    if (current != target) {
                        if (binding.isStatic) {
                            applyColorToView(view, binding, target);
                        } else {
                            ColorApplier applier = binding.applier;
                            if (applier != null) {
                                applier.applyColor(view, target);
                            }
                        }
                    }
                    // Reached only when the view was accepted; a skipped binding keeps its old
                    // currentColor.
                    binding.currentColor = target;
                }
            }
        }
    }

    private static void applyDrawableBindings(View view, ViewThemeState state) {
        // Everything here depends on the view still using the drawable recorded by
        // storeDrawableBindings; a replaced background stops both background and ripple updates.
        if (state.backgroundDrawable == null || view.getBackground() != state.backgroundDrawable) {
            return;
        }
        if (state.backgroundBinding != null && !state.backgroundBinding.isReferenceCleared()) {
            int target = state.backgroundBinding.resolveCurrentColor();
            int current = getDrawableColor(state.backgroundDrawable);
            // Example: stored 0xFFFFFFFF, drawable still 0xFFFFFFFF, target 0xFF202020, so the
            // drawable is repainted; had other code painted it 0xFFFF0000 it would be left alone.
            if (current == state.backgroundBinding.currentColor || current == target) {
                if (current != target) {
                    setDrawableColor(state.backgroundDrawable, target);
                }
                state.backgroundBinding.currentColor = target;
            }
        }
        // Only a recorded drawable that is itself a RippleDrawable gets its ripple color updated;
        // a ripple wrapped in an InsetDrawable is not.
        if (state.rippleBinding != null && !state.rippleBinding.isReferenceCleared() && state.backgroundDrawable instanceof RippleDrawable) {
            int target = state.rippleBinding.resolveCurrentColor();
            if (target != state.rippleBinding.currentColor) {
                ((RippleDrawable) state.backgroundDrawable).setColor(ColorStateList.valueOf(target));
                state.rippleBinding.currentColor = target;
            }
        }
    }

    // Returns whether a new filter was set so the caller can invalidate once; dead drawables,
    // cleared providers, filters replaced elsewhere without ownsFilter, and unchanged colors all
    // return false.
    private static boolean applyFilterBinding(ColorBinding binding) {
        Drawable drawable = (Drawable) binding.drawableRef.get();
        if (drawable == null || binding.isReferenceCleared()) {
            return false;
        }
        if (!binding.ownsFilter && drawable.getColorFilter() != binding.tintFilter) {
            return false;
        }
        int target = binding.resolveCurrentColor();
        if (target == binding.currentColor) {
            return false;
        }
        PorterDuffColorFilter filter = new PorterDuffColorFilter(target, binding.tintMode);
        drawable.setColorFilter(filter);
        binding.tintFilter = filter;
        binding.currentColor = target;
        return true;
    }

    private static boolean sameRgb(int a, int b) {
        // Masks off the alpha byte, so 0x80112233 and 0xFF112233 compare equal.
        return (a & 0xFFFFFF) == (b & 0xFFFFFF);
    }

    private static void refreshViewTree(View view) {
        // A view that themes itself rebuilds from its keys before its bindings are re-applied;
        // each stage catches and logs its own exceptions so one failing view does not abort the
        // walk.
        if (view instanceof Theme.ColorKeysProvider) {
            try {
                ((Theme.ColorKeysProvider) view).updateColors();
            } catch (Exception e) {
                FileLog.e(e);
            }
        }
        try {
            refreshColors(view);
        } catch (Exception e) {
            FileLog.e(e);
        }
        // Background and foreground drawables that theme themselves get the same updateColors
        // call; other drawables are left to the bindings.
        updateDrawableColors(view.getBackground());
        updateDrawableColors(view.getForeground());
        // Invalidated even when nothing changed, so self-themed drawing picks up new colors.
        view.invalidate();
    }

    // === INTERNAL DRAWABLE UTILITIES ===

    // The list's overscroll glow colour is kept by the edge effect factory that paints it.
    private static void setGlowColor(RecyclerView view, int color) {
        view.setEdgeEffectFactory(new GlowEdgeEffectFactory(color));
    }

    // Reads the color back from the field of the installed factory, giving 0 for a factory of any
    // other class.
    private static int getGlowColor(RecyclerView view) {
        RecyclerView.EdgeEffectFactory factory = view.getEdgeEffectFactory();
        return factory instanceof GlowEdgeEffectFactory ? ((GlowEdgeEffectFactory) factory).color : 0;
    }

    // Each factory carries a fixed color; a color change installs a new factory instead of
    // changing this one.
    private static final class GlowEdgeEffectFactory extends RecyclerView.EdgeEffectFactory {
        final int color;

        GlowEdgeEffectFactory(int color) {
            this.color = color;
        }

        @Override
        protected android.widget.EdgeEffect createEdgeEffect(RecyclerView view, int direction) {
            // Each requested edge gets a fresh EdgeEffect tinted with the factory's color.
            android.widget.EdgeEffect effect = new android.widget.EdgeEffect(view.getContext());
            effect.setColor(color);
            return effect;
        }
    }

    // Unwraps one InsetDrawable level, then a RippleDrawable's first layer unless that layer is
    // the mask; a ShapeDrawable's paint color or a ColorDrawable's color is returned, and 0 for
    // anything else, including an empty ripple.
    private static int getDrawableColor(Drawable drawable) {
        if (drawable instanceof InsetDrawable) {
            drawable = ((InsetDrawable) drawable).getDrawable();
        }
        if (drawable instanceof RippleDrawable) {
            RippleDrawable ripple = (RippleDrawable) drawable;
            drawable = ripple.getNumberOfLayers() > 0 && ripple.getId(0) != android.R.id.mask ? ripple.getDrawable(0) : null;
        }
        if (drawable instanceof ShapeDrawable) {
            return ((ShapeDrawable) drawable).getPaint().getColor();
        }
        return drawable instanceof ColorDrawable ? ((ColorDrawable) drawable).getColor() : 0;
    }

    // Mirrors getDrawableColor's unwrapping, so it writes exactly the color that getDrawableColor
    // reads; other drawable types are left unchanged.
    private static void setDrawableColor(Drawable drawable, int color) {
        Drawable child = drawable;
        if (child instanceof InsetDrawable) {
            child = ((InsetDrawable) child).getDrawable();
        }
        if (child instanceof RippleDrawable) {
            RippleDrawable ripple = (RippleDrawable) child;
            child = ripple.getNumberOfLayers() > 0 && ripple.getId(0) != android.R.id.mask ? ripple.getDrawable(0) : null;
        }
        if (child instanceof ShapeDrawable) {
            ((ShapeDrawable) child).getPaint().setColor(color);
            // Changing a paint does not redraw by itself, so the outer drawable, the one the view
            // holds, is invalidated.
            drawable.invalidateSelf();
        } else if (child instanceof ColorDrawable) {
            ((ColorDrawable) child).setColor(color);
        }
    }

    private static void updateDrawableColors(Drawable drawable) {
        // Only drawables that list their own color keys can rebuild themselves; exceptions are
        // logged so the view walk goes on.
        if (!(drawable instanceof Theme.ColorKeysProvider)) {
            return;
        }
        try {
            ((Theme.ColorKeysProvider) drawable).updateColors();
        } catch (Exception e) {
            FileLog.e(e);
        }
        drawable.invalidateSelf();
    }

    private static void addBindingKeys(ColorBinding binding, HashSet out) {
        out.add(binding.colorKey);
        // -1 marks a missing second key, so only non-negative second keys are added.
        if (binding.secondKey >= 0) {
            out.add(binding.secondKey);
        }
    }

    private static List getAllViews() {
        // A null result is turned into an empty list so callers can loop without checking.
        List result = AndroidUtilities.getRootViews();
        return result != null ? result : new ArrayList();
    }

    private static ViewTreeWalker obtainWalker(boolean parentFirst, int operation, HashSet targetKeys) {
        // A walk started while another is running gets a new walker, so the outer walk's visited
        // map, mode and key set stay intact.
        ViewTreeWalker walker = sSharedWalker;
        if (walker.active) {
            walker = new ViewTreeWalker();
        }
        walker.start(parentFirst, operation, targetKeys);
        return walker;
    }

    // Used by ColorBinding.configure to decide how a theme provider is held: a synthetic or lambda
    // class is held strongly, anything else weakly.
    private static boolean isSyntheticClass(Object object) {
        Class cls = object.getClass();
        return cls.isSynthetic() || cls.getName().contains("$$Lambda") || cls.getName().contains("$$ExternalSynthetic");
    }

    // Package-level bridges so the nested walker and binding classes reach the private helpers.
    static void collectKeysFor(View view, HashSet out) {
        collectKeys(view, out);
    }

    static void refreshSingleView(View view) {
        refreshViewTree(view);
    }

    static boolean isSyntheticObj(Object object) {
        return isSyntheticClass(object);
    }

    static int resolveColor2(int primary, int secondary, int mode, float param, Theme.ResourcesProvider theme) {
        return resolveColor(primary, secondary, mode, param, theme);
    }

    // === INNER CLASS — COLOR BINDING ===

    private static final class ColorBinding {
        /**
         * Slot id for slot-list bindings; left at 0 for typed and filter bindings, whose position
         * identifies them.
         */
        int slot;
        int colorKey;
        int secondKey = -1;
        int mode;
        /**
         * Mode parameter: alpha 0–255, scale factor or blend ratio depending on mode.
         */
        float alpha;
        /**
         * At most one of themeRef and theme is set: theme for lambda providers, themeRef for
         * others, neither when there is no provider.
         */
        WeakReference themeRef;
        Theme.ResourcesProvider theme;
        /**
         * Color last written by this helper, or read back from the widget; the changed-elsewhere
         * check compares against it.
         */
        int currentColor;
        PorterDuff.Mode tintMode;
        /**
         * Last filter applied, compared with == to tell whether another filter replaced it.
         */
        Object tintFilter;
        WeakReference drawableRef;
        /**
         * True when the drawable did not return the applied filter, so identity checks are
         * bypassed.
         */
        boolean ownsFilter;
        /**
         * Static bindings go through readBoundColor and applyColorToView; others through provider
         * and applier.
         */
        boolean isStatic;
        ColorProvider provider;
        ColorApplier applier;

        boolean isReferenceCleared() {
            // True only for a weakly held provider that has been collected; resolving then would
            // use no provider at all, so callers skip the binding.
            return themeRef != null && themeRef.get() == null;
        }

        int resolveCurrentColor() {
            int primary = colorKey;
            int secondary = secondKey;
            int resolveMode = mode;
            float resolveAlpha = alpha;
            Theme.ResourcesProvider themeProvider = theme;
            // The strongly held provider wins; otherwise the weak one is dereferenced, and a
            // collected one resolves as no provider.
            if (themeProvider == null) {
                if (themeRef != null) {
                    themeProvider = (Theme.ResourcesProvider) themeRef.get();
                } else {
                    themeProvider = null;
                }
            }
            return ThemeColorHelper.resolveColor2(primary, secondary, resolveMode, resolveAlpha, themeProvider);
        }

        void configure(int primary, int secondary, int resolveMode, float resolveAlpha, Theme.ResourcesProvider provider) {
            colorKey = primary;
            secondKey = secondary;
            mode = resolveMode;
            alpha = resolveAlpha;
            // Every call replaces both references, so switching from a weak to a strong provider
            // or back leaves no stale one behind.
            if (provider == null) {
                themeRef = null;
                theme = null;
            } else if (ThemeColorHelper.isSyntheticObj(provider)) {
                // Lambda providers are held strongly, others weakly
                themeRef = null;
                theme = provider;
            } else {
                themeRef = new WeakReference<>(provider);
                theme = null;
            }
        }
    }

    // === INNER CLASS — COLOR SPECIFICATION ===

    public static final class ColorSpec {
        /**
         * secondColor is -1 for single-key specs, and alpha carries the mode parameter whatever
         * the mode; the private constructor leaves the factory methods as the only way to build a
         * spec.
         */
        final int firstColor;
        final int secondColor;
        final int mode;
        final float alpha;

        private ColorSpec(int firstColor, int secondColor, int mode, float alpha) {
            this.firstColor = firstColor;
            this.secondColor = secondColor;
            this.mode = mode;
            this.alpha = alpha;
        }
    }

    // === INNER CLASS — PER-VIEW THEME STATE ===

    private static final class ViewThemeState {
        /**
         * One binding per typed index 0–5, filled lazily by storeBinding.
         */
        final ColorBinding[] typedSlots = new ColorBinding[TYPED_SLOT_COUNT];
        /**
         * Bindings found by slot id: ActionBar, list, radio, cursor, resource-drawable and
         * caller-supplied colors.
         */
        ArrayList slotList;
        /**
         * Color-filter bindings, one per drawable, pruned when applyDrawableTint runs again.
         */
        ArrayList filterBindings;
        /**
         * Held strongly and compared by identity with the view's current background.
         */
        Drawable backgroundDrawable;
        ColorBinding backgroundBinding;
        ColorBinding rippleBinding;
    }

    // === INNER CLASS — TREE WALKER ===

    private static final class ViewTreeWalker implements androidx.core.util.Consumer {
        /**
         * Identity map, so views that override equals are still told apart; cleared at start and
         * at finish.
         */
        final IdentityHashMap visited = new IdentityHashMap();
        /**
         * Set between start and finish; obtainWalker reads it to avoid reusing a busy walker.
         */
        boolean active;
        /**
         * Holds the parentFirst flag passed to start.
         */
        boolean propagate;
        int mode;
        /**
         * Output set for key collection; null during refresh.
         */
        HashSet keys;

        public void visit(View view) {
            walkView(view);
        }

        /**
         * Lets the walker be passed where an androidx Consumer is expected; the object must be a
         * View.
         */
        @Override
        public void accept(Object object) {
            visit((View) object);
        }

        void start(boolean parentFirst, int operation, HashSet targetKeys) {
            active = true;
            propagate = parentFirst;
            mode = operation;
            keys = targetKeys;
            visited.clear();
        }

        void finish() {
            visited.clear();
            keys = null;
            active = false;
        }

        void walkView(View view) {
            // put returns the previous value, so a non-null result means the view was already
            // visited; checking and marking happen in one call.
            if (view == null || visited.put(view, Boolean.TRUE) != null) {
                return;
            }
            // The view is handled before its children, and recursion goes as deep as the view
            // tree.
            if (mode == MODE_REFRESH) {
                ThemeColorHelper.refreshSingleView(view);
            } else {
                ThemeColorHelper.collectKeysFor(view, keys);
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                // getChildCount is read on every pass, so children that refreshing this group adds
                // or removes change the loop.
                for (int i = 0; i < group.getChildCount(); i++) {
                    walkView(group.getChildAt(i));
                }
            }
        }
    }

    /**
     * Reads the color a view currently shows for a custom binding.
     */
    public interface ColorProvider {
        /**
         * Returns the color the view currently shows.
         *
         * @param view The view to read the color from.
         * @return The ARGB color integer.
         */
        int computeColor(View view);
    }

    /**
     * Applies a computed color to a view during theme refresh.
     */
    public interface ColorApplier {
        /**
         * Applies the specified color to the view.
         *
         * @param target The view being refreshed.
         * @param color  The dynamically resolved color.
         */
        void applyColor(View target, int color);
    }
}
