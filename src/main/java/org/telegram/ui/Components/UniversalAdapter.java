/*
 * Builds and binds the rows of a RecyclerView from a flat list of UItem descriptions produced by a
 * fill callback. The list is filled lazily on the first count, item or view-type query. update
 * refills it and either diffs old against new with itemEquals/contentsEquals for animated changes,
 * or rebinds everything. While the callback runs, whiteSectionStart/End record index ranges in the
 * list being built, and fill hands these to the list view as section ranges. A view type with a
 * registered UItem.ItemFactory gets its view from that factory, otherwise from the built-in rows
 * below; binding adds a divider flag, the section background and the item's own onBind hook.
 */
package org.telegram.ui.Components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLObject;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.GroupCell;
import org.telegram.ui.Cells.StarsCell;
import org.telegram.ui.StatsGraphs;

import java.util.ArrayList;

/**
 * The adapter behind {@link UniversalRecyclerView}: the screen fills a list of {@link UItem}s
 * (through the callback given here) and the adapter makes and binds the views; {@link #update}
 * refills the list and animates the difference.
 */
public class UniversalAdapter extends GlassRecyclerView.SelectionAdapter {

    /**
     * Built-in view types; a type with a registered UItem.ItemFactory is created and bound by that
     * factory instead, even if it matches one of these values.
     */
    public static final int VIEW_TYPE_SPACE = 1;
    public static final int VIEW_TYPE_FOOTER = 2;
    public static final int VIEW_TYPE_CUSTOM = 3;
    public static final int VIEW_TYPE_CHECK = 4;
    public static final int VIEW_TYPE_BUTTON = 6;
    public static final int VIEW_TYPE_PROFILE = 7;
    public static final int VIEW_TYPE_FLICKER = 8;
    public static final int VIEW_TYPE_CHART = 9;
    public static final int VIEW_TYPE_FILL = 10;
    public static final int VIEW_TYPE_HEADER = 42;

    protected final GlassRecyclerView listView;
    protected final Context context;
    protected final int currentAccount;
    protected final int classGuid;
    protected final boolean dialog;
    protected final Theme.ResourcesProvider resourcesProvider;
    /**
     * Called with an empty list to append rows to and with this adapter, so the callback can mark
     * white sections while filling.
     */
    private final Utilities.Callback2<ArrayList<UItem>, UniversalAdapter> fillItems;

    /**
     * The rows currently shown; fill replaces the whole list rather than editing it in place.
     */
    private ArrayList<UItem> items = new ArrayList<>();
    /**
     * Each entry packs one range: the start index in the high 32 bits and the inclusive end index
     * in the low 32 bits.
     */
    private final ArrayList<Long> whiteSections = new ArrayList<>();
    /**
     * -1 when no section is open.
     */
    private int whiteSectionStart = -1;
    /**
     * Non-null only while the fill callback runs; it lets whiteSectionStart/End index into the
     * list being built rather than the shown one.
     */
    private ArrayList<UItem> filling;
    private boolean applyBackground = true;
    private boolean animated = true;
    /**
     * Set at the very start of the first fill, so ensureFilled never starts a second fill, not
     * even from inside the callback.
     */
    private boolean filled;

    public UniversalAdapter(GlassRecyclerView listView, Context context, int currentAccount, int classGuid, boolean dialog,
                            Utilities.Callback2<ArrayList<UItem>, UniversalAdapter> fillItems, Theme.ResourcesProvider resourcesProvider) {
        this.listView = listView;
        this.context = context;
        this.currentAccount = currentAccount;
        this.classGuid = classGuid;
        this.dialog = dialog;
        this.fillItems = fillItems;
        this.resourcesProvider = resourcesProvider;
    }

    /** The first fill happens when the list first asks, so screens may finish building first. */
    private void ensureFilled() {
        // Because fill sets filled first, a query made from inside the callback reads the current
        // list instead of starting another fill.
        if (!filled && filling == null) {
            fill();
        }
    }

    /**
     * Rows drawn on the section background that can get dividers and rounded section corners:
     * every positive type except space, footer and fill, factory types included. Example: in
     * BUTTON, BUTTON, FOOTER the two buttons are sectioned and the footer ends the run.
     */
    public static boolean isSectionedType(int viewType) {
        return viewType > 0 && viewType != VIEW_TYPE_SPACE && viewType != VIEW_TYPE_FOOTER && viewType != VIEW_TYPE_FILL;
    }

    /**
     * Built-in types that accept taps: buttons, checks and profiles.
     */
    static boolean isClickableType(int viewType) {
        return viewType == VIEW_TYPE_BUTTON || viewType == VIEW_TYPE_CHECK || viewType == VIEW_TYPE_PROFILE;
    }

    /** Rows get the section background colour (default); off for screens that paint their own. */
    public void setApplyBackground(boolean applyBackground) {
        this.applyBackground = applyBackground;
    }

    /** Off: every update rebinds the whole list without item animations. */
    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    /** Grouped (rounded) sections behind runs of rows. */
    public void setSections(boolean sections) {
        if (listView != null) {
            listView.setSections(sections);
        }
    }

    /** Called while filling: the rows added from here to {@link #whiteSectionEnd()} share a white section. */
    public void whiteSectionStart() {
        // Records the index the next added row will get, so call it before adding the section's
        // first row.
        whiteSectionStart = filling != null ? filling.size() : items.size();
    }

    public void whiteSectionEnd() {
        // The last row added so far is the section's inclusive end.
        int end = (filling != null ? filling.size() : items.size()) - 1;
        // A section with no rows added since its start, or an end without a start, is dropped.
        // Example: start at 3, rows 3 to 5 added, so end 5 stores (3L << 32) | 5.
        if (whiteSectionStart >= 0 && end >= whiteSectionStart) {
            whiteSections.add(((long) whiteSectionStart << 32) | (end & 0xFFFFFFFFL));
        }
        whiteSectionStart = -1;
    }

    /**
     * Runs the fill callback into a fresh list, makes it the shown list and returns it for
     * update's diff.
     */
    private ArrayList<UItem> fill() {
        filled = true;
        ArrayList<UItem> newItems = new ArrayList<>();
        // Ranges are rebuilt from scratch on each fill, so ranges from the previous list don't
        // carry over.
        whiteSections.clear();
        whiteSectionStart = -1;
        filling = newItems;
        if (fillItems != null) {
            fillItems.run(newItems, this);
        }
        // Cleared before publishing, so later whiteSection calls index the shown list.
        filling = null;
        items = newItems;
        if (listView != null && !whiteSections.isEmpty()) {
            // A copy is handed over so the next fill's clear doesn't change what the list draws;
            // having ranges also turns sectioned drawing on.
            listView.sectionRanges = new ArrayList<>(whiteSections);
            listView.setSections(true);
        } else if (listView != null && listView.sectionRanges != null) {
            listView.sectionRanges = null;
        }
        return newItems;
    }

    public void update(boolean animated) {
        // The old list is kept because fill replaces items before the diff runs. dispatchUpdatesTo
        // needs this order, since the adapter must already report the new list when the
        // notifications arrive.
        ArrayList<UItem> oldItems = items;
        ArrayList<UItem> newItems = fill();
        // Animating needs the call's flag, the adapter's flag and an attached list; otherwise the
        // whole list rebinds without item animations.
        if (animated && this.animated && listView != null && listView.isAttachedToWindow()) {
            DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return oldItems.size();
                }

                @Override
                public int getNewListSize() {
                    return newItems.size();
                }

                @Override
                public boolean areItemsTheSame(int oldPosition, int newPosition) {
                    // Same identity means the row is kept or moved; same contents (below) means it
                    // needs no rebind. Both tests come from UItem.
                    return oldItems.get(oldPosition).itemEquals(newItems.get(newPosition));
                }

                @Override
                public boolean areContentsTheSame(int oldPosition, int newPosition) {
                    return oldItems.get(oldPosition).contentsEquals(newItems.get(newPosition));
                }
            }).dispatchUpdatesTo(this);
        } else {
            notifyDataSetChanged();
        }
    }

    public UItem getItem(int position) {
        ensureFilled();
        // Out-of-range positions give null instead of throwing. onBindViewHolder relies on this
        // for the row after the last one, and click and span lookups rely on it for stale
        // positions.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        ensureFilled();
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        ensureFilled();
        // Unlike getItem there is no range check; RecyclerView asks only for positions below
        // getItemCount.
        return items.get(position).viewType;
    }

    @Override
    public boolean isEnabled(RecyclerView.ViewHolder holder) {
        // A holder that is no longer bound reports NO_POSITION (-1), which getItem maps to null,
        // so the row is disabled.
        UItem item = getItem(holder.getBindingAdapterPosition());
        return item != null && item.isClickable();
    }

    private int color(int key) {
        // Colours resolve through the screen's resources provider, so dialogs and themed screens
        // get their own palette.
        return Theme.getColor(key, resourcesProvider);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // A registered factory takes precedence over the built-in switch.
        UItem.ItemFactory<?> factory = UItem.ItemFactory.forViewType(viewType);
        if (factory != null) {
            view = factory.createView(context, listView, currentAccount, classGuid, resourcesProvider);
        } else {
            switch (viewType) {
                case VIEW_TYPE_HEADER: {
                    TextView text = new TextView(context);
                    text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                    text.setTypeface(AndroidUtilities.bold());
                    text.setTextColor(color(Theme.key_windowBackgroundWhiteBlueText));
                    text.setGravity(LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT);
                    text.setPadding(AndroidUtilities.dp(21), AndroidUtilities.dp(15), AndroidUtilities.dp(21), AndroidUtilities.dp(6));
                    view = text;
                    break;
                }
                // Links in footer text are clickable through LinkMovementMethod and use the
                // header's blue colour.
                case VIEW_TYPE_FOOTER: {
                    TextView text = new TextView(context);
                    text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    text.setTextColor(color(Theme.key_windowBackgroundWhiteGrayText));
                    text.setLinkTextColor(color(Theme.key_windowBackgroundWhiteBlueText));
                    text.setMovementMethod(LinkMovementMethod.getInstance());
                    text.setGravity(LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT);
                    text.setPadding(AndroidUtilities.dp(21), AndroidUtilities.dp(10), AndroidUtilities.dp(21), AndroidUtilities.dp(14));
                    view = text;
                    break;
                }
                case VIEW_TYPE_BUTTON:
                    view = new ButtonRow(context);
                    break;
                case VIEW_TYPE_CHECK:
                    view = new CheckRow(context);
                    break;
                case VIEW_TYPE_PROFILE:
                    view = new GroupCell(context, resourcesProvider);
                    break;
                case VIEW_TYPE_FLICKER:
                    view = new FlickerRow(context);
                    break;
                case VIEW_TYPE_FILL:
                    view = new FillContainer(context);
                    break;
                case VIEW_TYPE_CHART:
                    view = new StatsGraphs.GraphCell(context, resourcesProvider);
                    break;
                // Space and custom rows use a bare FrameLayout: a space row is sized at bind time,
                // and a custom row hosts the item's own view.
                default:
                    view = new FrameLayout(context);
                    break;
            }
        }
        // Factories may set their own params; otherwise rows span the width and wrap their height.
        // setHeight later relies on these params being non-null.
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return new GlassRecyclerView.Holder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        UItem item = items.get(position);
        View view = holder.itemView;
        // The next row decides the divider: a line is drawn only when the next row has the same
        // sectioned type. Example: BUTTON, BUTTON, FOOTER gives the first button a divider and the
        // second none.
        UItem next = getItem(position + 1);
        boolean divider = next != null && next.viewType == item.viewType && isSectionedType(item.viewType);
        UItem.ItemFactory<?> factory = UItem.ItemFactory.forViewType(item.viewType);
        if (factory != null) {
            // A factory gets the list itself only when the list is a UniversalRecyclerView,
            // otherwise null.
            factory.bindView(view, item, divider, this, listView instanceof UniversalRecyclerView ? (UniversalRecyclerView) listView : null);
            // A recycled view may have held a row of another height, so a view without a fixed
            // height is asked to lay out again.
            if (!factory.hasFixedHeight()) {
                view.requestLayout();
            }
        } else {
            switch (item.viewType) {
                case VIEW_TYPE_SPACE:
                    // intValue is used directly as the height in pixels.
                    setHeight(view, item.intValue);
                    break;
                case VIEW_TYPE_HEADER:
                case VIEW_TYPE_FOOTER:
                    if (view instanceof TextView) {
                        ((TextView) view).setText(item.text);
                    } else if (view instanceof StarsCell) {
                        ((StarsCell) view).setText(item.text);
                    }
                    // An empty header is hidden but keeps its space (INVISIBLE, not GONE); an
                    // empty footer stays visible.
                    view.setVisibility(item.viewType == VIEW_TYPE_HEADER && TextUtils.isEmpty(item.text) ? View.INVISIBLE : View.VISIBLE);
                    break;
                case VIEW_TYPE_CUSTOM:
                case VIEW_TYPE_FILL: {
                    FrameLayout container = (FrameLayout) view;
                    // The item's view is moved in only when it isn't already here. removeAllViews
                    // drops whatever view the recycled container held, and removeFromParent
                    // detaches the item view from any other container, since a view can have only
                    // one parent.
                    if (item.view != null && item.view.getParent() != container) {
                        container.removeAllViews();
                        AndroidUtilities.removeFromParent(item.view);
                        // Fill rows give the child the container's full height; custom rows give
                        // it intValue as its height.
                        container.addView(item.view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                item.viewType == VIEW_TYPE_FILL ? ViewGroup.LayoutParams.MATCH_PARENT : item.intValue));
                    }
                    if (item.viewType == VIEW_TYPE_CUSTOM) {
                        // The container wraps its child, so the child's own height decides the
                        // row's height.
                        setHeight(view, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                    break;
                }
                case VIEW_TYPE_BUTTON:
                    ((ButtonRow) view).set(item, divider);
                    break;
                case VIEW_TYPE_CHECK:
                    ((CheckRow) view).set(item, divider);
                    break;
                // item.object is cast to TLObject; text, subtext and the checked state fill the
                // cell along with the divider flag.
                case VIEW_TYPE_PROFILE:
                    ((GroupCell) view).setData((TLObject) item.object, null, item.text, item.subtext, item.checked, divider);
                    break;
                // intValue sets the thickness of the placeholder bars (see FlickerRow).
                case VIEW_TYPE_FLICKER:
                    ((FlickerRow) view).kind = item.intValue;
                    break;
                case VIEW_TYPE_CHART:
                    ((StatsGraphs.GraphCell) view).setData((StatsGraphs.GraphData) item.object);
                    break;
            }
        }
        // Sectioned rows other than custom ones get the dialog or window white colour. Other
        // built-in rows have their background cleared, while custom rows and factory rows outside
        // the first branch keep theirs.
        if (applyBackground && isSectionedType(item.viewType) && item.viewType != VIEW_TYPE_CUSTOM) {
            view.setBackgroundColor(color(dialog ? Theme.key_dialogBackground : Theme.key_windowBackgroundWhite));
        } else if (item.viewType != VIEW_TYPE_CUSTOM && factory == null) {
            view.setBackground(null);
        }
        // Runs last, so the item's hook can change anything the binding set.
        if (item.onBind != null) {
            item.onBind.run(view);
        }
    }

    /**
     * Sets layout params only when the height actually changed, so binding the same row again
     * doesn't request a new layout.
     */
    private static void setHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params.height != height) {
            params.height = height;
            view.setLayoutParams(params);
        }
    }

    /**
     * Shared by all rows of this adapter; its colour is set on each draw so theme changes take
     * effect.
     */
    private final Paint dividerPaint = new Paint();

    /** The line under a row that another row of its kind follows. */
    private void drawDivider(Canvas canvas, View row, boolean divider) {
        if (divider) {
            dividerPaint.setColor(color(Theme.key_dividerLine));
            // A one-pixel line along the row's bottom edge, starting at the rows' 21dp text inset
            // and running to the right edge.
            canvas.drawRect(AndroidUtilities.dp(21), row.getHeight() - 1, row.getWidth(), row.getHeight(), dividerPaint);
        }
    }

    /**
     * A row with an optional icon and one line of text; the divider is drawn in onDraw.
     */
    private class ButtonRow extends LinearLayout {
        final ImageView icon;
        final TextView text;
        boolean divider;

        ButtonRow(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            // LinearLayout skips onDraw unless this is cleared, and onDraw is where the divider is
            // drawn.
            setWillNotDraw(false);
            setMinimumHeight(AndroidUtilities.dp(50));
            setPadding(AndroidUtilities.dp(21), 0, AndroidUtilities.dp(21), 0);
            icon = new ImageView(context);
            addView(icon, LayoutHelper.createLinear(24, 24, 0, 0, 0, 32, 0));
            text = new TextView(context);
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            text.setSingleLine(true);
            text.setEllipsize(TextUtils.TruncateAt.END);
            // Width 0 with weight 1 gives the text the width left after the icon, and the text
            // ellipsizes at the end.
            addView(text, LayoutHelper.createLinear(0, -2, 1f));
        }

        void set(UItem item, boolean divider) {
            int textColor = color(item.accent ? Theme.key_windowBackgroundWhiteBlueText : Theme.key_windowBackgroundWhiteBlackText);
            text.setText(item.text);
            text.setTextColor(textColor);
            // Rows with iconResId 0 have no icon, and their text moves to the start.
            icon.setVisibility(item.iconResId != 0 ? VISIBLE : GONE);
            if (item.iconResId != 0) {
                icon.setImageResource(item.iconResId);
                // Accent rows tint the icon in their blue text colour; other rows use grey.
                icon.setColorFilter(item.accent ? textColor : color(Theme.key_windowBackgroundWhiteGrayText));
            }
            this.divider = divider;
            // Redraws so the recycled row shows its new divider state.
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            drawDivider(canvas, this, divider);
        }
    }

    /**
     * Text with a checkbox on the end side, mirrored for right-to-left layouts.
     */
    private class CheckRow extends FrameLayout {
        final TextView text;
        final CheckBox check;
        boolean divider;

        CheckRow(Context context) {
            super(context);
            setWillNotDraw(false);
            setMinimumHeight(AndroidUtilities.dp(50));
            text = new TextView(context);
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            text.setTextColor(color(Theme.key_windowBackgroundWhiteBlackText));
            text.setSingleLine(true);
            text.setEllipsize(TextUtils.TruncateAt.END);
            boolean rtl = LocaleController.isRTL;
            // The text leaves 64dp on the checkbox side, so long labels ellipsize before they
            // reach it.
            addView(text, LayoutHelper.createFrame(-1, -2, (rtl ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL, rtl ? 64 : 21, 0, rtl ? 21 : 64, 0));
            check = new CheckBox(context);
            // The checkbox takes no taps or focus itself. A tap anywhere on the row reaches the
            // list's item click, and the checked state comes only from item.checked at bind.
            check.setClickable(false);
            check.setFocusable(false);
            addView(check, LayoutHelper.createFrame(-2, -2, (rtl ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL, 16, 0, 16, 0));
        }

        void set(UItem item, boolean divider) {
            text.setText(item.text);
            check.setChecked(item.checked);
            this.divider = divider;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            drawDivider(canvas, this, divider);
        }
    }

    /** Grey placeholder bars (avatar and two lines) that pulse while content loads. */
    private class FlickerRow extends View {
        /**
         * Bar thickness in half-dp; 0 or less means 8dp.
         */
        int kind;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float pulse;
        ValueAnimator animator;

        FlickerRow(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Always 58dp tall, whatever height the list offers.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(58), MeasureSpec.EXACTLY));
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Started on attach and cancelled on detach, so no animator runs for rows scrolled
            // away; pulse goes from 0 to 1 and back every 900ms.
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(900);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.addUpdateListener(a -> {
                pulse = (float) a.getAnimatedValue();
                invalidate();
            });
            animator.start();
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int base = color(Theme.key_windowBackgroundGray);
            paint.setColor(base);
            // Alpha swings between 60% and 100%: pulse 0 gives 153, 0.5 gives 204 and 1 gives 255.
            paint.setAlpha((int) (255 * (0.6f + 0.4f * pulse)));
            float cy = getHeight() / 2f;
            float r = AndroidUtilities.dp(21);
            float left = AndroidUtilities.dp(14);
            canvas.drawCircle(left + r, cy, r, paint);
            float textLeft = left + 2 * r + AndroidUtilities.dp(12);
            // Example: kind 20 gives 10dp bars, and kind 0 gives 8dp.
            float line = AndroidUtilities.dpf(kind > 0 ? kind / 2f : 8);
            // The two bars span 60% and 35% of the width left after the avatar and a 40dp end
            // margin.
            float w = getWidth() - textLeft - AndroidUtilities.dp(40);
            AndroidUtilities.rectTmp.set(textLeft, cy - AndroidUtilities.dp(12), textLeft + w * 0.6f, cy - AndroidUtilities.dp(12) + line);
            canvas.drawRoundRect(AndroidUtilities.rectTmp, line / 2, line / 2, paint);
            AndroidUtilities.rectTmp.set(textLeft, cy + AndroidUtilities.dp(4), textLeft + w * 0.35f, cy + AndroidUtilities.dp(4) + line);
            canvas.drawRoundRect(AndroidUtilities.rectTmp, line / 2, line / 2, paint);
        }
    }

    /** Holds a view and takes the list's height left below the rows above it. */
    private class FillContainer extends FrameLayout {
        FillContainer(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // 50dp is the floor, and it is also the height used before the list has been measured.
            int height = AndroidUtilities.dp(50);
            if (listView != null && listView.getMeasuredHeight() > 0) {
                // Sums the heights of the laid-out rows before this one; rows scrolled off are not
                // children, so they don't count.
                int above = 0;
                int position = listView.getChildAdapterPosition(this);
                for (int i = 0; i < listView.getChildCount(); i++) {
                    View child = listView.getChildAt(i);
                    int childPosition = listView.getChildAdapterPosition(child);
                    if (child != this && childPosition != RecyclerView.NO_POSITION && childPosition < position) {
                        above += child.getMeasuredHeight();
                    }
                }
                // Example: a 1000 px list with no padding and 700 px of rows above gives 300 px,
                // unless 50dp is more.
                height = Math.max(height, listView.getMeasuredHeight() - listView.getPaddingTop() - listView.getPaddingBottom() - above);
            }
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }
}
