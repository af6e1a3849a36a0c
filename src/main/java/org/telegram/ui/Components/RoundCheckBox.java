package org.telegram.ui.Components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

/** A round check box: a filled circle with a check mark when checked, a ring (or arc) when not. */
public class RoundCheckBox extends View {

    private int backgroundKey = Theme.key_accent;
    private int uncheckedKey = Theme.key_windowBackgroundWhiteGrayText;
    private int checkKey = Theme.key_windowBackgroundWhite;
    private final Theme.ResourcesProvider resourcesProvider;
    private boolean drawUnchecked;
    private int backgroundArcAngle = 360;
    private boolean checked;
    private float progress;
    private ValueAnimator animator;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path checkPath = new Path();

    public RoundCheckBox(Context context) {
        this(context, null);
    }

    public RoundCheckBox(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
    }

    /** Theme keys: the checked fill, the unchecked ring and the check mark. */
    public void setColor(int backgroundKey, int uncheckedKey, int checkKey) {
        this.backgroundKey = backgroundKey;
        this.uncheckedKey = uncheckedKey;
        this.checkKey = checkKey;
        invalidate();
    }

    /** Also draw the empty ring when unchecked. */
    public void setDrawUnchecked(boolean drawUnchecked) {
        this.drawUnchecked = drawUnchecked;
        invalidate();
    }

    /** The unchecked ring is drawn as an arc leaving a gap of this many degrees at the top-right. */
    public void setDrawBackgroundAsArc(int gapDegrees) {
        backgroundArcAngle = 360 - gapDegrees;
        invalidate();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked, boolean animated) {
        if (this.checked == checked && animator == null) {
            return;
        }
        this.checked = checked;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (!animated || !isAttachedToWindow()) {
            progress = checked ? 1f : 0f;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(progress, checked ? 1f : 0f);
        animator.setDuration(200);
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float r = Math.min(getWidth(), getHeight()) / 2f - AndroidUtilities.dp(1);
        if (drawUnchecked && progress < 1f) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(AndroidUtilities.dpf(1.5f));
            paint.setColor(Theme.getColor(uncheckedKey, resourcesProvider));
            AndroidUtilities.rectTmp.set(cx - r, cy - r, cx + r, cy + r);
            canvas.drawArc(AndroidUtilities.rectTmp, -90 + (360 - backgroundArcAngle) / 2f, backgroundArcAngle, false, paint);
        }
        if (progress > 0f) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Theme.getColor(backgroundKey, resourcesProvider));
            canvas.drawCircle(cx, cy, r * progress, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(AndroidUtilities.dpf(2f));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(Theme.getColor(checkKey, resourcesProvider));
            checkPath.rewind();
            checkPath.moveTo(cx - r * 0.45f, cy);
            checkPath.lineTo(cx - r * 0.1f, cy + r * 0.35f);
            checkPath.lineTo(cx + r * 0.45f, cy - r * 0.3f);
            paint.setAlpha((int) (255 * progress));
            canvas.drawPath(checkPath, paint);
        }
    }
}
