package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;

/**
 * A wallet card peeking out of its pocket. While a full card preview opens from it, the ejection
 * progress lifts and fades the small card so the preview seems to come out of it.
 */
public class CardEjectView extends View {

    private final Paint cardPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pocketPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF cardRect = new RectF();
    private final int[] location = new int[2];
    private float ejectProgress;

    public CardEjectView(Context context) {
        super(context);
        pocketPaint.setColor(0x33000000);
    }

    private void computeCardRect() {
        float w = getWidth(), h = getHeight();
        float cardW = w * 0.8f, cardH = cardW / 1.586f;
        float left = (w - cardW) / 2f;
        float top = h - cardH * 0.55f - ejectProgress * cardH * 0.45f;
        cardRect.set(left, top, left + cardW, top + cardH);
    }

    /** The card's rectangle in window coordinates. */
    public void getCardBounds(RectF out) {
        computeCardRect();
        getLocationInWindow(location);
        out.set(cardRect);
        out.offset(location[0], location[1]);
    }

    /** 0: resting in the pocket; 1: fully out (and hidden, the preview shows it). */
    public void setEjectProgress(float progress) {
        ejectProgress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        computeCardRect();
        float r = AndroidUtilities.dp(10);
        cardPaint.setShader(new LinearGradient(cardRect.left, cardRect.top, cardRect.right, cardRect.bottom, 0xff3d7fe0, 0xff56b4f5, Shader.TileMode.CLAMP));
        cardPaint.setAlpha((int) (255 * (1f - ejectProgress)));
        canvas.save();
        canvas.clipRect(0, 0, getWidth(), getHeight() - AndroidUtilities.dp(2));
        canvas.drawRoundRect(cardRect, r, r, cardPaint);
        canvas.restore();
        canvas.drawRect(0, getHeight() - AndroidUtilities.dp(24), getWidth(), getHeight(), pocketPaint);
    }
}
