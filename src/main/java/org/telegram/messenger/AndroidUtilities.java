/*
 * Static helpers shared across the UI: cached display metrics, dp conversion, posting to the main
 * thread, keyboard and focus control, cached asset typefaces, system bar styling, and small text
 * and format routines. The static initializer fills the metric fields once from system resources,
 * and checkDisplaySize fills them again whenever it is called with a context; dp relies on the
 * density read there. Main-thread work goes through one Handler on the main looper, so
 * runOnUIThread and cancelRunOnUIThread act on the same queue. Several helpers read
 * AppContext.applicationContext and need it set first.
 */
package org.telegram.messenger;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Display metrics, the UI thread, keyboard, typefaces and small text and window helpers.
 */
public class AndroidUtilities {

    public static float density = 1f;
    public static final Point displaySize = new Point();
    public static int statusBarHeight;
    public static int navigationBarHeight;
    public static float screenRefreshRate = 60f;
    /** A scratch rect for drawing code on the UI thread. */
    public static final RectF rectTmp = new RectF();

    private static final Handler uiHandler = new Handler(Looper.getMainLooper());
    private static final HashMap<String, Typeface> typefaceCache = new HashMap<>();

    static {
        // Fills the fields from system resources at class load, so dp and the sizes work before
        // any context exists.
        checkDisplaySize(null, null);
    }

    /**
     * Reads density, display size, bar heights and refresh rate from the context's resources (the
     * system's when context is null). The start calls it through AppContext.init.
     */
    public static void checkDisplaySize(Context context, Configuration newConfiguration) {
        Resources res = context != null ? context.getResources() : Resources.getSystem();
        DisplayMetrics metrics = res.getDisplayMetrics();
        density = metrics.density;
        displaySize.set(metrics.widthPixels, metrics.heightPixels);
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        // Without the platform dimen, falls back to 24dp, computed with the density read just
        // above.
        statusBarHeight = id > 0 ? res.getDimensionPixelSize(id) : dp(24);
        id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        navigationBarHeight = id > 0 ? res.getDimensionPixelSize(id) : 0;
        if (context != null) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm != null ? wm.getDefaultDisplay() : null;
            if (display != null) {
                screenRefreshRate = display.getRefreshRate();
                Point size = new Point();
                display.getSize(size);
                // The default display's size replaces the metrics size only when both sides are
                // positive, so a display that reports nothing keeps the resource values.
                if (size.x > 0 && size.y > 0) {
                    displaySize.set(size.x, size.y);
                }
            }
        }
    }

    public static int dp(float value) {
        if (value == 0) {
            return 0;
        }
        // Rounds up, so any positive size gives at least one pixel: at density 2.625, dp(1) is 3
        // and dp(10) is 27 (26.25 rounded up). Negative values round toward zero, so dp(-1) is -2.
        return (int) Math.ceil(density * value);
    }

    public static float dpf(float value) {
        return density * value;
    }

    public static float lerp(float a, float b, float f) {
        return a + f * (b - a);
    }

    public static int lerp(int a, int b, float f) {
        // The cast truncates toward zero: lerp(0, 10, 0.55f) gives 5, not 6.
        return (int) (a + f * (b - a));
    }

    public static void runOnUIThread(Runnable runnable) {
        runOnUIThread(runnable, 0);
    }

    public static void runOnUIThread(Runnable runnable, long delay) {
        // Even with no delay the runnable is queued, not run in place, so when called on the UI
        // thread it runs after the current work there.
        if (delay == 0) {
            uiHandler.post(runnable);
        } else {
            uiHandler.postDelayed(runnable, delay);
        }
    }

    public static void cancelRunOnUIThread(Runnable runnable) {
        // Removes only pending posts of this same Runnable object, so callers must keep the
        // instance they posted.
        uiHandler.removeCallbacks(runnable);
    }

    /** The animator duration scale the user set (1 by default, 0 when animations are off). */
    public static float getAnimatorDurationScale() {
        Context context = AppContext.applicationContext;
        // Before the application context is set, reports the normal scale of 1.
        if (context == null) {
            return 1f;
        }
        return Settings.Global.getFloat(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
    }

    /** True when the user turned system animations off. */
    public static boolean isReducedMotion() {
        return getAnimatorDurationScale() == 0f;
    }

    /** The longest side of a photo the app sends: 2560 in high quality, otherwise 1280. */
    public static int getMaxPhotoSide(boolean highQuality) {
        return highQuality ? 2560 : 1280;
    }

    /**
     * The alpha of the bar drawn behind a bottom system inset of this height: opaque behind a
     * button navigation bar, clear behind a thin gesture bar.
     */
    public static float getNavigationBarAlpha(int bottomInset) {
        // The cut is 40dp: at density 2 that is 80px, so a 48px gesture bar gets 0 and a 96px
        // button bar gets 1.
        return bottomInset >= dp(40) ? 1f : 0f;
    }

    /** Lifts the view above its siblings, including ones added after it. */
    public static void raiseAboveSiblings(View view) {
        // A translation Z of 1dp puts the view above siblings with a lower Z, whatever the child
        // order.
        view.setTranslationZ(dpf(1));
    }

    public static Typeface getTypeface(String assetPath) {
        // Locks the cache so concurrent callers share one Typeface per asset path and each asset
        // is loaded once.
        synchronized (typefaceCache) {
            Typeface typeface = typefaceCache.get(assetPath);
            if (typeface == null) {
                // The first call for a path reads the asset through AppContext.applicationContext,
                // which must already be set.
                typeface = Typeface.createFromAsset(AppContext.applicationContext.getAssets(), assetPath);
                typefaceCache.put(assetPath, typeface);
            }
            return typeface;
        }
    }

    /** The medium-weight typeface used for titles, buttons and emphasis. */
    public static Typeface bold() {
        return getTypeface("fonts/rmedium.ttf");
    }

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Asks to hide only while the input method is active, using the window token of the given
        // view.
        if (imm != null && imm.isActive()) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean showKeyboard(View view) {
        if (view == null) {
            return false;
        }
        // Focus is requested first because showSoftInput acts on the focused view. The result is
        // false when there is no input method manager or the request was not accepted.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        return imm != null && imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Clears the focus inside view and hides the keyboard it had. */
    public static void clearFocus(View view) {
        // view must be non-null. The keyboard is hidden through the focused child, whose window
        // token belongs to the same window.
        View focused = view.findFocus();
        if (focused != null) {
            focused.clearFocus();
            hideKeyboard(focused);
        }
    }

    public static void removeFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static void hideView(View view) {
        if (view != null) {
            // Cancels any running property animation before hiding. INVISIBLE keeps the view's
            // layout space, unlike GONE.
            view.animate().cancel();
            view.setVisibility(View.INVISIBLE);
        }
    }

    public static void setMargins(View view, int left, int top, int right, int bottom) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).setMargins(left, top, right, bottom);
            // Setting the same params object back requests a new layout; params that carry no
            // margins leave the view untouched.
            view.setLayoutParams(params);
        }
    }

    /** Shakes the view sideways by x dp, direction given by the sign. */
    public static void shakeView(View view, float x) {
        if (view == null) {
            return;
        }
        float d = dpf(x);
        // The keyframes swing out and back with shrinking amplitude: x of 10 at density 2 gives 0,
        // 20, -16, 10, -5, 0 px over 300ms, ending where the view started.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0, d, -d * 0.8f, d * 0.5f, -d * 0.25f, 0);
        animator.setDuration(300);
        animator.start();
    }

    public static void performHaptic(View view) {
        // FLAG_IGNORE_GLOBAL_SETTING asks the platform to play the tap even when the user has
        // turned haptic feedback off.
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
    }

    /** Gives error feedback for a message shown to the user. */
    public static void vibrate(String reason) {
        // The reason is logged only when BuildFlags.logEnabled is set; the vibration happens
        // either way.
        if (BuildFlags.logEnabled) {
            FileLog.d("error feedback: " + reason);
        }
        HapticEffects.ERROR.vibrate();
    }

    /** Scales a size by the user's system font scale. */
    public static float scaleSize(float size) {
        return size * AppContext.applicationContext.getResources().getConfiguration().fontScale;
    }

    public static float computePerceivedBrightness(int color) {
        // Weights the sRGB channels with the Rec. 709 luma coefficients without linearizing them.
        // This gives 0 for black, 1 for white and 0.7152 for pure green.
        return (Color.red(color) * 0.2126f + Color.green(color) * 0.7152f + Color.blue(color) * 0.0722f) / 255f;
    }

    public static float computeLuminance(int color) {
        return Color.luminance(color);
    }

    public static Activity findActivity(Context context) {
        // Unwraps ContextWrapper layers until an Activity turns up; an application or other
        // non-activity context yields null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static boolean isContextAlive(Context context) {
        Activity activity = findActivity(context);
        // A context with no activity behind it counts as alive; otherwise the activity must be
        // neither finishing nor destroyed.
        return activity == null || !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean isAppInForeground() {
        return AppContext.isForeground();
    }

    public static Point getRealScreenSize() {
        Point size = new Point();
        WindowManager wm = (WindowManager) AppContext.applicationContext.getSystemService(Context.WINDOW_SERVICE);
        // getRealSize counts the whole display, including the system bar areas.
        wm.getDefaultDisplay().getRealSize(size);
        return size;
    }

    /** The root views of all windows the app shows. */
    @SuppressWarnings("unchecked")
    public static List<View> getRootViews() {
        try {
            // Reads the hidden mViews list of WindowManagerGlobal by reflection and copies it, so
            // the caller can iterate while windows come and go. Any reflection failure is logged
            // and returns null, which callers must handle.
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((List<View>) views.get(instance));
        } catch (ReflectiveOperationException e) {
            FileLog.e(e);
            return null;
        }
    }

    public static void setLightStatusBar(Activity activity, boolean light) {
        setLightStatusBar(activity.getWindow().getDecorView(), light);
    }

    public static void setLightStatusBar(Dialog dialog, boolean light) {
        if (dialog.getWindow() != null) {
            setLightStatusBar(dialog.getWindow().getDecorView(), light);
        }
    }

    public static void setLightStatusBar(View view, boolean light) {
        // A light status bar means dark status-bar icons.
        setSystemUiFlag(view, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light);
    }

    public static void setLightNavigationBar(Window window, boolean light) {
        // The light navigation bar flag exists from API 26; older versions and a null window are
        // skipped.
        if (window != null && Build.VERSION.SDK_INT >= 26) {
            setSystemUiFlag(window.getDecorView(), View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, light);
        }
    }

    private static void setSystemUiFlag(View view, int flag, boolean set) {
        int flags = view.getSystemUiVisibility();
        // Sets or clears only this bit and keeps the others. The view is updated only when the
        // value actually changes.
        int updated = set ? flags | flag : flags & ~flag;
        if (updated != flags) {
            view.setSystemUiVisibility(updated);
        }
    }

    /**
     * Picks light or dark navigation-bar icons for the dialog's navigation bar colour (color, or the
     * window's own when color is 0).
     */
    public static void updateNavigationBar(Dialog dialog, int color, boolean animated) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        // With color 0 the window keeps its own colour, and that colour decides the icons; a
        // nonzero color is also applied to the window.
        int barColor = color != 0 ? color : window.getNavigationBarColor();
        if (color != 0) {
            window.setNavigationBarColor(color);
        }
        // Dark icons are chosen only for a visible bar brighter than 0.721. White (1.0) gets them,
        // while mid grey 0x808080 (about 0.5) and a fully transparent bar do not.
        setLightNavigationBar(window, Color.alpha(barColor) > 0 && computePerceivedBrightness(barColor) > .721f);
    }

    /** Sets a dialog window up to draw edge to edge: clear background, content under cutouts. */
    public static void prepareDialogWindow(Window window) {
        if (window == null) {
            return;
        }
        // A transparent background lets the content draw its own shape and lets the area behind
        // the window show through.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams params = window.getAttributes();
            // From API 28, short-edge cutout mode lets the window extend into display cutouts on
            // the short edges.
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(params);
        }
    }

    /** The first adapter position of a range packed as (start << 32) | end. */
    public static int unpackRangeStart(long range) {
        // The shift is arithmetic and the cast in unpackRangeEnd keeps the low 32 bits: (5L << 32)
        // | 9 unpacks to start 5 and end 9.
        return (int) (range >> 32);
    }

    /** The last adapter position of a range packed as (start << 32) | end. */
    public static int unpackRangeEnd(long range) {
        return (int) range;
    }

    /** Makes each **...** part of the text bold. */
    public static SpannableStringBuilder replaceTags(String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
        int start;
        // Each pass handles the first remaining pair; an unmatched ** stops the loop and stays in
        // the text.
        while ((start = TextUtils.indexOf(builder, "**")) >= 0) {
            int end = TextUtils.indexOf(builder, "**", start + 2);
            if (end < 0) {
                break;
            }
            // The closing marker is deleted before the opening one so start keeps its index, and
            // the span then ends two earlier. For "a **b** c": start is 2 and end is 5, the text
            // becomes "a b c", and the span covers 2 to 3, the "b".
            builder.delete(end, end + 2);
            builder.delete(start, start + 2);
            builder.setSpan(new StyleSpan(Typeface.BOLD), start, end - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /** Turns the first **...** part of the text into a link that runs onClick. */
    public static SpannableStringBuilder replaceSingleLink(String text, Runnable onClick) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
        int start = TextUtils.indexOf(builder, "**");
        // Only the first pair is used; with no closing marker the text comes back unchanged and no
        // link is added.
        int end = start < 0 ? -1 : TextUtils.indexOf(builder, "**", start + 2);
        if (end >= 0) {
            builder.delete(end, end + 2);
            builder.delete(start, start + 2);
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (onClick != null) {
                        onClick.run();
                    }
                }

                @Override
                public void updateDrawState(TextPaint paint) {
                    // Draws the link in the paint's link colour without the default underline.
                    paint.setColor(paint.linkColor);
                    paint.setUnderlineText(false);
                }
            }, start, end - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /** Replaces each '>' with an arrow, pointing left in right-to-left locales when rtlAware. */
    public static CharSequence replaceArrows(CharSequence text, boolean rtlAware) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // U+2039 and U+203A are the single angle quotation marks. Each is one char, so replacing
        // in place keeps the other indices valid.
        String arrow = rtlAware && LocaleController.isRTL ? "\u2039" : "\u203A";
        for (int i = builder.length() - 1; i >= 0; i--) {
            if (builder.charAt(i) == '>') {
                builder.replace(i, i + 1, arrow);
            }
        }
        return builder;
    }

    /** Bolds where query matches the start of a word in "first last". */
    public static CharSequence highlightText(String first, String last, String query) {
        // Joins first and last with a space only when both are present. Null or empty parts are
        // dropped, giving "" when both are missing.
        String name = TextUtils.isEmpty(last) ? (first == null ? "" : first) : (TextUtils.isEmpty(first) ? last : first + " " + last);
        SpannableStringBuilder builder = new SpannableStringBuilder(name);
        if (TextUtils.isEmpty(query)) {
            return builder;
        }
        String lowerName = name.toLowerCase(Locale.ROOT);
        String lowerQuery = query.toLowerCase(Locale.ROOT).trim();
        int index = lowerName.indexOf(lowerQuery);
        // The query is trimmed and compared case-insensitively. A match is bolded only at a word
        // start, and the search resumes after it, so overlaps are skipped. "Anna Annette" with
        // "ann" bolds both names; "Joanne" with "ann" bolds nothing.
        while (index >= 0 && !lowerQuery.isEmpty()) {
            if (index == 0 || !Character.isLetterOrDigit(lowerName.charAt(index - 1))) {
                builder.setSpan(new StyleSpan(Typeface.BOLD), index, index + lowerQuery.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            index = lowerName.indexOf(lowerQuery, index + lowerQuery.length());
        }
        return builder;
    }

    /** Puts the text on one line, for single-line labels. */
    public static CharSequence prepareText(CharSequence text) {
        if (text == null) {
            return "";
        }
        CharSequence result = text;
        // \r\n is replaced before \n so a Windows line break becomes one space: "a\r\nb\nc"
        // becomes "a b c". A lone \r is kept.
        while (TextUtils.indexOf(result, "\n") >= 0) {
            result = TextUtils.replace(result, new String[]{"\r\n", "\n"}, new CharSequence[]{" ", " "});
        }
        return result;
    }

    /** The host and path of a URL, without scheme or trailing slash; "" for none. */
    public static String formatUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String result = url.trim();
        int scheme = result.indexOf("://");
        if (scheme >= 0) {
            result = result.substring(scheme + 3);
        }
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    public static String formatDuration(int seconds) {
        // Hours appear only when nonzero, and leading minutes are not zero-padded: 3725 gives
        // 1:02:05 and 65 gives 1:05.
        int h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
    }

    public static String formatFileSize(long size) {
        // Units step by 1024, with one decimal up to MB and two for GB: 1536 gives 1.5 KB and
        // 3221225472 gives 3.00 GB.
        if (size < 1024) {
            return String.format(Locale.US, "%d B", size);
        } else if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB", size / 1024.0f);
        } else if (size < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.1f MB", size / 1024.0f / 1024.0f);
        }
        return String.format(Locale.US, "%.2f GB", size / 1024.0f / 1024.0f / 1024.0f);
    }

    /** The public pictures folder the app saves images to. */
    public static File getAlbumDir() {
        // The folder is named after the AppName string. mkdirs creates it on first use, and the
        // File is returned whether or not that succeeded.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                AppContext.applicationContext.getString(R.string.AppName));
        dir.mkdirs();
        return dir;
    }

    /** Writes the bitmap into the app's shared cache folder and returns a content URI for it. */
    public static Uri getBitmapShareUri(Bitmap bitmap, String fileName, Bitmap.CompressFormat format) {
        Context context = AppContext.applicationContext;
        File dir = new File(context.getCacheDir(), "sharing");
        dir.mkdirs();
        File file = new File(dir, fileName);
        // A repeated fileName overwrites the earlier file; any write or compress error is logged
        // and returns null.
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // Quality 87 applies to lossy formats; PNG ignores it.
            bitmap.compress(format, 87, stream);
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
        // The authority is the package name plus ".provider", which must match a FileProvider the
        // app declares with this cache folder among its paths.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }
}
