/*
 * A RecyclerView with a vertical LinearLayoutManager that detects taps and long presses on rows
 * itself. Each touch runs once through handleTouch, which presses the row under the finger when
 * its adapter allows, feeds a GestureDetector, and clears the press soon after the finger lifts.
 * The selector, a StateListDrawable, is drawn over the pressed row's bounds before the children,
 * so it sits under them. A SectionsDecoration can be switched on to group rows of sectioned view
 * types. The static helpers and colour getters give it row bounds, header and removal checks, and
 * its colours.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

import java.util.ArrayList;

/**
 * The app's list view: a vertical RecyclerView with item clicks and long clicks (with the touch
 * point), a selector drawn under the pressed row, and optional grouped sections (rounded
 * backgrounds behind runs of rows, drawn by a {@link SectionsDecoration}).
 */
public class GlassRecyclerView extends RecyclerView {

    /**
     * Background modes handed to SectionsDecoration; setSections here passes DEFAULT.
     */
    public enum BackgroundStyle {
        DEFAULT, FULL_BACKGROUND, SECTION_COLOR_BACKGROUND, DRAW_VERTICES
    }

    /** An adapter that says which rows take clicks and show the selector. */
    public static abstract class SelectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Rows that return false are never pressed or clicked. Rows bound by an adapter that is
         * not a SelectionAdapter get no presses at all.
         */
        public abstract boolean isEnabled(RecyclerView.ViewHolder holder);
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        /**
         * Returning true claims the press: haptic feedback plays and the highlight is cleared.
         */
        boolean onItemClick(View view, int position);
    }

    protected final Theme.ResourcesProvider resourcesProvider;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    private final GestureDetector gestureDetector;
    /**
     * The highlighted row and the target of taps and long presses. It changes only through
     * setPressedChild, so the row's pressed state and the selector stay in step.
     */
    private View pressedChild;
    /** The last touch point inside the touched row, in that row's coordinates. */
    protected float touchX, touchY;

    private Drawable selectorDrawable;
    /**
     * 9 builds a rounded selector. Every other value, including the default 2, builds a plain
     * rectangular one.
     */
    private int selectorType = 2;
    private int selectorColor;
    private final Rect selectorRect = new Rect();

    /** True while the list scrolls because the user drags it. */
    public boolean scrollingByUser;

    private View emptyView;

    /** Packed (first, last) adapter positions of extra sections, see AndroidUtilities.packRange. */
    public ArrayList<Long> sectionRanges;
    public boolean clipSectionsToPadding;
    private SectionsDecoration sectionsDecoration;
    private boolean captureSectionsDecoratorAllowed;

    public GlassRecyclerView(Context context) {
        this(context, null);
    }

    public GlassRecyclerView(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        // Installed by default; callers can replace it with setLayoutManager.
        setLayoutManager(new LinearLayoutManager(context));
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The tap goes to the row pressed at ACTION_DOWN. If a scroll started since then,
                // the press was cleared and no click is sent.
                View child = pressedChild;
                if (child != null && onItemClickListener != null) {
                    int position = getChildAdapterPosition(child);
                    // NO_POSITION means the row left the adapter since it was pressed, so no click
                    // is sent for it.
                    if (position != NO_POSITION) {
                        child.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                        onItemClickListener.onItemClick(child, position);
                    }
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = pressedChild;
                if (child != null && onItemLongClickListener != null) {
                    int position = getChildAdapterPosition(child);
                    // The press is cleared only when the listener takes the long press. Otherwise
                    // the highlight stays until the finger lifts.
                    if (position != NO_POSITION && onItemLongClickListener.onItemClick(child, position)) {
                        child.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        setPressedChild(null);
                    }
                }
            }
        });
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // True while dragging and through the fling that follows a drag. A settle started
                // from idle by code leaves it false. Trace: DRAGGING gives true, then SETTLING
                // keeps true, then IDLE gives false.
                scrollingByUser = newState == SCROLL_STATE_DRAGGING || (scrollingByUser && newState == SCROLL_STATE_SETTLING);
                // Any scroll movement cancels the press, so a drag never ends as a click.
                if (newState != SCROLL_STATE_IDLE) {
                    setPressedChild(null);
                }
            }
        });
        // Builds the selector before any press can reach dispatchDraw.
        useDefaultSelector();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        // With detection on, a held press goes to onLongPress instead of onSingleTapUp. So it is
        // on only when a listener would receive it.
        gestureDetector.setIsLongpressEnabled(listener != null);
    }

    public View getEmptyView() {
        return emptyView;
    }

    // ---- selection ----

    /** Whether the row may be pressed; subclasses exclude rows. */
    protected boolean allowSelectChildAtPosition(View child) {
        // Subclasses override this to keep rows such as dividers from being pressed.
        return true;
    }

    private boolean isChildSelectable(View child) {
        if (child == null || !allowSelectChildAtPosition(child)) {
            return false;
        }
        RecyclerView.ViewHolder holder = getChildViewHolder(child);
        if (holder == null || getAdapter() == null) {
            return false;
        }
        // The binding adapter is the one that bound this row. Under a ConcatAdapter that is the
        // inner adapter, not the list's own.
        Adapter adapter = holder.getBindingAdapter();
        return adapter instanceof SelectionAdapter && ((SelectionAdapter) adapter).isEnabled(holder);
    }

    private void setPressedChild(View child) {
        // Pressing the same row again does nothing, so repeated calls do not redraw.
        if (pressedChild == child) {
            return;
        }
        if (pressedChild != null) {
            pressedChild.setPressed(false);
        }
        pressedChild = child;
        if (child != null) {
            child.setPressed(true);
        }
        if (selectorDrawable != null) {
            // The pressed-and-enabled state matches the selector's only entry. The empty state
            // matches none, so nothing is drawn.
            selectorDrawable.setState(child != null ? new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled} : new int[0]);
        }
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Both hooks call handleTouch. Events headed for child views pass only through the
        // intercept, while those the list handles itself reach onTouchEvent.
        handleTouch(e);
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        handleTouch(e);
        return super.onTouchEvent(e);
    }

    private long lastEventTime = -1;
    private int lastEventAction = -1;
    private float lastEventX, lastEventY;

    /** Both the intercept and the touch pass may see one event; it is handled once. */
    private void handleTouch(MotionEvent e) {
        // An event seen by both passes has the same time, action and position, so the second call
        // returns here and the detector never counts it twice.
        if (e.getEventTime() == lastEventTime && e.getActionMasked() == lastEventAction && e.getX() == lastEventX && e.getY() == lastEventY) {
            return;
        }
        lastEventTime = e.getEventTime();
        lastEventAction = e.getActionMasked();
        lastEventX = e.getX();
        lastEventY = e.getY();
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            View child = findChildViewUnder(e.getX(), e.getY());
            if (child != null) {
                // Example: a touch at (100, 250) on a row at y 200 gives touchY 50.
                touchX = e.getX() - child.getX();
                touchY = e.getY() - child.getY();
            }
            // A DOWN during a scroll or fling only stops the scroll and presses nothing. A DOWN on
            // an unselectable row clears any earlier press.
            setPressedChild(isChildSelectable(child) && getScrollState() == SCROLL_STATE_IDLE ? child : null);
        }
        // When no row was pressed, the detector never sees the DOWN, so no tap or long press
        // starts. Later events are always fed so it can finish or cancel a gesture already begun.
        if (pressedChild != null || action != MotionEvent.ACTION_DOWN) {
            gestureDetector.onTouchEvent(e);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            View child = pressedChild;
            if (child != null) {
                // Keeps the highlight for 100 ms after the finger lifts, so a quick tap still
                // shows it. The check skips the clear if another row has been pressed meanwhile.
                postDelayed(() -> {
                    if (pressedChild == child) {
                        setPressedChild(null);
                    }
                }, 100);
            }
        }
    }

    public void setSelectorType(int type) {
        selectorType = type;
        // Rebuilds the drawable in the new style with the current colour.
        setSelectorDrawableColor(selectorColor);
    }

    /** The theme's list selector, as a plain highlight (type 2) or rounded (type 9). */
    public void useDefaultSelector() {
        selectorType = 2;
        setSelectorDrawableColor(Theme.getColor(Theme.key_listSelector, resourcesProvider));
    }

    public void setSelectorDrawableColor(int color) {
        selectorColor = color;
        if (selectorType == 9) {
            GradientDrawable rounded = new GradientDrawable();
            // The rounded style uses 12 dp corners.
            rounded.setCornerRadius(AndroidUtilities.dp(12));
            rounded.setColor(color);
            selectorDrawable = new android.graphics.drawable.StateListDrawable();
            ((android.graphics.drawable.StateListDrawable) selectorDrawable).addState(new int[]{android.R.attr.state_pressed}, rounded);
        } else {
            android.graphics.drawable.StateListDrawable states = new android.graphics.drawable.StateListDrawable();
            // Only the pressed state has an entry, so the selector is blank in any other state.
            states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(color));
            selectorDrawable = states;
        }
        // The callback lets the drawable ask for redraws. verifyDrawable below accepts it for
        // that.
        selectorDrawable.setCallback(this);
        invalidate();
    }

    public int getSelectorDrawableColor() {
        return selectorColor;
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == selectorDrawable || super.verifyDrawable(who);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Skips a row that has been detached from this list while pressedChild still refers to it.
        if (pressedChild != null && selectorDrawable != null && pressedChild.getParent() == this) {
            // getY includes translation, so the selector follows a row moving in an item
            // animation.
            selectorRect.set(pressedChild.getLeft(), (int) getViewTop(pressedChild), pressedChild.getRight(), (int) getViewBottom(pressedChild));
            selectorDrawable.setBounds(selectorRect);
            selectorDrawable.draw(canvas);
        }
        // Drawn before the children so the selector sits under them.
        super.dispatchDraw(canvas);
    }

    // ---- sections ----

    /** A row on its way out (removed from the adapter, still laid out while it animates away). */
    public static boolean isRemoved(RecyclerView.ViewHolder holder) {
        // Example: after notifyItemRemoved, the row's binding position is NO_POSITION while it
        // keeps a layout position during its remove animation.
        return holder.getBindingAdapterPosition() == NO_POSITION && holder.getLayoutPosition() != NO_POSITION;
    }

    public static float getViewTop(View view) {
        return view.getY();
    }

    public static float getViewBottom(View view) {
        return view.getY() + view.getHeight();
    }

    /** True for rows that start a section with their own title (header rows of a UniversalAdapter). */
    public static boolean isSectionHeader(View view) {
        // Views not directly inside a RecyclerView are never headers.
        if (!(view.getParent() instanceof RecyclerView)) {
            return false;
        }
        RecyclerView list = (RecyclerView) view.getParent();
        RecyclerView.ViewHolder holder = list.getChildViewHolder(view);
        return holder != null && holder.getBindingAdapter() instanceof UniversalAdapter && holder.getItemViewType() == UniversalAdapter.VIEW_TYPE_HEADER;
    }

    public View findViewByAdapterPosition(int position) {
        RecyclerView.ViewHolder holder = findViewHolderForAdapterPosition(position);
        return holder != null ? holder.itemView : null;
    }

    /** A position whose row is laid out but gone takes no part in sections. */
    public boolean isPositionHidden(int position) {
        Adapter adapter = getAdapter();
        // No adapter or an out-of-range position counts as hidden. A valid position with no
        // laid-out view counts as not hidden.
        if (adapter == null || position < 0 || position >= adapter.getItemCount()) {
            return true;
        }
        View view = findViewByAdapterPosition(position);
        return view != null && view.getVisibility() == View.GONE;
    }

    /** Grouped sections on or off: rows of a section share one rounded background. */
    public void setSections(boolean sections) {
        // Asking for the current state returns at once, so repeated calls add no second
        // decoration.
        if (sections == (sectionsDecoration != null)) {
            return;
        }
        // RecyclerView throws if item decorations are added or removed during a layout pass, so
        // the change is posted to run after it.
        if (isComputingLayout()) {
            post(() -> setSections(sections));
            return;
        }
        if (sections) {
            // A row counts as sectioned when a UniversalAdapter bound it with a sectioned view
            // type. This is checked both per view and per view type.
            sectionsDecoration = new SectionsDecoration(this,
                    view -> isSectionedView((View) view),
                    viewType -> UniversalAdapter.isSectionedType((Integer) viewType),
                    AndroidUtilities.dp(12), AndroidUtilities.dp(14), null, true, true, BackgroundStyle.DEFAULT);
            addItemDecoration(sectionsDecoration);
        } else {
            removeItemDecoration(sectionsDecoration);
            sectionsDecoration = null;
        }
        invalidate();
    }

    private boolean isSectionedView(View view) {
        RecyclerView.ViewHolder holder = getChildViewHolder(view);
        return holder != null && holder.getBindingAdapter() instanceof UniversalAdapter && UniversalAdapter.isSectionedType(holder.getItemViewType());
    }

    public SectionsDecoration getSectionsDecoration() {
        return sectionsDecoration;
    }

    /** Lets a glass container redraw this list's section layer under its blur. */
    public void setCaptureSectionsDecoratorAllowed(boolean allowed) {
        captureSectionsDecoratorAllowed = allowed;
    }

    public boolean isCaptureSectionsDecoratorAllowed() {
        return captureSectionsDecoratorAllowed;
    }

    /** How far sections may reach above the list when not clipped to padding. */
    public int getSectionsOverscanTop() {
        // Equals the top padding, so sections may reach into it.
        return getPaddingTop();
    }

    public int getSectionColorForDecoration() {
        // Read from the theme on each call rather than cached.
        return Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider);
    }

    public int getSectionsBackgroundColorForDecoration() {
        return Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider);
    }
}
