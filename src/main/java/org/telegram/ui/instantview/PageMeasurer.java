/*
 * Walks a page's blocks once and collects size metrics into a single instance: block count,
 * deepest nesting, total plain-text length and the widest table row. measure starts at the
 * top-level blocks at depth 1 and recurses into nested blocks, list items, table cells, buttons
 * and rich-text wrappers. Every helper adds into the same instance. firstExceeded then checks the
 * finished numbers against the configured limits in a fixed order.
 */
package org.telegram.ui.instantview;

import java.util.ArrayList;

import org.telegram.messenger.LimitsConfig;
import org.telegram.tgnet.tl.TL_iv;
import org.telegram.tgnet.tl.TL_keyboard;

/**
 * Counts size metrics of a page in one pass and checks them against configured limits.
 */
public class PageMeasurer {
    /**
     * Counts the top-level blocks plus the children of blockquote-blocks and details, each list
     * item and each table row. Collage and slideshow items, buttons, and the blocks inside a list
     * item are visited but not added here.
     */
    public int blockCount;
    /**
     * Top-level blocks sit at depth 1, and each level of nesting adds one. Rich-text formatting
     * wrappers add further levels on top of the depth of the block that holds the text.
     */
    public int maxDepth;
    /**
     * Sum of the plain-string lengths of every counted rich text, plus the raw source length of
     * math blocks.
     */
    public int textLength;
    /**
     * Copied from the pageIndex argument and not derived from the blocks.
     */
    public int index;
    /**
     * The largest sum of cell colspans found in any single table row.
     */
    public int maxRowWeight;

    /** Returns 1 to 5 for the first exceeded limit, or 0 if none is exceeded. */
    public int firstExceeded(LimitsConfig cfg) {
        // The checks run in a fixed order and the first hit wins. For example, if both text length
        // and depth are over their limits, the result is 1.
        if (textLength > cfg.textLengthLimit.getValue()) return 1;
        if (blockCount > cfg.blockCountLimit.getValue()) return 2;
        if (maxDepth > cfg.depthLimit.getValue()) return 3;
        if (index > cfg.indexLimit.getValue()) return 4;
        if (maxRowWeight > cfg.rowWeightLimit.getValue()) return 5;
        return 0;
    }

    public static PageMeasurer measure(ArrayList blocks, int pageIndex) {
        PageMeasurer m = new PageMeasurer();
        m.index = pageIndex;
        m.blockCount += blocks.size();
        for (int i = 0; i < blocks.size(); i++) {
            // Top-level blocks are measured at depth 1, so a flat page of paragraphs has maxDepth
            // at least 1 whenever it is non-empty.
            countBlock((TL_iv.PageBlock) blocks.get(i), 1, m);
        }
        return m;
    }

    private static void countBlock(TL_iv.PageBlock b, int depth, PageMeasurer m) {
        if (b == null) return;
        if (depth > m.maxDepth) m.maxDepth = depth;
        // The common text field is counted for every block type before any type-specific parts.
        countText(b.text, depth, m);
        if (b instanceof TL_iv.pageBlockBlockquote) {
            countText(((TL_iv.pageBlockBlockquote) b).caption, depth, m);
        } else if (b instanceof TL_iv.pageBlockPullquote) {
            countText(((TL_iv.pageBlockPullquote) b).caption, depth, m);
        } else if (b instanceof TL_iv.pageBlockBlockquoteBlocks) {
            TL_iv.pageBlockBlockquoteBlocks q = (TL_iv.pageBlockBlockquoteBlocks) b;
            countText(q.caption, depth, m);
            // Nested blocks add to the count here, and their own children are counted one level
            // deeper by the recursion.
            m.blockCount += q.blocks.size();
            for (int i = 0; i < q.blocks.size(); i++) {
                countBlock(q.blocks.get(i), depth + 1, m);
            }
        } else if (b instanceof TL_iv.pageBlockDetails) {
            TL_iv.pageBlockDetails d = (TL_iv.pageBlockDetails) b;
            countText(d.title, depth, m);
            m.blockCount += d.blocks.size();
            for (int i = 0; i < d.blocks.size(); i++) {
                countBlock(d.blocks.get(i), depth + 1, m);
            }
        } else if (b instanceof TL_iv.pageBlockList) {
            TL_iv.pageBlockList l = (TL_iv.pageBlockList) b;
            // Each item counts as one block and is measured at depth + 1. Blocks inside an item
            // keep that same depth instead of going one level deeper.
            m.blockCount += l.items.size();
            for (int i = 0; i < l.items.size(); i++) {
                countListItem(l.items.get(i), depth + 1, m);
            }
        } else if (b instanceof TL_iv.pageBlockOrderedList) {
            TL_iv.pageBlockOrderedList l = (TL_iv.pageBlockOrderedList) b;
            m.blockCount += l.items.size();
            for (int i = 0; i < l.items.size(); i++) {
                countOrderedItem(l.items.get(i), depth + 1, m);
            }
        } else if (b instanceof TL_iv.pageBlockTable) {
            TL_iv.pageBlockTable t = (TL_iv.pageBlockTable) b;
            countText(t.title, depth, m);
            if (t.rows != null) {
                m.blockCount += t.rows.size();
                for (int r = 0; r < t.rows.size(); r++) {
                    TL_iv.pageTableRow row = t.rows.get(r);
                    // Weight is the sum of the colspans in the row. For example, cells with
                    // colspans 1 and 2 give 3, which replaces maxRowWeight if it is larger.
                    int weight = 0;
                    if (row.cells != null) {
                        for (int c = 0; c < row.cells.size(); c++) {
                            TL_iv.pageTableCell cell = row.cells.get(c);
                            weight += PageTableGrid.colspanOf(cell);
                            // Cell text is measured one level below the table block.
                            countText(cell.text, depth + 1, m);
                        }
                    }
                    if (weight > m.maxRowWeight) m.maxRowWeight = weight;
                }
            }
        } else if (b instanceof TL_iv.pageBlockButtonRow) {
            TL_iv.pageBlockButtonRow br = (TL_iv.pageBlockButtonRow) b;
            if (br.buttons != null) {
                for (int i = 0, n = br.buttons.size(); i < n; i++) {
                    TL_keyboard.PageButton btn = br.buttons.get(i);
                    // Null buttons are skipped, and button text sits one level below the row.
                    if (btn != null) countText(btn.text, depth + 1, m);
                }
            }
        } else if (b instanceof TL_iv.pageBlockCollage) {
            // The caption counts at the block's own depth and the items count one level deeper.
            // The items add nothing to blockCount.
            countCaption(b.caption, depth, m);
            ArrayList items = ((TL_iv.pageBlockCollage) b).items;
            for (int i = 0; i < items.size(); i++) {
                countBlock((TL_iv.PageBlock) items.get(i), depth + 1, m);
            }
        } else if (b instanceof TL_iv.pageBlockSlideshow) {
            countCaption(b.caption, depth, m);
            ArrayList items = ((TL_iv.pageBlockSlideshow) b).items;
            for (int i = 0; i < items.size(); i++) {
                countBlock((TL_iv.PageBlock) items.get(i), depth + 1, m);
            }
        } else if (b instanceof TL_iv.pageBlockMath) {
            String src = ((TL_iv.pageBlockMath) b).source;
            // Math source adds its raw length only. It is not parsed for depth.
            if (src != null) m.textLength += src.length();
        } else {
            // Any other block type contributes only its caption text and credit, besides the text
            // already counted above.
            countCaption(b.caption, depth, m);
        }
    }

    private static void countListItem(TL_iv.PageListItem item, int depth, PageMeasurer m) {
        // Item types other than the two handled here contribute nothing.
        if (item instanceof TL_iv.TL_pageListItemText) {
            countText(((TL_iv.TL_pageListItemText) item).text, depth, m);
        } else if (item instanceof TL_iv.TL_pageListItemBlocks) {
            ArrayList blocks = ((TL_iv.TL_pageListItemBlocks) item).blocks;
            for (int i = 0; i < blocks.size(); i++) {
                countBlock((TL_iv.PageBlock) blocks.get(i), depth, m);
            }
        }
    }

    private static void countOrderedItem(TL_iv.PageListOrderedItem item, int depth, PageMeasurer m) {
        if (item instanceof TL_iv.TL_pageListOrderedItemText) {
            countText(((TL_iv.TL_pageListOrderedItemText) item).text, depth, m);
        } else if (item instanceof TL_iv.TL_pageListOrderedItemBlocks) {
            ArrayList blocks = ((TL_iv.TL_pageListOrderedItemBlocks) item).blocks;
            for (int i = 0; i < blocks.size(); i++) {
                countBlock((TL_iv.PageBlock) blocks.get(i), depth, m);
            }
        }
    }

    private static void countCaption(TL_iv.PageCaption caption, int depth, PageMeasurer m) {
        if (caption == null) return;
        countText(caption.text, depth, m);
        countText(caption.credit, depth, m);
    }

    private static void countText(TL_iv.RichText rt, int depth, PageMeasurer m) {
        if (rt == null) return;
        m.textLength += RichTextUtils.toPlainString(rt).length();
        // The text's nesting is added to the depth of its container. For example,
        // bold-of-italic-of-plain text in a top-level paragraph gives 1 + 2 = 3.
        int d = depth + textDepth(rt);
        if (d > m.maxDepth) m.maxDepth = d;
    }

    private static int textDepth(TL_iv.RichText rt) {
        // Leaf texts add no depth.
        if (rt == null
                || rt instanceof TL_iv.textEmpty
                || rt instanceof TL_iv.textPlain
                || rt instanceof TL_iv.textCustomEmoji) {
            return 0;
        }
        int max = 0;
        // A concatenation adds no level of its own and takes the deepest of its parts. For
        // example, parts plain and bold(plain) give 1.
        if (rt instanceof TL_iv.textConcat) {
            ArrayList parts = ((TL_iv.textConcat) rt).texts;
            for (int i = 0, n = parts.size(); i < n; i++) {
                int d = textDepth((TL_iv.RichText) parts.get(i));
                if (d > max) max = d;
            }
            return max;
        }
        // Any other rich text is treated as a wrapper around its inner text field, which adds one
        // level per wrapper.
        return textDepth(rt.text) + 1;
    }
}
