/*
 * Wraps a content view in a rounded, menu-coloured frame holding a ScrollView, and shows it in a
 * PopupWindow whose bottom edge sits on the anchor's top. Most options are read when show() builds
 * the window, so they are set before it. updateLayout re-measures and moves a window already on
 * screen. dismiss drops the window reference first, so isShowing turns false at once. The dismiss
 * listener runs for every dismissal, including a touch outside.
 */
package org.telegram.ui.Components;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

/** A floating list above a text field (e.g. slash commands), anchored to the field. */
public class CommandPopup {

    private final View anchor;
    private final Theme.ResourcesProvider resourcesProvider;
    private final FrameLayout frame;
    private final ScrollView scroll;
    private PopupWindow window;
    private boolean asPopup;
    private boolean fullWidth = true;
    private int maxHeight = Integer.MAX_VALUE;
    private int gravity = Gravity.LEFT;
    private int offsetX, offsetY;
    private Runnable onDismiss;

    public CommandPopup(View anchor, Theme.ResourcesProvider resourcesProvider) {
        this.anchor = anchor;
        this.resourcesProvider = resourcesProvider;
        frame = new FrameLayout(anchor.getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Caps the frame's height at maxHeight whatever its parent allows, so a long list
                // scrolls inside the ScrollView instead of growing the popup.
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
            }
        };
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(AndroidUtilities.dp(10));
        background.setColor(Theme.getColor(Theme.key_menuBackground, resourcesProvider));
        frame.setBackground(background);
        scroll = new ScrollView(anchor.getContext());
        frame.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Floats without taking focus, so typing goes on in the field. */
    public CommandPopup asPopup() {
        // Read only in show(); a window already on screen keeps the focus mode it was built with.
        asPopup = true;
        return this;
    }

    public CommandPopup setTopPadding(int padding) {
        frame.setPadding(frame.getPaddingLeft(), padding, frame.getPaddingRight(), frame.getPaddingBottom());
        return this;
    }

    /** As wide as the field (true) or as its content (false). */
    public CommandPopup setFullWidth(boolean fullWidth) {
        this.fullWidth = fullWidth;
        return this;
    }

    public void setContent(View content, LinearLayout.LayoutParams params) {
        scroll.removeAllViews();
        // Only the width and height of the given params are carried over; margins, gravity and
        // weight are not.
        scroll.addView(content, new FrameLayout.LayoutParams(params.width, params.height));
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public void setOnDismissListener(Runnable onDismiss) {
        this.onDismiss = onDismiss;
    }

    public boolean isShowing() {
        return window != null && window.isShowing();
    }

    private int measureHeight() {
        // WRAP_CONTENT is negative, so content-width mode, like an anchor not yet laid out (width
        // 0), falls to an UNSPECIFIED spec and the frame takes its content's own width.
        int width = fullWidth ? anchor.getWidth() : ViewGroup.LayoutParams.WRAP_CONTENT;
        frame.measure(width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY) : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));
        return frame.getMeasuredHeight();
    }

    public void show() {
        if (isShowing()) {
            return;
        }
        int height = measureHeight();
        // The window's height is fixed at the measured value and stays so after content changes
        // until updateLayout is called.
        window = new PopupWindow(frame, fullWidth ? anchor.getWidth() : ViewGroup.LayoutParams.WRAP_CONTENT, height);
        window.setFocusable(!asPopup);
        window.setOutsideTouchable(true);
        window.setClippingEnabled(true);
        // Lets the popup stay up alongside the open keyboard rather than being covered by it.
        window.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        window.setOnDismissListener(() -> {
            if (onDismiss != null) {
                onDismiss.run();
            }
        });
        // showAsDropDown puts the window under the anchor's bottom edge. Shifting it up by the
        // anchor's height plus the popup's height puts its bottom on the anchor's top. Example:
        // anchor 48 px, popup 300 px gives a y offset of -348 plus offsetY.
        window.showAsDropDown(anchor, offsetX, -anchor.getHeight() - height + offsetY, gravity);
    }

    /** Fades and scales the list in. */
    public void animateIn() {
        frame.setAlpha(0f);
        frame.setScaleY(0.9f);
        // The bottom pivot makes the scale grow upward from the field. It uses the measured
        // height, so this is called after show() has measured.
        frame.setPivotY(frame.getMeasuredHeight());
        frame.animate().alpha(1f).scaleY(1f).setDuration(180).setInterpolator(Interpolators.EASE_OUT_QUINT).start();
    }

    /** Re-measures after the content changed and keeps the list above the field. */
    public void updateLayout() {
        if (!isShowing()) {
            return;
        }
        int height = measureHeight();
        // Same placement as show(). A width of -1 tells PopupWindow.update to keep the current
        // width in content-width mode.
        window.update(anchor, offsetX, -anchor.getHeight() - height + offsetY, fullWidth ? anchor.getWidth() : -1, height);
    }

    public void dismiss() {
        if (window != null) {
            // Cleared before dismissing, so isShowing is already false inside the dismiss listener
            // and a show() called from there builds a fresh window.
            PopupWindow w = window;
            window = null;
            w.dismiss();
        }
    }
}
