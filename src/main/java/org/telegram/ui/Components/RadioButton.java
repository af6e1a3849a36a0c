package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.telegram.messenger.AndroidUtilities;

/** A round radio mark: a ring in the background colour, filled with a dot in the checked colour when selected. */
public class RadioButton extends android.view.View {

    private int color = 0xff8a8a8a;
    private int checkedColor = 0xff3a8fdd;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RadioButton(Context context) {
        super(context);
    }

    public void setColors(int color, int checkedColor) {
        this.color = color;
        this.checkedColor = checkedColor;
        invalidate();
    }

    /** The ring colour (not the view's background). */
    @Override
    public void setBackgroundColor(int color) {
        this.color = color;
        invalidate();
    }

    public int getColor() {
        return color;
    }

    public void setCheckedColor(int checkedColor) {
        this.checkedColor = checkedColor;
        invalidate();
    }

    public int getCheckedColor() {
        return checkedColor;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float r = Math.min(getWidth(), getHeight()) / 2f - AndroidUtilities.dp(1);
        boolean checked = isSelected();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(AndroidUtilities.dp(2));
        paint.setColor(checked ? checkedColor : color);
        canvas.drawCircle(cx, cy, r - AndroidUtilities.dp(1), paint);
        if (checked) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, r * 0.5f, paint);
        }
    }
}
