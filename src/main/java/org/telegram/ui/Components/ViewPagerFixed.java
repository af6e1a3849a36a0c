/*
 * Shows one page at a time and moves between neighbouring pages, either by a horizontal drag or by
 * an animated scroll started from code. Pages come from the Adapter: attachPage keeps one view per
 * view type in viewsByType, adds it as a child and binds it to the position. viewPages holds the
 * current page and, during a drag or scroll, the incoming one; startScroll's end listener promotes
 * the incoming page and removes the outgoing view. Subclasses follow progress through
 * onTabAnimationUpdate and onTabAnimationEnd and can limit swiping with canScroll and
 * canScrollForward.
 */
package org.telegram.ui.Components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Pages side by side that the user swipes between (or code scrolls to). Page views come from an
 * {@link Adapter}, one view per view type, made once and reused; the current page and, while
 * moving, its neighbour are attached.
 */
public class ViewPagerFixed extends FrameLayout {

    /**
     * Supplies the page count and one view per view type; bindView fills a view for a position,
     * and getItemTitle becomes the page's content description.
     */
    public static abstract class Adapter {
        public abstract int getItemCount();

        public abstract View createView(int viewType);

        public int getItemViewType(int position) {
            return 0;
        }

        public void bindView(View view, int position, int viewType) {
        }

        public CharSequence getItemTitle(int position) {
            return null;
        }
    }

    private Adapter adapter;
    /**
     * One view per view type, reused for every position of that type, so two pages of the same
     * type share one view.
     */
    private final SparseArray<View> viewsByType = new SparseArray<>();
    /** [0] the current page, [1] the page being moved to or dragged in (or null). */
    private final View[] viewPages = new View[2];
    private int currentPosition;
    /**
     * -1 when no move is in progress.
     */
    private int nextPosition = -1;
    /**
     * Non-null while a programmatic or settling scroll runs; new touches and new scrolls are
     * refused meanwhile.
     */
    private ValueAnimator scrollAnimator;
    /**
     * downX is reset when a drag starts, so drag progress counts from that point.
     */
    private float downX, downY;
    private boolean dragging;
    private VelocityTracker velocityTracker;
    private final int touchSlop;

    public ViewPagerFixed(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        viewsByType.clear();
        removeAllViews();
        viewPages[0] = viewPages[1] = null;
        // Clamps a position kept from an earlier adapter: with 3 pages, position 5 becomes 2, and
        // with no pages it becomes 0.
        currentPosition = Math.max(0, Math.min(currentPosition, adapter.getItemCount() - 1));
        if (adapter.getItemCount() > 0) {
            viewPages[0] = attachPage(currentPosition);
        }
        fillTabs(false);
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public View getCurrentView() {
        return viewPages[0];
    }

    public View[] getViewPages() {
        return viewPages;
    }

    /**
     * Returns the view for the position. It creates the view once per type, adds it here if
     * needed, clears any running animation and offset, and binds it.
     */
    private View attachPage(int position) {
        int type = adapter.getItemViewType(position);
        View view = viewsByType.get(type);
        if (view == null) {
            view = adapter.createView(type);
            viewsByType.put(type, view);
        }
        // removeFromParent comes first, since a view can have only one parent.
        if (view.getParent() != this) {
            org.telegram.messenger.AndroidUtilities.removeFromParent(view);
            addView(view, LayoutHelper.createFrameMatchParent());
        }
        view.animate().cancel();
        view.setTranslationX(0);
        view.setVisibility(VISIBLE);
        adapter.bindView(view, position, type);
        return view;
    }

    private void detachPage(View view) {
        // Views still used as the current or incoming page are kept.
        if (view != null && view != viewPages[0] && view != viewPages[1]) {
            removeView(view);
        }
    }

    /** Re-reads the page titles (shown to accessibility as the pages' descriptions). */
    public void fillTabs(boolean animated) {
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Pages that share a view type share one view, so the title of the last such position
            // is the one that stays.
            View view = viewsByType.get(adapter.getItemViewType(i));
            if (view != null) {
                view.setContentDescription(adapter.getItemTitle(i));
            }
        }
    }

    /** Re-binds after the adapter's pages changed, keeping the current position when it still exists. */
    public void rebuild(boolean animated) {
        if (adapter == null) {
            return;
        }
        // Cancelling an animator also runs its end listener, which completes the move to the
        // target page before the position is clamped below.
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
        }
        int count = adapter.getItemCount();
        View old = viewPages[0];
        viewPages[0] = viewPages[1] = null;
        currentPosition = Math.max(0, Math.min(currentPosition, count - 1));
        if (count > 0) {
            viewPages[0] = attachPage(currentPosition);
        }
        detachPage(old);
        // Only the current page stays attached; any incoming or leftover view is removed.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (getChildAt(i) != viewPages[0]) {
                removeViewAt(i);
            }
        }
    }

    /** Moves to the page with animation; false when it is out of range or already current. */
    public boolean scrollToPosition(int position) {
        // Also refused while a scroll animation is still running.
        if (adapter == null || position < 0 || position >= adapter.getItemCount() || position == currentPosition || scrollAnimator != null) {
            return false;
        }
        startScroll(position, 0f);
        return true;
    }

    private void startScroll(int position, float fromProgress) {
        // +1 when moving to a higher position; the incoming page then enters from the right.
        final int direction = position > currentPosition ? 1 : -1;
        nextPosition = position;
        // A drag may already have attached the incoming page, and settling reuses it.
        if (viewPages[1] == null) {
            viewPages[1] = attachPage(position);
        }
        final View from = viewPages[0], to = viewPages[1];
        // At least 1, so an unmeasured pager still gets a non-zero width to animate with.
        final float width = Math.max(1, getMeasuredWidth());
        scrollAnimator = ValueAnimator.ofFloat(fromProgress, 1f);
        // The rest of a 320ms move: starting at progress 0.6 gives 129ms, and the +1 keeps the
        // duration above zero when a drag already reached 1.
        scrollAnimator.setDuration((long) (320 * (1f - fromProgress)) + 1);
        scrollAnimator.setInterpolator(Interpolators.EASE_OUT_QUINT);
        scrollAnimator.addUpdateListener(a -> {
            float p = (float) a.getAnimatedValue();
            // The current page slides out by p widths while the incoming one slides in from the
            // other side, so the two stay edge to edge.
            from.setTranslationX(-direction * width * p);
            to.setTranslationX(direction * width * (1f - p));
            onTabAnimationUpdate(false);
        });
        scrollAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                scrollAnimator = null;
                currentPosition = position;
                nextPosition = -1;
                viewPages[0] = to;
                viewPages[1] = null;
                to.setTranslationX(0);
                // Pages of the same view type share one view, which must stay attached.
                if (from != to) {
                    removeView(from);
                }
                onTabAnimationEnd();
                onTabAnimationUpdate(false);
            }
        });
        scrollAnimator.start();
    }

    /** Called on every step while pages move (manual: by the user's finger). */
    public void onTabAnimationUpdate(boolean manual) {
    }

    /** Called when a move between pages has finished. */
    protected void onTabAnimationEnd() {
    }

    /** Whether the user may swipe at all for this touch. */
    protected boolean canScroll(MotionEvent event) {
        return true;
    }

    /** Whether the user may swipe to the next page (swiping back stays allowed). */
    protected boolean canScrollForward(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // No new drag can start while a scroll animation runs.
        if (adapter == null || scrollAnimator != null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                float dx = ev.getX() - downX, dy = ev.getY() - downY;
                // A drag starts once the horizontal movement passes the touch slop and is more
                // than 1.5 times the vertical one. Example with slop 16: dx -40, dy 10 passes and
                // targets the next page; dx -40, dy 30 does not.
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) * 1.5f && canScroll(ev)) {
                    // Moving the finger left (dx < 0) goes to the next page.
                    int target = currentPosition + (dx < 0 ? 1 : -1);
                    if (target >= 0 && target < adapter.getItemCount() && (dx > 0 || canScrollForward(ev))) {
                        dragging = true;
                        nextPosition = target;
                        viewPages[0].animate().cancel();
                        viewPages[1] = attachPage(target);
                        // Progress is counted from here, so the distance already moved within the
                        // slop doesn't make the pages jump.
                        downX = ev.getX();
                        return true;
                    }
                }
                break;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            // When no child took the touch, the same start check runs here, and ACTION_DOWN is
            // claimed so the following moves arrive.
            return onInterceptTouchEvent(ev) || ev.getActionMasked() == MotionEvent.ACTION_DOWN;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        float width = Math.max(1, getMeasuredWidth());
        int direction = nextPosition > currentPosition ? 1 : -1;
        float dx = ev.getX() - downX;
        // The fraction of a page width dragged toward the target, clamped to 0..1. Example: width
        // 1000, moving to the next page, dx -300 gives 0.3.
        float progress = Math.max(0f, Math.min(1f, -direction * dx / width));
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                viewPages[0].setTranslationX(-direction * width * progress);
                viewPages[1].setTranslationX(direction * width * (1f - progress));
                onTabAnimationUpdate(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                velocityTracker.computeCurrentVelocity(1000);
                // Speed in pixels per second toward the target page; positive when flinging that
                // way.
                float velocity = -direction * velocityTracker.getXVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                dragging = false;
                // Moves on when dragged past half a page or flung faster than 600 px/s toward the
                // target; a cancel always returns to the current page.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && (progress > 0.5f || velocity > 600)) {
                    startScroll(nextPosition, progress);
                } else {
                    View back = viewPages[1];
                    viewPages[1] = null;
                    // When both pages share one view, that view is bound back to the current
                    // position instead of being animated.
                    if (back == viewPages[0]) {
                        attachPage(currentPosition);
                        nextPosition = -1;
                        onTabAnimationUpdate(false);
                        break;
                    }
                    // Otherwise both pages animate back over 200ms, and the incoming view is
                    // removed at the end.
                    viewPages[0].animate().translationX(0).setDuration(200).start();
                    back.animate().translationX(direction * width).setDuration(200).withEndAction(() -> {
                        detachPage(back);
                        onTabAnimationUpdate(false);
                    }).start();
                    nextPosition = -1;
                }
                break;
            }
        }
        return true;
    }
}
