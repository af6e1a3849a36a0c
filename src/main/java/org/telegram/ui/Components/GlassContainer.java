package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.telegram.messenger.Utilities;

import java.util.function.IntSupplier;

/**
 * A list with a panel under one of its rows: a placeholder row anchors the panel (a pinned tab
 * strip over a pager), which scrolls up with the list until it fills the screen below the top
 * offset ("open"). While open, further scrolling goes on inside the current page's list, and
 * scrolling back first scrolls that page to its top.
 */
public class GlassContainer extends FrameLayout {

    /** Where the panel may go and what it reports. */
    public interface Geometry {
        /** Space kept free at the bottom (e.g. the navigation bar). */
        int getBottomInset(GlassContainer container);

        /** The highest the panel goes (e.g. under the action bar). */
        float getTopOffset(GlassContainer container);

        /** The panel reached the top (expanded) or left it. */
        default void onPanelChanged(boolean expanded) {
        }
    }

    /** Draws a part of a list's sections into a given rectangle (for a glass layer). */
    public interface SectionDrawer {
        void draw(Canvas canvas, RectF rect, View listView);
    }

    /** Told where the panel's top is as it moves. */
    public interface Listener {
        void onPanelOffsetChanged(float top);
    }

    /** Finds the list that scrolls inside a page, and reads its scroll offset. */
    public interface RecyclerSource {
        RecyclerView findRecyclerView(View view);

        default float getOffset(RecyclerView view) {
            return view.computeVerticalScrollOffset();
        }

        default void onRecyclerView(RecyclerView view) {
            view.setNestedScrollingEnabled(false);
        }
    }

    private RecyclerView listView;
    private IntSupplier anchorRow;
    private ViewGroup pager;
    private Utilities.Callback<Float> tabsOffset;
    private View pinnedView;
    private Geometry geometry;
    private int insetTop, insetBottom;
    private boolean insetsManagedExternally;
    private float panelTop = Float.MAX_VALUE;
    private boolean panelOpen;

    public GlassContainer(Context context) {
        super(context);
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
        updatePanel();
    }

    public void setCommonInsetsManagedExternally(boolean external) {
        insetsManagedExternally = external;
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        if (!insetsManagedExternally) {
            android.graphics.Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            setInsets(bars.top, bars.bottom);
        }
        return super.onApplyWindowInsets(insets);
    }

    public void setInsets(int top, int bottom) {
        insetTop = top;
        insetBottom = bottom;
        requestLayout();
    }

    private float topOffset() {
        return geometry != null ? geometry.getTopOffset(this) : insetTop;
    }

    private int bottomInset() {
        return geometry != null ? geometry.getBottomInset(this) : insetBottom;
    }

    /** The list and (as a supplier) the adapter position of the row that anchors the panel (-1: none). */
    public void attachList(RecyclerView listView, IntSupplier anchorRow) {
        this.listView = listView;
        this.anchorRow = anchorRow;
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                updatePanel();
            }
        });
        listView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> updatePanel());
    }

    /**
     * The panel's pages and a callback that moves its tab strip.
     *
     * @param tabsHost the object owning the tabs (kept while attached)
     */
    public void attachTabs(Object tabsHost, ViewGroup pager, Utilities.Callback<Float> tabsOffset) {
        this.pager = pager;
        this.tabsOffset = tabsOffset;
        setTag(tabsHost);
        if (pager.getParent() != this) {
            org.telegram.messenger.AndroidUtilities.removeFromParent(pager);
            addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        updatePanel();
    }

    /** A view kept at the panel's top (e.g. the tab strip), of the given height (or WRAP_CONTENT). */
    public void setPinnedView(View view, int height) {
        pinnedView = view;
        if (view.getParent() != this) {
            org.telegram.messenger.AndroidUtilities.removeFromParent(view);
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, height));
        }
        updatePanel();
    }

    /** The list row that anchors the panel: as tall as the open panel. */
    public View createPlaceholder(Context context) {
        return new View(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int height = GlassContainer.this.getMeasuredHeight();
                if (height <= 0) {
                    height = org.telegram.messenger.AndroidUtilities.displaySize.y;
                }
                setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), Math.max(0, (int) (height - topOffset() - bottomInset())));
            }
        };
    }

    /** A layout manager for the list that hands scrolling over to the open panel's page list. */
    public LinearLayoutManager createLayoutManager(Context context) {
        return new LinearLayoutManager(context) {
            @Override
            public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
                RecyclerView page = findPageList();
                if (dy < 0 && page != null && panelOpen && page.canScrollVertically(-1)) {
                    page.scrollBy(0, dy);
                    return dy;
                }
                int consumed = super.scrollVerticallyBy(dy, recycler, state);
                if (dy > 0 && consumed < dy && page != null && panelOpen) {
                    page.scrollBy(0, dy - consumed);
                    return dy;
                }
                return consumed;
            }
        };
    }

    private RecyclerView findPageList() {
        if (pager == null) {
            return null;
        }
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getVisibility() == VISIBLE && child instanceof RecyclerView) {
                return (RecyclerView) child;
            }
        }
        return null;
    }

    private void updatePanel() {
        float top = getHeight() > 0 ? getHeight() : Float.MAX_VALUE;
        int row = anchorRow != null && listView != null ? anchorRow.getAsInt() : -1;
        if (row >= 0 && listView != null) {
            RecyclerView.ViewHolder holder = listView.findViewHolderForAdapterPosition(row);
            if (holder != null) {
                top = listView.getY() + holder.itemView.getY();
            } else if (listView.getChildCount() > 0 && listView.getChildAdapterPosition(listView.getChildAt(0)) > row) {
                top = topOffset();
            }
        }
        float min = topOffset();
        panelTop = Math.max(min, top);
        boolean open = row >= 0 && panelTop <= min + 1;
        float pinnedHeight = pinnedView != null ? pinnedView.getHeight() : 0;
        if (pinnedView != null) {
            pinnedView.setTranslationY(Math.min(panelTop, getHeight()));
        }
        if (tabsOffset != null) {
            tabsOffset.run(Math.min(panelTop, (float) getHeight()));
        }
        if (pager != null) {
            pager.setTranslationY(Math.min(panelTop + pinnedHeight, getHeight()));
            int pagerHeight = Math.max(0, (int) (getHeight() - min - pinnedHeight - bottomInset()));
            ViewGroup.LayoutParams params = pager.getLayoutParams();
            if (params != null && params.height != pagerHeight && getHeight() > 0) {
                params.height = pagerHeight;
                pager.setLayoutParams(params);
            }
        }
        if (open != panelOpen) {
            panelOpen = open;
            if (geometry != null) {
                geometry.onPanelChanged(open);
            }
        }
        invalidate();
    }

    public boolean isPanelOpen() {
        return panelOpen;
    }

    public boolean isPanelVisible() {
        return panelTop < getHeight();
    }

    /** Scrolls the list back so the panel leaves the top. */
    public void closePanel() {
        RecyclerView page = findPageList();
        if (page != null) {
            page.scrollToPosition(0);
        }
        if (listView != null && panelOpen) {
            listView.smoothScrollBy(0, -(int) Math.max(1, (getHeight() - topOffset()) / 2f));
        }
    }

    public boolean isInsideTabs(float x, float y) {
        if (pinnedView == null) {
            return false;
        }
        float top = pinnedView.getY();
        return x >= pinnedView.getX() && x <= pinnedView.getX() + pinnedView.getWidth() && y >= top && y <= top + pinnedView.getHeight();
    }

    /** Lets the drawer paint the list's sections inside rect (nothing before a list is attached). */
    public void drawSection(Canvas canvas, RectF rect, SectionDrawer drawer) {
        if (listView != null && drawer != null) {
            drawer.draw(canvas, rect, listView);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updatePanel();
    }
}
