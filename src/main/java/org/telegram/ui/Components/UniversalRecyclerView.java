/*
 * A RecyclerView that creates its own UniversalAdapter and a linear or grid layout manager. It
 * turns item clicks and long clicks into callbacks that receive the UItem, the view, the position
 * and the touch point. The two short constructors give a vertical plain list without dialog
 * colours; the full constructor chooses grid columns and orientation. Helpers find the on-screen
 * row for an item id and build a standalone background that matches a row's place in its section.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

import java.util.ArrayList;

/**
 * A list of {@link UItem} rows with its own {@link UniversalAdapter}: the screen gives the fill,
 * click and long-click callbacks; clicks report the item, its view, position and touch point.
 */
public class UniversalRecyclerView extends GlassRecyclerView {

    public final UniversalAdapter adapter;
    public final LinearLayoutManager layoutManager;

    public UniversalRecyclerView(BaseFragment fragment,
                                 Utilities.Callback2<ArrayList<UItem>, UniversalAdapter> fillItems,
                                 Utilities.Callback5<UItem, View, Integer, Float, Float> onClick,
                                 Utilities.Callback5Return<UItem, View, Integer, Float, Float, Boolean> onLongClick) {
        // Takes the context, account, guid and theme from the fragment.
        this(fragment.getContext(), fragment.currentAccount, fragment.classGuid, false, fillItems, onClick, onLongClick, fragment.getResourceProvider(), -1, RecyclerView.VERTICAL);
    }

    public UniversalRecyclerView(Context context, int currentAccount, int classGuid,
                                 Utilities.Callback2<ArrayList<UItem>, UniversalAdapter> fillItems,
                                 Utilities.Callback5<UItem, View, Integer, Float, Float> onClick,
                                 Utilities.Callback5Return<UItem, View, Integer, Float, Float, Boolean> onLongClick,
                                 Theme.ResourcesProvider resourcesProvider) {
        this(context, currentAccount, classGuid, false, fillItems, onClick, onLongClick, resourcesProvider, -1, RecyclerView.VERTICAL);
    }

    /**
     * @param spanCount   columns of a grid (rows take {@link UItem#spanCount} of them, the full
     *                    width by default), or -1 for a plain list
     * @param orientation RecyclerView.VERTICAL or HORIZONTAL
     */
    public UniversalRecyclerView(Context context, int currentAccount, int classGuid, boolean dialog,
                                 Utilities.Callback2<ArrayList<UItem>, UniversalAdapter> fillItems,
                                 Utilities.Callback5<UItem, View, Integer, Float, Float> onClick,
                                 Utilities.Callback5Return<UItem, View, Integer, Float, Float, Boolean> onLongClick,
                                 Theme.ResourcesProvider resourcesProvider, int spanCount, int orientation) {
        super(context, resourcesProvider);
        adapter = new UniversalAdapter(this, context, currentAccount, classGuid, dialog, fillItems, resourcesProvider);
        // A positive spanCount makes a grid; any other value gives a plain list.
        if (spanCount > 0) {
            GridLayoutManager grid = new GridLayoutManager(context, spanCount, orientation, false);
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    UItem item = adapter.getItem(position);
                    // Example with 3 columns: spanCount 0 or a missing item takes all 3, spanCount
                    // 1 takes one, and spanCount 5 is capped at 3.
                    return item == null || item.spanCount <= 0 ? spanCount : Math.min(item.spanCount, spanCount);
                }
            });
            layoutManager = grid;
        } else {
            layoutManager = new LinearLayoutManager(context, orientation, false);
        }
        setLayoutManager(layoutManager);
        setAdapter(adapter);
        if (onClick != null) {
            setOnItemClickListener((view, position) -> {
                UItem item = adapter.getItem(position);
                // Positions without an item, such as ones past the end after an update, are
                // ignored.
                if (item != null) {
                    onClick.run(item, view, position, touchX, touchY);
                }
            });
        }
        if (onLongClick != null) {
            setOnItemLongClickListener((view, position) -> {
                UItem item = adapter.getItem(position);
                if (item == null) {
                    return false;
                }
                Boolean handled = onLongClick.run(item, view, position, touchX, touchY);
                // A null answer counts as not handled.
                return handled != null && handled;
            });
        }
    }

    /** The laid-out row of the item with this id, or null. */
    public View findViewByItemId(int id) {
        // Only rows currently laid out are searched, so an item scrolled out of view gives null.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // A detached child reports NO_POSITION, which getItem turns into null.
            UItem item = adapter.getItem(getChildAdapterPosition(child));
            if (item != null && item.id == id) {
                return child;
            }
        }
        return null;
    }

    /**
     * A background for showing the row apart from the list (e.g. above a menu's dim): the section
     * colour, with the corners its section gives it when {@code inSection}.
     */
    public Drawable getClipBackground(View child, boolean inSection) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(getSectionColorForDecoration());
        if (inSection) {
            int position = getChildAdapterPosition(child);
            UItem prev = adapter.getItem(position - 1);
            UItem next = adapter.getItem(position + 1);
            float r = AndroidUtilities.dp(14);
            // The top is rounded only when the row above is missing or not sectioned, and the
            // bottom likewise for the row below. A lone row gets all four corners, and a row in
            // the middle of a section gets none.
            float top = prev == null || !UniversalAdapter.isSectionedType(prev.viewType) ? r : 0;
            float bottom = next == null || !UniversalAdapter.isSectionedType(next.viewType) ? r : 0;
            // Radii run top-left, top-right, bottom-right, bottom-left, with an x and a y value
            // for each.
            background.setCornerRadii(new float[]{top, top, top, top, bottom, bottom, bottom, bottom});
        }
        return background;
    }
}
