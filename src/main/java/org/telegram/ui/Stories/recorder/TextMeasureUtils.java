/*
 * Draws a translucent bubble with a triangular arrow and a StaticLayout of its text; the static
 * helpers measure line widths and find balanced wrap widths for any text. Setters that change how
 * the text wraps drop the cached layout, and onDraw rebuilds it from the current width, padding
 * and close-button space. show() fades the view in and schedules hideRunnable after duration;
 * hide() fades it out and sets GONE at the end unless show() ran again meanwhile. The bubble
 * rectangle worked out in onDraw is also the touch area, so touches count only inside the last
 * drawn bubble.
 */
package org.telegram.ui.Stories.recorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;

/**
 * A hint bubble with an arrow (the joint) pointing at a spot on its top (DIRECTION_TOP) or bottom
 * (DIRECTION_BOTTOM) edge, shown and hidden with a fade; plus the text measuring the hint and other
 * labels use to wrap text into balanced lines.
 */
public class TextMeasureUtils extends View {

    public static final int DIRECTION_TOP = 1;
    /**
     * Any direction other than DIRECTION_TOP is drawn like this one, with the bubble above and the
     * arrow tip at the view's bottom edge.
     */
    public static final int DIRECTION_BOTTOM = 3;

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint closePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF bubble = new RectF();
    private int direction;
    private boolean multiline;
    /**
     * Left, top, right and bottom gaps between the bubble's edge and the text, in pixels.
     */
    private final float[] innerPadding = {AndroidUtilities.dp(11), AndroidUtilities.dp(6), AndroidUtilities.dp(11), AndroidUtilities.dp(7)};
    private boolean closeButton;
    private Layout.Alignment textAlign = Layout.Alignment.ALIGN_CENTER;
    private float rounding = AndroidUtilities.dp(8);
    /**
     * Milliseconds before the bubble hides itself after show().
     */
    private long duration = 3500;
    /**
     * Upper bound on the text's wrap width; the default leaves the view width as the only limit.
     */
    private int maxWidthPx = Integer.MAX_VALUE;
    private CharSequence text = "";
    private StaticLayout layout;
    /**
     * The arrow's x as a fraction of the content width; 0.5 aims it at the centre.
     */
    private float jointFraction = 0.5f;
    private float jointOffset;
    private boolean shown;
    /**
     * A single instance so removeCallbacks can cancel a pending auto-hide.
     */
    private final Runnable hideRunnable = this::hide;

    public TextMeasureUtils(Context context, int direction) {
        super(context);
        this.direction = direction;
        textPaint.setTextSize(AndroidUtilities.dp(14));
        textPaint.setColor(0xffffffff);
        backgroundPaint.setColor(0xcc000000);
        closePaint.setColor(0xffffffff);
        closePaint.setStyle(Paint.Style.STROKE);
        closePaint.setStrokeCap(Paint.Cap.ROUND);
        closePaint.setStrokeWidth(AndroidUtilities.dp(1.5f));
        // Starts transparent and gone so show() fades in from zero.
        setAlpha(0f);
        setVisibility(GONE);
    }

    public TextMeasureUtils setMultilineText(boolean multiline) {
        this.multiline = multiline;
        // The layout is built lazily in onDraw; clearing it makes the next draw rebuild it with
        // the new setting.
        layout = null;
        return this;
    }

    public TextMeasureUtils setInnerPadding(float leftDp, float topDp, float rightDp, float bottomDp) {
        innerPadding[0] = AndroidUtilities.dp(leftDp);
        innerPadding[1] = AndroidUtilities.dp(topDp);
        innerPadding[2] = AndroidUtilities.dp(rightDp);
        innerPadding[3] = AndroidUtilities.dp(bottomDp);
        layout = null;
        return this;
    }

    public TextMeasureUtils setCloseButton(boolean closeButton) {
        this.closeButton = closeButton;
        layout = null;
        return this;
    }

    public TextMeasureUtils setTextAlign(Layout.Alignment align) {
        this.textAlign = align;
        layout = null;
        return this;
    }

    public TextMeasureUtils setRounding(float roundingDp) {
        this.rounding = AndroidUtilities.dp(roundingDp);
        // The layout is kept, since rounding only changes the drawn shape and its arrow clamp.
        return this;
    }

    /**
     * How long the hint stays after show(); a negative duration keeps it until hide().
     */
    public TextMeasureUtils setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public void setMaxWidthPx(int maxWidthPx) {
        this.maxWidthPx = maxWidthPx;
        layout = null;
        invalidate();
    }

    public TextPaint getTextPaint() {
        return textPaint;
    }

    public void setText(CharSequence text) {
        // Null becomes an empty string, so measuring and layout never see null.
        this.text = text == null ? "" : text;
        layout = null;
        invalidate();
    }

    public void setDirection(int direction) {
        this.direction = direction;
        invalidate();
    }

    /**
     * Puts the arrow at fraction of the content width plus offset pixels, from the left padding.
     */
    public void setJoint(float fraction, float offset) {
        jointFraction = fraction;
        jointOffset = offset;
        invalidate();
    }

    public boolean shown() {
        return shown;
    }

    public void show() {
        shown = true;
        setVisibility(VISIBLE);
        // Stops a fade-out in progress; its end action would not hide the view anyway, since shown
        // is now true.
        animate().cancel();
        animate().alpha(1f).setDuration(200).start();
        // Restarting the timer gives a repeated show() the full duration from now.
        removeCallbacks(hideRunnable);
        if (duration >= 0) {
            postDelayed(hideRunnable, duration);
        }
    }

    public void hide() {
        shown = false;
        removeCallbacks(hideRunnable);
        animate().cancel();
        // The end action checks shown, so a show() after this starts keeps the view visible.
        animate().alpha(0f).setDuration(200).withEndAction(() -> {
            if (!shown) {
                setVisibility(GONE);
            }
        }).start();
    }

    /**
     * The width of the widest of the text's lines (split at line breaks), in pixels.
     */
    public static int getMaxLineWidth(CharSequence text, TextPaint paint) {
        float max = 0;
        int start = 0;
        // The loop runs to length inclusive so the last line, which has no trailing break, is
        // measured too, e.g. text ab, break, cde measures ab and cde; empty text measures one
        // empty range and gives 0.
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n') {
                max = Math.max(max, paint.measureText(text, start, i));
                start = i + 1;
            }
        }
        // Rounded up so the integer width is never narrower than the widest line.
        return (int) Math.ceil(max);
    }

    /**
     * The smallest width at which the text wraps into as few lines as it needs on this screen,
     * so that its lines come out about equally long.
     */
    public static int measureBalancedWidth(CharSequence text, TextPaint paint) {
        // The screen width minus 48 dp, but never below 100 dp.
        int available = Math.max(AndroidUtilities.dp(100), AndroidUtilities.displaySize.x - AndroidUtilities.dp(48));
        int lines = lineCount(text, paint, available);
        // Text that fits on one line gets its widest hard line plus one pixel, capped at the
        // available width.
        if (lines <= 1) {
            return Math.min(available, getMaxLineWidth(text, paint) + 1);
        }
        // Binary search for the smallest width that keeps the same line count; high starts at a
        // width known to give that count, low at the widest hard line divided by the count, e.g.
        // 900 px of text on 3 lines starts at 300.
        int low = getMaxLineWidth(text, paint) / lines, high = available;
        while (low < high) {
            int mid = (low + high) / 2;
            // A width that keeps the count becomes the new upper bound; otherwise the answer lies
            // above mid.
            if (lineCount(text, paint, mid) <= lines) {
                high = mid;
            } else {
                low = mid + 1;
            }
        }
        return high;
    }

    /**
     * The text with line breaks put where it wraps at its balanced width.
     */
    public static CharSequence formatText(CharSequence text, TextPaint paint) {
        int width = measureBalancedWidth(text, paint);
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width).build();
        // Text that fits on one line is returned unchanged, spans included.
        if (layout.getLineCount() <= 1) {
            return text;
        }
        SpannableStringBuilder result = new SpannableStringBuilder();
        for (int i = 0; i < layout.getLineCount(); i++) {
            // trimEnd strips each wrapped line's trailing spaces and its own line break.
            result.append(trimEnd(text.subSequence(layout.getLineStart(i), layout.getLineEnd(i))));
            // A break is added between lines unless the result already ends in one, so blank lines
            // from consecutive breaks collapse into a single break.
            if (i < layout.getLineCount() - 1 && (result.length() == 0 || result.charAt(result.length() - 1) != '\n')) {
                result.append('\n');
            }
        }
        return result;
    }

    private static CharSequence trimEnd(CharSequence s) {
        int end = s.length();
        // Character.isWhitespace also matches line breaks and tabs.
        while (end > 0 && Character.isWhitespace(s.charAt(end - 1))) {
            end--;
        }
        return s.subSequence(0, end);
    }

    private static int lineCount(CharSequence text, TextPaint paint, int width) {
        // The width is kept at least 1 pixel so a zero or negative width from a narrow screen
        // still builds a layout.
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(1, width)).build().getLineCount();
    }

    private float arrowHeight() {
        return AndroidUtilities.dp(6);
    }

    private void makeLayout() {
        // The close mark takes 18 dp to the right of the text.
        float closeSpace = closeButton ? AndroidUtilities.dp(18) : 0;
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // The wrap width is the smaller of maxWidthPx and the content width minus both side
        // paddings and the close space, but at least 1, e.g. 400 px of content with 22 px padding
        // each side gives 356 px.
        int textMax = (int) Math.max(1, Math.min(maxWidthPx, contentWidth - innerPadding[0] - innerPadding[2] - closeSpace));
        // Single-line text wraps at its natural width, capped at the limit, so the bubble hugs
        // short text; multiline text always wraps at the limit.
        int width = multiline ? textMax : Math.min(textMax, getMaxLineWidth(text, textPaint) + 1);
        StaticLayout.Builder builder = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, width).setAlignment(textAlign);
        if (!multiline) {
            // Single-line hints that are too long are cut to one line ending in an ellipsis.
            builder.setMaxLines(1).setEllipsize(TextUtils.TruncateAt.END);
        }
        layout = builder.build();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The wrap width depends on the view width, so a resize forces a rebuild.
        layout = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Without a width there is nothing to wrap to, so nothing is drawn and the touch area
        // stays as last drawn.
        if (getWidth() <= 0) {
            return;
        }
        if (layout == null) {
            makeLayout();
        }
        float textWidth = 0;
        for (int i = 0; i < layout.getLineCount(); i++) {
            textWidth = Math.max(textWidth, layout.getLineWidth(i));
        }
        float closeSpace = closeButton ? AndroidUtilities.dp(18) : 0;
        // The bubble's width follows the widest laid-out line, plus both side paddings and the
        // close space.
        float width = textWidth + innerPadding[0] + innerPadding[2] + closeSpace;
        float height = layout.getHeight() + innerPadding[1] + innerPadding[3];
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // The arrow's target in view coordinates, e.g. left padding 16, content width 300,
        // fraction 0.5 and offset 0 give 166.
        float jointX = getPaddingLeft() + jointFraction * contentWidth + jointOffset;
        // The bubble is centred on the target but clamped inside the padded area; if it is wider
        // than that area, the left padding wins.
        float left = Math.max(getPaddingLeft(), Math.min(getWidth() - getPaddingRight() - width, jointX - width / 2f));
        float arrow = arrowHeight();
        // With DIRECTION_TOP the bubble starts one arrow height down; otherwise it ends one arrow
        // height above the bottom.
        float top = direction == DIRECTION_TOP ? arrow : getHeight() - arrow - height;
        bubble.set(left, top, left + width, top + height);

        // The tip is clamped so the arrow's base stays on the straight part of the edge, clear of
        // the rounded corners.
        float tipX = Math.max(bubble.left + rounding + arrow, Math.min(bubble.right - rounding - arrow, jointX));
        path.rewind();
        // The rounded rectangle and the triangle are separate subpaths of one path, filled by a
        // single draw.
        path.addRoundRect(bubble, rounding, rounding, Path.Direction.CW);
        if (direction == DIRECTION_TOP) {
            path.moveTo(tipX - arrow, bubble.top);
            path.lineTo(tipX, 0);
            path.lineTo(tipX + arrow, bubble.top);
        } else {
            path.moveTo(tipX - arrow, bubble.bottom);
            path.lineTo(tipX, getHeight());
            path.lineTo(tipX + arrow, bubble.bottom);
        }
        path.close();
        canvas.drawPath(path, backgroundPaint);

        canvas.save();
        canvas.translate(bubble.left + innerPadding[0], bubble.top + innerPadding[1]);
        layout.draw(canvas);
        canvas.restore();

        if (closeButton) {
            // The cross is centred half the right padding plus half the close space in from the
            // bubble's right edge; each arm reaches 4 dp from that centre.
            float cx = bubble.right - innerPadding[2] / 2f - closeSpace / 2f, cy = bubble.centerY(), r = AndroidUtilities.dp(4);
            canvas.drawLine(cx - r, cy - r, cx + r, cy + r, closePaint);
            canvas.drawLine(cx + r, cy - r, cx - r, cy + r, closePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches while hidden or outside the bubble return false and go to the views below.
        if (!shown || !bubble.contains(event.getX(), event.getY())) {
            return false;
        }
        // A finger-up within the right padding plus 18 dp of the bubble's right edge hides it;
        // other touches inside the bubble are consumed without effect.
        if (event.getAction() == MotionEvent.ACTION_UP && closeButton && event.getX() > bubble.right - innerPadding[2] - AndroidUtilities.dp(18)) {
            hide();
        }
        return true;
    }
}
