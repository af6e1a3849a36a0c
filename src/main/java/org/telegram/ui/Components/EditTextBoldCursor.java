/*
 * Extends EditText to draw its own cursor, an underline whose colour and thickness follow focus,
 * tinted selection handles, and an optional hint that moves into a small header. The cursor is an
 * inner Drawable handed to setTextCursorDrawable. The platform positions and blinks it, and it
 * sizes a GradientDrawable to the configured height and paints it through the overridable
 * drawCursor. onDraw clips the text to the padding when asked, swaps the platform hint out while
 * the header shows, then paints the header and underline over the text. Colour setters store the
 * value and invalidate, so the next draw uses it.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.EditText;

import org.telegram.messenger.AndroidUtilities;

/**
 * A text field with a thick coloured cursor, an underline (its colour follows focus), coloured
 * selection handles and a hint that can move up into a small header once there is text.
 */
public class EditTextBoldCursor extends EditText {

    private int cursorColor = 0xff000000;
    /**
     * Cursor height in px. 0 leaves the height to the bounds the platform gives the cursor.
     */
    private int cursorSize;
    private float cursorWidth = 2f;
    private int handlesColor;
    private int lineColor;
    private int activeLineColor;
    private int errorLineColor;
    private int hintColor;
    private int headerHintColor;
    /**
     * Kept apart from the view's own hint because onDraw clears that hint while the header shows,
     * and restores it from here.
     */
    private CharSequence hintText;
    private boolean transformHintToHeader;
    private boolean transformHintToHeaderOnFocus = true;
    private boolean clipToPadding;
    private final Paint linePaint = new Paint();
    private final TextPaint headerPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private final Rect clipRect = new Rect();

    public EditTextBoldCursor(Context context) {
        super(context);
        updateCursorDrawable();
    }

    private final GradientDrawable cursorShape = new GradientDrawable();
    /** The platform places and blinks this one; it draws through drawCursor. */
    private final Drawable cursorDrawable = new Drawable() {
        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (cursorSize > 0) {
                // Centres a fixed-height cursor in the line's bounds. Example: bounds 10..60
                // (centre 35) with cursorSize 30 gives top 20 and a shape spanning 20..50.
                int top = bounds.centerY() - cursorSize / 2;
                cursorShape.setBounds(bounds.left, top, bounds.right, top + cursorSize);
            } else {
                cursorShape.setBounds(bounds);
            }
            drawCursor(canvas, cursorShape);
        }

        @Override
        public int getIntrinsicWidth() {
            // At least 1 px, so a small dp width that rounds to 0 still shows.
            return Math.max(1, AndroidUtilities.dp(cursorWidth));
        }

        @Override
        public int getIntrinsicHeight() {
            // Without a set size the height is 1.2 times the text size. Example: text size 40 px
            // gives 48.
            return cursorSize > 0 ? cursorSize : (int) (getTextSize() * 1.2f);
        }

        // Left empty: the cursor's colour comes only from cursorColor, so alpha or filters applied
        // from outside have no effect.
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    };

    private void updateCursorDrawable() {
        // Called from every cursor setter, so the colour, size and width changes are handed back
        // to the view along with the drawable.
        cursorShape.setColor(cursorColor);
        setTextCursorDrawable(cursorDrawable);
    }

    /** Draws the cursor: the drawable's bounds are the cursor's rect, it is filled with the cursor colour. */
    protected void drawCursor(Canvas canvas, GradientDrawable drawable) {
        // Subclasses can override this to draw another shape in the same rect. The default fills
        // the rect with cursorColor.
        drawable.draw(canvas);
    }

    public void setCursorColor(int color) {
        cursorColor = color;
        updateCursorDrawable();
    }

    public int getCursorColor() {
        return cursorColor;
    }

    /** Cursor height in px (0: the text size). */
    public void setCursorSize(int size) {
        cursorSize = size;
        updateCursorDrawable();
    }

    /** Cursor width in dp. */
    public void setCursorWidth(float width) {
        cursorWidth = width;
        updateCursorDrawable();
    }

    public void setAllowDrawCursor(boolean allow) {
        // Uses the platform's cursor visibility; the custom drawable stays installed.
        setCursorVisible(allow);
    }

    public void setHandlesColor(int color) {
        handlesColor = color;
        // SRC_IN keeps each handle's shape and replaces its colour.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        Drawable[] handles = {getTextSelectHandle(), getTextSelectHandleLeft(), getTextSelectHandleRight()};
        Drawable[] tinted = new Drawable[3];
        for (int i = 0; i < 3; i++) {
            if (handles[i] != null) {
                // mutate() gives this view its own drawable state, so the filter does not spread
                // to handles shared through the same constant state. Missing handles are skipped
                // and left unset.
                tinted[i] = handles[i].mutate();
                tinted[i].setColorFilter(filter);
            }
        }
        if (tinted[0] != null) {
            setTextSelectHandle(tinted[0]);
        }
        if (tinted[1] != null) {
            setTextSelectHandleLeft(tinted[1]);
        }
        if (tinted[2] != null) {
            setTextSelectHandleRight(tinted[2]);
        }
    }

    public int getHandlesColor() {
        return handlesColor;
    }

    /**
     * A colour of 0 turns the underline off while the field is in that state (see onDraw).
     */
    public void setColors(int lineColor, int activeLineColor, int errorLineColor) {
        this.lineColor = lineColor;
        this.activeLineColor = activeLineColor;
        this.errorLineColor = errorLineColor;
        invalidate();
    }

    public void setLineColor(int color) {
        lineColor = color;
        invalidate();
    }

    public int getLineColor() {
        return lineColor;
    }

    public void setActiveLineColor(int color) {
        activeLineColor = color;
        invalidate();
    }

    public int getActiveLineColor() {
        return activeLineColor;
    }

    public void setErrorLineColor(int color) {
        errorLineColor = color;
        invalidate();
    }

    public int getErrorLineColor() {
        return errorLineColor;
    }

    public void setHintText(CharSequence text) {
        hintText = text;
        // The platform hint is still set, so it shows inline whenever the header is not shown.
        setHint(text);
    }

    public void setHintColor(int color) {
        hintColor = color;
        setHintTextColor(color);
    }

    public int getHintColor() {
        return hintColor;
    }

    public void setHeaderHintColor(int color) {
        headerHintColor = color;
        invalidate();
    }

    public int getHeaderHintColor() {
        return headerHintColor;
    }

    /** With text (or focus, see below) the hint shows as a small header above it. */
    public void setTransformHintToHeader(boolean transform) {
        transformHintToHeader = transform;
        // The header's baseline is 12 dp from the top, so the top padding is raised to at least 18
        // dp to keep the text below it. The setPadding override keeps that minimum later.
        if (transform && getPaddingTop() < AndroidUtilities.dp(18)) {
            setPadding(getPaddingLeft(), AndroidUtilities.dp(18), getPaddingRight(), getPaddingBottom());
        }
        invalidate();
    }

    public void setTransformHintToHeaderOnFocus(boolean onFocus) {
        transformHintToHeaderOnFocus = onFocus;
        invalidate();
    }

    public void setClipToPadding(boolean clip) {
        clipToPadding = clip;
        invalidate();
    }

    private boolean isHeaderShown() {
        // Example: an empty, focused field with the on-focus option off shows its hint inline.
        // Once a character is typed, the hint moves to the header.
        return transformHintToHeader && !TextUtils.isEmpty(hintText) && (length() > 0 || (transformHintToHeaderOnFocus && isFocused()));
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        if (transformHintToHeader) {
            // Example: setPadding(0, 4, 0, 0) on a header field still gives a top padding of 18
            // dp.
            top = Math.max(top, AndroidUtilities.dp(18));
        }
        super.setPadding(left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean header = isHeaderShown();
        if (transformHintToHeader) {
            // Removes the platform hint while the header shows, so the same text is not drawn
            // twice.
            setHint(header ? null : hintText);
        }
        canvas.save();
        if (clipToPadding) {
            // Scroll offsets are added because the canvas is in scrolled content coordinates. The
            // rect is the visible area inside the padding.
            clipRect.set(getScrollX() + getPaddingLeft(), getScrollY() + getPaddingTop(), getScrollX() + getWidth() - getPaddingRight(), getScrollY() + getHeight() - getPaddingBottom());
            canvas.clipRect(clipRect);
        }
        super.onDraw(canvas);
        // Restored before the header and underline, so those draw in the padding that the clip
        // would cut off.
        canvas.restore();
        if (header) {
            headerPaint.setTextSize(getTextSize() * 0.7f);
            // A header colour of 0 falls back to the hint colour.
            headerPaint.setColor(headerHintColor != 0 ? headerHintColor : hintColor);
            // Drawn at 70% of the text size, aligned with the text's left padding, inside the
            // reserved top padding.
            canvas.drawText(hintText, 0, hintText.length(), getScrollX() + getPaddingLeft(), getScrollY() + AndroidUtilities.dp(12), headerPaint);
        }
        // Focused fields use the active colour; others use the plain line colour. If the current
        // colour is 0, nothing is drawn.
        int color = isFocused() ? activeLineColor : lineColor;
        if (color != 0) {
            linePaint.setColor(color);
            // The underline is 2 dp while focused and 1 dp otherwise. Example: with a height of
            // 100 px and focus, the rect spans 100 - 2 dp to 100 along the bottom of the visible
            // area.
            float height = isFocused() ? AndroidUtilities.dpf(2) : AndroidUtilities.dpf(1);
            canvas.drawRect(getScrollX(), getScrollY() + getHeight() - height, getScrollX() + getWidth(), getScrollY() + getHeight(), linePaint);
        }
    }
}
