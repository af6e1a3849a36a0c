/*
 * Draws a rounded filled background behind a single-line, centred TextView and, while loading, a
 * spinning arc that fades in as the label fades out. The style methods set the background paint
 * and one text colour shared by the label and the spinner. setText can cross-fade the label, and
 * setLoading completes any cross-fade it interrupts before fading the label out or in. onDraw
 * advances the spinner's fade from frame timing and keeps invalidating while the spinner is
 * visible. In wrap-content mode the width comes from the label's natural width plus padding.
 */
package org.telegram.ui.Stories.recorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * A filled button with a centred label that can show a spinner instead of the label while an
 * action runs. Disabled buttons are drawn half transparent.
 */
public class ActionButton extends FrameLayout {

    private final Theme.ResourcesProvider resourcesProvider;
    private final TextView textView;
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint spinnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float radius = AndroidUtilities.dp(8);
    private boolean useWrapContent;
    private boolean loading;
    private float loadingProgress;
    private long lastFrameTime;
    private CharSequence pendingText;

    public ActionButton(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        // FrameLayout skips onDraw by default; without this the background and spinner would never
        // be drawn.
        setWillNotDraw(false);
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setTypeface(AndroidUtilities.bold());
        textView.setGravity(Gravity.CENTER);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        // -2 is wrap content on both axes, so the label keeps its own size and is centred in the
        // button.
        addView(textView, LayoutHelper.createFrame(-2, -2, Gravity.CENTER));
        spinnerPaint.setStyle(Paint.Style.STROKE);
        spinnerPaint.setStrokeCap(Paint.Cap.ROUND);
        spinnerPaint.setStrokeWidth(AndroidUtilities.dp(2));
        // Gives a new button the default colours before any style call.
        withPrimaryStyle();
    }

    /**
     * The main action look: the theme's button colour with a white label.
     */
    public ActionButton withPrimaryStyle() {
        backgroundPaint.setColor(Theme.getColor(Theme.key_buttonBackground, resourcesProvider));
        setTextColor(0xffffffff);
        return this;
    }

    /**
     * A secondary action: a light tint of the accent colour with an accent label.
     */
    public ActionButton secondary() {
        int accent = Theme.getColor(Theme.key_accent, resourcesProvider);
        backgroundPaint.setColor(Theme.multAlpha(accent, 0.12f));
        setTextColor(accent);
        return this;
    }

    /**
     * Fully rounded ends.
     */
    public ActionButton rounded() {
        radius = AndroidUtilities.dp(24);
        invalidate();
        return this;
    }

    public void setRoundRadius(int radiusDp) {
        radius = AndroidUtilities.dp(radiusDp);
        invalidate();
    }

    public void setColor(int color) {
        backgroundPaint.setColor(color);
        invalidate();
    }

    private void setTextColor(int color) {
        textView.setTextColor(color);
        // The spinner takes the label's colour, so each style change recolours both.
        spinnerPaint.setColor(color);
        invalidate();
    }

    /**
     * When set, the button is as wide as its label plus padding instead of filling its width.
     */
    public void setUseWrapContent(boolean useWrapContent) {
        this.useWrapContent = useWrapContent;
        requestLayout();
    }

    public void setText(CharSequence text) {
        setText(text, false);
    }

    public void setText(CharSequence text, boolean animated) {
        // Equal text is ignored, so a repeated call does not restart the fade.
        if (TextUtils.equals(text, textView.getText())) {
            return;
        }
        // Cancelling drops the running fade's end action, so pendingText is cleared here and the
        // newer text wins.
        textView.animate().cancel();
        pendingText = null;
        // Detached views would not run the animation, so the text changes at once; the label stays
        // hidden under the spinner while loading.
        if (!animated || !isAttachedToWindow()) {
            textView.setText(text);
            textView.setAlpha(loading ? 0f : 1f);
            return;
        }
        // Kept so setLoading can apply this text at once if it interrupts the fade.
        pendingText = text;
        // Fades out over 120 ms, swaps the text, then fades back in over 120 ms, or stays hidden
        // if loading started in the meantime.
        textView.animate().alpha(0f).setDuration(120).withEndAction(() -> {
            pendingText = null;
            textView.setText(text);
            textView.animate().alpha(loading ? 0f : 1f).setDuration(120).start();
        }).start();
    }

    public void setLoading(boolean loading) {
        if (this.loading == loading) {
            return;
        }
        this.loading = loading;
        textView.animate().cancel();
        // The cancel above dropped the fade's end action, so the text it was about to set is
        // applied here instead.
        if (pendingText != null) {
            textView.setText(pendingText);
            pendingText = null;
        }
        textView.animate().alpha(loading ? 0f : 1f).setDuration(160).start();
        // Zero marks the first frame, on which onDraw advances by no time rather than by a stale
        // gap.
        lastFrameTime = 0;
        invalidate();
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Alpha applies to the whole view, so background, label and spinner dim together.
        setAlpha(enabled ? 1f : 0.5f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (useWrapContent) {
            // The label is measured without limits, so its full width sets the button width, e.g.
            // a 120 px label with 24 px padding on each side gives an exactly 168 px wide button;
            // the height still follows the parent's spec.
            textView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int width = textView.getMeasuredWidth() + getPaddingLeft() + getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        rect.set(0, 0, getWidth(), getHeight());
        // The radius is capped at half the height, e.g. rounded() asks for 24 dp, but a 40 dp tall
        // button uses 20 dp, giving semicircular ends.
        float r = Math.min(radius, getHeight() / 2f);
        canvas.drawRoundRect(rect, r, r, backgroundPaint);
        long now = System.currentTimeMillis();
        // Seconds since the previous frame, capped at 50 ms so a pause between frames does not
        // jump the fade.
        float dt = lastFrameTime == 0 ? 0 : Math.min(50, now - lastFrameTime) / 1000f;
        lastFrameTime = now;
        // Progress moves 6 per second toward 1 while loading and toward 0 otherwise, clamped to
        // 0..1, e.g. a 16 ms frame adds 0.096, so a full fade takes about 167 ms.
        loadingProgress = Math.max(0, Math.min(1, loadingProgress + (loading ? dt : -dt) * 6f));
        // On the first frame after setLoading dt is 0, so progress would stay 0 and nothing would
        // invalidate; the small start value makes the spinner branch run and keeps frames coming.
        if (loading && loadingProgress == 0 && dt == 0) {
            loadingProgress = 0.01f;
        }
        if (loadingProgress > 0) {
            float size = AndroidUtilities.dp(9);
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            rect.set(cx - size, cy - size, cx + size, cy + size);
            int alpha = spinnerPaint.getAlpha();
            spinnerPaint.setAlpha((int) (255 * loadingProgress));
            // The start angle turns once per second from wall-clock time; the arc spans 270
            // degrees.
            canvas.drawArc(rect, (now % 1000) / 1000f * 360f, 270, false, spinnerPaint);
            // Puts back the paint's own alpha so later frames and colour changes start from it,
            // not from the faded value.
            spinnerPaint.setAlpha(alpha);
            // Keeps redrawing while the spinner is visible or still fading out.
            invalidate();
        }
    }
}
