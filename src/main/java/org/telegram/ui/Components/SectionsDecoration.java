/*
 * Paints rounded card-style section backgrounds behind the items of a GlassRecyclerView and masks
 * their corners over the items. getItemOffsets makes room around drawn items, onDraw fills the
 * background and section rects, and onDrawOver stamps corner quadrants cut from a cached bitmap
 * whose outside is the background color. The rect paths depend on scrolling state: idle lists
 * group attached children into runs, while animating lists collect, sort and merge item spans,
 * keeping the merged sections in sectionBuffer for onDrawOver in the same frame. In DRAW_VERTICES
 * style, both passes batch quads into two meshes, each drawn with one drawVertices call. The
 * draw(Canvas, RectF) override reuses the section pass inside a clip, with rounded rects.
 */
package org.telegram.ui.Components;

import androidx.core.graphics.ColorUtils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.telegram.messenger.Utilities;
import org.telegram.messenger.AndroidUtilities;

import drawing.RectDrawer;

/**
 * All scratch rects, buffers and mesh arrays are fields reused across frames; each pass resets the
 * counters it uses before filling them, so passes must not interleave.
 */
public class SectionsDecoration extends RecyclerView.ItemDecoration implements RectDrawer {

    private final GlassRecyclerView listView;
    /**
     * Run with a child View, and its result cast to Boolean; it decides which children get insets,
     * section fills and corners.
     */
    private final Utilities.CallbackReturn itemFilter;
    /**
     * Run with an adapter view type, and its result cast to Boolean; it answers for adapter
     * positions whose view is not attached, such as neighbors just off screen.
     */
    private final Utilities.CallbackReturn sectionFilter;
    /**
     * Horizontal inset on both sides of drawn items and of section rects; also the top and bottom
     * padding of the first and last items.
     */
    private final int sideInset;
    private final float cornerRadius;
    /**
     * Receives the canvas, the section rect, two zero values and an alpha; it paints section rects
     * when the decoration is disabled.
     */
    private final Utilities.Callback5 cornerDrawer;
    private final boolean topPadded;
    /**
     * Filtering matters because dstRect can be smaller than the source quadrant when alpha shrinks
     * a corner.
     */
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Holds the corner BitmapShader, so the fill mesh's texture coordinates sample the corner
     * bitmap.
     */
    private final Paint shaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * The color painted outside sections, and baked into the corner bitmap by prepareCorner.
     */
    private final Paint backgroundPaint = new Paint();
    private final Paint sectionPaint = new Paint();
    /**
     * Paint for the vertex-colored background mesh; the quad colors themselves come from
     * cornerColors.
     */
    private final Paint vertexPaint = new Paint();
    private final RectF tmpRect = new RectF();
    private final Rect srcRect = new Rect();
    private final RectF dstRect = new RectF();
    private boolean enabled;
    private GlassRecyclerView.BackgroundStyle style;
    /**
     * Flat (top, bottom) pairs from collectSpans; spanCount counts floats, two per span, and the
     * array doubles when full.
     */
    private float[] spans = new float[32];
    private int spanCount;
    private Bitmap cornerBitmap;
    private BitmapShader cornerShader;
    /**
     * -1 never matches a positive radius, so storing it forces prepareCorner to rebuild the
     * bitmap.
     */
    private float cachedRadius = -1f;
    /**
     * Edge length in pixels of one quadrant of the corner bitmap, which is twice this size on each
     * side.
     */
    private int cornerSize;
    /**
     * True only inside draw(Canvas, RectF); it switches drawSectionRect to rounded rects in the
     * raw section color.
     */
    private boolean clipping;
    /**
     * Set only during onDrawOver in DRAW_VERTICES style; drawCorner then adds textured quads to
     * the fill mesh instead of calling drawBitmap.
     */
    private boolean useMesh;
    /**
     * Set only during onDraw in DRAW_VERTICES style; rect fills then become colored quads in the
     * corner mesh.
     */
    private boolean drawWithMesh;
    /**
     * x,y pairs, four vertices per quad; cornerColors holds one color per vertex, and
     * cornerIndices six indices per quad, for two triangles. The initial sizes hold 16 quads.
     */
    private float[] cornerVertices = new float[128];
    private int[] cornerColors = new int[64];
    private short[] cornerIndices = new short[96];
    private int cornerVertexCount;
    private int cornerColorCount;
    private int cornerIndexCount;
    /**
     * fillColors runs parallel to fillVertices: at each offset it holds the bitmap texture
     * coordinate for that vertex coordinate, and it is passed to drawVertices as the texs array.
     */
    private float[] fillVertices = new float[128];
    private float[] fillColors = new float[128];
    private short[] fillIndices = new short[96];
    private int fillVertexCount;
    private int fillIndexCount;
    /**
     * (top, bottom, alpha) triples gathered by collectRects; rectCount counts floats.
     */
    private float[] rectBuffer = new float[16 * 3];
    private int rectCount;
    /**
     * (top, bottom, topAlpha, bottomAlpha) per merged section from the latest collectRects call;
     * drawStickySections in onDrawOver reads it, so onDraw must run earlier in the frame.
     */
    private float[] sectionBuffer = new float[32];
    private int sectionCount;
    /**
     * True while SECTION_COLOR_BACKGROUND draws sections; fully opaque sections are skipped then,
     * because the whole list was already filled with the section color.
     */
    private boolean sectionBackgroundMode;

    /**
     * enabled and style pick the onDraw path; both can change later through setEnabled and
     * setStyle, which trigger a relayout and redraw.
     */
    public SectionsDecoration(GlassRecyclerView listView, Utilities.CallbackReturn itemFilter, Utilities.CallbackReturn sectionFilter, int sideInset, float cornerRadius, Utilities.Callback5 cornerDrawer, boolean topPadded, boolean enabled, GlassRecyclerView.BackgroundStyle style) {
        this.listView = listView;
        this.itemFilter = itemFilter;
        this.sectionFilter = sectionFilter;
        this.sideInset = sideInset;
        this.cornerRadius = cornerRadius;
        this.cornerDrawer = cornerDrawer;
        this.topPadded = topPadded;
        this.enabled = enabled;
        this.style = style;

        vertexPaint.setColor(0xffffffff);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (!isItemDrawn(view)) {
            return;
        }
        outRect.left = outRect.right = sideInset;

        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        RecyclerView.Adapter adapter = parent.getAdapter();
        if (holder == null || adapter == null) {
            return;
        }
        int position = holder.getAdapterPosition();
        if (position == -1) {
            return;
        }

        // With topPadded false, the first item gets a 4dp top gap instead of sideInset; when the
        // list has one item it gets both top and bottom padding.
        if (position == 0) {
            outRect.top = topPadded ? sideInset : AndroidUtilities.dp(4f);
        }
        if (position == adapter.getItemCount() - 1) {
            outRect.bottom = sideInset;
        }
    }

    @Override
    public void draw(Canvas canvas, RectF rect) {
        canvas.save();
        try {
            canvas.clipRect(rect);
            clipping = true;
            drawSectionsLayer(canvas);
        } finally {
            clipping = false;
            canvas.restore();
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (parent != listView) {
            return;
        }
        // Must run before any fill, so a background color change also drops the stale corner
        // bitmap.
        updateBackgroundColor();
        // Disabled: no background fill; section rects go to cornerDrawer through drawSectionRect.
        if (!enabled) {
            drawSectionsLayer(canvas);
            return;
        }

        switch (style) {
            case FULL_BACKGROUND:
                canvas.drawRect(0, 0, listView.getWidth(), listView.getHeight(), backgroundPaint);
                drawSectionsLayer(canvas);
                break;
            case SECTION_COLOR_BACKGROUND:
                // Opaque section color over the whole list; the background is then painted only
                // outside the sections, and only translucent sections are drawn on top.
                sectionPaint.setColor(getSectionColorWithAlpha(1f));
                canvas.drawRect(0, 0, listView.getWidth(), listView.getHeight(), sectionPaint);
                drawSectionsBackground(canvas, 0f);
                sectionBackgroundMode = true;
                drawSectionsLayer(canvas);
                sectionBackgroundMode = false;
                break;
            case DRAW_VERTICES:
                // The mesh is reset first, and the flag routes every rect of both passes into
                // quads. It is cleared before the single drawVertices call.
                resetCornerMesh();
                drawWithMesh = true;
                drawSectionsBackground(canvas, 0f);
                drawSectionsLayer(canvas);
                drawWithMesh = false;
                drawCornerMesh(canvas);
                break;
            default:
                // Radius 1 lets background fills overlap the section edges by one pixel and merges
                // spans that are at most 1px apart.
                drawSectionsBackground(canvas, 1f);
                drawSectionsLayer(canvas);
                break;
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // No corners for a zero or negative radius; this also keeps prepareCorner from working
        // with a non-positive radius.
        if (parent != listView || cornerRadius <= 0) {
            return;
        }
        updateBackgroundColor();
        prepareCorner();
        useMesh = enabled && style == GlassRecyclerView.BackgroundStyle.DRAW_VERTICES;
        if (useMesh) {
            resetFillMesh();
        }
        // While animating, corners follow the merged sections recorded by onDraw; otherwise they
        // follow group boundaries between attached items.
        if (listView.isAnimating()) {
            drawStickySections(canvas);
        } else {
            drawItemsRounded(canvas);
        }
        drawSectionEdges(canvas);
        // useMesh is cleared before flushing, so later drawCorner calls go back to drawBitmap.
        if (useMesh) {
            useMesh = false;
            drawFillMesh(canvas);
        }
    }

    private void drawSectionsLayer(Canvas canvas) {
        // Animating lists merge item spans by position, because children overlap and fade; idle
        // lists just group adjacent attached children.
        if (listView.isAnimating()) {
            collectRects(canvas);
        } else {
            drawGroups(canvas);
        }
        // Explicit section ranges are drawn after the item-based rects, in both branches.
        drawSectionBackgrounds(canvas);
    }

    /**
     * A top corner pair goes on each drawn child whose previous position is not drawn, unless the
     * child is a section header; a bottom pair goes on each child whose next position is not
     * drawn.
     */
    private void drawItemsRounded(Canvas canvas) {
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            RecyclerView.ViewHolder holder = listView.getChildViewHolder(child);
            int position = listView.getChildAdapterPosition(child);
            if (child == listView.getEmptyView() || child.getVisibility() != View.VISIBLE || child.getAlpha() <= 0f || position == -1 || (holder != null && GlassRecyclerView.isRemoved(holder)) || !isItemDrawn(child) || listView.isPositionHidden(position)) {
                continue;
            }
            float left = child.getX();
            float right = left + child.getWidth();
            if (!isPositionVisible(position - 1) && !GlassRecyclerView.isSectionHeader(child)) {
                drawRoundedTop(canvas, left, right, GlassRecyclerView.getViewTop(child), 1f);
            }
            if (!isPositionVisible(position + 1)) {
                drawBottomCap(canvas, left, right, GlassRecyclerView.getViewBottom(child), 1f);
            }
        }
    }

    /**
     * Walks the attached children in order, building runs of consecutive drawn, visible,
     * non-hidden children. Each run becomes one section rect.
     */
    private void drawGroups(Canvas canvas) {
        View groupFirst = null;
        View groupLast = null;
        int firstIndex = -1;
        int lastIndex = -1;

        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            if (child != listView.getEmptyView() && child.getVisibility() == View.VISIBLE && child.getAlpha() > 0f && isItemDrawn(child) && !listView.isPositionHidden(listView.getChildAdapterPosition(child))) {
                // A change in alpha of more than 0.1 from the previous child also ends the run, so
                // fading items get their own rect with their own alpha.
                if (groupFirst != null && Math.abs(groupLast.getAlpha() - child.getAlpha()) > 0.1f) {
                    drawSectionRange(canvas, groupFirst, groupLast, isSectionAbove(groupFirst, firstIndex), isSectionBelow(groupLast, lastIndex));
                    groupFirst = null;
                    firstIndex = -1;
                }
                if (groupFirst == null) {
                    groupFirst = child;
                    firstIndex = i;
                }
                groupLast = child;
                lastIndex = i;
            } else {
                // Any child that is not drawn closes the current run; drawSectionRange ignores an
                // empty run.
                drawSectionRange(
                        canvas,
                        groupFirst,
                        groupLast,
                        isSectionAbove(groupFirst, firstIndex),
                        isSectionBelow(groupLast, lastIndex)
                );
                groupFirst = null;
                groupLast = null;
                firstIndex = -1;
                lastIndex = -1;
            }
        }

        // Flushes the run that was still open after the last child.
        drawSectionRange(
                canvas,
                groupFirst,
                groupLast,
                isSectionAbove(groupFirst, firstIndex),
                isSectionBelow(groupLast, lastIndex)
        );
    }

    /**
     * skipTop and skipBottom stretch the rect by cornerRadius past the run's edge when the section
     * continues off screen, so no rounded edge shows there.
     */
    private void drawSectionRange(Canvas canvas, View first, View last, boolean skipTop, boolean skipBottom) {
        if (first == null || last == null) {
            return;
        }
        // A BottomInfoView keeps its bottom info margin outside the section.
        float inset = last instanceof BottomInfoView ? ((BottomInfoView) last).getBottomInfoMargin() : 0f;
        // Vertical clamps depend on clipSectionsToPadding: either the padded area, or the view
        // area widened by cornerRadius (and by the sections overscan at the top), so off-screen
        // edges stay hidden.
        tmpRect.set(
                first.getLeft(),
                Math.max(
                        listView.clipSectionsToPadding ? listView.getPaddingTop() : -cornerRadius - listView.getSectionsOverscanTop(),
                        GlassRecyclerView.getViewTop(first) - (skipTop ? cornerRadius : 0f)
                ),
                first.getRight(),
                Math.min(
                        listView.getHeight() - (listView.clipSectionsToPadding ? listView.getPaddingBottom() : -cornerRadius),
                        GlassRecyclerView.getViewBottom(last) + (skipBottom ? cornerRadius : 0f) - inset
                )
        );
        // A zero-height rect is still passed on; only inverted rects are dropped.
        if (tmpRect.bottom >= tmpRect.top) {
            drawSectionRect(canvas, tmpRect, first.getAlpha());
        }
    }

    /**
     * Three modes. Clipping draws rounded rects in the section color, with its alpha scaled.
     * Enabled draws square rects in the section color composited over the background. Disabled
     * hands the rect to cornerDrawer.
     */
    private void drawSectionRect(Canvas canvas, RectF rect, float alpha) {
        if (clipping) {
            int color = listView.getSectionColorForDecoration();
            // Example: section alpha 200, item alpha 0.5 gives round(200 * 0.5) = 100; the alpha
            // argument is clamped to 0..1 first.
            int sectionAlpha = Math.round(Color.alpha(color) * Math.max(0f, Math.min(1f, alpha)));
            int sectionColor = ColorUtils.setAlphaComponent(color, sectionAlpha);
            sectionPaint.setColor(sectionColor);
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, sectionPaint);
        } else if (enabled) {
            sectionPaint.setColor(getSectionColorWithAlpha(alpha));
            // The full-list section-color fill already covers opaque sections in this mode.
            if (sectionBackgroundMode && alpha >= 1f) {
                return;
            }
            if (drawWithMesh) {
                addCornerQuad(rect.left, rect.top, rect.right, rect.bottom, sectionPaint.getColor());
            } else {
                canvas.drawRect(rect, sectionPaint);
            }
        } else {
            cornerDrawer.run(
                    canvas,
                    rect,
                    0f,
                    0f,
                    alpha
            );
        }
    }

    /**
     * Alpha below 1 shrinks the corner: cornerSize 12 at alpha 0.5 draws 6x6 squares, each sampled
     * from a full 12x12 quadrant. Alpha 0 or less draws nothing.
     */
    private void drawRoundedTop(Canvas canvas, float left, float right, float top, float alpha) {
        if (alpha <= 0f) {
            return;
        }
        float radius = cornerSize * Math.min(1f, alpha);
        float bottom = top + radius;
        drawCorner(canvas, 0, left, top, left + radius, bottom);
        drawCorner(canvas, 1, right - radius, top, right, bottom);
    }

    private void drawBottomCap(Canvas canvas, float left, float right, float bottom, float alpha) {
        if (alpha <= 0f) {
            return;
        }
        float radius = cornerSize * Math.min(1f, alpha);
        float top = bottom - radius;
        drawCorner(canvas, 2, left, top, left + radius, bottom);
        drawCorner(canvas, 3, right - radius, top, right, bottom);
    }

    /**
     * Index selects the quadrant: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right. With
     * cornerSize 12, index 3 gives the source (12, 12, 24, 24).
     */
    private void drawCorner(Canvas canvas, int index, float left, float top, float right, float bottom) {
        int x = (index & 1) == 0 ? 0 : cornerSize;
        int y = index < 2 ? 0 : cornerSize;
        if (useMesh) {
            addFillQuad(left, top, right, bottom, x, y, x + cornerSize, y + cornerSize);
        } else {
            srcRect.set(x, y, x + cornerSize, y + cornerSize);
            dstRect.set(left, top, right, bottom);
            canvas.drawBitmap(cornerBitmap, srcRect, dstRect, bitmapPaint);
        }
    }

    /**
     * Each packed range in sectionRanges becomes one full-alpha rect spanning the attached
     * children in that range. Ranges with no attached child are skipped.
     */
    private void drawSectionBackgrounds(Canvas canvas) {
        if (listView.sectionRanges == null) {
            return;
        }
        for (int i = 0; i < listView.sectionRanges.size(); i++) {
            long group = listView.sectionRanges.get(i);
            int firstAdapterPos = AndroidUtilities.unpackRangeStart(group);
            int lastAdapterPos = AndroidUtilities.unpackRangeEnd(group);
            // Start values are outside the view, so top < bottom holds only after at least one
            // child in the range has been seen.
            float top = listView.getHeight() + cornerRadius;
            float bottom = -cornerRadius;
            for (int j = 0; j < listView.getChildCount(); j++) {
                View child = listView.getChildAt(j);
                int position = listView.getChildAdapterPosition(child);
                if (position < firstAdapterPos || position > lastAdapterPos) {
                    continue;
                }
                top = Math.min(top, GlassRecyclerView.getViewTop(child));
                bottom = Math.max(bottom, GlassRecyclerView.getViewBottom(child));
            }
            if (top < bottom) {
                tmpRect.set(listView.getPaddingLeft() + sideInset, top, listView.getWidth() - listView.getPaddingRight() - sideInset, bottom);
                drawSectionRect(canvas, tmpRect, 1f);
            }
        }
    }

    /**
     * Rounds the outer edges of each section range: the top unless the first view is a section
     * header, and the bottom of the last view. Ends whose view is not attached get no corners.
     */
    private void drawSectionEdges(Canvas canvas) {
        if (listView.sectionRanges == null) {
            return;
        }
        for (int i = 0; i < listView.sectionRanges.size(); i++) {
            long group = listView.sectionRanges.get(i);
            View firstView = listView.findViewByAdapterPosition(AndroidUtilities.unpackRangeStart(group));
            View lastView = listView.findViewByAdapterPosition(AndroidUtilities.unpackRangeEnd(group));
            if (firstView != null && !GlassRecyclerView.isSectionHeader(firstView)) {
                drawRoundedTop(canvas, firstView.getX(), firstView.getX() + firstView.getWidth(), GlassRecyclerView.getViewTop(firstView), 1f);
            }
            if (lastView != null) {
                drawBottomCap(canvas, lastView.getX(), lastView.getX() + lastView.getWidth(), GlassRecyclerView.getViewBottom(lastView), 1f);
            }
        }
    }

    /**
     * Paints the background color everywhere outside the merged item spans: above and below them,
     * in side strips between sectionStart and sectionEnd, and in gaps between spans. The radius
     * widens each fill into the section by that many pixels.
     */
    private void drawSectionsBackground(Canvas canvas, float radius) {
        float width = listView.getWidth();
        float height = listView.getHeight();
        // Example: width 400, no padding, sideInset 16 gives sectionStart 16 and sectionEnd 384.
        float sectionStart = Math.max(0f, Math.min(width, listView.getPaddingLeft() + sideInset));
        float sectionEnd = Math.max(sectionStart, Math.min(width, width - listView.getPaddingRight() - sideInset));
        // No horizontal room for sections, or no spans at all, means the whole view is background.
        if (sectionStart >= sectionEnd) {
            drawRectFill(canvas, 0, 0, width, height);
            return;
        }
        collectSpans(height);
        sortSpans();
        mergeSpans(height, radius);
        if (spanCount == 0) {
            drawRectFill(canvas, 0, 0, width, height);
            return;
        }
        float top = spans[0];
        float bottom = spans[spanCount - 1];
        // spans[0] is the first span's top and spans[spanCount - 1] the last span's bottom, since
        // the spans are sorted and merged.
        if (top > 0) {
            drawRectFill(canvas, 0, 0, width, Math.min(height, top + radius));
        }
        if (bottom < height) {
            drawRectFill(canvas, 0, Math.max(0, bottom - radius), width, height);
        }
        top = top > 0 ? top : 0;
        bottom = bottom < height ? bottom : height;
        if (bottom > top) {
            drawRectFill(canvas, 0, top, Math.min(width, sectionStart + radius), bottom);
            drawRectFill(canvas, Math.max(0, sectionEnd - radius), top, width, bottom);
        }
        // Gaps are filled only between sectionStart and sectionEnd, because the side strips
        // already cover the margins. Example: spans (10,50) and (80,120) with radius 1 fill
        // 49..81.
        for (int i = 2; i < spanCount; i += 2) {
            float gapTop = spans[i - 1];
            float gapBottom = spans[i];
            if (gapBottom > gapTop) {
                drawRectFill(canvas, sectionStart, Math.max(0, gapTop - radius), sectionEnd, Math.min(height, gapBottom + radius));
            }
        }
    }

    /**
     * Empty or inverted rects are dropped; in mesh mode the fill becomes a quad in the background
     * color.
     */
    private void drawRectFill(Canvas canvas, float left, float top, float right, float bottom) {
        if (right <= left || bottom <= top) {
            return;
        }
        if (drawWithMesh) {
            addCornerQuad(left, top, right, bottom, backgroundPaint.getColor());
            return;
        }
        canvas.drawRect(left, top, right, bottom, backgroundPaint);
    }

    /**
     * Gathers a (top, bottom) span for each drawn, visible, non-hidden child, then one span per
     * section range covering its attached children.
     */
    private void collectSpans(float height) {
        spanCount = 0;
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            int position = listView.getChildAdapterPosition(child);
            RecyclerView.ViewHolder holder = listView.getChildViewHolder(child);

            // While animating, removed children that are fading out add no span.
            if (child == listView.getEmptyView() || child.getVisibility() != View.VISIBLE || child.getAlpha() <= 0f || (listView.isAnimating() && holder != null && GlassRecyclerView.isRemoved(holder) && child.getAlpha() < 1f) || !isItemDrawn(child) || listView.isPositionHidden(position)) {
                continue;
            }
            float fromPosition = GlassRecyclerView.getViewTop(child);
            float toPosition = GlassRecyclerView.getViewBottom(child);
            if (child instanceof BottomInfoView) {
                toPosition -= ((BottomInfoView) child).getBottomInfoMargin();
            }
            // With clipSectionsToPadding, spans are cut to the padded area; a child fully in the
            // padding then yields an inverted span that addSpan drops.
            if (listView.clipSectionsToPadding) {
                fromPosition = Math.max(listView.getPaddingTop(), fromPosition);
                toPosition = Math.min(height - listView.getPaddingBottom(), toPosition);
            }
            addSpan(
                    fromPosition,
                    toPosition
            );
        }
        if (listView.sectionRanges != null) {
            for (int i = 0; i < listView.sectionRanges.size(); i++) {
                long group = listView.sectionRanges.get(i);
                int firstAdapterPos = AndroidUtilities.unpackRangeStart(group);
                int lastAdapterPos = AndroidUtilities.unpackRangeEnd(group);
                // Start values make an empty range an inverted span, which addSpan rejects.
                float minTop = height;
                float maxBottom = 0;
                for (int j = 0; j < listView.getChildCount(); j++) {
                    View child = listView.getChildAt(j);
                    int position = listView.getChildAdapterPosition(child);
                    if (position < firstAdapterPos || position > lastAdapterPos) {
                        continue;
                    }
                    minTop = Math.min(minTop, GlassRecyclerView.getViewTop(child));
                    maxBottom = Math.max(maxBottom, GlassRecyclerView.getViewBottom(child));
                }
                addSpan(
                        minTop,
                        maxBottom
                );
            }
        }
    }

    /**
     * Used while animating. Each drawn child adds a (top, bottom, alpha) triple; the triples are
     * sorted by top, and runs that touch are merged and drawn as single sections.
     */
    private void collectRects(Canvas canvas) {
        rectCount = 0;
        sectionCount = 0;
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            if (child == listView.getEmptyView() || child.getVisibility() != View.VISIBLE || child.getAlpha() <= 0f || !isItemDrawn(child)) {
                continue;
            }
            float contentFromPosition = GlassRecyclerView.getViewTop(child);
            float contentToPosition = GlassRecyclerView.getViewBottom(child);

            RecyclerView.ViewHolder holder = listView.getChildViewHolder(child);
            // A removed child that is fading out gets trimmed against the next item when they
            // overlap, so the two are not counted twice.
            if (holder != null && GlassRecyclerView.isRemoved(holder) && child.getAlpha() < 1f) {
                int index = holder.getLayoutPosition();
                if (index >= 0) {
                    int endPos = index + 1;
                    View end = listView.findViewByAdapterPosition(endPos);
                    if (end != null && contentToPosition > end.getY() && isItemDrawn(end)) {
                        RecyclerView.ViewHolder endHolder = listView.getChildViewHolder(end);
                        // The condition also changes values: top drops by 1 and bottom becomes the
                        // next view's y. If that inverts the span, the child is skipped; otherwise
                        // the trimmed span is used. Example: 100..200 over a view at 150 gives
                        // 99..150.
                        if (endHolder != null && !GlassRecyclerView.isRemoved(endHolder) && (contentFromPosition = contentFromPosition - 1) > (contentToPosition = end.getY())) {
                            continue;
                        }
                    }
                }
            } else if (listView.isPositionHidden(listView.getChildAdapterPosition(child))) {
                continue;
            }
            addRect(
                    contentFromPosition,
                    contentToPosition,
                    child.getAlpha()
            );
        }
        sortRects();
        for (int i = 0; i < rectCount; ) {
            float topToPosition = rectBuffer[i + 1];
            int j = i + 3;
            // A run continues while the next top is at most 1.5px below the run's furthest bottom.
            // Example: (0,100) and (101,200) merge; (0,100) and (102,200) do not.
            for (; j < rectCount && rectBuffer[j] <= topToPosition + 1.5f; j += 3) {
                topToPosition = Math.max(topToPosition, rectBuffer[j + 1]);
            }
            drawMergedSection(canvas, i, j);
            i = j;
        }
    }

    /**
     * Combines the triples in [from, toIndex) into one rect. Without opaque items it uses their
     * union and highest alpha. With any item at alpha 0.99 or above, it uses the opaque union
     * widened by the fading items' overhang scaled by their alpha, and draws at full alpha.
     */
    private void drawMergedSection(Canvas canvas, int from, int toIndex) {
        float minTop = Float.MAX_VALUE;
        float maxBottom = -Float.MAX_VALUE;
        float minStrongTop = Float.MAX_VALUE;
        float maxStrongBottom = -Float.MAX_VALUE;
        float alpha = 0f;

        for (int i = from; i < toIndex; i += 3) {
            float top = rectBuffer[i];
            float bottom = rectBuffer[i + 1];
            float itemAlpha = rectBuffer[i + 2];
            minTop = Math.min(minTop, top);
            maxBottom = Math.max(maxBottom, bottom);
            alpha = Math.max(alpha, itemAlpha);
            if (itemAlpha >= 0.99f) {
                minStrongTop = Math.min(minStrongTop, top);
                maxStrongBottom = Math.max(maxStrongBottom, bottom);
            }
        }
        if (alpha < 0.001f) {
            return;
        }
        if (minStrongTop != Float.MAX_VALUE) {
            float topGap = 0f;
            float bottomGap = 0f;
            for (int i = from; i < toIndex; i += 3) {
                float top = rectBuffer[i];
                float bottom = rectBuffer[i + 1];
                float itemAlpha = rectBuffer[i + 2];
                if (itemAlpha >= 0.99f) {
                    continue;
                }
                if (top < minStrongTop) {
                    // Example: opaque union 100..300 and a fading item 300..380 at alpha 0.5 give
                    // bottomGap 40, so the section ends at 340.
                    topGap = Math.max(topGap, (minStrongTop - top) * itemAlpha);
                }
                if (bottom > maxStrongBottom) {
                    bottomGap = Math.max(bottomGap, (bottom - maxStrongBottom) * itemAlpha);
                }
            }
            minTop = minStrongTop - topGap;
            maxBottom = maxStrongBottom + bottomGap;
            alpha = 1f;
        }
        if (maxBottom <= minTop) {
            return;
        }
        tmpRect.set(listView.getPaddingLeft() + sideInset, minTop, listView.getWidth() - listView.getPaddingRight() - sideInset, maxBottom);
        drawSectionRect(canvas, tmpRect, alpha);
        // Records the drawn section so onDrawOver can place its corners.
        addSectionRect(minTop, maxBottom, alpha, alpha);
    }

    /**
     * Corner pass while animating, driven by sectionBuffer. Corners shrink as neighboring sections
     * approach, so merging sections do not show masks in the seam.
     */
    private void drawStickySections(Canvas canvas) {
        float left = listView.getPaddingLeft() + sideInset;
        float right = listView.getWidth() - listView.getPaddingRight() - sideInset;
        // Example: cornerRadius 20 gives 4px; sections 2px apart get corner alpha 0.5, which
        // halves the corner size.
        float transitionHeight = cornerRadius * 0.2f;

        for (int i = 0; i < sectionCount; i += 4) {
            float top = sectionBuffer[i];
            float bottom = sectionBuffer[i + 1];
            float topAlpha = sectionBuffer[i + 2];
            float bottomAlpha = sectionBuffer[i + 3];
            if (transitionHeight > 0 && i > 0) {
                // sectionBuffer[i - 3] is the previous section's bottom, and sectionBuffer[i + 4]
                // is the next section's top.
                topAlpha = Math.min(topAlpha, Math.max(0, Math.min(1f, (top - sectionBuffer[i - 3]) / transitionHeight)));
            }
            if (transitionHeight > 0 && i + 4 < sectionCount) {
                bottomAlpha = Math.min(bottomAlpha, Math.max(0, Math.min(1f, (sectionBuffer[i + 4] - bottom) / transitionHeight)));
            }
            // No top corners where a section header begins within 1px of the section's top.
            if (!hasSectionAt(top)) {
                drawRoundedTop(canvas, left, right, top, topAlpha);
            }
            drawBottomCap(canvas, left, right, bottom, bottomAlpha);
        }
    }

    /**
     * Empty or inverted spans are dropped; the array doubles when a pair would not fit.
     */
    private void addSpan(float from, float toPosition) {
        if (toPosition <= from) {
            return;
        }
        if (spanCount + 2 > spans.length) {
            float[] newSpans = new float[spans.length * 2];
            System.arraycopy(spans, 0, newSpans, 0, spanCount);
            spans = newSpans;
        }
        spans[spanCount++] = from;
        spans[spanCount++] = toPosition;
    }

    /**
     * Vertices go in the order top-left, top-right, bottom-left, bottom-right and are drawn as
     * triangles (0,1,2) and (2,1,3) with one flat color. Indices are shorts, relative to the
     * vertices already added.
     */
    private void addCornerQuad(float left, float top, float right, float bottom, int color) {
        if (right <= left || bottom <= top) {
            return;
        }
        ensureCornerCapacity();
        // cornerColorCount equals the number of vertices so far, one color per vertex.
        int vertexIndex = cornerColorCount;
        cornerVertices[cornerVertexCount++] = left;
        cornerVertices[cornerVertexCount++] = top;
        cornerVertices[cornerVertexCount++] = right;
        cornerVertices[cornerVertexCount++] = top;
        cornerVertices[cornerVertexCount++] = left;
        cornerVertices[cornerVertexCount++] = bottom;
        cornerVertices[cornerVertexCount++] = right;
        cornerVertices[cornerVertexCount++] = bottom;
        cornerColors[cornerColorCount++] = color;
        cornerColors[cornerColorCount++] = color;
        cornerColors[cornerColorCount++] = color;
        cornerColors[cornerColorCount++] = color;
        cornerIndices[cornerIndexCount++] = (short) vertexIndex;
        cornerIndices[cornerIndexCount++] = (short) (vertexIndex + 1);
        cornerIndices[cornerIndexCount++] = (short) (vertexIndex + 2);
        cornerIndices[cornerIndexCount++] = (short) (vertexIndex + 2);
        cornerIndices[cornerIndexCount++] = (short) (vertexIndex + 1);
        cornerIndices[cornerIndexCount++] = (short) (vertexIndex + 3);
    }

    /**
     * Like addCornerQuad, but each vertex carries a texture coordinate instead of a color: (u1,v1)
     * top-left through (u2,v2) bottom-right, in bitmap pixels.
     */
    private void addFillQuad(float left, float top, float right, float bottom, float u1, float v1, float u2, float v2) {
        ensureFillCapacity();
        // Two floats per vertex, so halving the float count gives the vertex index.
        int vertexIndex = fillVertexCount >> 1;
        fillVertices[fillVertexCount] = left;
        fillColors[fillVertexCount++] = u1;
        fillVertices[fillVertexCount] = top;
        fillColors[fillVertexCount++] = v1;
        fillVertices[fillVertexCount] = right;
        fillColors[fillVertexCount++] = u2;
        fillVertices[fillVertexCount] = top;
        fillColors[fillVertexCount++] = v1;
        fillVertices[fillVertexCount] = left;
        fillColors[fillVertexCount++] = u1;
        fillVertices[fillVertexCount] = bottom;
        fillColors[fillVertexCount++] = v2;
        fillVertices[fillVertexCount] = right;
        fillColors[fillVertexCount++] = u2;
        fillVertices[fillVertexCount] = bottom;
        fillColors[fillVertexCount++] = v2;
        fillIndices[fillIndexCount++] = (short) vertexIndex;
        fillIndices[fillIndexCount++] = (short) (vertexIndex + 1);
        fillIndices[fillIndexCount++] = (short) (vertexIndex + 2);
        fillIndices[fillIndexCount++] = (short) (vertexIndex + 2);
        fillIndices[fillIndexCount++] = (short) (vertexIndex + 1);
        fillIndices[fillIndexCount++] = (short) (vertexIndex + 3);
    }

    /**
     * Called at the start of each DRAW_VERTICES onDraw, so quads from earlier frames never carry
     * over.
     */
    private void resetCornerMesh() {
        cornerVertexCount = 0;
        cornerColorCount = 0;
        cornerIndexCount = 0;
    }

    private void drawCornerMesh(Canvas canvas) {
        if (cornerVertexCount == 0) {
            return;
        }
        // vertexCount here is the number of floats, two per vertex, which is what drawVertices
        // expects.
        canvas.drawVertices(
                Canvas.VertexMode.TRIANGLES,
                cornerVertexCount,
                cornerVertices,
                0,
                null,
                0,
                cornerColors,
                0,
                cornerIndices,
                0,
                cornerIndexCount,
                vertexPaint
        );
    }

    /**
     * Called at the start of each mesh onDrawOver.
     */
    private void resetFillMesh() {
        fillVertexCount = 0;
        fillIndexCount = 0;
    }

    private void drawFillMesh(Canvas canvas) {
        if (fillVertexCount == 0) {
            return;
        }
        // fillColors is passed as the texture coordinates, so shaderPaint's BitmapShader maps
        // corner bitmap pixels onto each quad.
        canvas.drawVertices(
                Canvas.VertexMode.TRIANGLES,
                fillVertexCount,
                fillVertices,
                0,
                fillColors,
                0,
                null,
                0,
                fillIndices,
                0,
                fillIndexCount,
                shaderPaint
        );
    }

    /**
     * Makes room for one more quad: 8 floats, 4 colors and 6 indices, doubling any array that
     * would overflow.
     */
    private void ensureCornerCapacity() {
        if (cornerVertexCount + 8 > cornerVertices.length) {
            float[] newVertices = new float[cornerVertices.length * 2];
            System.arraycopy(cornerVertices, 0, newVertices, 0, cornerVertexCount);
            cornerVertices = newVertices;
        }
        if (cornerColorCount + 4 > cornerColors.length) {
            int[] newColors = new int[cornerColors.length * 2];
            System.arraycopy(cornerColors, 0, newColors, 0, cornerColorCount);
            cornerColors = newColors;
        }
        if (cornerIndexCount + 6 > cornerIndices.length) {
            short[] newIndices = new short[cornerIndices.length * 2];
            System.arraycopy(cornerIndices, 0, newIndices, 0, cornerIndexCount);
            cornerIndices = newIndices;
        }
    }

    /**
     * fillColors grows together with fillVertices because they share offsets.
     */
    private void ensureFillCapacity() {
        if (fillVertexCount + 8 > fillVertices.length) {
            float[] newVertices = new float[fillVertices.length * 2];
            float[] newColors = new float[fillVertices.length * 2];
            System.arraycopy(fillVertices, 0, newVertices, 0, fillVertexCount);
            System.arraycopy(fillColors, 0, newColors, 0, fillVertexCount);
            fillVertices = newVertices;
            fillColors = newColors;
        }
        if (fillIndexCount + 6 > fillIndices.length) {
            short[] newIndices = new short[fillIndices.length * 2];
            System.arraycopy(fillIndices, 0, newIndices, 0, fillIndexCount);
            fillIndices = newIndices;
        }
    }

    /**
     * Appends one (top, bottom, alpha) triple, doubling the buffer when full.
     */
    private void addRect(float top, float bottom, float alpha) {
        if (rectCount + 3 > rectBuffer.length) {
            float[] newBuffer = new float[rectBuffer.length * 2];
            System.arraycopy(rectBuffer, 0, newBuffer, 0, rectCount);
            rectBuffer = newBuffer;
        }
        rectBuffer[rectCount++] = top;
        rectBuffer[rectCount++] = bottom;
        rectBuffer[rectCount++] = alpha;
    }

    /**
     * Appends one four-float section record, doubling the buffer when full.
     */
    private void addSectionRect(float top, float bottom, float topAlpha, float bottomAlpha) {
        if (sectionCount + 4 > sectionBuffer.length) {
            float[] newBuffer = new float[sectionBuffer.length * 2];
            System.arraycopy(sectionBuffer, 0, newBuffer, 0, sectionCount);
            sectionBuffer = newBuffer;
        }
        sectionBuffer[sectionCount++] = top;
        sectionBuffer[sectionCount++] = bottom;
        sectionBuffer[sectionCount++] = topAlpha;
        sectionBuffer[sectionCount++] = bottomAlpha;
    }

    /**
     * Insertion sort of triples by top, keeping each triple together; it is stable, so equal tops
     * stay in insertion order.
     */
    private void sortRects() {
        for (int i = 3; i < rectCount; i += 3) {
            float top = rectBuffer[i];
            float bottom = rectBuffer[i + 1];
            float alpha = rectBuffer[i + 2];
            int j = i - 3;
            while (j >= 0 && rectBuffer[j] > top) {
                rectBuffer[j + 3] = rectBuffer[j];
                rectBuffer[j + 4] = rectBuffer[j + 1];
                rectBuffer[j + 5] = rectBuffer[j + 2];
                j -= 3;
            }
            rectBuffer[j + 3] = top;
            rectBuffer[j + 4] = bottom;
            rectBuffer[j + 5] = alpha;
        }
    }

    /**
     * Insertion sort of (top, bottom) pairs by top, keeping each pair together.
     */
    private void sortSpans() {
        for (int i = 2; i < spanCount; i += 2) {
            float top = spans[i];
            float bottom = spans[i + 1];
            int j = i - 2;
            while (j >= 0 && spans[j] > top) {
                spans[j + 2] = spans[j];
                spans[j + 3] = spans[j + 1];
                j -= 2;
            }
            spans[j + 2] = top;
            spans[j + 3] = bottom;
        }
    }

    /**
     * Clamps spans to 0..height, drops empty ones, and joins each span whose top is within radius
     * of the last kept bottom. Example with radius 1: (10,50) and (51,90) become (10,90); with
     * radius 0 they stay apart.
     */
    private void mergeSpans(float height, float radius) {
        int write = 0;
        for (int i = 0; i < spanCount; i += 2) {
            float top = Math.max(0, spans[i]);
            float bottom = Math.min(height, spans[i + 1]);
            if (bottom <= top) {
                continue;
            }
            if (write > 0 && top <= spans[write - 1] + radius) {
                spans[write - 1] = Math.max(spans[write - 1], bottom);
            } else {
                spans[write++] = top;
                spans[write++] = bottom;
            }
        }
        spanCount = write;
    }

    /**
     * Out-of-range positions count as not visible. Attached views are judged by itemFilter,
     * detached ones by sectionFilter on their view type; hidden positions never count.
     */
    private boolean isPositionVisible(int position) {
        RecyclerView.Adapter adapter = listView.getAdapter();
        if (position < 0 || adapter == null || position >= adapter.getItemCount()) {
            return false;
        }
        View child = listView.findViewByAdapterPosition(position);
        if (child != null) {
            return isItemDrawn(child) && !listView.isPositionHidden(position);
        }
        return (Boolean) sectionFilter.run(adapter.getItemViewType(position)) && !listView.isPositionHidden(position);
    }

    /**
     * Only a run starting at the first attached child can have a section above; then the adapter
     * item before it must pass sectionFilter.
     */
    private boolean isSectionAbove(View child, int index) {
        if (child == null || index > 0) {
            return false;
        }
        RecyclerView.Adapter adapter = listView.getAdapter();
        int position = listView.getChildAdapterPosition(child);
        return adapter != null && position > 0 && (Boolean) sectionFilter.run(adapter.getItemViewType(position - 1));
    }

    /**
     * Only a run ending at the last attached child can continue below; then the next adapter item
     * must exist and pass sectionFilter.
     */
    private boolean isSectionBelow(View child, int index) {
        if (child == null || index < listView.getChildCount() - 1) {
            return false;
        }
        RecyclerView.Adapter adapter = listView.getAdapter();
        int position = listView.getChildAdapterPosition(child);
        return adapter != null && position >= 0 && position < adapter.getItemCount() - 1 && (Boolean) sectionFilter.run(adapter.getItemViewType(position + 1));
    }

    /**
     * True when an attached section header's top lies within 1px of the given y.
     */
    private boolean hasSectionAt(float top) {
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            if (GlassRecyclerView.isSectionHeader(child) && Math.abs(GlassRecyclerView.getViewTop(child) - top) < 1f) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a square of twice size on each side, filled with the background color, with a
     * transparent circle of radius cornerRadius at its center; each quadrant is then the mask for
     * one corner. Example: radius 10.5 gives size 11 and a 22x22 bitmap. The bitmap is rebuilt
     * only when size or radius change, or after a color change clears the cache.
     */
    private void prepareCorner() {
        int size = Math.max(1, (int) Math.ceil(cornerRadius));
        if (cornerBitmap != null && cornerSize == size && cachedRadius == cornerRadius) {
            return;
        }
        cornerSize = size;
        cachedRadius = cornerRadius;
        cornerBitmap = Bitmap.createBitmap(size * 2, size * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cornerBitmap);
        canvas.drawColor(backgroundPaint.getColor());
        Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawCircle(size, size, cornerRadius, clear);
        cornerShader = new BitmapShader(cornerBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shaderPaint.setShader(cornerShader);
    }

    /**
     * The corner bitmap bakes in the background color, so a color change drops it and resets
     * cachedRadius to force a rebuild.
     */
    private void updateBackgroundColor() {
        int color = listView.getSectionsBackgroundColorForDecoration();
        if (backgroundPaint.getColor() == color) {
            return;
        }
        backgroundPaint.setColor(color);
        cornerBitmap = null;
        cornerShader = null;
        cachedRadius = -1f;
    }

    /**
     * Scales the section color's alpha, then composites it over the background color. Example:
     * section alpha 255 at 0.5 becomes 128 and blends halfway toward the background when the
     * background is opaque.
     */
    private int getSectionColorWithAlpha(float alpha) {
        int color = listView.getSectionColorForDecoration();
        int sectionAlpha = Math.round(Color.alpha(color) * Math.max(0f, Math.min(1f, alpha)));
        return ColorUtils.compositeColors(ColorUtils.setAlphaComponent(color, sectionAlpha), backgroundPaint.getColor());
    }

    boolean isItemDrawn(View child) {
        return (Boolean) itemFilter.run(child);
    }

    /**
     * invalidateItemDecorations reapplies the offsets, and invalidate repaints with the new mode.
     */
    public void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        listView.invalidateItemDecorations();
        listView.invalidate();
    }

    public void setStyle(GlassRecyclerView.BackgroundStyle style) {
        if (this.style == style) {
            return;
        }
        this.style = style;
        listView.invalidateItemDecorations();
        listView.invalidate();
    }
}
