/*
 * Wraps a CaptionEditText that edits the caption of the page block returned by the
 * CaptionDelegate. Text edits and commits parse the field into RichText and store it on that
 * block. refreshText goes the other way and replaces the field only when its plain text differs
 * from the block's. Most listener events are forwarded to the delegate, while tap, long-tap and
 * fling handling goes to PageEventHandlers. The owner must call measureEditor before layoutEditor;
 * drawText, collectTextItems and isPointOverText then use the field's laid-out position to draw
 * the selection and hit-test in the parent's coordinates.
 */
package org.telegram.ui.instantview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FontSizes;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.tgnet.tl.TL_iv;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeColorHelper;
import org.telegram.ui.Cells.ListCell;

class PageCaptionEditor {
    /**
     * The one field this class wraps. Its Layout and position are read for drawing, text
     * collection and hit testing.
     */
    final CaptionEditText editText;
    private final CaptionDelegate delegate;
    private final Theme.ResourcesProvider resources;
    /**
     * Set true only around the setSelection call in reselect, so any onSelectionMoved fired by
     * that call returns at once instead of posting another reselect.
     */
    private boolean suppressSelection;

    PageCaptionEditor(Context context, Theme.ResourcesProvider resourcesProvider, CaptionDelegate delegate) {
        this.resources = resourcesProvider;
        this.delegate = delegate;

        editText = new CaptionEditText(context, resourcesProvider);
        editText.setPadding(AndroidUtilities.dp(2), AndroidUtilities.dp(4), AndroidUtilities.dp(2), AndroidUtilities.dp(2));
        // The input type allows line wrapping, while setAllowNewlines(false) applies to new line
        // breaks.
        editText.setAllowNewlines(false);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editText.setGravity(Gravity.TOP | Gravity.START);
        // Two steps smaller than the body font, but never below 8. For example, fontSize 16 gives
        // 14, and fontSize 9 gives 8.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.max(8, FontSizes.fontSize - 2));
        editText.setHint(LocaleController.getString(R.string.CaptionHint));
        editText.setListener(new CaptionEditText.Listener() {
            @Override
            public void onFocusChanged(CaptionEditText view, boolean hasFocus) {
                PageCaptionEditor.this.delegate.onFocusChanged(view, hasFocus);
            }

            @Override
            public void onTextChanged(CaptionEditText view, CharSequence text) {
                PageCaptionEditor.this.delegate.onTextChanged(text);
            }

            @Override
            public void onSelectionChanged(CaptionEditText view, int selStart, int selEnd) {
                PageCaptionEditor.this.delegate.onSelectionChanged(selStart, selEnd);
            }

            @Override
            public boolean shouldInterceptAction(CaptionEditText view) {
                return delegate.shouldInterceptAction();
            }

            @Override
            public void onTextEdited(CaptionEditText captionEditText, Editable editable) {
                // The block is saved before the delegate is notified, so onTextEdited already sees
                // the new caption RichText.
                saveText();
                PageCaptionEditor.this.delegate.onTextEdited();
            }

            @Override
            public boolean onFlingStart(CaptionEditText view, boolean fast) {
                // The listener itself is passed to PageEventHandlers, along with the view.
                return PageEventHandlers.onFlingStart(this, view, fast);
            }

            @Override
            public boolean shouldInterceptTap(CaptionEditText view) {
                return PageEventHandlers.shouldInterceptTap(this, view);
            }

            @Override
            public boolean onLongTapStart(CaptionEditText view) {
                return PageEventHandlers.onLongTapStart(this, view);
            }

            @Override
            public void onTapStart(CaptionEditText view) {
                PageEventHandlers.onTapStart(this, view);
            }

            @Override
            public void onEditingFinished(CaptionEditText view) {
                PageCaptionEditor.this.delegate.onEditingFinished();
            }

            @Override
            public void onSelectionMoved(CaptionEditText view, int selStart, int selEnd) {
                // Ignores collapsed selections, and selection moves caused by reselect's own
                // setSelection.
                if (suppressSelection || selStart == selEnd) {
                    return;
                }
                ListCell.LayoutInfo renderer = delegate.getSelectedRenderer();
                // By Java precedence, this returns when there is no renderer, or when the renderer
                // has a focus owner that is already this caption's selection info.
                if (renderer == null || renderer.hasFocusOwner() && renderer.getOwner() == delegate.getSelectionInfo()) {
                    return;
                }
                // Posted so the range is handed over after the current selection change has
                // finished.
                view.post(() -> reselect(view, selEnd, renderer, delegate, selStart));
            }

            // Rechecks when the posted action runs, because the text or selection may have changed
            // since it was posted. The end must still fit inside the text, and the field must
            // still hold a range. If the renderer accepts row 0 from selStart to selEnd, the
            // field's own selection collapses to selEnd, leaving the highlight with the renderer.
            private void reselect(CaptionEditText editText, int selEnd, ListCell.LayoutInfo renderer, CaptionDelegate captionDelegate, int selStart) {
                if (editText.length() >= selEnd && editText.getSelectionStart() != editText.getSelectionEnd()
                        && renderer.selectRange(captionDelegate.getSelectionInfo(), 0, selStart, selEnd)) {
                    suppressSelection = true;
                    editText.setSelection(selEnd);
                    suppressSelection = false;
                }
            }
        });
        // Saves the text before onEditCommitted, so the delegate reads the parsed caption.
        editText.setDelegate(() -> commitTextAndNotify(delegate));
        applyTheme();
    }

    private void commitTextAndNotify(CaptionDelegate captionDelegate) {
        saveText();
        captionDelegate.onEditCommitted();
    }

    /**
     * The cursor and hint colours both come from the gray-text key, scaled by 0.5 and 0.35.
     */
    void applyTheme() {
        editText.updateColors();
        int colorKey = Theme.key_windowBackgroundWhiteGrayText;
        Theme.getColor(colorKey, resources);
        ThemeColorHelper.setCursorColorWith(editText, ThemeColorHelper.scaleSpec(colorKey, 0.5f), resources);
        ThemeColorHelper.setHintTextColorSpecWith(editText, ThemeColorHelper.scaleSpec(colorKey, 0.35f), resources);
    }

    /**
     * Compares plain strings only. The field is replaced only when the characters differ, so a
     * caption that differs only in styling leaves the field and cursor untouched.
     */
    void refreshText() {
        PageBlockItem owner = delegate.getCaptionHolder();
        if (owner == null || owner.block == null) {
            return;
        }
        // Ensures caption.text is not null before it is converted.
        ensureCaption(owner.block);
        TL_iv.RichText richText = owner.block.caption.text;
        String rawProposed = RichTextUtils.toPlainString(richText);
        String rawCurrent = String.valueOf(editText.getText());
        if (!rawCurrent.equals(rawProposed)) {
            editText.setTextSilently(RichTextUtils.toCharSequence(richText));
            editText.refreshLayout();
        }
    }

    /**
     * Shifts the canvas to the text origin inside the field, so the renderer draws row 0 in Layout
     * coordinates.
     */
    void drawText(Canvas canvas) {
        ListCell.LayoutInfo renderer = delegate.getSelectedRenderer();
        if (renderer == null || editText.getLayout() == null) {
            return;
        }
        canvas.save();
        canvas.translate(editText.getLeft() + editText.getPaddingLeft(), editText.getTop() + editText.getPaddingTop());
        renderer.draw(canvas, delegate.getSelectionInfo(), 0);
        canvas.restore();
    }

    /**
     * Adds exactly one TextLine for row 0. The Layout, x and y are captured at call time, so this
     * must be called again after relayout. getText reads the block's caption live and returns ""
     * when any part is null.
     */
    void collectTextItems(ArrayList out) {
        Layout layout = editText.getLayout();
        if (layout == null) {
            return;
        }
        final int x = editText.getLeft() + editText.getPaddingLeft();
        final int y = editText.getTop() + editText.getPaddingTop();
        out.add(new ListCell.TextLine() {
            @Override
            public Layout getLayout() {
                return layout;
            }

            @Override
            public int getRow() {
                return 0;
            }

            @Override
            public Rect getBounds() {
                return ListCell.TextLine.super.getBounds();
            }

            @Override
            public CharSequence getPrefix() {
                return ListCell.TextLine.super.getPrefix();
            }

            @Override
            public CharSequence getText() {
                PageBlockItem owner = delegate.getCaptionHolder();
                if (owner != null && owner.block != null && owner.block.caption != null && owner.block.caption.text != null) {
                    return RichTextUtils.toCharSequence(owner.block.caption.text);
                }
                return "";
            }

            @Override
            public int getX() {
                return x;
            }

            @Override
            public int getY() {
                return y;
            }
        });
    }

    /**
     * Converts the touch into Layout coordinates. For example, with a left of 32, paddingLeft 2
     * and touchX 40, localX is 6. Points above or below the text return false. The horizontal test
     * uses the line's left and right extent, so a tap past the end of a short line misses.
     */
    boolean isPointOverText(int touchX, int touchY) {
        Layout layout = editText.getLayout();
        if (layout == null) {
            return false;
        }
        int localX = touchX - (editText.getLeft() + editText.getPaddingLeft());
        int localY = touchY - (editText.getTop() + editText.getPaddingTop());
        if (localY < 0 || localY >= layout.getHeight()) {
            return false;
        }
        int line = layout.getLineForVertical(localY);
        return line >= 0 && line < layout.getLineCount()
                && localX >= layout.getLineLeft(line)
                && localX <= layout.getLineRight(line);
    }

    /**
     * Insets 16dp beyond each side's padding and clamps right to at least left, so the width is
     * never negative. The height comes from the last measureEditor call.
     */
    void layoutEditor(int leftPadding, int rightPadding, int width, int top) {
        int left = leftPadding + AndroidUtilities.dp(16);
        int right = width - rightPadding - AndroidUtilities.dp(16);
        editText.layout(left, top, Math.max(left, right), top + editText.getMeasuredHeight());
    }

    /**
     * Uses an exact width and an unbounded height. For example, with width 1080, no padding and a
     * 3x density (16dp is 48px), the width is 984. A negative result becomes 0.
     */
    int measureEditor(int leftPadding, int rightPadding, int width) {
        int measuredWidth = Math.max(0, width - leftPadding - rightPadding - AndroidUtilities.dp(16) * 2);
        editText.measure(View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return editText.getMeasuredHeight();
    }

    /**
     * Replaces only caption.text with RichText parsed from the current field. The credit is kept,
     * or set to textEmpty by ensureCaption if it was null.
     */
    void saveText() {
        PageBlockItem owner = delegate.getCaptionHolder();
        if (owner == null || owner.block == null) {
            return;
        }
        ensureCaption(owner.block);
        owner.block.caption.text = RichTextUtils.parseRichText(editText.getText());
    }

    /**
     * Fills any null part with a PageCaption or textEmpty and keeps existing values. A null block
     * is a no-op.
     */
    static void ensureCaption(TL_iv.PageBlock block) {
        if (block == null) {
            return;
        }
        if (block.caption == null) {
            block.caption = new TL_iv.PageCaption();
        }
        if (block.caption.text == null) {
            block.caption.text = new TL_iv.textEmpty();
        }
        if (block.caption.credit == null) {
            block.caption.credit = new TL_iv.textEmpty();
        }
    }

    /**
     * getCaptionHolder and getSelectedRenderer may return null; every use in this class checks for
     * that first.
     */
    interface CaptionDelegate {
        void onFocusChanged(CaptionEditText view, boolean hasFocus);

        void onTextChanged(CharSequence text);

        void onSelectionChanged(int selStart, int selEnd);

        boolean shouldInterceptAction();

        void onTextEdited();

        void onEditCommitted();

        void onEditingFinished();

        PageBlockItem getCaptionHolder();

        ListCell.LayoutInfo getSelectedRenderer();

        ListCell.CaptionOwner getSelectionInfo();
    }
}
