/*
 * Shows a dialog whose window covers the screen, with the sheet docked to the bottom of
 * ContainerView. The constructor sets up the window and a default content with rounded top
 * corners. show() attaches containerView to the root and slides it up while the dim fades in.
 * dismiss() slides it down and then calls dismissInternal, and the dismissing flag makes repeated
 * calls do nothing until the next show(). ContainerView watches every touch: a tap above the sheet
 * or a long enough swipe closes it, and the delegate is asked before any close the user starts.
 */
package org.telegram.ui.ActionBar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.UserConfig;

import java.util.HashSet;

/**
 * A sheet that slides up from the bottom of the window over a dimmed screen. Its content is
 * {@link #containerView} (subclasses may replace it before show()); it closes by back, a touch
 * outside, a swipe down (or right, where the subclass allows) or dismiss().
 */
public class BottomSheet extends Dialog {

    /** Asked before the user closes the sheet (touch outside, swipe, back). */
    public interface BottomSheetDelegate {
        /**
         * Returning false blocks back, a touch outside and new swipes; dismiss() called in code
         * still closes.
         */
        boolean canDismiss();
    }

    /**
     * show() moves this view into container, so a replacement must be set before show().
     */
    protected ViewGroup containerView;
    /** The window's root view, holding the dimmed backdrop and the sheet. */
    public final ContainerView container;
    /** A bar kept over the sheet by subclasses that have one (they move it with the sheet's top). */
    public ActionBar actionBar;
    public int backgroundPaddingLeft;
    public int backgroundPaddingTop;
    protected int currentAccount = UserConfig.selectedAccount;
    protected final Theme.ResourcesProvider resourcesProvider;
    /**
     * Chooses in show() whether the sheet is as tall as the window or as tall as its content.
     */
    private final boolean fullHeight;
    private final GradientDrawable backgroundDrawable = new GradientDrawable();
    private boolean canDismissWithTouchOutside = true;
    private boolean dimBehind = true;
    private BottomSheetDelegate delegate;
    /**
     * Set by dismiss() and cleared by show(), so a second dismiss during the slide-down is
     * ignored.
     */
    private boolean dismissing;
    /**
     * How far a finger must travel before a drag counts as a swipe.
     */
    private final int touchSlop;

    public BottomSheet(Context context, boolean needFocus, Theme.ResourcesProvider resourcesProvider) {
        this(context, needFocus, false, resourcesProvider);
    }

    /**
     * @param needFocus the sheet takes the keyboard (it has text fields)
     * @param fullHeight the content fills the window height and draws its own sheet top
     */
    public BottomSheet(Context context, boolean needFocus, boolean fullHeight, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        this.fullHeight = fullHeight;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Window features must be requested before content is set, which happens later in
            // onCreate.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            if (!needFocus) {
                // Without this flag the window takes the input method, so the keyboard moves to
                // the sheet.
                window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            }
            // The window shrinks above the keyboard, and the bottom gravity keeps the sheet
            // resting on top of it.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        container = new ContainerView(context);
        backgroundDrawable.setColor(getThemedColor(Theme.key_dialogBackground));
        float r = AndroidUtilities.dp(14);
        // Radii come in pairs from top-left clockwise, so only the two top corners are rounded.
        backgroundDrawable.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        FrameLayout content = new FrameLayout(context);
        content.setBackground(backgroundDrawable);
        // Keeps the content clear of the navigation bar, since the window spans the whole screen.
        content.setPadding(0, AndroidUtilities.dp(8), 0, AndroidUtilities.navigationBarHeight);
        containerView = content;
    }

    public int getThemedColor(int key) {
        return Theme.getColor(key, resourcesProvider);
    }

    public ViewGroup getContainerView() {
        return containerView;
    }

    /** Puts {@code view} into the sheet, {@code height} pixels high (or a LayoutParams size). */
    public void setCustomView(View view, int height) {
        // Adds to the default content, so the height may be pixels or a MATCH_PARENT or
        // WRAP_CONTENT constant.
        containerView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }

    public void setDelegate(BottomSheetDelegate value) {
        delegate = value;
    }

    public void setDimBehind(boolean value) {
        dimBehind = value;
        // onDraw reads dimBehind, so the change appears on the next draw.
        container.invalidate();
    }

    public void setCanDismissWithTouchOutside(boolean value) {
        canDismissWithTouchOutside = value;
    }

    /** Whether a downward drag now closes the sheet (subclasses: only while their content is at its top). */
    protected boolean canDismissWithSwipe() {
        return true;
    }

    /** Whether a swipe to the right starting at {@code event} closes the sheet. */
    protected boolean canSwipeToBack(MotionEvent event) {
        return false;
    }

    /** The sheet's background colour (of the default content; a replaced content draws its own). */
    public void setBackgroundColor(int color) {
        backgroundDrawable.setColor(color);
        containerView.invalidate();
    }

    public void setNavigationBarColor(int color) {
        Window window = getWindow();
        if (window != null) {
            window.setNavigationBarColor(color);
            // Uses the same brightness threshold as fragments use for light status bar icons.
            AndroidUtilities.setLightNavigationBar(window, AndroidUtilities.computePerceivedBrightness(color) > 0.721f);
        }
    }

    /** Theme colours changed (reached through the window's root view): repaints the sheet. */
    public void onThemeColorsChanged() {
        setBackgroundColor(getThemedColor(Theme.key_dialogBackground));
        container.invalidate();
    }

    // === SHOW / DISMISS ===

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The root fills the window so it can draw the dim and receive touches above the sheet.
        setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The system dim is turned off because ContainerView paints its own, which the
            // dimAlpha animation can fade.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    @Override
    public void show() {
        // Showing again leaves the sheet where it is; a view with another parent is detached
        // first, because a view can have only one parent.
        if (containerView.getParent() != container) {
            if (containerView.getParent() != null) {
                ((ViewGroup) containerView.getParent()).removeView(containerView);
            }
            int height = fullHeight ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
            container.addView(containerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, android.view.Gravity.BOTTOM));
        }
        dismissing = false;
        super.show();
        // The sheet starts a display height below view until layout runs, since its real height is
        // still 0 here.
        container.dimAlpha = 0f;
        containerView.setTranslationY(AndroidUtilities.displaySize.y);
        // Runs after layout, when getHeight() is known, so the slide starts exactly one sheet
        // height below its resting place.
        container.post(() -> {
            containerView.setTranslationY(containerView.getHeight());
            AnimatorSet set = new AnimatorSet();
            // The "dimAlpha" animation goes through setDimAlpha and getDimAlpha by name, so those
            // methods must keep that name and stay public.
            set.playTogether(ObjectAnimator.ofFloat(containerView, View.TRANSLATION_Y, 0), ObjectAnimator.ofFloat(container, "dimAlpha", 1f));
            set.setDuration(250);
            set.setInterpolator(new DecelerateInterpolator(1.5f));
            set.start();
        });
    }

    /** Slides the sheet down, then closes the dialog. */
    @Override
    public void dismiss() {
        if (dismissing) {
            return;
        }
        dismissing = true;
        // With no window the animation would not be seen, so the dialog closes at once.
        if (!isShowing() || container.getWindowToken() == null) {
            dismissInternal();
            return;
        }
        AnimatorSet set = new AnimatorSet();
        // The target is measured from the current offset, so a sheet dragged 200px out of 600
        // slides to 800, its full height below where it now is.
        set.playTogether(ObjectAnimator.ofFloat(containerView, View.TRANSLATION_Y, containerView.getHeight() + containerView.getTranslationY()),
                ObjectAnimator.ofFloat(container, "dimAlpha", 0f));
        set.setDuration(180);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                dismissInternal();
            }
        });
        set.start();
    }

    /** Closes the dialog at once, after the slide-down; subclasses tear down here. */
    public void dismissInternal() {
        try {
            super.dismiss();
        } catch (Exception ignore) {
            // the window was already gone
        }
    }

    private boolean canUserDismiss() {
        return delegate == null || delegate.canDismiss();
    }

    @Override
    public void onBackPressed() {
        // A refusing delegate makes back do nothing.
        if (canUserDismiss()) {
            dismiss();
        }
    }

    // === ROOT VIEW ===

    /** The window's root: dims the screen behind the sheet and handles touches outside and swipes. */
    public class ContainerView extends FrameLayout implements Theme.ColorKeysProvider {
        /**
         * Runs from 0 to 1 and scales the alpha of the dialogDim colour.
         */
        float dimAlpha;
        private float startX, startY;
        /**
         * maybeSwipe marks a press that may become a swipe; once swipingDown or swipingRight is
         * set, the direction is fixed until the finger lifts.
         */
        private boolean maybeSwipe, swipingDown, swipingRight;

        ContainerView(Context context) {
            super(context);
            setWillNotDraw(false);
        }

        public void setDimAlpha(float value) {
            dimAlpha = value;
            invalidate();
        }

        public float getDimAlpha() {
            return dimAlpha;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (dimBehind) {
                canvas.drawColor(Theme.multAlpha(getThemedColor(Theme.key_dialogDim), dimAlpha));
            }
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Every event passes through trackTouch here, even while a child handles the touch.
            // Once a swipe starts, returning true takes the rest of the gesture from the child.
            return trackTouch(ev) || super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // The sheet's visible top is its layout top plus its slide offset; a press above it
            // counts as outside. The event is consumed even when the sheet may not close.
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && ev.getY() < containerView.getTop() + containerView.getTranslationY()) {
                if (canDismissWithTouchOutside && canUserDismiss()) {
                    dismiss();
                }
                return true;
            }
            // Returning maybeSwipe keeps the move events coming for a press that no child took, so
            // the swipe can still be recognised.
            return trackTouch(ev) || maybeSwipe || super.onTouchEvent(ev);
        }

        private boolean trackTouch(MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startX = ev.getX();
                    startY = ev.getY();
                    swipingDown = swipingRight = false;
                    // A swipe may begin only on the sheet itself, only when the user may close it,
                    // and only when nothing under the finger can still scroll up.
                    maybeSwipe = ev.getY() >= containerView.getTop() + containerView.getTranslationY() && canUserDismiss()
                            && !canScrollUpAt(containerView, ev.getX() - containerView.getLeft(), ev.getY() - containerView.getTop() - containerView.getTranslationY());
                    return false;
                case MotionEvent.ACTION_MOVE: {
                    float dx = ev.getX() - startX, dy = ev.getY() - startY;
                    if (maybeSwipe && !swipingDown && !swipingRight) {
                        // One direction must be at least twice the other. With a slop of 16px, a
                        // move of dy 40 and dx 15 starts a downward swipe; with dx 25 neither
                        // swipe starts yet, and the next move is checked again.
                        if (dy > touchSlop && dy > Math.abs(dx) * 2 && canDismissWithSwipe()) {
                            swipingDown = true;
                        } else if (dx > touchSlop && dx > Math.abs(dy) * 2 && canSwipeToBack(ev)) {
                            swipingRight = true;
                        }
                    }
                    if (swipingDown) {
                        // Clamped at 0, so dragging back past the start never lifts the sheet
                        // above its place.
                        containerView.setTranslationY(Math.max(0, dy));
                    } else if (swipingRight) {
                        containerView.setTranslationX(Math.max(0, dx));
                    }
                    return swipingDown || swipingRight;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    maybeSwipe = false;
                    if (!swipingDown && !swipingRight) {
                        return false;
                    }
                    // A sheet 900px tall closes once dragged more than 300px; a cancelled gesture
                    // never closes and springs back.
                    boolean close = ev.getActionMasked() == MotionEvent.ACTION_UP && (swipingDown
                            ? containerView.getTranslationY() > containerView.getHeight() / 3f
                            : containerView.getTranslationX() > getWidth() / 3f);
                    if (close) {
                        dismiss();
                    } else {
                        // Snaps back to its resting place in 150ms.
                        containerView.animate().translationX(0).translationY(0).setDuration(150).start();
                    }
                    swipingDown = swipingRight = false;
                    return true;
                }
            }
            return false;
        }

        /** Whether a view under (x, y) of {@code group} can still scroll up, so a downward drag belongs to it. */
        private boolean canScrollUpAt(View view, float x, float y) {
            // canScrollVertically(-1) is true when the content is scrolled away from its top, so a
            // downward drag should scroll it.
            if (view.canScrollVertically(-1)) {
                return true;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                // Children are checked topmost first, with the point moved into each child's
                // coordinates.
                for (int i = group.getChildCount() - 1; i >= 0; i--) {
                    View child = group.getChildAt(i);
                    if (child.getVisibility() == VISIBLE && x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                        if (canScrollUpAt(child, x - child.getLeft(), y - child.getTop())) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        @Override
        public void updateColors() {
            // The theme refresh reaches the sheet through this root view.
            onThemeColorsChanged();
        }

        @Override
        public void addColorKeys(HashSet<Integer> keys) {
            // These are the colour keys the sheet paints with: the background and the dim.
            keys.add(Theme.key_dialogBackground);
            keys.add(Theme.key_dialogDim);
        }
    }
}
