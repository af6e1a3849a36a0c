/*
 * Draws a thin horizontal divider across the middle half of the width left after the side inset.
 * While the view's adapter position lies in the range reported by a LayoutProvider, it also paints
 * a rounded background behind the line. DividerFactory creates the view, and on each bind it
 * passes the row and provider through bind, which also rereads the text direction.
 * collectHighlightBounds reports the same rectangle used for that background, and updateColors
 * reads the two theme colors.
 */
package org.telegram.ui.instantview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.ListCell;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.Components.GlassRecyclerView;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UItem;

public class DividerView extends PageBlockCell implements Theme.ColorKeysProvider, ListCell.CaptionOwner {

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Theme.ResourcesProvider resources;
    private LayoutProvider layoutProvider;
    private boolean rtl;

    public DividerView(Context context, Theme.ResourcesProvider resources) {
        super(context);
        this.resources = resources;
        setWillNotDraw(false);
        updateColors();
    }

    /**
     * Returns false when anything is missing: no provider, no info or range, a parent that is not
     * a RecyclerView, or a negative adapter position. Otherwise the range is checked inclusively
     * at both ends.
     */
    private boolean isInVisibleRange() {
        if (layoutProvider == null) {
            return false;
        }
        ListCell.LayoutInfo info = layoutProvider.getLayoutInfo();
        if (info == null || !info.hasRange()) {
            return false;
        }
        if (!(getParent() instanceof RecyclerView)) {
            return false;
        }
        int position = ((RecyclerView) getParent()).getChildAdapterPosition(this);
        if (position < 0) {
            return false;
        }

        return position >= info.getRangeStart() && position <= info.getRangeEnd();
    }

    /**
     * In right-to-left layouts the side inset is taken from the right edge, otherwise from the
     * left, so the divider stays inside the padded area.
     */
    private int getRightEdge() {
        return getMeasuredWidth() - (rtl ? getSideInset() : 0);
    }

    private int getLeftEdge() {
        return rtl ? 0 : getSideInset();
    }

    @Override
    public void addColorKeys(HashSet set) {
        set.add(Theme.key_dividerLine);
        set.add(Theme.key_dividerHighlight);
    }

    public PageBlockItem getRow() {
        return row;
    }

    @Override
    protected void onStateChanged(int state) {
        // Any state change reruns onDraw, which checks again whether the highlight should appear.
        invalidate();
    }

    public void bind(PageBlockItem row, LayoutProvider layoutProvider) {
        this.row = row;
        this.layoutProvider = layoutProvider;
        this.rtl = TextDirection.isRtl();
        bindRow(row);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int startX = getLeftEdge();
        // Example: width 400 and inset 16, left-to-right, give startX 16, width (400-16)/4 = 96
        // and endX 304, so the line runs from 112 to 304. Right-to-left uses edges 0 and 384, so
        // the line runs from 96 to 288.
        int width = (getRightEdge() - startX) / 4;
        final int endX = getRightEdge() - width;
        if (isInVisibleRange()) {
            // background behind the line while it lies within the layout's range
            canvas.drawRoundRect(startX + width - AndroidUtilities.dp(12), 0, endX + AndroidUtilities.dp(12), AndroidUtilities.dp(12), AndroidUtilities.dp(6), AndroidUtilities.dp(6), highlightPaint);
        }
        // Centers the 1dp line vertically within the 12dp height that onMeasure sets.
        final float startY = (AndroidUtilities.dp(12) - AndroidUtilities.dp(1)) / 2f;
        AndroidUtilities.rectTmp.set(startX + width, startY, endX, startY + AndroidUtilities.dp(1));
        canvas.drawRoundRect(AndroidUtilities.rectTmp, AndroidUtilities.dp(.5f), AndroidUtilities.dp(.5f), linePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), AndroidUtilities.dp(12));
    }

    @Override
    public void collectHighlightBounds(ArrayList cache) {
        final int startX = getLeftEdge();
        int width = (getRightEdge() - startX) / 4;
        final int endX = getRightEdge() - width;
        // Must match the background in onDraw: 12dp wider than the line on each side and the full
        // view height.
        cache.add(BlockBounds.of(startX + width - AndroidUtilities.dp(12),
                0,
                endX + AndroidUtilities.dp(12),
                AndroidUtilities.dp(12)));
    }

    @Override
    public void updateColors() {
        linePaint.setColor(Theme.getColor(Theme.key_dividerLine, resources));
        highlightPaint.setColor(Theme.getColor(Theme.key_dividerHighlight, resources));
    }

    public interface LayoutProvider {
        ListCell.LayoutInfo getLayoutInfo();
    }

    public static final class DividerFactory extends UItem.ItemFactory {
        static {
            // Runs when the class is initialized, and calling the static method of triggers that,
            // so the factory is registered before of calls UItem.ofFactory.
            UItem.ItemFactory.register(new DividerFactory());
        }

        public static UItem of(PageBlockItem item, LayoutProvider layoutProvider) {
            final UItem res = UItem.ofFactory(DividerFactory.class);
            res.object = item;
            res.object2 = layoutProvider;
            return res;
        }

        @Override
        public void bindView(View view, UItem item, boolean last, UniversalAdapter adapter, UniversalRecyclerView state) {
            ((DividerView) view).bind((PageBlockItem) item.object, (LayoutProvider) item.object2);
        }

        @Override
        public boolean isClickable() {
            return false;
        }

        @Override
        public DividerView createView(Context context, GlassRecyclerView parent, int viewType, int currentAccount, Theme.ResourcesProvider resourcesProvider) {
            return new DividerView(context, resourcesProvider);
        }
    }
}
