/*
 * Derives a rectangular grid view from a pageBlockTable so that cells can be located by position,
 * merged, split or removed, and rows or columns inserted. rebuildGrid is the hub: every structural
 * edit first rewrites table.rows (each row's cell list in left-to-right order, plus rowspan and
 * colspan) and then calls rebuildGrid. rebuildGrid re-places the cells, fills gaps, and recomputes
 * gridCells, originRows, originCols, the two counts and the reading-order cell list. The remove
 * and insert edits build a map from each cell to its new row, sort column, rowspan and colspan,
 * and hand it to rebuildRows. The static helpers keep a cell's flags bits in step with its spans,
 * alignment, header and text fields.
 */
package org.telegram.ui.instantview;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.telegram.tgnet.tl.TL_iv;

/**
 * 表格网格模型，维护 pageTableCell 二维网格与合并单元格的行列属性。
 */
public class PageTableGrid {

    /**
     * The backing table model; edits mutate its rows and cells in place, and the grid fields below
     * stay valid only until the table is changed without a following rebuildGrid call.
     */
    public final TL_iv.pageBlockTable table;

    /**
     * Building the grid here means that constructing a PageTableGrid already alters the table:
     * each gap left by a short row is filled with a new empty cell appended to that row.
     */
    public PageTableGrid(TL_iv.pageBlockTable table) {
        this.table = table;
        rebuildGrid();
    }

    /**
     * 网格数据，合并单元格在其覆盖的每个位置重复引用，空洞由新建的空单元格填充
     */
    public TL_iv.pageTableCell[][] gridCells;
    /**
     * Each grid position holds the coordinates of the top-left corner of the cell covering it, and
     * a position is that cell's origin only where both values equal its own coordinates (see
     * isOrigin).
     */
    public int[][] originRows;  //cell起始行
    public int[][] originCols;  //cell起始列
    /**
     * Holds each distinct cell once, at its origin, in row-major reading order; collectCells
     * clears and refills it at the end of every rebuildGrid, and getCells hands it out directly.
     */
    private final ArrayList cellList=new ArrayList<>();

    /**
     * columnCount is the right edge of the widest placed row, which can be smaller than the
     * working arrays after growth; both counts bound every lookup loop.
     */
    public int rowCount, columnCount;

    /**
     * 从原始 pageBlockTable 构建网格，处理 rowspan/colspan 合并，并为空洞填充新的空单元格。
     */
    public void rebuildGrid() {
        // A null row list gives 1x1 arrays whose loops never run.
        rowCount = table.rows == null ? 0 : table.rows.size();

        // 预计算列数（单行最大 colspan 和）
        int maxColumn = 0;
        // This estimate ignores cells pushed right by rowspans from rows above, so the placement
        // loop may still have to grow the arrays.
        for (int r = 0; r < rowCount; r++) {
            TL_iv.pageTableRow row = table.rows.get(r);
            int rowColumn = 0;
            for (int c = 0; c < row.cells.size(); c++) {
                rowColumn += colspanOf(row.cells.get(c));
            }
            if (rowColumn > maxColumn) maxColumn = rowColumn;
        }

        // Each dimension is at least 1 so that newGrid[0] exists for the initialising loop even
        // when the table is empty.
        TL_iv.pageTableCell[][] newGrid = new TL_iv.pageTableCell[Math.max(rowCount, 1)][Math.max(maxColumn, 1)];
        int[][] newOriginRows = new int[Math.max(rowCount, 1)][Math.max(maxColumn, 1)];
        int[][] newOriginCols = new int[Math.max(rowCount, 1)][Math.max(maxColumn, 1)];

        // 起始行列初始化为 -1，表示未被占用
        for (int r = 0; r < newGrid.length; r++) {
            for (int c = 0; c < newGrid[0].length; c++) {
                newOriginRows[r][c] = -1;
                newOriginCols[r][c] = -1;
            }
        }

        columnCount = 0;
        for (int r = 0; r < rowCount; r++) {
            TL_iv.pageTableRow row = table.rows.get(r);
            // col is a running cursor and cells are placed strictly left to right in list order,
            // so a row's list order decides its columns.
            int col = 0;
            for (int i = 0; i < row.cells.size(); i++) {
                TL_iv.pageTableCell cell = row.cells.get(i);
                int cs = colspanOf(cell);
                int rs = rowspanOf(cell);

                // 找到当前行中第一个可用（未被合并覆盖的）列位置
                while (col < maxColumn && newGrid[r][col] != null) {
                    col++;
                }
                // Example: row 0 holds A (rowspan 2) and B, and row 1 holds C. Row 0 places A at
                // column 0 and B at column 1; A also claims (1,0), so the scan for row 1 skips
                // column 0 and C lands at column 1.
                int endCol = col + cs;

                // 如果计算出的列数超过预估值，动态扩展网格
                if (endCol > maxColumn) {
                    // Grows to the larger of endCol and twice the current width; for example
                    // maxColumn 2 and endCol 3 give 4. Unused columns are trimmed to columnCount
                    // afterwards.
                    int newMax = Math.max(endCol, maxColumn * 2);
                    newGrid = growCellGrid(newGrid, newMax);
                    newOriginRows = growIntGrid(newOriginRows, newMax, -1);
                    newOriginCols = growIntGrid(newOriginCols, newMax, -1);
                    maxColumn = newMax;
                }

                // 填充合并区域：同一单元格引用覆盖多行和多列
                for (int rr = r; rr < r + rs && rr < rowCount; rr++) {
                    // The outer loop's rr < rowCount guard clips rowspans that run past the last
                    // row; each covered position records the same origin (r, col).
                    for (int cc = col; cc < endCol; cc++) {
                        newGrid[rr][cc] = cell;
                        newOriginRows[rr][cc] = r;
                        newOriginCols[rr][cc] = col;
                    }
                }

                if (endCol > columnCount) columnCount = endCol;
                col = endCol;
            }
        }
        // The final arrays are sized to the real extent, and only rowCount by columnCount entries
        // are copied from the working ones.
        gridCells =new TL_iv.pageTableCell[Math.max(rowCount, 1)][Math.max(columnCount, 1)];
        originRows= new int[Math.max(rowCount, 1)][Math.max(columnCount, 1)];
        originCols= new int[Math.max(rowCount, 1)][Math.max(columnCount, 1)];
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < columnCount; j++) {
                gridCells[i][j]=newGrid[i][j];
                originRows[i][j]=newOriginRows[i][j];
                originCols[i][j]=newOriginCols[i][j];
                // 空洞填充新的空单元格，并追加到对应行
                if (gridCells[i][j] == null) {
                    // After this every position is occupied, so getRow, getColumn and isOrigin
                    // never meet null, and a cell appended to the end of a row lands in the next
                    // free column.
                    TL_iv.pageTableCell cell = newEmptyCell();
                    gridCells[i][j] = cell;
                    originRows[i][j] = i;
                    originCols[i][j] = j;
                    table.rows.get(i).cells.add(cell);
                }
            }
        }
        // Runs after the final arrays are set because it reads gridCells through isOrigin.
        collectCells();
    }

    /**
     * Turns a merged cell back into single cells: the original keeps the top-left position and its
     * text, and every other position it covered gets a new empty cell that copies its header and
     * alignment fields. Returns false for null, for a cell not in the grid, or for a cell that
     * covers one position only.
     */
    public boolean splitCell(TL_iv.pageTableCell cell) {
        if (cell == null) {
            return false;
        }
        // These lookups, and getColumn inside the row loop, read the grid as it was before the
        // split, because rebuildGrid runs only at the end.
        int originRow = getRow(cell);
        int originCol = getColumn(cell);
        if (originRow < 0 || originCol < 0) {
            return false;
        }

        int rowSpan = rowspanOf(cell);
        int columnSpan = colspanOf(cell);
        if (rowSpan <= 1 && columnSpan <= 1) {
            return false;
        }

        // Zero is the stored form of a span of 1; -7 is ~6, clearing both span bits (2 for
        // colspan, 4 for rowspan).
        cell.rowspan = 0;
        cell.colspan = 0;
        cell.flags &= -7;

        // Example: a 2x2 cell X at (0,0) with row 0 = [X, Y] and row 1 = [Z], Y and Z at column 2,
        // becomes row 0 = [X, new, Y] and row 1 = [new, new, Z].
        for (int rowIndex = originRow; rowIndex < originRow + rowSpan && rowIndex < rowCount; rowIndex++) {
            TL_iv.pageTableRow tableRow = table.rows.get(rowIndex);
            // Each cell is paired with its column so the row can be re-sorted once the new cells
            // are mixed in; the resulting list order is what rebuildGrid turns back into columns.
            ArrayList<Object[]> updatedCells = new ArrayList<>();
            for (TL_iv.pageTableCell currentCell : tableRow.cells) {
                int currentOriginCol = getColumn(currentCell);
                updatedCells.add(new Object[]{currentCell, currentOriginCol});
            }
            for (int columnIndex = originCol; columnIndex < originCol + columnSpan; columnIndex++) {
                if (rowIndex == originRow && columnIndex == originCol) {
                    continue;
                }
                TL_iv.pageTableCell newCell = new TL_iv.pageTableCell();
                newCell.header = cell.header;
                newCell.align_center = cell.align_center;
                newCell.align_right = cell.align_right;
                newCell.valign_middle = cell.valign_middle;
                newCell.valign_bottom = cell.valign_bottom;
                setPlainText(newCell, "");
                updatedCells.add(new Object[]{newCell, columnIndex});
            }
            // Collections.sort is stable, so equal keys keep their insertion order; a cell missing
            // from the grid has key -1 and moves to the front.
            java.util.Collections.sort(updatedCells, java.util.Comparator.comparingInt(item -> (Integer) item[1]));

            tableRow.cells.clear();
            for (Object[] item : updatedCells) {
                tableRow.cells.add((TL_iv.pageTableCell) item[0]);
            }
        }

        // The rebuild recomputes origins from the new row lists, and the split cell now occupies
        // only its own position.
        rebuildGrid();
        return true;
    }

    /**
     * alignment 1 means centered, 2 means right-aligned and any other value clears both; bits 8
     * and 16 of flags mirror the two booleans.
     */
    public static void setHorizontalAlign(TL_iv.pageTableCell cell, int alignment) {
        if (cell == null) {
            return;
        }
        cell.align_center = alignment == 1;
        cell.align_right = alignment == 2;
        cell.flags = cell.align_center ? cell.flags | 8 : cell.flags & -9;
        cell.flags = cell.align_right ? cell.flags | 16 : cell.flags & -17;
    }

    /**
     * Keeps bit 1 of flags in step with the header field.
     */
    public static void setHeader(TL_iv.pageTableCell cell, boolean header) {
        if (cell == null) {
            return;
        }
        cell.header = header;
        cell.flags = header ? cell.flags | 1 : cell.flags & -2;
    }

    /**
     * Same scheme as setHorizontalAlign: 1 is middle, 2 is bottom and anything else is top,
     * mirrored in bits 32 and 64.
     */
    public static void setVerticalAlign(TL_iv.pageTableCell cell, int alignment) {
        if (cell == null) {
            return;
        }
        cell.valign_middle = alignment == 1;
        cell.valign_bottom = alignment == 2;
        cell.flags = cell.valign_middle ? cell.flags | 32 : cell.flags & -33;
        cell.flags = cell.valign_bottom ? cell.flags | 64 : cell.flags & -65;
    }

    // 扩容 pageTableCell 二维数组，保留原有内容
    private static TL_iv.pageTableCell[][] growCellGrid(TL_iv.pageTableCell[][] src, int newCols) {
        // newCols must be at least the current width or arraycopy throws; the new slots stay null,
        // which the placement loop treats as free.
        TL_iv.pageTableCell[][] dst = new TL_iv.pageTableCell[src.length][newCols];
        for (int r = 0; r < src.length; r++) {
            System.arraycopy(src[r], 0, dst[r], 0, src[r].length);
        }
        return dst;
    }

    // 扩容 int 二维数组，新列填充指定 fill 值
    private static int[][] growIntGrid(int[][] src, int newCols, int fill) {
        // The fill value marks the new columns as unoccupied, like the positions set to -1 at
        // initialisation.
        int[][] dst = new int[src.length][newCols];
        for (int r = 0; r < src.length; r++) {
            System.arraycopy(src[r], 0, dst[r], 0, src[r].length);
            for (int c = src[r].length; c < newCols; c++) {
                dst[r][c] = fill;
            }
        }
        return dst;
    }

    /**
     * 创建新的空单元格，flags 按非空文本单元格的标准逻辑设置。
     */
    public static TL_iv.pageTableCell newEmptyCell() {
        // A new cell has zero spans, so setPlainText clears bits 2 and 4 and sets only bit 128.
        TL_iv.pageTableCell cell = new TL_iv.pageTableCell();
        setPlainText(cell, "");
        return cell;
    }

    /**
     * 规范化表格数据，确保 title 和单元格文本非空，同时处理 rowspan/colspan 标志位。
     */
    public static void normalizeTable(TL_iv.pageBlockTable table) {
        // Static and independent of any grid instance; a null table or a null row list leaves
        // nothing more to do.
        if (table == null) {
            return;
        }
        if (table.title == null) {
            table.title = new TL_iv.textEmpty();
        }
        if (table.rows == null) {
            return;
        }
        for (int r = 0; r < table.rows.size(); r++) {
            TL_iv.pageTableRow row = table.rows.get(r);
            if (row.cells == null) {
                continue;
            }
            for (int c = 0; c < row.cells.size(); c++) {
                TL_iv.pageTableCell cell = row.cells.get(c);
                // A missing text becomes empty plain text; an existing text only gets bit 128 set,
                // matching what setPlainText does.
                if (cell.text == null) {
                    setPlainText(cell, "");
                } else {
                    cell.flags |= 128;
                }
                // Only a span above 1 sets its bit, so both 0 and 1 clear it.
                cell.flags = cell.colspan > 1 ? (cell.flags | 2) : (cell.flags & -3);
                cell.flags = cell.rowspan > 1 ? (cell.flags | 4) : (cell.flags & -5);
            }
        }
    }

    /**
     * A stored 0 means one column, so the result is never 0; other values pass through unchanged.
     */
    public static int colspanOf(TL_iv.pageTableCell cell) {
        return cell.colspan != 0 ? cell.colspan : 1;
    }

    public static int rowspanOf(TL_iv.pageTableCell cell) {
        return cell.rowspan != 0 ? cell.rowspan : 1;
    }

    /**
     * Inverse of setVerticalAlign: bottom is checked first, so a cell with both booleans set
     * reports 2, and null reports 0.
     */
    public static int verticalAlignOf(TL_iv.pageTableCell cell) {
        if (cell == null) {
            return 0;
        }
        if (cell.valign_bottom) {
            return 2;
        }
        if (cell.valign_middle) {
            return 1;
        }
        return 0;
    }

    /**
     * Same order for horizontal alignment: right wins over center, and null or unaligned gives 0.
     */
    public static int horizontalAlignOf(TL_iv.pageTableCell cell) {
        if (cell == null) {
            return 0;
        }
        if (cell.align_right) {
            return 2;
        }
        if (cell.align_center) {
            return 1;
        }
        return 0;
    }

    /**
     * Replaces any existing text, rich or plain, with a new textPlain, and null becomes the empty
     * string. The span bits are recomputed from the current spans on each call.
     */
    public static void setPlainText(TL_iv.pageTableCell cell, String text) {
        TL_iv.textPlain textPlain = new TL_iv.textPlain();
        textPlain.text = text != null ? text : "";
        cell.text = textPlain;
        cell.flags |= 128;
        cell.flags = cell.colspan > 1 ? (cell.flags | 2) : (cell.flags & -3);
        cell.flags = cell.rowspan > 1 ? (cell.flags | 4) : (cell.flags & -5);
    }

    /**
     * Parsing is delegated to RichTextUtils.parseRichText; flags are updated the same way as in
     * setPlainText.
     */
    public static void setRichText(TL_iv.pageTableCell cell, CharSequence text) {
        cell.text = RichTextUtils.parseRichText(text);
        cell.flags |= 128;
        cell.flags = cell.colspan > 1 ? (cell.flags | 2) : (cell.flags & -3);
        cell.flags = cell.rowspan > 1 ? (cell.flags | 4) : (cell.flags & -5);
    }

    /**
     * Returns the empty string for a null cell or null text, so mergeCells can call isEmpty
     * without a null check.
     */
    public static String cellText(TL_iv.pageTableCell cell) {
        return cell != null && cell.text != null ? RichTextUtils.toPlainString(cell.text) : "";
    }

    /**
     * Same null handling as cellText, but returns the CharSequence that RichTextUtils builds
     * instead of a String.
     */
    public static CharSequence cellCharSequence(TL_iv.pageTableCell cell) {
        return cell != null && cell.text != null ? RichTextUtils.toCharSequence(cell.text) : "";
    }

    /**
     * 遍历网格，按起始位置收集所有不重复的单元格。
     */
    private void collectCells() {
        // Scanning row-major and keeping only origin positions yields each cell once, ordered by
        // its top-left corner; the seen set also keeps out a cell that appears at two origins.
        cellList.clear();
        java.util.Set<TL_iv.pageTableCell> seen = new java.util.LinkedHashSet<>();
        for (int r = 0; r < rowCount; r++) {
            for (int c = 0; c < columnCount; c++) {
                if (isOrigin(r, c) && seen.add(gridCells[r][c])) {
                    cellList.add(gridCells[r][c]);
                }
            }
        }
    }

    /**
     * 表格末尾追加一列空单元格。
     */
    public void addColumn() {
        // On an empty row list a single one-cell row is created; otherwise one empty cell goes
        // onto the end of each row's list.
        if (table.rows.isEmpty()) {
            TL_iv.pageTableRow row = new TL_iv.pageTableRow();
            row.cells = new ArrayList<>();
            row.cells.add(newEmptyCell());
            table.rows.add(row);
        } else {
            // After a rebuild every position is occupied, so the appended cell lands in the new
            // last column.
            for (TL_iv.pageTableRow row : table.rows) {
                if (row.cells == null) {
                    row.cells = new ArrayList<>();
                }
                row.cells.add(newEmptyCell());
            }
        }
        rebuildGrid();
    }

    /**
     * 表格末尾追加一行空单元格，列数与当前表格一致。
     */
    public void addRow() {
        TL_iv.pageTableRow row = new TL_iv.pageTableRow();
        row.cells = new ArrayList<>();
        // At least one cell is added even when the grid has no columns yet.
        int cols = Math.max(columnCount, 1);
        for (int c = 0; c < cols; c++) {
            row.cells.add(newEmptyCell());
        }
        table.rows.add(row);
        rebuildGrid();
    }

    /**
     * Linear row-major scan by reference: the first position holding the cell gives its origin
     * column, or -1 if the cell is not in the grid. The merge, remove and insert edits call this
     * and getRow for each cell, so each lookup costs a grid scan.
     */
    public int getColumn(TL_iv.pageTableCell cell) {
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < columnCount; j++) {
                if (gridCells[i][j] == cell) {
                    return originCols[i][j];
                }
            }
        }
        return -1;
    }

    /**
     * Same scan as getColumn, returning the origin row instead.
     */
    public int getRow(TL_iv.pageTableCell cell) {
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < columnCount; j++) {
                if (gridCells[i][j] == cell) {
                    return originRows[i][j];
                }
            }
        }
        return -1;
    }

    /**
     * Returns the live field rather than a copy; its contents change on every rebuildGrid.
     */
    public List getCells() {
        return cellList;
    }

    /**
     * 删除指定列。被删列的合并跨度会被截断到保留列范围内，完全消失的合并单元格会被移除。
     */
    public boolean removeColumns(Set<Integer> columns) {
        // Indices outside 0..columnCount-1 are ignored; false comes back only for a null or empty
        // set.
        if (columns == null || columns.isEmpty()) {
            return false;
        }
        boolean[] removed = new boolean[columnCount];
        for (int col : columns) {
            if (col >= 0 && col < columnCount) {
                removed[col] = true;
            }
        }
        // mapping[c] counts the kept columns before c, which is c's new index when c is kept.
        // Example: with four columns, removing {1} gives [0, 1, 1, 2].
        int[] mapping = new int[columnCount];
        int nextColumn = 0;
        for (int column = 0; column < columnCount; column++) {
            mapping[column] = nextColumn;
            if (!removed[column]) {
                nextColumn++;
            }
        }
        // Removing every column empties the table instead of keeping rows with no cells.
        if (nextColumn == 0) {
            table.rows.clear();
            rebuildGrid();
            return true;
        }

        // Each surviving cell keeps its origin row and rowspan, starts at the first kept column it
        // covered, and its colspan shrinks to the number of kept columns it covered. Example: a
        // cell at column 0 with colspan 3 loses column 1 and keeps column 0 with colspan 2.
        IdentityHashMap<TL_iv.pageTableCell, int[]> layouts = new IdentityHashMap<>();
        for (TL_iv.pageTableCell cell : (List<TL_iv.pageTableCell>) cellList) {
            int originRow = getRow(cell);
            int originColumn = getColumn(cell);
            int rowSpan = rowspanOf(cell);
            int spanCount = colspanOf(cell);
            int firstVisibleColumn = -1;
            int visibleSpan = 0;
            for (int column = originColumn; column < originColumn + spanCount && column < columnCount; column++) {
                if (removed[column]) {
                    continue;
                }
                if (firstVisibleColumn < 0) {
                    firstVisibleColumn = column;
                }
                visibleSpan++;
            }
            // A cell whose columns were all removed gets no layout, so rebuildRows drops it.
            if (firstVisibleColumn < 0) {
                continue;
            }
            layouts.put(cell, new int[]{
                    originRow,
                    mapping[firstVisibleColumn],
                    rowSpan,
                    visibleSpan
            });
        }
        // The row count is unchanged because only columns were removed.
        rebuildRows(layouts, rowCount);
        rebuildGrid();
        return true;
    }

    /**
     * 删除指定行。被删行的合并跨度会被截断到保留行范围内，完全消失的合并单元格会被移除。
     */
    public boolean removeRows(Set<Integer> rows) {
        // Mirrors removeColumns along rows: out-of-range indices are ignored, mapping[r] is r's
        // new index, and spans are clipped to the kept rows.
        if (rows == null || rows.isEmpty()) {
            return false;
        }
        boolean[] removed = new boolean[rowCount];
        for (int row : rows) {
            if (row >= 0 && row < rowCount) {
                removed[row] = true;
            }
        }
        int[] mapping = new int[rowCount];
        int nextRow = 0;
        for (int row = 0; row < rowCount; row++) {
            mapping[row] = nextRow;
            if (!removed[row]) {
                nextRow++;
            }
        }
        // Removing every row empties the table.
        if (nextRow == 0) {
            table.rows.clear();
            rebuildGrid();
            return true;
        }

        // Example: with rows 0 to 3 and {1} removed, a cell at row 1 with rowspan 3 restarts at
        // old row 2, new row 1, with rowspan 2; its column and colspan are kept.
        IdentityHashMap<TL_iv.pageTableCell, int[]> layouts = new IdentityHashMap<>();
        for (TL_iv.pageTableCell cell : (List<TL_iv.pageTableCell>) cellList) {
            int originRow = getRow(cell);
            int originColumn = getColumn(cell);
            int spanCount = rowspanOf(cell);
            int colSpan = colspanOf(cell);
            int firstVisibleRow = -1;
            int visibleSpan = 0;
            for (int row = originRow; row < originRow + spanCount && row < rowCount; row++) {
                if (removed[row]) {
                    continue;
                }
                if (firstVisibleRow < 0) {
                    firstVisibleRow = row;
                }
                visibleSpan++;
            }
            if (firstVisibleRow < 0) {
                continue;
            }
            layouts.put(cell, new int[]{
                    mapping[firstVisibleRow],
                    originColumn,
                    visibleSpan,
                    colSpan
            });
        }
        // nextRow is the number of kept rows, so no row beyond it is created.
        rebuildRows(layouts, nextRow);
        rebuildGrid();
        return true;
    }

    /**
     * 根据布局映射重建表格行。布局数组依次为 行、列、rowspan、colspan。
     */
    private void rebuildRows(IdentityHashMap<TL_iv.pageTableCell, int[]> layouts, int newRowCount) {
        // Only the order of cells within each row is written back; rebuildGrid then re-derives the
        // actual columns by left-to-right placement, so the column entry serves only as a sort
        // key.
        table.rows.clear();
        for (int row = 0; row < newRowCount; row++) {
            TL_iv.pageTableRow tableRow = new TL_iv.pageTableRow();
            tableRow.cells = new ArrayList<>();
            ArrayList<TL_iv.pageTableCell> cellsInRow = new ArrayList<>();
            // Each row scans the whole map, so the cost is rows times cells; a cell whose row is
            // at or beyond newRowCount is never added.
            for (java.util.Map.Entry<TL_iv.pageTableCell, int[]> entry : layouts.entrySet()) {
                if (entry.getValue()[0] == row) {
                    cellsInRow.add(entry.getKey());
                }
            }
            // IdentityHashMap iteration order is unspecified, so this sort alone fixes the
            // left-to-right order.
            java.util.Collections.sort(cellsInRow, java.util.Comparator.comparingInt(cell -> layouts.get(cell)[1]));
            for (TL_iv.pageTableCell cell : cellsInRow) {
                int[] layout = layouts.get(cell);
                // A span of 1 is stored as 0, and the span flag bits follow the stored values.
                cell.rowspan = layout[2] > 1 ? layout[2] : 0;
                cell.colspan = layout[3] > 1 ? layout[3] : 0;
                cell.flags = cell.rowspan != 0 ? (cell.flags | 4) : (cell.flags & -5);
                cell.flags = cell.colspan != 0 ? (cell.flags | 2) : (cell.flags & -3);
                tableRow.cells.add(cell);
            }
            table.rows.add(tableRow);
        }
    }

    /**
     * 在指定位置插入新列。跨越插入位置的合并单元格会扩展跨度，其余行在该位置插入新的空单元格。
     */
    public boolean insertColumn(int position) {
        // An empty grid falls back to addColumn, which also creates the first row when there is
        // none.
        if (rowCount == 0 || columnCount == 0) {
            addColumn();
            return true;
        }
        // Clamps position into 0..columnCount, so columnCount appends at the right edge.
        int safePosition = position < 0 ? 0 : (position > columnCount ? columnCount : position);
        IdentityHashMap<TL_iv.pageTableCell, int[]> layouts = new IdentityHashMap<>();
        boolean[] needSplit = new boolean[rowCount];
        for (TL_iv.pageTableCell cell : (List<TL_iv.pageTableCell>) cellList) {
            int originRow = getRow(cell);
            int originColumn = getColumn(cell);
            int rowSpan = rowspanOf(cell);
            int spanCount = colspanOf(cell);
            // A cell starting at or right of the insertion point gets a sort key one higher,
            // keeping it after the new cell's key of safePosition.
            int newColumn = originColumn >= safePosition ? originColumn + 1 : originColumn;
            // A cell that straddles the boundary widens by one instead, and each row it covers is
            // marked so that no new cell is added there. Example: inserting at 1 in three columns,
            // a cell at (0,0) with colspan 2 becomes colspan 3 and row 0 gets no new cell.
            if (originColumn < safePosition && originColumn + spanCount > safePosition) {
                spanCount++;
                for (int row = originRow; row < originRow + rowSpan && row < rowCount; row++) {
                    needSplit[row] = true;
                }
            }
            layouts.put(cell, new int[]{originRow, newColumn, rowSpan, spanCount});
        }
        // Each unmarked row gets one empty cell keyed at safePosition, which sorts after the cells
        // to its left (smaller keys) and before the shifted ones (keys from safePosition + 1).
        for (int row = 0; row < rowCount; row++) {
            if (!needSplit[row]) {
                layouts.put(newEmptyCell(), new int[]{row, safePosition, 1, 1});
            }
        }
        // The row count stays the same; the extra column comes from the added cells and the
        // widened spans.
        rebuildRows(layouts, rowCount);
        rebuildGrid();
        return true;
    }

    /**
     * 在指定位置插入新行。跨越插入位置的合并单元格会扩展跨度，其余列在该位置插入新的空单元格。
     */
    public boolean insertRow(int position) {
        // Same fallback and clamping as insertColumn, applied to rows.
        if (rowCount == 0 || columnCount == 0) {
            addRow();
            return true;
        }
        int safePosition = position < 0 ? 0 : (position > rowCount ? rowCount : position);
        IdentityHashMap<TL_iv.pageTableCell, int[]> layouts = new IdentityHashMap<>();
        boolean[] needSplit = new boolean[columnCount];
        for (TL_iv.pageTableCell cell : (List<TL_iv.pageTableCell>) cellList) {
            int originRow = getRow(cell);
            int originColumn = getColumn(cell);
            int spanCount = rowspanOf(cell);
            int colSpan = colspanOf(cell);
            // Cells at or below the insertion row move down one; a cell starting above it whose
            // rowspan reaches past it grows by one row and marks its columns as already covered.
            int newRow = originRow >= safePosition ? originRow + 1 : originRow;
            if (originRow < safePosition && originRow + spanCount > safePosition) {
                spanCount++;
                for (int column = originColumn; column < originColumn + colSpan && column < columnCount; column++) {
                    needSplit[column] = true;
                }
            }
            layouts.put(cell, new int[]{newRow, originColumn, spanCount, colSpan});
        }
        // Each unmarked column gets an empty cell in the new row, keyed by its column so the row
        // is built left to right.
        for (int column = 0; column < columnCount; column++) {
            if (!needSplit[column]) {
                layouts.put(newEmptyCell(), new int[]{safePosition, column, 1, 1});
            }
        }
        rebuildRows(layouts, rowCount + 1);
        rebuildGrid();
        return true;
    }

    /**
     * True only at a cell's top-left corner; out-of-range coordinates return false instead of
     * throwing.
     */
    public boolean isOrigin(int row,int col){
        if (row < 0 || col < 0||row>=rowCount||col>=columnCount) return false;
        return originRows[row][col] == row && originCols[row][col] == col;
    }

    /**
     * 合并矩形覆盖内的所有单元格为一个合并单元格。覆盖区域必须与选中单元格完全匹配。
     */
    public boolean mergeCells(Set<TL_iv.pageTableCell> cells) {
        // A null set or fewer than two cells returns false with no change.
        if (cells == null || cells.size() < 2) {
            return false;
        }
        // The bounding box comes from each cell's origin plus its spans, so a merged cell in the
        // selection counts with its full extent.
        int minRow = Integer.MAX_VALUE;
        int minColumn = Integer.MAX_VALUE;
        int maxRow = -1;
        int maxColumn = -1;
        for (TL_iv.pageTableCell cell : cells) {
            int originRow = getRow(cell);
            int originColumn = getColumn(cell);
            int rowSpan = rowspanOf(cell);
            int spanCount = colspanOf(cell);
            minRow = Math.min(minRow, originRow);
            minColumn = Math.min(minColumn, originColumn);
            maxRow = Math.max(maxRow, originRow + rowSpan - 1);
            maxColumn = Math.max(maxColumn, originColumn + spanCount - 1);
        }

        // Collects every cell touching the box; a cell not in the grid gives -1 from getRow,
        // pushing minRow below 0 so that this loop returns false.
        HashSet<TL_iv.pageTableCell> coveredCells = new HashSet<>();
        for (int row = minRow; row <= maxRow; row++) {
            for (int column = minColumn; column <= maxColumn; column++) {
                if (row < 0 || column < 0 || row >= rowCount || column >= columnCount) {
                    return false;
                }
                coveredCells.add(gridCells[row][column]);
            }
        }
        // The selection must be exactly the set of cells covering its bounding box. Example:
        // single cells A at (0,0) and B at (0,1) pass; if A had rowspan 2 the box would also take
        // in the cell at (1,1), the sets would differ and nothing is merged.
        if (!coveredCells.equals(new HashSet<>(cells))) {
            return false;
        }

        // Non-empty texts are joined with newlines in reading order; empty cells add no blank
        // lines.
        StringBuilder mergedText = new StringBuilder();
        // This local list shadows the cellList field, which stays untouched until rebuildGrid
        // refreshes it.
        java.util.ArrayList<TL_iv.pageTableCell> cellList = new java.util.ArrayList<>(coveredCells);
        java.util.Collections.sort(cellList, (left, right) -> compareCellPosition(left, right));
        for (TL_iv.pageTableCell cell : cellList) {
            String text = cellText(cell);
            if (!text.isEmpty()) {
                if (mergedText.length() > 0) {
                    mergedText.append("\n");
                }
                mergedText.append(text);
            }
        }

        // The cell at the top-left of the box is kept as the merged cell; a span of 1 is stored as
        // 0.
        TL_iv.pageTableCell mergedCell = gridCells[minRow][minColumn];
        int column = maxColumn - minColumn + 1;
        int row = maxRow - minRow + 1;
        mergedCell.colspan = column > 1 ? column : 0;
        mergedCell.rowspan = row > 1 ? row : 0;
        mergedCell.flags = mergedCell.colspan != 0 ? (mergedCell.flags | 2) : (mergedCell.flags & -3);
        mergedCell.flags = mergedCell.rowspan != 0 ? (mergedCell.flags | 4) : (mergedCell.flags & -5);
        // The merged text is stored as plain text, so rich formatting from any of the merged cells
        // is not carried over; setPlainText also recomputes the span bits.
        setPlainText(mergedCell, mergedText.toString());

        // Each other covered cell is removed from the list of its origin row; getRow still reads
        // the old grid here because rebuildGrid has not run yet.
        for (TL_iv.pageTableCell target : coveredCells) {
            if (target == mergedCell) {
                continue;
            }
            int targetRow = getRow(target);
            if (targetRow < 0 || targetRow >= table.rows.size()) {
                continue;
            }
            table.rows.get(targetRow).cells.remove(target);
        }
        // The rebuild lets the enlarged spans of the kept cell claim the positions the removed
        // cells held.
        rebuildGrid();
        return true;
    }

    /**
     * 比较两个单元格的显示位置（行优先，行内按列）。
     */
    private int compareCellPosition(TL_iv.pageTableCell left, TL_iv.pageTableCell right) {
        // Orders by origin row, then by origin column; each call makes up to four grid scans.
        int leftRow = getRow(left);
        int rightRow = getRow(right);
        if (leftRow != rightRow) {
            return Integer.compare(leftRow, rightRow);
        }
        return Integer.compare(getColumn(left), getColumn(right));
    }

    /**
     * Index in the reading-order list from collectCells, or -1 when the cell is not in the current
     * grid.
     */
    public int indexOfCell(TL_iv.pageTableCell pageTableCell) {
        return cellList.indexOf(pageTableCell);
    }
}
