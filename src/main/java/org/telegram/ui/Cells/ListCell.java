package org.telegram.ui.Cells;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Layout;

/**
 * Text selection across the cells of a list: the lines a cell exposes (TextLine), the cells that
 * own such lines (CaptionOwner) and the list-wide selection service they report to (LayoutInfo).
 */
public final class ListCell {

    private ListCell() {
    }

    /**
     * One laid-out text line of a cell, placed at (getX, getY) in the cell's coordinates. Rows
     * group the lines of one cell; a selection runs from row to row.
     */
    public interface TextLine {
        Layout getLayout();

        int getRow();

        int getX();

        int getY();

        /**
         * The text the line shows; by default the layout's own text.
         */
        default CharSequence getText() {
            Layout layout = getLayout();
            return layout == null ? "" : layout.getText();
        }

        /**
         * Text put before the line when the selection is copied (a list bullet, a quote marker);
         * none by default.
         */
        default CharSequence getPrefix() {
            return null;
        }

        /**
         * The line's box in the cell: its layout's size placed at (getX, getY).
         */
        default Rect getBounds() {
            Layout layout = getLayout();
            int x = getX(), y = getY();
            if (layout == null) {
                return new Rect(x, y, x, y);
            }
            int width = 0;
            for (int i = 0; i < layout.getLineCount(); i++) {
                width = Math.max(width, (int) Math.ceil(layout.getLineRight(i)));
            }
            return new Rect(x, y, x + width, y + layout.getHeight());
        }
    }

    /**
     * A cell whose text lines can be selected.
     */
    public interface CaptionOwner {
    }

    /**
     * The selection service of the list: the range of adapter positions that is selected, the
     * cell that currently owns the selection, and the drawing of the highlight into a cell.
     */
    public interface LayoutInfo {
        /**
         * Whether a range of positions is selected (and the list is laid out).
         */
        boolean hasRange();

        int getRangeStart();

        int getRangeEnd();

        /**
         * Whether some cell currently owns the text selection.
         */
        boolean hasFocusOwner();

        CaptionOwner getOwner();

        /**
         * Redraws the owner after its text lines moved.
         */
        void invalidateOwner();

        /**
         * Selects start..end of the given row of owner; false when the range cannot be taken.
         */
        boolean selectRange(CaptionOwner owner, int row, int start, int end);

        /**
         * Draws the selection highlight of the given row of owner into canvas, in line coordinates.
         */
        void draw(Canvas canvas, CaptionOwner owner, int row);
    }
}
