/*
 * Keeps a stack of fragments and shows the top one inside a Page, a FrameLayout holding the
 * fragment's view with its action bar added above it. Pages are inserted just below the overlay
 * container, and normally only the top page stays attached; the one underneath is added back while
 * a transition or a swipe runs. presentFragment, addFragmentToStack and closeLastFragment change
 * the stack and drive the fragment callbacks in a fixed order: onFragmentCreate, onPause/onResume,
 * transition start and end, onFragmentDestroy. transitionAnimationInProgress and startedTracking
 * together block new presents, swipes and back presses. Touch tracking drags the top page right
 * and, if the drag counts as a close, ends in closeLastFragment.
 */
package org.telegram.ui.ActionBar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.core.view.WindowInsetsCompat;

import org.telegram.messenger.AndroidUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment stack: shows the last fragment of the stack with its action bar, slides fragments in
 * when they are presented and out when they are closed (or swiped back), and passes the activity's
 * resume, pause and back to the fragment on top. LaunchActivity hosts one as its content.
 */
public class ParentLayout extends FrameLayout implements Theme.ColorKeysProvider {

    /**
     * The last element is the top fragment. Lower ones usually have no attached page.
     */
    private final ArrayList<BaseFragment> fragmentsStack = new ArrayList<>();
    private final FrameLayout overlayContainerView;
    /**
     * Paints the strip behind the navigation bar in dispatchDraw.
     */
    private final Paint navigationBarPaint = new Paint();
    /**
     * True while an animated present, an animated close or a swipe settle runs. presentFragment
     * refuses new fragments meanwhile unless forced, and no swipe can start.
     */
    private boolean transitionAnimationInProgress;
    /**
     * Mirrors the activity state, so a fragment presented while paused gets onResume only when the
     * activity resumes.
     */
    private boolean resumed;
    /**
     * Being non-null is what marks this stack as a sheet (see isSheet and onBackPressed).
     */
    private Runnable onAllFragmentsClosed;
    /**
     * The bottom navigation bar inset from the last insets pass, in pixels. dispatchDraw reads it.
     */
    private int bottomInset;

    private final int touchSlop;
    /**
     * maybeStartTracking is set on ACTION_DOWN when a swipe back is allowed. startedTracking is
     * set once the move qualifies and stays true until the settle animation ends.
     */
    private boolean maybeStartTracking, startedTracking;
    private float startX, startY;
    private VelocityTracker velocityTracker;
    /**
     * The top page being dragged and the page revealed under it. Both are non-null only between
     * the start of a swipe and finishSwipe.
     */
    private Page slidingPage, slidingBackPage;

    /** The view of one fragment on the stack: its view with its action bar over it. */
    private static final class Page extends FrameLayout {
        /**
         * finishSwipe closes this fragment when the dragged page is released past the close
         * threshold.
         */
        final BaseFragment fragment;

        Page(Context context, BaseFragment fragment) {
            super(context);
            this.fragment = fragment;
        }
    }

    public ParentLayout(Context context) {
        super(context);
        overlayContainerView = new FrameLayout(context);
        // Added first; addPage inserts every page at this view's index so the overlay always stays
        // the last child, drawn above all fragments.
        addView(overlayContainerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
        // Records the navigation inset and redraws the strip. Returning the insets unconsumed lets
        // the pages still receive them.
        setOnApplyWindowInsetsListener((v, insets) -> {
            bottomInset = WindowInsetsCompat.toWindowInsetsCompat(insets).getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            invalidate();
            return insets;
        });
    }

    // === STACK ===

    public List<BaseFragment> getFragmentStack() {
        // The live list, not a copy. Changing it directly skips the page and lifecycle handling
        // done by the methods below.
        return fragmentsStack;
    }

    public BaseFragment getLastFragment() {
        return fragmentsStack.isEmpty() ? null : fragmentsStack.get(fragmentsStack.size() - 1);
    }

    /** The stack as a view group, for overlays that animate across its fragments. */
    public ViewGroup getView() {
        return this;
    }

    /** A layer over the fragments for views that must cover the whole screen. */
    public FrameLayout getOverlayContainerView() {
        return overlayContainerView;
    }

    public boolean isTransitionAnimationInProgress() {
        return transitionAnimationInProgress;
    }

    /** True while a transition or a swipe back is running. */
    public boolean isBusy() {
        return transitionAnimationInProgress || startedTracking;
    }

    /** True for a stack shown in a sheet (BaseFragment.showAsSheet), which closes with its last fragment. */
    public boolean isSheet() {
        return onAllFragmentsClosed != null;
    }

    /** True while the activity runs as a floating conversation bubble. */
    public boolean isInBubbleMode() {
        Activity activity = AndroidUtilities.findActivity(getContext());
        // isLaunchedFromBubble exists only from API 31, hence the version check before the call.
        return activity != null && android.os.Build.VERSION.SDK_INT >= 31 && activity.isLaunchedFromBubble();
    }

    /** Called when the last fragment of the stack has been closed (a sheet closes itself here). */
    public void setOnAllFragmentsClosed(Runnable runnable) {
        onAllFragmentsClosed = runnable;
    }

    /**
     * Puts {@code fragment} on top and shows it, sliding in over the current one unless
     * {@code forceWithoutAnimation}; {@code removeLast} closes the current one once it is covered.
     */
    public boolean presentFragment(BaseFragment fragment, boolean removeLast, boolean forceWithoutAnimation) {
        // && binds tighter than ||, so a running transition blocks the call only when
        // forceWithoutAnimation is false. Null or already-stacked fragments are always rejected.
        if (fragment == null || fragmentsStack.contains(fragment) || transitionAnimationInProgress && !forceWithoutAnimation) {
            return false;
        }
        // The parent is set before onFragmentCreate so the fragment can reach the layout while
        // creating. A refusal unsets it and leaves the stack untouched.
        fragment.setParentLayout(this);
        if (!fragment.onFragmentCreate()) {
            fragment.setParentLayout(null);
            return false;
        }
        BaseFragment previous = getLastFragment();
        // Builds the view and action bar before the fragment joins the stack.
        Page page = obtainPage(fragment);
        fragmentsStack.add(fragment);
        addPage(page);
        if (previous != null) {
            previous.onPause();
        }
        if (resumed) {
            fragment.onResume();
        }
        applyWindowStyle(fragment);
        Page previousPage = previous != null ? pageOf(previous) : null;
        // One-shot completion held in an array so the lambda can null its own slot. A second call,
        // e.g. from both a custom callback and an animator end, then does nothing.
        Runnable[] finished = new Runnable[1];
        finished[0] = () -> {
            if (finished[0] == null) {
                return;
            }
            finished[0] = null;
            transitionAnimationInProgress = false;
            // Resets whatever translation or alpha the animation left, also when a custom
            // animation drove the page.
            page.setTranslationX(0);
            page.setAlpha(1f);
            if (previousPage != null) {
                // The covered page is detached; with removeLast the covered fragment also leaves
                // the stack and is destroyed, only after the new one fully covers it.
                removeView(previousPage);
            }
            if (removeLast && previous != null) {
                fragmentsStack.remove(previous);
                previous.onFragmentDestroy();
            }
            fragment.onTransitionAnimationEnd(true, false);
            if (previous != null) {
                previous.onTransitionAnimationEnd(false, false);
            }
        };
        fragment.onTransitionAnimationStart(true, false);
        if (previous != null) {
            previous.onTransitionAnimationStart(false, false);
        }
        // With no animation, finished runs synchronously and transitionAnimationInProgress is
        // never set. This covers the first fragment, which has nothing to slide over.
        if (forceWithoutAnimation || previous == null) {
            finished[0].run();
            return true;
        }
        transitionAnimationInProgress = true;
        // When the fragment returns a set, this method starts nothing itself. Completion then
        // comes only through the runnable passed in.
        AnimatorSet custom = fragment.onCustomTransitionAnimation(true, () -> {
            if (finished[0] != null) {
                finished[0].run();
            }
        });
        if (custom == null) {
            // Default entry: the page starts 48dp to the right and transparent, then slides to 0
            // and fades in over 200 ms.
            page.setTranslationX(AndroidUtilities.dp(48));
            page.setAlpha(0f);
            AnimatorSet set = new AnimatorSet();
            set.playTogether(ObjectAnimator.ofFloat(page, View.TRANSLATION_X, 0), ObjectAnimator.ofFloat(page, View.ALPHA, 1f));
            set.setDuration(200);
            set.setInterpolator(new DecelerateInterpolator(1.5f));
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (finished[0] != null) {
                        finished[0].run();
                    }
                }
            });
            set.start();
        }
        return true;
    }

    /** Inserts {@code fragment} at {@code position} of the stack without showing it, unless it lands on top. */
    public boolean addFragmentToStack(BaseFragment fragment, int position) {
        if (fragment == null || fragmentsStack.contains(fragment)) {
            return false;
        }
        fragment.setParentLayout(this);
        if (!fragment.onFragmentCreate()) {
            fragment.setParentLayout(null);
            return false;
        }
        // A negative index or one at or past the size appends on top and shows it at once, without
        // animation. With three fragments, -1 and 3 append, while 1 inserts at index 1.
        if (position < 0 || position >= fragmentsStack.size()) {
            BaseFragment previous = getLastFragment();
            fragmentsStack.add(fragment);
            if (previous != null) {
                previous.onPause();
                // The covered page is detached directly, with no transition callbacks.
                removeView(pageOf(previous));
            }
            addPage(obtainPage(fragment));
            if (resumed) {
                fragment.onResume();
            }
            applyWindowStyle(fragment);
        } else {
            // A fragment inserted below the top gets no page and no onResume. Its view is built by
            // obtainPage once it becomes top.
            fragmentsStack.add(position, fragment);
        }
        return true;
    }

    public boolean addFragmentToStack(BaseFragment fragment) {
        return addFragmentToStack(fragment, -1);
    }

    /** Takes {@code fragment} off the stack and destroys it; the top one is closed without animation. */
    public void removeFragmentFromStack(BaseFragment fragment) {
        if (fragment == getLastFragment()) {
            closeLastFragment(false, fragment);
            return;
        }
        // A fragment not on the stack is ignored and not destroyed.
        if (fragmentsStack.remove(fragment)) {
            Page page = pageOf(fragment);
            if (page != null) {
                removeView(page);
            }
            fragment.onFragmentDestroy();
        }
    }

    /**
     * Closes the fragment on top ({@code expected}, when given, must be it) and shows the one under
     * it; closing the only fragment runs the all-closed callback.
     */
    public void closeLastFragment(boolean animated, BaseFragment expected) {
        BaseFragment last = getLastFragment();
        if (last == null) {
            return;
        }
        // If the expected fragment is not on top, it is removed from the middle instead and the
        // top stays.
        if (expected != null && expected != last) {
            removeFragmentFromStack(expected);
            return;
        }
        // Removing first makes getLastFragment return the fragment being revealed.
        fragmentsStack.remove(last);
        last.onPause();
        BaseFragment previous = getLastFragment();
        Page lastPage = pageOf(last);
        if (previous != null) {
            Page previousPage = obtainPage(previous);
            if (previousPage.getParent() == null) {
                // Index 0 puts the revealed page beneath the closing one.
                addView(previousPage, 0);
            }
            if (resumed) {
                previous.onResume();
            }
            applyWindowStyle(previous);
            previous.onTransitionAnimationStart(true, true);
        }
        last.onTransitionAnimationStart(false, true);
        // Same one-shot guard as in presentFragment.
        Runnable[] finished = new Runnable[1];
        finished[0] = () -> {
            if (finished[0] == null) {
                return;
            }
            finished[0] = null;
            transitionAnimationInProgress = false;
            if (lastPage != null) {
                removeView(lastPage);
            }
            last.onTransitionAnimationEnd(false, true);
            last.onFragmentDestroy();
            if (previous != null) {
                previous.onTransitionAnimationEnd(true, true);
            } else if (onAllFragmentsClosed != null) {
                onAllFragmentsClosed.run();
            }
        };
        // Closes at once when not animated, when there is no page or nothing to reveal, or when
        // the layout is not attached to a window.
        if (!animated || lastPage == null || previous == null || getWindowToken() == null) {
            finished[0].run();
            return;
        }
        transitionAnimationInProgress = true;
        AnimatorSet custom = last.onCustomTransitionAnimation(false, () -> {
            if (finished[0] != null) {
                finished[0].run();
            }
        });
        if (custom == null) {
            AnimatorSet set = new AnimatorSet();
            // Default exit: slide 48dp right and fade out over 150 ms.
            set.playTogether(ObjectAnimator.ofFloat(lastPage, View.TRANSLATION_X, AndroidUtilities.dp(48)), ObjectAnimator.ofFloat(lastPage, View.ALPHA, 0f));
            set.setDuration(150);
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (finished[0] != null) {
                        finished[0].run();
                    }
                }
            });
            set.start();
        }
    }

    /** Destroys every fragment of the stack, top first. */
    public void closeAllFragments() {
        // Each call uses animated false, so it finishes synchronously and removes one fragment. A
        // sheet's callback runs after the last one.
        while (!fragmentsStack.isEmpty()) {
            closeLastFragment(false, null);
        }
    }

    // === ACTIVITY HOOKS ===

    public void onResume() {
        resumed = true;
        BaseFragment last = getLastFragment();
        if (last != null) {
            last.onResume();
            // Window bar colours are re-applied for the top fragment on every resume.
            applyWindowStyle(last);
        }
    }

    public void onPause() {
        resumed = false;
        BaseFragment last = getLastFragment();
        if (last != null) {
            last.onPause();
        }
    }

    /** Back pressed: the top fragment may keep it; otherwise it is closed. False when nothing was left to close. */
    public boolean onBackPressed() {
        // Back is swallowed while busy so it can't close a fragment mid-transition.
        if (isBusy()) {
            return true;
        }
        BaseFragment last = getLastFragment();
        if (last == null) {
            return false;
        }
        // A fragment returning false keeps the back press; it counts as handled.
        if (!last.onBackPressed(true)) {
            return true;
        }
        // A lone fragment closes only in a sheet. Otherwise false hands back to the caller.
        if (fragmentsStack.size() > 1 || onAllFragmentsClosed != null) {
            closeLastFragment(true, last);
            return true;
        }
        return false;
    }

    // === PAGES ===

    private Page pageOf(BaseFragment fragment) {
        // A fragment's page is found through its view's parent. There is none when the view is not
        // built or not inside a Page.
        View view = fragment.fragmentView;
        return view != null && view.getParent() instanceof Page ? (Page) view.getParent() : null;
    }

    /** The page of {@code fragment}, building its action bar and view first if it has none. */
    private Page obtainPage(BaseFragment fragment) {
        Page page = pageOf(fragment);
        if (page != null) {
            return page;
        }
        Context context = getContext();
        // Views are built only once. The action bar is assigned before createView runs, so
        // createView already sees fragment.actionBar.
        if (fragment.fragmentView == null) {
            fragment.actionBar = fragment.createActionBar(context);
            fragment.fragmentView = fragment.createView(context);
            // A null view becomes an empty FrameLayout so the page always has a content child.
            if (fragment.fragmentView == null) {
                fragment.fragmentView = new FrameLayout(context);
            }
        }
        page = new Page(context, fragment);
        View view = fragment.fragmentView;
        // A view can have only one parent, so it is detached from any old one first.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        ActionBar actionBar = fragment.actionBar;
        boolean addBar = actionBar != null && actionBar.shouldAddToContainer();
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The content starts below the bar, and below the status bar too when the bar occupies it.
        // Edge-to-edge fragments get no margin and handle insets themselves.
        if (addBar && !fragment.isSupportEdgeToEdge()) {
            params.topMargin = ActionBar.getCurrentActionBarHeight() + (actionBar.getOccupyStatusBar() ? AndroidUtilities.statusBarHeight : 0);
        }
        // The view is added before the bar, so the bar draws on top of it.
        page.addView(view, params);
        if (addBar) {
            if (actionBar.getParent() != null) {
                ((ViewGroup) actionBar.getParent()).removeView(actionBar);
            }
            page.addView(actionBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        if (!fragment.hasOwnBackground && view.getBackground() == null) {
            page.setBackgroundColor(fragment.getThemedColor(Theme.key_windowBackgroundWhite));
        }
        if (fragment.isSupportEdgeToEdge()) {
            page.setOnApplyWindowInsetsListener((v, insets) -> fragment.onInsetsInternal(v, WindowInsetsCompat.toWindowInsetsCompat(insets)).toWindowInsets());
        }
        return page;
    }

    private void addPage(Page page) {
        if (page.getParent() == null) {
            // Inserting at the overlay's index keeps the overlay above the new page.
            addView(page, indexOfChild(overlayContainerView), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        // The new page gets the current insets without waiting for the next pass.
        page.requestApplyInsets();
    }

    /** Status and navigation bar colours of the window follow the fragment on top. */
    private void applyWindowStyle(BaseFragment fragment) {
        Activity activity = AndroidUtilities.findActivity(getContext());
        if (activity == null || activity.getWindow() == null || fragment.fragmentView == null) {
            return;
        }
        Window window = activity.getWindow();
        int navigationColor = fragment.getNavigationBarColor();
        window.setNavigationBarColor(navigationColor);
        // Navigation icons turn dark when the colour's perceived brightness is above 0.721.
        AndroidUtilities.setLightNavigationBar(window, AndroidUtilities.computePerceivedBrightness(navigationColor) > 0.721f);
        AndroidUtilities.setLightStatusBar(activity, fragment.isLightStatusBar());
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The strip is drawn after the children, across the bottom bottomInset pixels, only for
        // edge-to-edge fragments that ask for it.
        super.dispatchDraw(canvas);
        BaseFragment last = getLastFragment();
        if (last != null && bottomInset > 0 && last.isSupportEdgeToEdge() && last.drawEdgeNavigationBar()) {
            navigationBarPaint.setColor(last.getNavigationBarColor());
            canvas.drawRect(0, getHeight() - bottomInset, getWidth(), getHeight(), navigationBarPaint);
        }
    }

    // === THEME ===

    /** A theme refresh reaching the stack is passed to every fragment on it. */
    @Override
    public void updateColors() {
        for (int i = 0; i < fragmentsStack.size(); i++) {
            BaseFragment fragment = fragmentsStack.get(i);
            fragment.onThemeColorsChanged();
            Page page = pageOf(fragment);
            // Same condition as in obtainPage, so fragments with their own background are not
            // overwritten.
            if (page != null && !fragment.hasOwnBackground && fragment.fragmentView.getBackground() == null) {
                page.setBackgroundColor(fragment.getThemedColor(Theme.key_windowBackgroundWhite));
            }
        }
        invalidate();
    }

    @Override
    public void addColorKeys(java.util.HashSet<Integer> keys) {
        keys.add(Theme.key_windowBackgroundWhite);
        keys.add(Theme.key_windowBackgroundGray);
    }

    // === SWIPE BACK ===

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once trackSwipe returns true, later events of the gesture go to onTouchEvent instead of
        // the children.
        return trackSwipe(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning maybeStartTracking when no child took ACTION_DOWN keeps move events coming to
        // this layout.
        return trackSwipe(ev) || maybeStartTracking || super.onTouchEvent(ev);
    }

    private boolean trackSwipe(MotionEvent ev) {
        BaseFragment last = getLastFragment();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Requires at least two fragments, which also guarantees last is not null.
                maybeStartTracking = fragmentsStack.size() > 1 && !transitionAnimationInProgress
                        && last.canBeginSlide() && last.isSwipeBackEnabled(ev);
                startedTracking = false;
                startX = ev.getX();
                startY = ev.getY();
                if (velocityTracker != null) {
                    velocityTracker.clear();
                }
                // ACTION_DOWN is never intercepted, so children still receive taps.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                }
                velocityTracker.addMovement(ev);
                float dx = ev.getX() - startX;
                // The drag must go right beyond the slop and be at least twice as horizontal as
                // vertical. dx 30 with dy 12 starts (30 ≥ 24); dy 20 does not (30 < 40).
                if (maybeStartTracking && !startedTracking && dx > touchSlop && Math.abs(dx) >= Math.abs(ev.getY() - startY) * 2) {
                    startedTracking = true;
                    slidingPage = pageOf(last);
                    // Builds or reuses the page of the fragment below and puts it at index 0,
                    // under the dragged one.
                    slidingBackPage = obtainPage(fragmentsStack.get(fragmentsStack.size() - 2));
                    if (slidingBackPage.getParent() == null) {
                        addView(slidingBackPage, 0);
                    }
                }
                if (startedTracking && slidingPage != null) {
                    // Follows the finger, clamped at 0 so the page can't move left of its place.
                    slidingPage.setTranslationX(Math.max(0, dx));
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                maybeStartTracking = false;
                if (!startedTracking) {
                    return false;
                }
                float velocity = 0;
                if (velocityTracker != null) {
                    // Units of 1000 give the x velocity in pixels per second.
                    velocityTracker.computeCurrentVelocity(1000);
                    velocity = velocityTracker.getXVelocity();
                }
                // Only ACTION_UP can close, when the page is past a third of the width (360 of
                // 1080) or moving faster than 3500 px/s. ACTION_CANCEL always slides back.
                finishSwipe(ev.getActionMasked() == MotionEvent.ACTION_UP
                        && (slidingPage.getTranslationX() > getWidth() / 3f || velocity > 3500));
                return true;
        }
        return startedTracking;
    }

    private void finishSwipe(boolean close) {
        Page page = slidingPage;
        Page backPage = slidingBackPage;
        slidingPage = null;
        slidingBackPage = null;
        // Marked busy during the settle so back and new swipes wait for it.
        transitionAnimationInProgress = true;
        ObjectAnimator animator = ObjectAnimator.ofFloat(page, View.TRANSLATION_X, close ? getWidth() : 0);
        animator.setDuration(150);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                transitionAnimationInProgress = false;
                // startedTracking is cleared only here, so isBusy stays true through the settle
                // animation.
                startedTracking = false;
                if (close) {
                    // The page is already off screen, so the close runs without animation.
                    closeLastFragment(false, page.fragment);
                } else {
                    page.setTranslationX(0);
                    removeView(backPage);
                }
            }
        });
        animator.start();
    }
}
