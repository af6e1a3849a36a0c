/*
 * Builds a settings-style row: a 22dp square box that draws its own border, fill and tick, a
 * single-line label and an optional coloured value. The inner CheckBox keeps checked plus a
 * progress from 0 to 1; setChecked either jumps progress to its end or animates it over 180ms, and
 * onDraw derives the fill and tick alpha from it. The outer cell places the box on the left or
 * right from its type and the locale. It fixes its height at 48dp unless multiline lets the label
 * set it, and a divider adds one pixel drawn at the bottom.
 */
package org.telegram.ui.Cells;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * A row with a check box and a label (and an optional value at the end). Type 1 puts the box at
 * the start of the row, other types at the end.
 */
public class CheckBoxCell extends FrameLayout {

    /**
     * A square check box whose tick fades in and out.
     */
    public static class CheckBox extends View {
        private final Theme.ResourcesProvider resourcesProvider;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final Path tick = new Path();
        private boolean checked;
        /**
         * 0 for unchecked, 1 for checked; values in between only occur while animator runs, and
         * they drive the fill and tick alpha.
         */
        private float progress;
        private ValueAnimator animator;

        public CheckBox(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            this.resourcesProvider = resourcesProvider;
            tickPaint.setStyle(Paint.Style.STROKE);
            tickPaint.setStrokeWidth(AndroidUtilities.dp(2));
            tickPaint.setStrokeCap(Paint.Cap.ROUND);
            tickPaint.setStrokeJoin(Paint.Join.ROUND);
            tickPaint.setColor(0xffffffff);
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked, boolean animated) {
            // A running animation is cancelled first so its update listener cannot overwrite
            // progress after the new state is set.
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
            this.checked = checked;
            // A detached view gets no animation frames, so a detached box, like an unanimated
            // call, jumps straight to the final progress.
            if (!animated || !isAttachedToWindow()) {
                progress = checked ? 1f : 0f;
                invalidate();
                return;
            }
            // Starts from the current progress, so reversing mid-animation at 0.4 runs back from
            // 0.4 instead of restarting from the far end.
            animator = ValueAnimator.ofFloat(progress, checked ? 1f : 0f);
            animator.setDuration(180);
            animator.addUpdateListener(a -> {
                progress = (float) a.getAnimatedValue();
                invalidate();
            });
            animator.start();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float stroke = AndroidUtilities.dp(2);
            // The stroke is centred on the rect's edge, so insetting by a whole stroke width keeps
            // it inside the view; a 22px box with a 2px stroke gets the rect 2..20.
            rect.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
            int accent = Theme.getColor(Theme.key_accent, resourcesProvider);
            int off = Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            // The border turns accent as soon as any progress is left, so it stays accent through
            // the whole fade-out. setColor also resets alpha to the colour's own, undoing the fill
            // alpha set on the previous frame.
            paint.setColor(progress > 0 ? accent : off);
            float r = AndroidUtilities.dp(4);
            canvas.drawRoundRect(rect, r, r, paint);
            if (progress > 0) {
                paint.setStyle(Paint.Style.FILL);
                // The fill fades with progress: 0.5 gives alpha 127.
                paint.setAlpha((int) (255 * progress));
                canvas.drawRoundRect(rect, r, r, paint);
                float w = rect.width(), h = rect.height();
                tick.rewind();
                // The tick's points are fractions of the rect, so the tick scales with the box
                // size.
                tick.moveTo(rect.left + w * 0.25f, rect.top + h * 0.52f);
                tick.lineTo(rect.left + w * 0.43f, rect.top + h * 0.7f);
                tick.lineTo(rect.left + w * 0.76f, rect.top + h * 0.33f);
                tickPaint.setAlpha((int) (255 * progress));
                canvas.drawPath(tick, tickPaint);
            }
        }
    }

    private final CheckBox checkBox;
    private final TextView textView;
    private final TextView valueView;
    private final Paint dividerPaint = new Paint();
    private final Theme.ResourcesProvider resourcesProvider;
    private boolean divider;
    private boolean multiline;

    public CheckBoxCell(Context context, int type, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        // FrameLayout skips onDraw unless this is cleared, and the divider is drawn there.
        setWillNotDraw(false);
        boolean atStart = type == 1;
        // Type 1 means the start of the reading direction, which under RTL is the right side;
        // comparing the two flags gives the physical side. So type 1 under RTL, or any other type
        // under LTR, ends up on the right.
        boolean boxLeft = atStart != LocaleController.isRTL;

        checkBox = new CheckBox(context, resourcesProvider);
        addView(checkBox, LayoutHelper.createFrame(22, 22, (boxLeft ? Gravity.LEFT : Gravity.RIGHT) | Gravity.TOP, 21, 13, 21, 0));

        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        textView.setGravity((LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        // The label leaves 64dp on the box's side to clear the 22dp box and its 21dp margin.
        addView(textView, LayoutHelper.createFrame(-1, -2, Gravity.TOP, boxLeft ? 64 : 21, 12, boxLeft ? 21 : 64, 12));

        valueView = new TextView(context);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        valueView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText, resourcesProvider));
        // The value goes on the side opposite the box.
        addView(valueView, LayoutHelper.createFrame(-2, -2, (boxLeft ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP, 21, 12, 21, 0));
    }

    public void setTextAndCheck(CharSequence text, String value, boolean checked, boolean divider) {
        textView.setText(text);
        valueView.setText(value);
        valueView.setVisibility(TextUtils.isEmpty(value) ? GONE : VISIBLE);
        // Binding never animates, so a recycled row does not play a transition from the previous
        // item's state.
        checkBox.setChecked(checked, false);
        this.divider = divider;
        // The divider changes the measured height by one pixel, hence a new layout.
        requestLayout();
        invalidate();
    }

    /**
     * Lets the label wrap over several lines; the row grows with it.
     */
    public void setMultiline(boolean multiline) {
        this.multiline = multiline;
        textView.setSingleLine(!multiline);
        textView.setEllipsize(multiline ? null : TextUtils.TruncateAt.END);
        requestLayout();
    }

    public View getCheckBoxView() {
        return checkBox;
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public void setChecked(boolean checked, boolean animated) {
        checkBox.setChecked(checked, animated);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabled rows fade the label and the box to half opacity.
        textView.setAlpha(enabled ? 1f : 0.5f);
        checkBox.setAlpha(enabled ? 1f : 0.5f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (multiline) {
            // An unspecified height lets FrameLayout size the row to the wrapped label plus its
            // 12dp margins.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        } else {
            // Fixed at 48dp, plus one pixel for the divider so that it does not cover content.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(48) + (divider ? 1 : 0), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (divider) {
            dividerPaint.setColor(Theme.multAlpha(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider), 0.1f));
            // The divider is the row's last pixel row, inset 20dp on both sides.
            canvas.drawRect(AndroidUtilities.dp(20), getHeight() - 1, getWidth() - AndroidUtilities.dp(20), getHeight(), dividerPaint);
        }
    }
}
