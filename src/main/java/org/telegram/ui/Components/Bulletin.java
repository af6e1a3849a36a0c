/*
 * Builds a rounded card holding an optional looping Lottie icon, a bold title line and a text
 * line, and shows it at the bottom of a FrameLayout by sliding it up. It also schedules its own
 * hide. A static map keeps the bulletin currently shown in each container, so show() first hides
 * whatever was there. hide() cancels the pending timer, clears the map entry only if it still
 * points here, and detaches the card after it slides out. Tapping the card hides it early.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.AppContext;
import org.telegram.messenger.FileLog;
import org.telegram.ui.ActionBar.Theme;

import java.util.WeakHashMap;

/**
 * A short notice that slides up at the bottom of a container (a fragment's view, a sheet or the
 * window) with an optional animated icon, a title and a text, and hides itself after a while.
 * One bulletin is shown per container: a new one replaces the old.
 */
public class Bulletin {

    public static final int DURATION_SHORT = 1500;
    public static final int DURATION_LONG = 2750;

    private final FrameLayout container;
    private final LinearLayout layout;
    private final LottieDrawable icon;
    private final int duration;
    private final CharSequence text;
    private boolean showing;
    /**
     * Held in one field so show() and hide() pass the very same Runnable to runOnUIThread and
     * cancelRunOnUIThread.
     */
    private final Runnable hideRunnable = this::hide;
    /**
     * Maps a container to the bulletin shown in it: show() reads it to replace the old one, hide()
     * clears it.
     */
    private static final WeakHashMap<FrameLayout, Bulletin> visible = new WeakHashMap<>();

    Bulletin(FrameLayout container, int iconRawRes, CharSequence title, CharSequence text, Theme.ResourcesProvider resourcesProvider) {
        this.container = container;
        // Kept only for the log line in show(); falls back to the title when the text is empty.
        this.text = TextUtils.isEmpty(text) ? title : text;
        // With no container the application context still lets the views be built, but show() will
        // refuse to attach them.
        Context context = container != null ? container.getContext() : AppContext.applicationContext;
        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setMinimumHeight(AndroidUtilities.dp(48));
        layout.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(8), AndroidUtilities.dp(16), AndroidUtilities.dp(8));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(AndroidUtilities.dp(10));
        background.setColor(0xf0333333);
        layout.setBackground(background);
        layout.setClickable(true);
        layout.setOnClickListener(v -> hide());

        // A resource id of 0 means no icon; icon then stays null, and show() and hide() skip
        // start/stop.
        if (iconRawRes != 0) {
            icon = new LottieDrawable(iconRawRes, AndroidUtilities.dp(28), AndroidUtilities.dp(28), true, null);
            ImageView iconView = new ImageView(context);
            iconView.setImageDrawable(icon);
            icon.setParentView(iconView);
            layout.addView(iconView, LayoutHelper.createLinear(28, 28, 0, 0, 12, 0));
        } else {
            icon = null;
        }
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        if (!TextUtils.isEmpty(title)) {
            texts.addView(makeText(context, title, true), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        }
        if (!TextUtils.isEmpty(text)) {
            texts.addView(makeText(context, text, false), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        }
        layout.addView(texts, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));
        // Counts the non-empty lines: title and text give 2, so the card stays 2750 + 1000 = 3750
        // ms; one line or none gives 2750 ms.
        int lines = (TextUtils.isEmpty(title) ? 0 : 1) + (TextUtils.isEmpty(text) ? 0 : 1);
        duration = lines > 1 ? DURATION_LONG + 1000 : DURATION_LONG;
    }

    private static TextView makeText(Context context, CharSequence value, boolean title) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextColor(0xffffffff);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        if (title) {
            view.setTypeface(AndroidUtilities.bold());
        }
        return view;
    }

    public boolean isShowing() {
        return showing;
    }

    public View getLayout() {
        return layout;
    }

    public Bulletin show() {
        // Calling show() again while shown returns at once, so no second timer is scheduled and
        // the card is not re-added.
        if (showing) {
            return this;
        }
        if (container == null) {
            FileLog.d("bulletin without a window to show in: " + text);
            return this;
        }
        // The previous bulletin's hide() removes its own map entry; the put below then records
        // this one.
        Bulletin current = visible.get(container);
        if (current != null) {
            current.hide();
        }
        showing = true;
        visible.put(container, this);
        FrameLayout.LayoutParams params = LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM, 8, 0, 8, 8);
        // Lifts the card above the navigation bar on top of the 8 bottom margin.
        params.bottomMargin += AndroidUtilities.navigationBarHeight;
        // addView fails for a view that still has a parent, so the card is detached first in case
        // it is still attached.
        AndroidUtilities.removeFromParent(layout);
        container.addView(layout, params);
        // Starts 80dp below its place and transparent, then eases in over 250 ms.
        layout.setTranslationY(AndroidUtilities.dp(80));
        layout.setAlpha(0f);
        layout.animate().translationY(0).alpha(1f).setDuration(250).setInterpolator(Interpolators.EASE_OUT_QUINT).start();
        if (icon != null) {
            icon.start();
        }
        // Auto-hide after the duration chosen in the constructor; hide() cancels it if the card is
        // tapped first.
        AndroidUtilities.runOnUIThread(hideRunnable, duration);
        return this;
    }

    public void hide() {
        // Makes hide() idempotent, so a tap followed by the timer, or a replacement, runs the exit
        // only once.
        if (!showing) {
            return;
        }
        showing = false;
        AndroidUtilities.cancelRunOnUIThread(hideRunnable);
        // Removes the entry only when it is still this bulletin, so a newer bulletin's entry for
        // the same container is left alone.
        if (visible.get(container) == this) {
            visible.remove(container);
        }
        layout.animate().translationY(AndroidUtilities.dp(80)).alpha(0f).setDuration(200)
                .withEndAction(() -> {
                    // Removal waits for the 200 ms slide-out to end; the parent is read then,
                    // because it may already be gone.
                    ViewGroup parent = (ViewGroup) layout.getParent();
                    if (parent != null) {
                        parent.removeView(layout);
                    }
                    if (icon != null) {
                        icon.stop();
                    }
                }).start();
    }
}
