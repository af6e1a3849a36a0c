package org.telegram.ui;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Fades out what is already drawn in a layer towards one edge of a rect: side 0 left, 1 top,
 * 2 right, 3 bottom. At that edge the content is erased, at the opposite edge it is kept.
 */
public class EdgeFadeDrawer {

    private final Paint[] fadePaints = new Paint[4];
    private final Matrix matrix = new Matrix();
    private final Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public EdgeFadeDrawer() {
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        erasePaint.setColor(0xff000000);
        for (int side = 0; side < 4; side++) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            // A unit gradient from fully erasing (the edge) to keeping; draw maps it onto the rect.
            boolean vertical = side == 1 || side == 3;
            boolean reversed = side == 2 || side == 3;
            paint.setShader(new LinearGradient(0, 0, vertical ? 0 : 1, vertical ? 1 : 0,
                    reversed ? 0x00000000 : 0xff000000, reversed ? 0xff000000 : 0x00000000, Shader.TileMode.CLAMP));
            fadePaints[side] = paint;
        }
    }

    /**
     * A paint that erases fully at the given alpha, for the area beyond the faded edge.
     */
    public Paint getPaint(int side, float alpha) {
        erasePaint.setAlpha((int) (255 * Math.max(0, Math.min(1, alpha))));
        return erasePaint;
    }

    /**
     * Erases rect from fully (at the side's edge) to not at all (at the opposite edge).
     */
    public void draw(Canvas canvas, RectF rect, int side, float alpha) {
        if (rect.width() <= 0 || rect.height() <= 0) {
            return;
        }
        Paint paint = fadePaints[side & 3];
        matrix.setScale(rect.width(), rect.height());
        matrix.postTranslate(rect.left, rect.top);
        paint.getShader().setLocalMatrix(matrix);
        paint.setAlpha((int) (255 * Math.max(0, Math.min(1, alpha))));
        canvas.drawRect(rect, paint);
    }
}
