/*
 * Draws a circle sized 52dp unless the parent's measure spec says otherwise, opaque white when
 * enabled and quarter-alpha white when disabled; setEnabled calls invalidate so the color follows
 * the state.
 */
package org.telegram.ui.Components.voip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;

/** A round call-screen button (mute, video, speaker...): filled white when enabled, translucent when not. */
public class CallToggleButton extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CallToggleButton(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = AndroidUtilities.dp(52);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(isEnabled() ? 0xffffffff : 0x40ffffff);
        // The radius is half the shorter side, so a non-square measure still gives a whole circle
        // centered in the view.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
    }
}
