/*
 * Renders a math page block's source to a bitmap with MathImage and shows it in a horizontal
 * scroll view, painting a rounded background behind it in the math text color. bind() stores the
 * row and host, then calls loadBitmap(). onDraw reapplies colors when the theme's math filter
 * color changes. It paints the background only when a bitmap exists and the cell's adapter
 * position falls within the host's visible range. computeBounds is shared by onDraw, containsPoint
 * and collectRects, so hit tests and reported rects use the same box that is drawn. The nested
 * factory registers itself in a static initializer, then creates and binds these views for UItem
 * lists.
 */
package org.telegram.ui.instantview;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FontSizes;
import org.telegram.tgnet.tl.TL_iv;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.ListCell;
import org.telegram.ui.Components.GlassRecyclerView;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.Components.UItem;

public class MathBlockView extends PageBlockCell implements Theme.ColorKeysProvider, ListCell.CaptionOwner {

    /**
     * Supplies the layout info whose visible range decides whether the background is drawn.
     */
    public interface RowHost {
        ListCell.LayoutInfo getCellHolder();
    }

    private final Theme.ResourcesProvider theme;
    private RowHost host;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final HorizontalScrollView scrollView;
    private final ImageView imageView;

    /**
     * The last math filter color applied to the image; onDraw compares it with the theme color.
     */
    private int filterColor;
    /**
     * Makes the first updateColors call apply the filter even when the theme color equals the
     * initial value of 0.
     */
    private boolean colorsApplied;
    private Bitmap bitmap;

    /**
     * Reused by onDraw and collectRects, so no array is allocated per frame.
     */
    private final int[] bounds = new int[4];

    public MathBlockView(Context c, Theme.ResourcesProvider theme) {
        super(c);
        this.theme = theme;
        // Clears the skip-drawing flag so onDraw runs and the background is painted.
        setWillNotDraw(false);
        filterColor = 0;
        setCellPadding(dp(16), dp(6), dp(16), dp(6));

        imageView = new ImageView(c);

        // Inner container for ImageView.
        FrameLayout inner = new FrameLayout(c);
        inner.addView(imageView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
        ));

        // Horizontal scroll view.
        scrollView = new HorizontalScrollView(c);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setClipToPadding(false);
        scrollView.setPadding(0, 0, 0, 0);
        // Stretches the inner frame to at least the viewport width, so a narrow formula sits
        // centered while a wide one scrolls.
        scrollView.setFillViewport(true);
        scrollView.addView(inner, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        addView(scrollView, LayoutHelper.createFrame(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL
        ));

        updateColors();
    }

    private String getSource() {
        // Only math blocks have a source; any other row yields null, and loadBitmap then leaves
        // the bitmap empty.
        if (row != null && row.block instanceof TL_iv.pageBlockMath) {
            return ((TL_iv.pageBlockMath) row.block).source;
        }
        return null;
    }

    /**
     * Whether the host's layout is ready and this cell's position in the parent RecyclerView
     * lies within the host's first..last visible range.
     */
    private boolean isInVisibleRange() {
        if (host == null) return false;

        ListCell.LayoutInfo holder = host.getCellHolder();
        if (holder == null || !holder.hasRange()) return false;

        ViewParent parent = getParent();
        if (!(parent instanceof RecyclerView)) return false;

        final int position = ((RecyclerView) parent).getChildAdapterPosition(this);
        // A negative position means the view is not bound to an adapter item.
        if (position < 0) return false;

        // The range is inclusive at both ends: with a range of 3..7, position 7 is drawn.
        return position >= holder.getRangeStart() && position <= holder.getRangeEnd();
    }

    // ---------- Bounds helpers ----------

    private boolean isOverflowing() {
        // When the image is wider than the scroll viewport, the background spans the full padded
        // width.
        return bitmap != null && imageView.getWidth() > scrollView.getWidth();
    }

    private void computeBounds(int[] outBounds) {
        final int padLeft = getPaddingLeft();
        final int padTop = getPaddingTop();
        final int padRight = getPaddingRight();
        final int padBottom = getPaddingBottom();
        final int top = padTop;
        final int bottom = getHeight() - padBottom;

        if (isOverflowing()) {
            // Overflowing
            outBounds[0] = padLeft;
            outBounds[1] = top;
            outBounds[2] = getWidth() - padRight;
            outBounds[3] = bottom;
        } else {
            // Centers a box the width of the bitmap with 4dp of margin on each side. For example,
            // with a width of 400 and a bitmap of 200, x = 100 and the box runs from 100-dp(4) to
            // 300+dp(4). Without a bitmap it falls back to half the view width, with a minimum of
            // 1.
            int contentWidth = bitmap != null ? bitmap.getWidth() : Math.max(1, getWidth() / 2);
            int x = (getWidth() - contentWidth) / 2;
            outBounds[0] = x - dp(4);
            outBounds[1] = top;
            outBounds[2] = x + contentWidth + dp(4);
            outBounds[3] = bottom;
        }
    }

    // ---------- API ----------

    @Override
    public void addColorKeys(HashSet<Integer> sink) {
        sink.add(Theme.key_mathText);
        sink.add(Theme.key_mathFilter);
    }

    public PageBlockItem getRow() {
        return row;
    }

    public void bind(PageBlockItem row, RowHost host) {
        this.row = row;
        this.host = host;
        onBind(row);
        loadBitmap();
    }

    public boolean containsPoint(int x, int y) {
        // With no bitmap there is nothing drawn, so no point counts as a hit.
        if (bitmap == null) return false;
        final int[] r = new int[4];
        computeBounds(r);
        return x >= r[0] && x <= r[2] && y >= r[1] && y <= r[3];
    }

    public void loadBitmap() {
        // Clears the old image and resets the scroll first, so a rebound cell never shows the
        // previous row's formula or offset.
        bitmap = null;
        scrollView.scrollTo(0, 0);

        final String src = getSource();
        if (!TextUtils.isEmpty(src)) {
            // Renders at the user's font size plus 4, converted to pixels.
            MathImage img = MathImage.render(src, AndroidUtilities.dp(FontSizes.fontSize + 4), false);
            if (img != null) bitmap = img.bitmap;
        }

        imageView.setImageBitmap(bitmap);
        invalidate();
    }

    // ---------- Drawing & Measuring ----------

    @Override
    protected void onDraw(Canvas canvas) {
        // Catches theme changes at draw time by comparing the applied filter color with the
        // current theme value.
        if (filterColor != Theme.getColor(Theme.key_mathFilter, theme)) {
            updateColors();
        }

        if (bitmap == null || !isInVisibleRange()) return;

        computeBounds(bounds);
        canvas.drawRoundRect(bounds[0], bounds[1], bounds[2], bounds[3], dp(4), dp(4), paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Forces an exact width equal to the offered size, whatever the incoming mode; the height
        // spec passes through unchanged.
        super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY), heightMeasureSpec);
    }

    @Override
    public void collectRects(ArrayList<BoundsRect> out) {
        // Uses the same box as drawing, so without a bitmap this reports the half-width fallback
        // rect.
        computeBounds(bounds);
        out.add(BoundsRect.of(bounds[0], bounds[1], bounds[2], bounds[3]));
    }

    @Override
    public void updateColors() {
        // The paint only fills the background box, so this color is the box color.
        paint.setColor(Theme.getColor(Theme.key_mathText, theme));

        final int newFilterColor = Theme.getColor(Theme.key_mathFilter, theme);
        if (!colorsApplied || newFilterColor != filterColor) {
            colorsApplied = true;
            filterColor = newFilterColor;
            // SRC_IN tints the bitmap's opaque pixels with the filter color while keeping their
            // alpha.
            imageView.setColorFilter(new PorterDuffColorFilter(filterColor, PorterDuff.Mode.SRC_IN));
        }

        invalidate();
    }

    // ---------- Factory ----------

    public static final class MathBlockFactory extends UItem.ItemFactory {
        static {
            // Registers the factory once, when the class is first initialized.
            UItem.ItemFactory.register(new MathBlockFactory());
        }

        public static UItem newTag(PageBlockItem row, RowHost host) {
            UItem tag = UItem.ofFactory(MathBlockFactory.class);
            // The row goes in object and the host in object2; bindView casts them back in that
            // order.
            tag.object = row;
            tag.object2 = host;
            return tag;
        }

        @Override
        public void bindView(View view, UItem tag, boolean animated, UniversalAdapter adapter, UniversalRecyclerView state) {
            ((MathBlockView) view).bind((PageBlockItem) tag.object, (RowHost) tag.object2);
        }

        @Override
        public boolean hasFixedHeight() {
            // The height depends on the rendered formula, so it is not fixed.
            return false;
        }

        @Override
        public MathBlockView createView(Context context, GlassRecyclerView parent, int width, int paddingH, Theme.ResourcesProvider resourcesProvider) {
            return new MathBlockView(context, resourcesProvider);
        }
    }
}
