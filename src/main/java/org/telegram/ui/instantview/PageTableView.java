/*
 * Shows a page table block for editing: a title editor sits above a horizontally scrolling grid of
 * cell editors, and both are backed by a pageBlockTable wrapped in a PageTableGrid model. bindRow
 * builds the model from the bound item and hands it to TableGridView. It then puts a listener on
 * each cell editor and syncs the title, so edits are written back into the TL objects and reported
 * through TableCallbacks. The selectedCells set is shared by the grid's selection provider, by the
 * range, row and column selection methods, and by the merge, split and insert operations, which
 * empty it before changing the model and rebuild the cell views afterwards. The title and cell
 * text lines are gathered in this view's coordinates, so the page editor can draw and hit-test
 * text selections that span them.
 */
package org.telegram.ui.instantview;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.telegram.messenger.FileLog;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FontSizes;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.Emoji;
import org.telegram.tgnet.tl.TL_iv;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.ListCell;
import org.telegram.ui.Components.GlassRecyclerView;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.UniversalRecyclerView;

/**
 * List cell for a table block. Item positions are 0 for the title and 1..n for the cells in model
 * order, and the title, scroll view and container-wrapped grid are stacked vertically.
 */
public class PageTableView extends PageBlockCell implements Theme.ColorKeysProvider, ListCell.CaptionOwner {
    /**
     * Kept in a field so the same instance that onAttachedToWindow registers can be removed in
     * onDetachedFromWindow. Any focus change in the window refreshes the elevation and redraws the
     * grid.
     */
    private final ViewTreeObserver.OnGlobalFocusChangeListener focusListener =
        (oldFocus, newFocus) -> onFocusChanged(oldFocus, newFocus);
    private final Theme.ResourcesProvider resourcesProvider;

    private final CaptionEditText titleEditText;
    private final HorizontalScrollView scrollView;
    private final CellContainer container;
    private final TableGridView grid;
    /**
     * Selected cells in the order they were added. The grid tests membership through the method
     * reference set in bindRow, and a merged cell is held once even though it fills several grid
     * slots.
     */
    private final LinkedHashSet<TL_iv.pageTableCell> selectedCells = new LinkedHashSet<>();

    private boolean isRtl;
    /**
     * Raised only around the setSelection call in restoreSelection, so the selection callback that
     * this call triggers returns at once instead of posting another restore.
     */
    private boolean selectionSuppressed;
    /**
     * Rebuilt on every bindRow of a table block and null before the first one; nearly every public
     * method returns early while it is null.
     */
    private PageTableGrid model;
    private TableCallbacks callbacks;
    private CellSelectionListener cellSelectionListener;

    public PageTableView(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        setClipChildren(false);
        setClipToPadding(false);

        titleEditText = new CaptionEditText(context, resourcesProvider);
        // Newlines are refused, but the multi-line input flag still lets a long title wrap onto
        // several lines.
        titleEditText.setAllowNewlines(false);
        titleEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        titleEditText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // Two units below the global font size, never below 8; for example 16 gives 14, and 9
        // gives 8 rather than 7.
        titleEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.max(8, FontSizes.fontSize - 2));
        titleEditText.setIncludeFontPadding(false);
        titleEditText.setMinHeight(0);
        titleEditText.setBackground(null);
        titleEditText.setPadding(AndroidUtilities.dp(2), AndroidUtilities.dp(4), AndroidUtilities.dp(2), 0);
        titleEditText.setHint(LocaleController.getString(R.string.placeholder));
        titleEditText.setCenterEmptyHint(true);
        titleEditText.setListener(new CaptionEditText.Listener() {
            @Override
            public boolean onDeleteRequested(CaptionEditText editText) {
                // Whether a delete request from the title is honoured is left to the callbacks for
                // the bound row; it is refused when no row or no callbacks are bound.
                if (callbacks != null && item != null) return callbacks.canDeleteRow(item);
                return false;
            }

            @Override
            public void afterTextChanged(CaptionEditText editText, Editable s) {
                // The auto-bold state is saved first, so a later bindTitle does not recompute it
                // from the new text. The text is then written into the block before the row change
                // is reported, so listeners read the updated title.
                saveTitleAutoBoldState();
                commitTitleText();
                if (callbacks != null && item != null) callbacks.onRowChanged(item);
            }

            @Override
            public void onSelectionRangeChanged(CaptionEditText editText, int start, int end) {
                // Ignores collapsed ranges, the callback caused by restoreSelection itself, and
                // the case where no callbacks are bound.
                if (selectionSuppressed || start == end || callbacks == null) return;
                final ListCell.LayoutInfo pageEditor = callbacks.getPageEditor();
                // When the page editor already owns focus on this table, it is already tracking a
                // cross-block selection, so nothing is handed over.
                if (pageEditor == null || (pageEditor.hasFocusOwner() && pageEditor.getOwner() == PageTableView.this)) return;
                final int row = getFirstRowIndex();
                if (row < 0) return;
                final int s = start, en = end;
                // Posted so the editor finishes its own selection update before the page editor is
                // asked to take the range over.
                post(() -> restoreSelection(editText, en, pageEditor, row, s));
            }

            @Override
            public void onFocusChanged(CaptionEditText editText, boolean focused) {
                if (callbacks != null) callbacks.onEditorFocusChanged(editText, focused);
            }

            @Override
            public void onTextChanged(CaptionEditText editText, CharSequence text) {
                if (callbacks != null) callbacks.onTextChanged(text);
            }

            @Override
            public void onTextSelectionChanged(CaptionEditText editText, int start, int end) {
                if (callbacks != null && item != null) callbacks.onTextSelectionChanged(item, start, end);
            }

            private void restoreSelection(CaptionEditText editText, int end, ListCell.LayoutInfo pageEditor, int row, int col) {
                // Dropped if the text became shorter than the saved end or the selection collapsed
                // while the post was pending.
                if (editText.length() < end || editText.getSelectionStart() == editText.getSelectionEnd()) return;
                // Only when the page editor accepts the range is the editor's own selection
                // collapsed to its end. Suppression stops that collapse from re-entering
                // onSelectionRangeChanged.
                if (!pageEditor.selectRange(PageTableView.this, row, col, end)) return;
                selectionSuppressed = true;
                editText.setSelection(end);
                selectionSuppressed = false;
            }
        });
        // The delegate path reports onRowModified, whereas ordinary text changes above report
        // onRowChanged.
        titleEditText.setDelegate(() -> onTitleEdited());
        addView(titleEditText);

        // Scrolling moves the cell text positions that collectTextLines reports, so a page editor
        // that owns focus redraws its overlay, and this view is invalidated to redraw its
        // dispatchDraw layer.
        scrollView = new HorizontalScrollView(context) {
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                if (callbacks != null) {
                    ListCell.LayoutInfo pageEditor = callbacks.getPageEditor();
                    if (pageEditor != null && pageEditor.hasFocusOwner()) pageEditor.invalidateOwner();
                }
                invalidate();
            }
        };
        scrollView.setClipChildren(false);
        scrollView.setClipToPadding(false);
        // 14dp of side padding with clipping turned off, so the grid can draw past the padding;
        // CellContainer shifts the grid as well.
        scrollView.setPadding(AndroidUtilities.dp(14), 0, AndroidUtilities.dp(14), 0);
        FrameLayout.LayoutParams sp = LayoutHelper.createFrame(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.TOP | Gravity.LEFT,
            0, 6, 0, 0);
        addView(scrollView, sp);

        grid = new TableGridView(context, resourcesProvider);
        // The grid is not placed in the scroll view directly; CellContainer sizes and offsets it
        // by its own padding.
        container = new CellContainer(context);
        container.addView(grid);
        scrollView.addView(container, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));

        // Clears the ViewGroup skip-draw flag so this view's own draw pass runs.
        setWillNotDraw(false);
    }

    private void invalidateAll() {
        updateElevation();
        if (grid != null) grid.invalidate();
    }

    private void updateBackground() {
        try {
            // Only the ColorBackground that TableBlockFactory installs is recoloured; any other
            // background is left as it is, and exceptions are logged and swallowed.
            if (getBackground() instanceof BackgroundDrawables.ColorBackground) {
                ((BackgroundDrawables.ColorBackground) getBackground())
                    .setColor(Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider));
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    private void updateElevation() {
        // Raised by 1dp while any cell is selected or the grid holds focus, and flat otherwise.
        // The parent is invalidated too so the shadow change is redrawn.
        setTranslationZ(selectedCells.isEmpty() && !grid.hasFocus() ? 0 : AndroidUtilities.dp(1));
        invalidate();
        scrollView.invalidate();
        ViewParent p = getParent();
        if (p instanceof View) ((View) p).invalidate();
    }

    /**
     * Replaces the listener and delegate of every TableCellView now in the grid. It must run again
     * whenever the grid creates new cell views, as in bindRow and refreshAfterModelChange, or the
     * new editors would not write edits back.
     */
    private void attachCellListeners() {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (!(child instanceof TableCellView)) continue;
            TableCellView cv = (TableCellView) child;
            cv.editor.setListener(new CaptionEditText.Listener() {
                @Override
                public boolean onMoveFocus(CaptionEditText editText, boolean fromStart) {
                    // Moves the cursor to the previous or next cell in model order; see
                    // focusAdjacentCell.
                    return focusAdjacentCell(cv, fromStart);
                }

                @Override
                public boolean onDeleteRequested(CaptionEditText editText) {
                    if (callbacks != null && item != null) return callbacks.canDeleteRow(item);
                    return false;
                }

                @Override
                public void afterTextChanged(CaptionEditText editText, Editable s) {
                    // The edited text is written into the TL cell, and the grid is relaid out
                    // because the cell's size can change with its text.
                    if (cv.cell != null) PageTableGrid.setRichText(cv.cell, s);
                    grid.requestLayout();
                    if (callbacks != null && item != null) callbacks.onRowChanged(item);
                }

                @Override
                public void onSelectionRangeChanged(CaptionEditText editText, int start, int end) {
                    if (selectionSuppressed || start == end || callbacks == null) return;
                    final ListCell.LayoutInfo pageEditor = callbacks.getPageEditor();
                    if (pageEditor == null || (pageEditor.hasFocusOwner() && pageEditor.getOwner() == PageTableView.this)) return;
                    // This is the 1-based item position from getCellIndex, which is -1 when the
                    // cell is no longer in the model.
                    final int row = getCellIndex(cv.cell);
                    if (row < 0) return;
                    final int s = start, en = end;
                    post(() -> restoreSelection(editText, en, pageEditor, row, s));
                }

                @Override
                public void onFocusChanged(CaptionEditText editText, boolean focused) {
                    if (callbacks != null) callbacks.onEditorFocusChanged(editText, focused);
                }

                @Override
                public void onTextChanged(CaptionEditText editText, CharSequence text) {
                    if (callbacks != null) callbacks.onTextChanged(text);
                }

                @Override
                public void onTextSelectionChanged(CaptionEditText editText, int start, int end) {
                    if (callbacks != null && item != null) callbacks.onTextSelectionChanged(item, start, end);
                }

                private void restoreSelection(CaptionEditText editText, int end, ListCell.LayoutInfo pageEditor, int row, int col) {
                    if (editText.length() < end || editText.getSelectionStart() == editText.getSelectionEnd()) return;
                    if (!pageEditor.selectRange(PageTableView.this, row, col, end)) return;
                    selectionSuppressed = true;
                    editText.setSelection(end);
                    selectionSuppressed = false;
                }
            });
            // Delegate edits go through onCellEdited, which reports onRowModified instead of
            // onRowChanged.
            cv.editor.setDelegate(() -> onCellEdited(cv));
        }
    }

    private void onCellEdited(TableCellView cv) {
        // Reads the editor text again and reports the row as modified, not merely changed.
        if (cv.cell != null) PageTableGrid.setRichText(cv.cell, cv.editor.getText());
        if (callbacks != null && item != null) callbacks.onRowModified(item);
    }

    private void onTitleEdited() {
        saveTitleAutoBoldState();
        commitTitleText();
        if (callbacks != null && item != null) callbacks.onRowModified(item);
    }

    /**
     * Marking the state as saved stops updateTitleBoldState from overwriting the flag read from
     * the editor on the next bind.
     */
    private void saveTitleAutoBoldState() {
        if (item == null) return;
        item.selectionAutoBoldSaved = true;
        item.selectionAutoBold = titleEditText.hasAutoBoldText();
    }

    private void onFocusChanged(View oldFocus, View newFocus) {
        invalidateAll();
    }

    /**
     * Every selection mutation ends here, so elevation and the external listener stay in step with
     * selectedCells.
     */
    private void notifySelectionChanged() {
        updateElevation();
        if (cellSelectionListener != null) cellSelectionListener.onCellSelectionChanged(this);
    }

    public interface CellSelectionListener {
        void onCellSelectionChanged(PageTableView view);
    }

    /**
     * Converts the title editor text to rich text and stores it as the block's title; this does
     * nothing unless the bound item holds a table block.
     */
    private void commitTitleText() {
        if (item == null || !(item.block instanceof TL_iv.pageBlockTable)) return;
        ((TL_iv.pageBlockTable) item.block).title = RichTextUtils.toRichText(titleEditText.getText());
    }

    public void commitTitleEdit() {
        commitTitleText();
    }

    /**
     * A missing title is replaced with textEmpty so later reads are never null. The editor text is
     * replaced only when forced (a new row) or when its plain string differs from the block's, so
     * rebinding the same unchanged row leaves the editor content as it is.
     */
    private void bindTitle(boolean forceUpdate) {
        if (item == null || !(item.block instanceof TL_iv.pageBlockTable)) return;
        final TL_iv.pageBlockTable table = (TL_iv.pageBlockTable) item.block;
        if (table.title == null) table.title = new TL_iv.textEmpty();
        String title = RichTextUtils.toPlainString(table.title);
        CharSequence titleText = RichTextUtils.toCharSequence(table.title);
        updateTitleBoldState(titleText);
        titleEditText.setAutoBold(item.selectionAutoBold);
        if (forceUpdate || !String.valueOf(titleEditText.getText()).equals(title)) {
            // Emoji are rendered at the title paint's font metrics, so they match the line height
            // of the title text.
            CharSequence rendered = Emoji.replaceEmoji(titleText, titleEditText.getPaint().getFontMetricsInt(), false);
            titleEditText.setTextSilently(rendered);
            titleEditText.updateLayout();
        }
    }

    /**
     * Selection is cleared only when a different row is bound; rebinding the same row keeps it.
     * The steps run in order: set the model, expose the selection, attach listeners to the grid's
     * editors, sync the title, then recolour and relayout.
     */
    public void bindRow(PageBlockItem row, TableCallbacks callbacks) {
        boolean same = item == row;
        if (!same) clearSelection();
        item = row;
        this.callbacks = callbacks;
        isRtl = PageBlockLayouts.isRtl();
        updateRowItem(row);
        // For a non-table block, binding stops after the row item is updated, and the model and
        // grid stay as they were.
        if (!(row.block instanceof TL_iv.pageBlockTable)) return;
        model = new PageTableGrid((TL_iv.pageBlockTable) row.block);
        grid.setModel(model);
        // The grid reads the live set on each query, so later selection changes show up after an
        // invalidate without calling this again.
        grid.setSelectionProvider(selectedCells::contains);
        attachCellListeners();
        bindTitle(!same);
        updateColors();
        container.requestLayout();
    }

    @Override
    public void addColorKeys(HashSet<Integer> keys) {
        keys.add(Theme.key_windowBackgroundWhiteBlackText);
        keys.add(Theme.key_windowBackgroundWhite);
    }

    @Override
    public void updateColors() {
        titleEditText.updateColors();
        final int textColor = Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        titleEditText.setTextColor(textColor);
        // The hint uses the text colour at 35% alpha instead of a separate theme key.
        titleEditText.setHintTextColor(Theme.multAlpha(textColor, 0.35f));
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (child instanceof TableCellView) ((TableCellView) child).editor.updateColors();
        }
        grid.refreshColors();
        updateBackground();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the page editor's overlay for each text line (for example a
        // text selection) paints over the cell contents.
        super.dispatchDraw(canvas);
        if (model == null) return;
        final ListCell.LayoutInfo owner = callbacks != null ? callbacks.getPageEditor() : null;
        if (owner == null) return;
        // The reused list is refilled every frame; index i is the one the page editor uses to
        // address the same line.
        textLayouts.clear();
        collectTextLines(textLayouts);
        for (int i = 0; i < textLayouts.size(); i++) {
            ListCell.TextLine tl = textLayouts.get(i);
            canvas.save();
            canvas.translate(tl.getX(), tl.getY());
            owner.draw(canvas, this, i);
            canvas.restore();
        }
    }

    @Override
    public void collectTextLines(ArrayList<ListCell.TextLine> results) {
        if (model == null) return;
        final Layout titleLayout = titleEditText.getLayout();
        if (titleLayout != null) {
            final int titleX = titleEditText.getLeft() + titleEditText.getPaddingLeft();
            final int titleY = titleEditText.getTop() + titleEditText.getPaddingTop();
            results.add(new ListCell.TextLine() {
                @Override
                public Layout getLayout() {
                    return titleLayout;
                }

                @Override
                public int getX() {
                    return titleX;
                }

                @Override
                public int getY() {
                    return titleY;
                }

                @Override
                public CharSequence getText() {
                    // Reads the block title on every call, so it reflects the latest committed
                    // text; it returns an empty string when there is no table block or no title.
                    if (item != null && item.block instanceof TL_iv.pageBlockTable && ((TL_iv.pageBlockTable) item.block).title != null) {
                        return RichTextUtils.toCharSequence(((TL_iv.pageBlockTable) item.block).title);
                    }
                    return "";
                }

                @Override
                public int getRow() {
                    return 0;
                }
            });
        }
        final ArrayList<TL_iv.pageTableCell> cells = model.getCells();
        final int n = cells.size();
        for (int i = 0; i < n; i++) {
            final TL_iv.pageTableCell cell = cells.get(i);
            final TableCellView cv = grid.findCellView(cell);
            if (cv == null) continue;
            final Layout layout = cv.editor.getLayout();
            if (layout == null) continue;
            final int x = scrollView.getLeft()
                + container.getLeft()
                + grid.getLeft()
                - scrollView.getScrollX()
                + cv.getLeft()
                + cv.editor.getLeft()
                + cv.editor.getPaddingLeft();
            // No scroll term is subtracted here because the scroll view scrolls only horizontally.
            final int y = scrollView.getTop()
                + container.getTop()
                + grid.getTop()
                + cv.getTop()
                + cv.editor.getTop()
                + cv.editor.getPaddingTop();
            // cell rows are offset by 10 so they never collide with the title's row 0
            final int row = model.getRow(cell) + 10;
            results.add(new ListCell.TextLine() {
                @Override
                public Layout getLayout() {
                    return layout;
                }

                @Override
                public int getX() {
                    return x;
                }

                @Override
                public int getY() {
                    return y;
                }

                @Override
                public CharSequence getText() {
                    return PageTableGrid.cellCharSequence(cell);
                }

                @Override
                public int getRow() {
                    return row;
                }
            });
        }
    }

    /**
     * Scratch list reused by dispatchDraw to avoid a new list each frame.
     */
    private final ArrayList<ListCell.TextLine> textLayouts = new ArrayList<>();

    @Override
    public void invalidate() {
        super.invalidate();
        // grid is null until the constructor assigns it, so any invalidate before that point skips
        // the grid.
        if (grid != null) grid.invalidate();
    }

    /**
     * Maps a point in this view's coordinates into the hit cell's editor layout, reversing the
     * offsets in collectTextLines. The result is true only inside a line's inked horizontal
     * extent, so blank space to the right of a short line, or below the last line, does not count
     * as text.
     */
    public boolean isTextAt(int parentX, int parentY) {
        final TL_iv.pageTableCell cell = getCellAt(parentX, parentY);
        if (cell == null) return false;
        final TableCellView cv = grid.findCellView(cell);
        if (cv == null) return false;
        final int gridX = parentX
            - scrollView.getLeft()
            - container.getLeft()
            - grid.getLeft()
            + scrollView.getScrollX();
        final int gridY = parentY
            - scrollView.getTop()
            - container.getTop()
            - grid.getTop();
        final int xInEditor = gridX - cv.getLeft() - cv.editor.getLeft();
        final int yInEditor = gridY - cv.getTop() - cv.editor.getTop();
        Layout layout = cv.editor.getLayout();
        if (layout == null) return false;
        final int ey = yInEditor - cv.editor.getPaddingTop();
        final int ex = xInEditor - cv.editor.getPaddingLeft();
        if (ey < 0 || ey >= layout.getHeight()) return false;
        final int line = layout.getLineForVertical(ey);
        if (line < 0 || line >= layout.getLineCount()) return false;
        return ex >= layout.getLineLeft(line) && ex <= layout.getLineRight(line);
    }

    /**
     * The same test for the title, whose editor is a direct child, so only its own left, top and
     * padding are subtracted.
     */
    public boolean isTitleTextAt(int parentX, int parentY) {
        Layout layout = titleEditText.getLayout();
        if (layout == null) return false;
        final int tx = parentX - (titleEditText.getLeft() + titleEditText.getPaddingLeft());
        final int ty = parentY - (titleEditText.getTop() + titleEditText.getPaddingTop());
        if (ty < 0 || ty >= layout.getHeight()) return false;
        final int line = layout.getLineForVertical(ty);
        if (line < 0 || line >= layout.getLineCount()) return false;
        return tx >= layout.getLineLeft(line) && tx <= layout.getLineRight(line);
    }

    public TableGridView getGrid() {
        return grid;
    }

    public PageTableGrid getModel() {
        return model;
    }

    public PageBlockItem getRow() {
        return item;
    }

    public boolean hasSelection() {
        return !selectedCells.isEmpty();
    }

    /**
     * Returns the live set, not a copy; callers see later changes, and any change they make
     * bypasses the redraw and notification.
     */
    public Set<TL_iv.pageTableCell> getSelectedCells() {
        return selectedCells;
    }

    /**
     * A bounds test over the grid's child views in child order; the first cell view containing the
     * point wins. It returns null outside every cell and when no model is bound.
     */
    public TL_iv.pageTableCell getCellAt(int parentX, int parentY) {
        if (model == null) return null;
        final int gridX = parentX
            - scrollView.getLeft()
            - container.getLeft()
            - grid.getLeft()
            + scrollView.getScrollX();
        final int gridY = parentY
            - scrollView.getTop()
            - container.getTop()
            - grid.getTop();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (!(child instanceof TableCellView)) continue;
            TableCellView cv = (TableCellView) child;
            if (gridX >= cv.getLeft() && gridX < cv.getRight() && gridY >= cv.getTop() && gridY < cv.getBottom()) {
                return cv.cell;
            }
        }
        return null;
    }

    public int getRowPositionAt(int parentX, int parentY) {
        if (model == null) return -1;
        // Converts the point with toGridX and toGridY and lets the grid resolve the row.
        return grid.rowAt(toGridX(parentX), toGridY(parentY));
    }

    public int getColumnPositionAt(int parentX, int parentY) {
        if (model == null) return -1;
        return grid.columnAt(toGridX(parentX), toGridY(parentY));
    }

    /**
     * Turns a model index into an item position, where 0 is the title: model index 0 gives 1, and
     * a cell the model does not contain gives -1.
     */
    public int getCellIndex(TL_iv.pageTableCell cell) {
        if (model == null) return -1;
        int index = model.indexOfCell(cell);
        return index < 0 ? -1 : index + 1;
    }

    /**
     * Walks up from the given view to the nearest enclosing TableCellView. It stops with null on
     * reaching this view, so views outside any cell map to nothing.
     */
    public TableCellView findCellContainer(View informer) {
        if (informer == null) return null;
        ViewParent p = informer.getParent();
        while (p != null) {
            if (p instanceof TableCellView) return (TableCellView) p;
            if (p == this) return null;
            p = p.getParent();
        }
        return null;
    }

    public int getItemCount() {
        // One position for the title plus one per cell, or just the title when no model is bound.
        if (model != null) return model.getCells().size() + 1;
        return 1;
    }

    public TL_iv.pageTableCell getCellAtPosition(int position) {
        // Position 0 belongs to the title and negative positions are invalid, so both return null,
        // as does any position past the last cell.
        if (model == null || position <= 0) return null;
        int index = position - 1;
        if (index >= model.getCells().size()) return null;
        return model.getCells().get(index);
    }

    public void toggleCellSelection(TL_iv.pageTableCell cell) {
        if (cell == null) return;
        // remove returns false when the cell was absent, and then the cell is added; the change is
        // always notified.
        if (!selectedCells.remove(cell)) selectedCells.add(cell);
        grid.invalidate();
        notifySelectionChanged();
    }

    public void addCellToSelection(TL_iv.pageTableCell cell) {
        if (cell == null) return;
        // Notifies only when the cell was not already selected.
        if (selectedCells.add(cell)) {
            grid.invalidate();
            notifySelectionChanged();
        }
    }

    /**
     * Selects the smallest rectangle that covers both corner cells with their spans and contains
     * every merged cell it touches, clamped to the grid. For example, corners at (0,0) and (2,0)
     * start as rows 0..2, column 0. A merged cell with origin (1,0) and colspan 2 pushes maxCol to
     * 1, and the next pass scans column 1 too. The loop ends because the bounds only grow and are
     * clamped, so the number of passes is limited by the table size.
     */
    public void selectRange(TL_iv.pageTableCell start, TL_iv.pageTableCell end) {
        if (model == null || start == null || end == null) return;
        final int startRow = model.getRow(start);
        final int startCol = model.getColumn(start);
        final int endRow = model.getRow(end);
        final int endCol = model.getColumn(end);
        // A corner the model cannot place returns without changing the selection.
        if (startRow < 0 || startCol < 0 || endRow < 0 || endCol < 0) return;
        int minRow = Math.min(startRow, endRow);
        int maxRow = Math.max(startRow + PageTableGrid.rowspanOf(start) - 1, endRow + PageTableGrid.rowspanOf(end) - 1);
        int minCol = Math.min(startCol, endCol);
        int maxCol = Math.max(startCol + PageTableGrid.colspanOf(start) - 1, endCol + PageTableGrid.colspanOf(end) - 1);
        maxRow = Math.min(maxRow, model.rowCount - 1);
        maxCol = Math.min(maxCol, model.columnCount - 1);
        // grow the rectangle until every merged cell it touches lies fully inside it
        boolean changed;
        do {
            changed = false;
            for (int r = minRow; r <= maxRow; r++) {
                for (int c = minCol; c <= maxCol; c++) {
                    final TL_iv.pageTableCell cell = model.gridCells[r][c];
                    final int orow = model.originRows[r][c];
                    final int ocol = model.originCols[r][c];
                    final int erow = Math.min(model.rowCount - 1, orow + PageTableGrid.rowspanOf(cell) - 1);
                    final int ecol = Math.min(model.columnCount - 1, ocol + PageTableGrid.colspanOf(cell) - 1);
                    if (orow < minRow) {
                        minRow = orow;
                        changed = true;
                    }
                    if (ocol < minCol) {
                        minCol = ocol;
                        changed = true;
                    }
                    if (erow > maxRow) {
                        maxRow = erow;
                        changed = true;
                    }
                    if (ecol > maxCol) {
                        maxCol = ecol;
                        changed = true;
                    }
                }
            }
        } while (changed);
        final LinkedHashSet<TL_iv.pageTableCell> nextSelection = new LinkedHashSet<>();
        for (int r = minRow; r <= maxRow; r++) {
            for (int c = minCol; c <= maxCol; c++) {
                // A merged cell fills several slots of gridCells, and the set keeps it once.
                nextSelection.add(model.gridCells[r][c]);
            }
        }
        // An unchanged selection skips the redraw and the listener call.
        if (selectedCells.equals(nextSelection)) return;
        selectedCells.clear();
        selectedCells.addAll(nextSelection);
        grid.invalidate();
        notifySelectionChanged();
    }

    public void selectColumns(int startColumn, int endColumn) {
        // Invalid or reversed ranges are ignored. Otherwise the selection is replaced and notified
        // even if it is unchanged, and empty grid slots are skipped.
        if (model == null || startColumn < 0 || endColumn < startColumn || endColumn >= model.columnCount) return;
        selectedCells.clear();
        for (int col = startColumn; col <= endColumn; col++) {
            for (int row = 0; row < model.rowCount; row++) {
                TL_iv.pageTableCell cell = model.gridCells[row][col];
                if (cell != null) selectedCells.add(cell);
            }
        }
        grid.invalidate();
        notifySelectionChanged();
    }

    public void selectRows(int startRow, int endRow) {
        // The row counterpart of selectColumns, with the same range checks and null-slot skipping.
        if (model == null || startRow < 0 || endRow < startRow || endRow >= model.rowCount) return;
        selectedCells.clear();
        for (int row = startRow; row <= endRow; row++) {
            for (int col = 0; col < model.columnCount; col++) {
                TL_iv.pageTableCell cell = model.gridCells[row][col];
                if (cell != null) selectedCells.add(cell);
            }
        }
        grid.invalidate();
        notifySelectionChanged();
    }

    public boolean isHeaderSelected() {
        // True only when at least one cell is selected and every selected cell is a header.
        if (selectedCells.isEmpty()) return false;
        for (TL_iv.pageTableCell selected : selectedCells) {
            if (!selected.header) return false;
        }
        return true;
    }

    /**
     * With inCell false the cursor goes to the end of the title; otherwise it goes to the end of
     * the last cell in model order. It returns false when that cell has no view.
     */
    public boolean moveCursorToEnd(boolean inCell) {
        if (model == null) return false;
        if (!inCell) {
            titleEditText.prepareEditing();
            titleEditText.setSelection(titleEditText.length());
            return true;
        }
        if (model.getCells().isEmpty()) return false;
        TL_iv.pageTableCell cell = model.getCells().get(model.getCells().size() - 1);
        TableCellView cv = grid.findCellView(cell);
        if (cv == null) return false;
        cv.editor.prepareEditing();
        cv.editor.setSelection(cv.editor.length());
        return true;
    }

    /**
     * Goes to the first cell, not the title, and places the cursor at offset 0.
     */
    public boolean moveCursorToStart() {
        if (model == null || model.getCells().isEmpty()) return false;
        TL_iv.pageTableCell cell = model.getCells().get(0);
        TableCellView cv = grid.findCellView(cell);
        if (cv == null) return false;
        cv.editor.prepareEditing();
        cv.editor.setSelection(0);
        return true;
    }

    /**
     * fromStart selects the previous cell and otherwise the next one in model order; in both
     * directions the cursor lands at the end of the target. It returns false at either end of the
     * table, so the move can be handled elsewhere.
     */
    public boolean focusAdjacentCell(TableCellView cv, boolean fromStart) {
        if (model == null) return false;
        int index = model.getCells().indexOf(cv.cell);
        if (index < 0) return false;
        int target = fromStart ? index - 1 : index + 1;
        if (target < 0 || target >= model.getCells().size()) return false;
        TableCellView next = grid.findCellView(model.getCells().get(target));
        if (next == null) return false;
        next.editor.prepareEditing();
        next.editor.setSelection(next.editor.length());
        return true;
    }

    public CaptionEditText getEditorAt(int position) {
        // Position 0 is always the title editor, even when no model is bound.
        if (position == 0) return titleEditText;
        TL_iv.pageTableCell cell = getCellAtPosition(position);
        if (cell == null) return null;
        TableCellView cv = grid.findCellView(cell);
        return cv != null ? cv.editor : null;
    }

    public int getEditorTextLength(int position) {
        TextView view = getEditorAt(position);
        // Returns 0 both for an empty editor and when no editor exists at the position.
        if (view != null) return view.length();
        return 0;
    }

    public CaptionEditText getTitleEditText() {
        return titleEditText;
    }

    public void refreshEditors() {
        titleEditText.refreshLayout();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (!(child instanceof TableCellView)) continue;
            ((TableCellView) child).editor.refreshLayout();
        }
    }

    public void clearSelection() {
        // An empty selection returns without a redraw or notification.
        if (selectedCells.isEmpty()) return;
        selectedCells.clear();
        grid.invalidate();
        notifySelectionChanged();
    }

    public void setCellSelectionListener(CellSelectionListener listener) {
        this.cellSelectionListener = listener;
    }

    /**
     * Cells that have a view are styled through the view. Cells without one are edited in place:
     * the header flag is set, and the bold style is applied over the whole text when bolding, or
     * removed only when the old text reported the bold flag. Empty text only has its header flag
     * changed.
     */
    public void setSelectedBold(boolean bold) {
        for (TL_iv.pageTableCell cell : selectedCells) {
            TableCellView cv = grid.findCellView(cell);
            if (cv != null) {
                cv.setBold(bold);
                continue;
            }
            SpannableStringBuilder builder = new SpannableStringBuilder(PageTableGrid.cellCharSequence(cell));
            // style flag 1 is bold
            boolean oldBold = builder.length() > 0 && (RichTextUtils.collectActiveFlags(builder, 0, builder.length()) & 1) != 0;
            PageTableGrid.setHeader(cell, bold);
            if (bold && builder.length() > 0) {
                RichTextUtils.applyStyle(builder, 0, builder.length(), 1, true);
            } else if (!bold && oldBold) {
                RichTextUtils.applyStyle(builder, 0, builder.length(), 1, false);
            }
            PageTableGrid.setRichText(cell, builder);
        }
        grid.invalidate();
        if (callbacks != null && item != null) callbacks.onRowChanged(item);
    }

    public void setLocked(boolean locked) {
        // Locks the title and each cell view currently in the grid; cell views created later are
        // not covered by this call.
        titleEditText.setLocked(locked);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (child instanceof TableCellView) ((TableCellView) child).setLocked(locked);
        }
    }

    public int getCommonRow() {
        int result = -1;
        for (TL_iv.pageTableCell cell : selectedCells) {
            int align = PageTableGrid.horizontalAlignOf(cell);
            if (result == -1) {
                result = align;
                continue;
            }
            if (result != align) return -1;
        }
        return result;
    }

    public int getCommonColumn() {
        int result = -1;
        for (TL_iv.pageTableCell cell : selectedCells) {
            int align = PageTableGrid.verticalAlignOf(cell);
            if (result == -1) {
                result = align;
                continue;
            }
            if (result != align) return -1;
        }
        return result;
    }

    public void setSelectedHorizontalAlign(int align) {
        // The alignment is stored in the model for each selected cell; only cells that have a view
        // get their style refreshed at once.
        for (TL_iv.pageTableCell cell : selectedCells) {
            PageTableGrid.setHorizontalAlign(cell, align);
            TableCellView cv = grid.findCellView(cell);
            if (cv != null) cv.refreshStyle();
        }
        grid.invalidate();
        if (callbacks != null && item != null) callbacks.onRowChanged(item);
    }

    /**
     * The vertical counterpart of setSelectedHorizontalAlign.
     */
    public void setSelectedVerticalAlign(int align) {
        for (TL_iv.pageTableCell cell : selectedCells) {
            PageTableGrid.setVerticalAlign(cell, align);
            TableCellView cv = grid.findCellView(cell);
            if (cv != null) cv.refreshStyle();
        }
        grid.invalidate();
        if (callbacks != null && item != null) callbacks.onRowChanged(item);
    }

    /**
     * Needs at least two cells. The focus target combines the smallest row and the smallest column
     * separately, so cells at (0,1) and (1,0) give (0,0). The selection is cleared before the
     * model changes and restored if the merge fails.
     */
    public boolean mergeSelectedCells() {
        if (model == null || selectedCells.size() < 2) return false;
        final HashSet<TL_iv.pageTableCell> cells = new HashSet<>(selectedCells);
        int row = Integer.MAX_VALUE;
        int col = Integer.MAX_VALUE;
        for (TL_iv.pageTableCell cell : cells) {
            row = Math.min(row, model.getRow(cell));
            col = Math.min(col, model.getColumn(cell));
        }
        selectedCells.clear();
        boolean merged = model.mergeCells(cells);
        if (merged) {
            refreshAfterModelChange();
            grid.invalidate();
            focusCellAt(row, col);
            notifySelectionChanged();
        } else {
            selectedCells.addAll(cells);
        }
        return merged;
    }

    /**
     * Only a single selected cell that spans more than one row or column can be split. Its origin
     * is read before the model changes so focus can return there afterwards.
     */
    public boolean splitSelectedCell() {
        if (model == null || selectedCells.size() != 1) return false;
        TL_iv.pageTableCell selected = selectedCells.iterator().next();
        if (PageTableGrid.colspanOf(selected) <= 1 && PageTableGrid.rowspanOf(selected) <= 1) return false;
        int row = model.getRow(selected);
        int col = model.getColumn(selected);
        selectedCells.clear();
        boolean split = model.splitCell(selected);
        if (split) {
            refreshAfterModelChange();
            grid.invalidate();
            focusCellAt(row, col);
            notifySelectionChanged();
        } else {
            selectedCells.add(selected);
        }
        return split;
    }

    public void setBordered(boolean bordered) {
        // No-op when the flag already has the requested value, so no change is reported.
        if (model == null || model.table.bordered == bordered) return;
        model.table.bordered = bordered;
        grid.invalidate();
        if (callbacks != null && item != null) callbacks.onRowChanged(item);
    }

    public void setCompact(boolean compact) {
        // Compact spacing changes sizes, so the grid, the container and this view all request a
        // layout before the change is reported.
        if (model == null || model.table.compact == compact) return;
        model.table.compact = compact;
        grid.requestLayoutPass();
        container.requestLayout();
        requestLayout();
        if (callbacks != null && item != null) callbacks.onRowChanged(item);
    }

    /**
     * Item position of the title, which the title listener passes to the page editor as its row.
     */
    public int getFirstRowIndex() {
        return 0;
    }

    /**
     * Both row offset queries are answered entirely by the grid.
     */
    public int getRowOffset(int row) {
        return grid.rowOffset(row);
    }

    public int getRowOffsetAt(int rowIndex) {
        return grid.rowOffsetAt(rowIndex);
    }

    public boolean areRowsFullySelected(int startCol, int endCol) {
        if (model == null || startCol < 0 || endCol < startCol || endCol >= model.columnCount || selectedCells.isEmpty()) {
            return false;
        }
        for (int col = startCol; col <= endCol; col++) {
            for (int row = 0; row < model.rowCount; row++) {
                if (!selectedCells.contains(model.gridCells[row][col])) return false;
            }
        }
        return true;
    }

    public boolean areColumnsFullySelected(int startRow, int endRow) {
        if (model == null || startRow < 0 || endRow < startRow || endRow >= model.rowCount || selectedCells.isEmpty()) {
            return false;
        }
        for (int row = startRow; row <= endRow; row++) {
            for (int col = 0; col < model.columnCount; col++) {
                if (!selectedCells.contains(model.gridCells[row][col])) return false;
            }
        }
        return true;
    }

    /**
     * Before places the new row above the smallest selected row. After places it below the lowest
     * bottom edge, so a cell at row 2 with rowspan 2 gives index 4. The views are rebuilt and the
     * selection notified even if insertion fails, and on success focus goes to column 0 of the new
     * row.
     */
    public boolean insertRows(boolean before) {
        if (model == null || selectedCells.isEmpty()) return false;
        int index = before ? Integer.MAX_VALUE : 0;
        if (before) {
            for (TL_iv.pageTableCell cell : selectedCells) {
                index = Math.min(index, model.getRow(cell));
            }
        } else {
            for (TL_iv.pageTableCell cell : selectedCells) {
                index = Math.max(index, model.getRow(cell) + PageTableGrid.rowspanOf(cell));
            }
        }
        selectedCells.clear();
        boolean inserted = model.insertRow(index);
        refreshAfterModelChange();
        if (inserted) focusCellAt(index, 0);
        notifySelectionChanged();
        return inserted;
    }

    /**
     * Column version of insertRows; after uses column plus colspan, and focus goes to row 0 of the
     * new column.
     */
    public boolean insertColumns(boolean before) {
        if (model == null || selectedCells.isEmpty()) return false;
        int index = before ? Integer.MAX_VALUE : 0;
        if (before) {
            for (TL_iv.pageTableCell cell : selectedCells) {
                index = Math.min(index, model.getColumn(cell));
            }
        } else {
            for (TL_iv.pageTableCell cell : selectedCells) {
                index = Math.max(index, model.getColumn(cell) + PageTableGrid.colspanOf(cell));
            }
        }
        selectedCells.clear();
        boolean inserted = model.insertColumn(index);
        refreshAfterModelChange();
        if (inserted) focusCellAt(0, index);
        notifySelectionChanged();
        return inserted;
    }

    public boolean removeSelectedRows() {
        if (model == null || selectedCells.isEmpty()) return false;
        final HashSet<Integer> rows = new HashSet<>();
        int minRow = Integer.MAX_VALUE;
        for (TL_iv.pageTableCell cell : selectedCells) {
            int row = model.getColumn(cell);
            rows.add(row);
            minRow = Math.min(minRow, row);
        }
        selectedCells.clear();
        boolean removed = model.removeColumns(rows);
        refreshAfterModelChange();
        if (removed) focusCellAt(0, minRow);
        return removed;
    }

    public boolean removeSelectedColumns() {
        if (model == null || selectedCells.isEmpty()) return false;
        final HashSet<Integer> columns = new HashSet<>();
        int minColumn = Integer.MAX_VALUE;
        for (TL_iv.pageTableCell cell : selectedCells) {
            int column = model.getRow(cell);
            columns.add(column);
            minColumn = Math.min(minColumn, column);
        }
        selectedCells.clear();
        boolean removed = model.removeRows(columns);
        refreshAfterModelChange();
        if (removed) focusCellAt(minColumn, 0);
        return removed;
    }

    /**
     * Clamps into the grid, so row 5 in a three-row table becomes 2. The editor is focused in a
     * post so the grid's rebuilt views exist before findCellView runs.
     */
    private void focusCellAt(int row, int column) {
        if (model == null || model.rowCount == 0 || model.columnCount == 0) return;
        row = Math.max(0, Math.min(row, model.rowCount - 1));
        column = Math.max(0, Math.min(column, model.columnCount - 1));
        final TL_iv.pageTableCell cell = model.gridCells[row][column];
        if (cell == null) return;
        post(() -> focusCellEditor(cell));
    }

    private void focusCellEditor(TL_iv.pageTableCell cell) {
        final TableCellView cv = grid.findCellView(cell);
        if (cv == null) return;
        cv.editor.prepareEditing();
        cv.editor.setSelection(cv.editor.length());
    }

    /**
     * New cell views from resetViews have no listeners, so they are attached again before the row
     * change is reported.
     */
    public void refreshAfterModelChange() {
        grid.resetViews();
        attachCellListeners();
        if (callbacks != null && item != null) callbacks.onRowChanged(item);
    }

    /**
     * Runs once per item until the state is saved. An empty title defaults to auto-bold, and
     * otherwise the bold flag of the stored text decides.
     */
    private void updateTitleBoldState(CharSequence text) {
        if (item.selectionAutoBoldSaved) return;
        item.selectionAutoBoldSaved = true;
        // style flag 1 is bold
        item.selectionAutoBold = text.length() == 0
            || (RichTextUtils.collectActiveFlags(text, 0, text.length()) & 1) != 0;
    }

    /**
     * The inverse of the x offsets in collectTextLines: with scroll view left 16, container 0,
     * grid -16 and scrollX 40, a parent x of 50 maps to grid x 90.
     */
    private int toGridX(int parentX) {
        return parentX
            - scrollView.getLeft()
            - container.getLeft()
            - grid.getLeft()
            + scrollView.getScrollX();
    }

    private int toGridY(int parentY) {
        return parentY
            - scrollView.getTop()
            - container.getTop()
            - grid.getTop();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered here and removed in onDetachedFromWindow, so a detached view does not keep
        // receiving focus changes.
        getViewTreeObserver().addOnGlobalFocusChangeListener(focusListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalFocusChangeListener(focusListener);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onHeightChanged(int height) {
        // Any height change triggers a new layout pass.
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int parentWidth = right - left;
        int x = isRtl ? PageBlockLayouts.getEndInset(item) : getStartInset();
        int endInset = isRtl ? getStartInset() : PageBlockLayouts.getEndInset(item);
        int y = PageBlockLayouts.getTopInset(item);

        int titleHeight = titleEditText.getMeasuredHeight();
        titleEditText.layout(
            x + AndroidUtilities.dp(16),
            y,
            Math.max(x + AndroidUtilities.dp(16), parentWidth - endInset - AndroidUtilities.dp(16)),
            y + titleHeight);
        y += titleHeight + AndroidUtilities.dp(9);

        scrollView.layout(x, y, parentWidth - endInset, y + scrollView.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width left after both insets goes to the scroll view exactly, and the title gets
        // that width minus 16dp per side. Both heights are unconstrained, and the total adds the
        // block's top and bottom insets and the 9dp gap.
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        int width = Math.max(0, availableWidth - getStartInset() - PageBlockLayouts.getEndInset(item));
        int contentWidth = Math.max(0, width - AndroidUtilities.dp(16) * 2);

        titleEditText.measure(
            MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int titleHeight = titleEditText.getMeasuredHeight();

        scrollView.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        int height = PageBlockLayouts.getTopInset(item) + titleHeight + AndroidUtilities.dp(9) + scrollView.getMeasuredHeight() + PageBlockLayouts.getBottomInset(item);
        setMeasuredDimension(availableWidth, height);
    }

    /**
     * Measures the grid with up to its own available width plus 16dp, lays it out shifted 16dp to
     * the left, and reports the grid width minus 16dp. For example, a grid measured at 500 makes
     * the container 484 wide, with the grid spanning -16..484.
     */
    private final class CellContainer extends ViewGroup {
        private final int padding = AndroidUtilities.dp(16);

        CellContainer(Context context) {
            super(context);
            setClipChildren(false);
            setClipToPadding(false);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) + padding);
            grid.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                heightMeasureSpec);
            int w = grid.getMeasuredWidth();
            int h = grid.getMeasuredHeight();
            setMeasuredDimension(Math.max(0, w - padding), h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int w = grid.getMeasuredWidth();
            int h = grid.getMeasuredHeight();
            grid.layout(-padding, 0, w - padding, h);
        }
    }

    /**
     * Registers itself in a static initializer. createBlock stores the row in object and the
     * callbacks in object2, and bindView casts them back in the same slots.
     */
    public static final class TableBlockFactory extends UItem.ItemFactory {
        static {
            register(new TableBlockFactory());
        }

        public static UItem createBlock(PageBlockItem row, TableCallbacks callbacks) {
            UItem item = UItem.ofFactory(TableBlockFactory.class);
            item.object = row;
            item.object2 = callbacks;
            return item;
        }

        @Override
        public boolean hasFixedHeight() {
            return false;
        }

        @Override
        public PageTableView createView(Context context, GlassRecyclerView hostList, int type, int viewType, Theme.ResourcesProvider resourcesProvider) {
            // Installs the ColorBackground that updateBackground recolours when the theme changes.
            PageTableView view = new PageTableView(context, resourcesProvider);
            view.setBackground(new BackgroundDrawables.ColorBackground(Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider)));
            return view;
        }

        @Override
        public void bindView(View view, UItem item, boolean payload, UniversalAdapter adapter, UniversalRecyclerView state) {
            ((PageTableView) view).bindRow((PageBlockItem) item.object, (TableCallbacks) item.object2);
        }
    }

    /**
     * Host hooks for this view: editor delegate edits report onRowModified, while text, style and
     * structure changes report onRowChanged.
     */
    public interface TableCallbacks {
        void onEditorFocusChanged(CaptionEditText editText, boolean hasFocus);

        ListCell.LayoutInfo getPageEditor();

        boolean canDeleteRow(PageBlockItem row);

        void onRowModified(PageBlockItem row);

        void onRowChanged(PageBlockItem row);

        void onTextChanged(CharSequence text);

        void onTextSelectionChanged(PageBlockItem row, int start, int end);
    }
}
