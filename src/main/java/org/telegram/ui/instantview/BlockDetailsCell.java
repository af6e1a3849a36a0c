/*
 * Shows and edits the title row of a collapsible details block: an arrow on the left whose
 * animation shows whether the block is open, and a caption editor that does not accept newlines.
 * bind() takes a PageBlockItem and a Delegate from a factory-built UItem, then syncs the arrow,
 * the auto-bold state and the title text. Edits travel back the other way: the editor text is
 * parsed into the block's rich-text title and the delegate is told. A selection host, supplied by
 * the delegate, draws cross-row selection behind the editor and reads its text through
 * collectTextLines.
 */
package org.telegram.ui.instantview;

import static org.telegram.messenger.AndroidUtilities.dp;
import static org.telegram.messenger.AndroidUtilities.dpf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Layout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashSet;

import org.telegram.messenger.FontSizes;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.tgnet.tl.TL_iv;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.ListCell;
import org.telegram.ui.Components.AnimatedArrowDrawable;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.Components.GlassRecyclerView;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.UItem;

public class BlockDetailsCell extends FrameLayout implements Theme.ColorKeysProvider, ListCell.CaptionOwner {
    /**
     * Callbacks into the owning editor. Row-related calls happen only when both a delegate and a
     * row are bound. Focus and text-change calls need only a delegate. getSelectionHost may return
     * null, and then selection mirroring and selection drawing are both skipped.
     */
    public interface Delegate {
        void onArrowClicked(PageBlockItem row);
        void onEditingDone(PageBlockItem row);

        void onEditorFocusChanged(CaptionEditText editText, boolean focused);

        void onRowDelete(PageBlockItem row);

        void onRowEditDone(PageBlockItem row);

        void onDetailsChanged(PageBlockItem row);

        void onTextChanged(CharSequence text);

        boolean onPrepareActionMode(PageBlockItem row);

        ListCell.LayoutInfo getSelectionHost();
    }

    private final Theme.ResourcesProvider resourcesProvider;
    /**
     * Forwards the arrow's invalidations to arrowView so each animation frame redraws it.
     * Scheduling requests are ignored.
     */
    private final Drawable.Callback arrowCallback;
    private final AnimatedArrowDrawable arrowDrawable;
    private final View arrowView;
    private final CaptionEditText editText;
    private final Paint dividerPaint = new Paint();
    /**
     * Both are set by bind and stay null until the first bind, which is why every listener checks
     * them.
     */
    private PageBlockItem row;
    private Delegate delegate;
    // Set while the selection is adjusted programmatically, so the change is not handled again
    private boolean ignoreSelection;

    public BlockDetailsCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;

        setClipToPadding(false);
        setWillNotDraw(false);

        arrowDrawable = new AnimatedArrowDrawable(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider), 12.66f, 6.16f, 1.66f);
        arrowCallback = new Drawable.Callback() {
            @Override
            public void invalidateDrawable(Drawable who) {
                arrowView.invalidate();
            }

            @Override
            public void scheduleDrawable(Drawable who, Runnable what, long when) {}

            @Override
            public void unscheduleDrawable(Drawable who, Runnable what) {}
        };
        arrowDrawable.setCallback(arrowCallback);

        arrowView = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                canvas.save();
                // Places the arrow inside the 53dp-wide left column that arrowView occupies.
                canvas.translate(dpf(22.6f), dpf(21.66f));
                arrowDrawable.draw(canvas);
                canvas.restore();
            }
        };
        arrowView.setOnClickListener(this::onArrowClick);
        // Full-height column 53dp wide. The editor's left margin of 53 below starts the text just
        // to its right.
        addView(arrowView, LayoutHelper.createFrame(53, -1, Gravity.TOP | Gravity.LEFT));

        editText = new CaptionEditText(context, resourcesProvider);
        editText.setAllowNewlines(false);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FontSizes.fontSize);
        editText.setHint(LocaleController.getString(R.string.DETAILS_TITLE_HINT));
        // These paddings define the text origin that dispatchDraw, collectTextLines and
        // isTouchOnLine all compute from getPaddingLeft/getPaddingTop.
        editText.setPadding(0, dp(14), 0, dp(12.66f));
        editText.setListener(new CaptionEditText.Listener() {
            @Override
            public void onFocusChanged(CaptionEditText editText, boolean focused) {
                if (delegate != null) {
                    delegate.onEditorFocusChanged(editText, focused);
                }
            }

            @Override
            public void onTextChanged(CaptionEditText editText, CharSequence text) {
                if (delegate != null) {
                    delegate.onTextChanged(text);
                }
            }

            @Override
            public void onTextEdited(CaptionEditText editText, Editable text) {
                // Records the editor's current auto-bold choice and marks it resolved before the
                // title is re-parsed, so a later bind keeps that choice instead of recomputing it
                // from the formatting.
                captureEditState();
                if (row != null && row.block instanceof TL_iv.pageBlockDetails) {
                    ((TL_iv.pageBlockDetails) row.block).title = RichTextUtils.parseRichText(text);
                }
                if (delegate != null && row != null) {
                    delegate.onEditingDone(row);
                }
            }

            @Override
            public void onEditorDismissed(CaptionEditText editText) {
                // Dismissing the editor removes the whole row.
                if (delegate != null && row != null) {
                    delegate.onRowDelete(row);
                }
            }

            @Override
            public void onEditDone(CaptionEditText editText) {
                if (delegate != null && row != null) {
                    delegate.onRowEditDone(row);
                }
            }

            @Override
            public void onSelectionChanged(CaptionEditText editText, int selStart, int selEnd) {
                // Only non-empty selections are mirrored, and only when the change did not come
                // from setSelectionIgnored itself.
                if (ignoreSelection || selStart == selEnd || delegate == null) return;
                ListCell.LayoutInfo selectionHost = delegate.getSelectionHost();
                // Nothing to do when the host's focus owner is already this cell.
                if (selectionHost == null || (selectionHost.hasFocusOwner() && selectionHost.getOwner() == BlockDetailsCell.this)) return;
                // Deferred with post rather than handled inside the selection callback;
                // setSelectionIgnored rechecks the state when it runs.
                post(() -> setSelectionIgnored(editText, selEnd, selectionHost, selStart));
            }

            @Override
            public boolean onPrepareActionMode(CaptionEditText editText) {
                if (delegate == null || row == null) return false;
                return delegate.onPrepareActionMode(row);
            }

            @Override
            public boolean onBackspaceOnEmpty(CaptionEditText editText) {
                if (delegate == null || row == null) return false;
                // Backspace on an empty title deletes the row and consumes the key. Otherwise
                // false is returned, so the key is handled normally.
                if (editText.length() == 0) {
                    delegate.onRowDelete(row);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onLongTapStart(CaptionEditText editText) {
                // Long tap, scroll and fling are handed to the shared PageEventHandlers together
                // with this listener.
                return PageEventHandlers.onLongTapStart(this, editText);
            }

            @Override
            public void onScrolled(CaptionEditText editText, int dx, int dy) {
                PageEventHandlers.onScrolled(this, editText, dx, dy);
            }

            @Override
            public boolean onFlingStart(CaptionEditText editText, boolean flingUp) {
                return PageEventHandlers.onFlingStart(this, editText, flingUp);
            }
        });
        editText.setDelegate(this::onEditorDelegate);
        addView(editText, LayoutHelper.createFrame(-1, -2f, Gravity.TOP | Gravity.LEFT, 53, 0, 16, 0));

        updateColors();
    }

    private void setSelectionIgnored(CaptionEditText editText, int selEnd, ListCell.LayoutInfo selectionHost, int selStart) {
        // Rechecked because the text may have shrunk or the selection collapsed before the post
        // ran. The editor collapses its own selection to the caret at selEnd only if the host
        // accepts the range for row 0. Example: selecting 3..8 in "Hello world" gives the host
        // 3..8 and leaves the caret at 8. The ignoreSelection flag stops that setSelection from
        // re-entering onSelectionChanged.
        if (editText.length() >= selEnd && editText.getSelectionStart() != editText.getSelectionEnd() && selectionHost.selectRange(this, 0, selStart, selEnd)) {
            ignoreSelection = true;
            editText.setSelection(selEnd);
            ignoreSelection = false;
        }
    }

    // Resolves the auto-bold state once per row from the title's formatting
    private void applyAutoBold(PageBlockItem item, CharSequence text) {
        // enabled means "auto-bold already resolved" and checked holds the result. An empty title
        // resolves to true. Otherwise the result is true only if bit 0 of the flags active across
        // the whole text is set.
        if (item.enabled) return;
        item.enabled = true;
        item.checked = text.length() == 0 || (RichTextUtils.collectActiveFlags(text, 0, text.length()) & 1) != 0;
    }

    private void onArrowClick(View v) {
        if (delegate != null && row != null) {
            delegate.onArrowClicked(row);
        }
    }

    private void onEditorDelegate() {
        // Same steps as onTextEdited, but reports through onDetailsChanged instead of
        // onEditingDone.
        captureEditState();
        if (row != null && row.block instanceof TL_iv.pageBlockDetails) {
            ((TL_iv.pageBlockDetails) row.block).title = RichTextUtils.parseRichText(editText.getText());
        }
        if (delegate != null && row != null) {
            delegate.onDetailsChanged(row);
        }
    }

    /**
     * Marking the row as resolved is what stops applyAutoBold from overriding the user's choice on
     * rebind.
     */
    private void captureEditState() {
        if (row == null) return;
        row.enabled = true;
        row.checked = editText.isAutoBold();
    }

    @Override
    public void addColorKeys(HashSet<Integer> colorKeys) {
        colorKeys.add(Theme.key_windowBackgroundWhiteGrayText);
        colorKeys.add(Theme.key_dividerLine);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The host draws in the editor's text coordinates before super.dispatchDraw, so the
        // selection appears beneath the text. It is skipped until the editor has a layout.
        ListCell.LayoutInfo selectionHost = this.delegate != null ? this.delegate.getSelectionHost() : null;
        if (selectionHost != null && editText.getLayout() != null) {
            canvas.save();
            canvas.translate(editText.getLeft() + editText.getPaddingLeft(), editText.getTop() + editText.getPaddingTop());
            selectionHost.draw(canvas, this, 0);
            canvas.restore();
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public void collectTextLines(ArrayList<ListCell.TextLine> out) {
        // Reports the title as a single line with row index 0, anchored at the editor's text
        // origin. getText returns the stored block title, not the live editor text, and returns an
        // empty string when the block is not a details block.
        Layout layout = editText.getLayout();
        if (layout == null) return;
        int x = editText.getLeft() + editText.getPaddingLeft();
        int y = editText.getTop() + editText.getPaddingTop();
        out.add(new ListCell.TextLine() {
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
            public int getRow() {
                return 0;
            }

            @Override
            public CharSequence getText() {
                return row != null && row.block instanceof TL_iv.pageBlockDetails ? RichTextUtils.toCharSequence(((TL_iv.pageBlockDetails) row.block).title) : "";
            }

            @Override
            public Rect getBounds() {
                return ListCell.TextLine.super.getBounds();
            }

            @Override
            public CharSequence getPrefix() {
                return ListCell.TextLine.super.getPrefix();
            }
        });
    }

    @Override
    public void updateColors() {
        editText.updateColors();
        arrowDrawable.setColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
        dividerPaint.setColor(Theme.getColor(Theme.key_dividerLine, resourcesProvider));
    }

    public CaptionEditText getEditText() {
        return editText;
    }

    public PageBlockItem getRow() {
        return row;
    }

    public void bind(PageBlockItem row, Delegate delegate) {
        // Compared before the field is overwritten, so a rebind to the same item counts as
        // unchanged.
        boolean rowChanged = this.row != row;
        this.row = row;
        this.delegate = delegate;
        // For any other block type the row and delegate are still stored, but the views are left
        // untouched.
        if (!(row.block instanceof TL_iv.pageBlockDetails)) return;
        TL_iv.pageBlockDetails block = (TL_iv.pageBlockDetails) row.block;
        // 0 when open and 1 when closed, set directly without animating.
        arrowDrawable.setAnimationProgress(block.open ? 0f : 1f);
        CharSequence title = RichTextUtils.toCharSequence(block.title);
        applyAutoBold(row, title);
        editText.setAutoBold(row.checked);
        // The text is replaced only for a different row or a differing plain text, so rebinding
        // the same row with the same title leaves the editor's current text and cursor alone.
        if (rowChanged || !String.valueOf(editText.getText()).equals(RichTextUtils.toPlainString(block.title))) {
            editText.setTextSilently(title);
            editText.refreshLayout();
        }
    }

    public boolean isTouchOnEmptyHint(int x, int y) {
        // While the title is empty, the editor's whole box, padding included, counts as the hint.
        if (editText.length() != 0) return false;
        return x >= editText.getLeft() && x <= editText.getLeft() + editText.getWidth() &&
                y >= editText.getTop() && y <= editText.getTop() + editText.getHeight();
    }

    public boolean isTouchOnLine(int x, int y) {
        Layout layout = editText.getLayout();
        if (layout == null || editText.length() == 0) return false;
        // Converts view coordinates into the editor layout's coordinates.
        int layoutX = x - (editText.getLeft() + editText.getPaddingLeft());
        int layoutY = y - (editText.getTop() + editText.getPaddingTop());
        if (layoutY < 0 || layoutY >= layout.getHeight()) return false;
        int line = layout.getLineForVertical(layoutY);
        if (line < 0 || line >= layout.getLineCount()) return false;
        // Allows 24dp of slack on each side of the line's text, clamped to the text area. Example:
        // at 2x density, a line spanning 0..100px accepts x from 0 to 148.
        int eps = dp(24);
        int availableWidth = Math.max(0, editText.getWidth() - editText.getPaddingLeft() - editText.getPaddingRight());
        float left = Math.max(0f, layout.getLineLeft(line) - eps);
        float right = Math.min(availableWidth, layout.getLineRight(line) + eps);
        return layoutX >= left && layoutX <= right;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A 1px divider runs along the bottom unless the bound details block is open.
        if (row == null || !(row.block instanceof TL_iv.pageBlockDetails) || !((TL_iv.pageBlockDetails) row.block).open) {
            int bottom = getMeasuredHeight();
            canvas.drawRect(0, bottom - 1, getMeasuredWidth(), bottom, dividerPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is forced to EXACTLY at the offered size so the cell always fills it. The height
        // spec passes through unchanged.
        super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY), heightMeasureSpec);
    }

    public void resetEditor() {
        editText.reset();
    }

    public void setLocked(boolean locked) {
        editText.setLocked(locked);
    }

    public static final class Factory extends UItem.ItemFactory {

        static {
            // Registration happens once, when the factory class is first initialized.
            UItem.ItemFactory.register(new BlockDetailsCell.Factory());
        }

        /**
         * The row goes into object and the delegate into object2. bindView casts them back in that
         * same order.
         */
        public static UItem create(PageBlockItem row, Delegate delegate) {
            UItem item = UItem.ofFactory(BlockDetailsCell.Factory.class);
            item.object = row;
            item.object2 = delegate;
            return item;
        }

        @Override
        public void bindView(View view, UItem item, boolean payload, UniversalAdapter adapter, UniversalRecyclerView state) {
            ((BlockDetailsCell) view).bind((PageBlockItem) item.object, (BlockDetailsCell.Delegate) item.object2);
        }

        @Override
        public BlockDetailsCell createView(android.content.Context context, GlassRecyclerView list, int type, int contentType, Theme.ResourcesProvider resourcesProvider) {
            return new BlockDetailsCell(context, resourcesProvider);
        }

        @Override
        public boolean isClickable() {
            // The list item itself takes no clicks; interaction goes through the arrow and the
            // editor.
            return false;
        }
    }
}
