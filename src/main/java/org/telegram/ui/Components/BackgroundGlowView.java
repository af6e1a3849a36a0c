/*
 * Paints a radial glow centred on the top edge's midpoint, reaching 80% of the width. It fades
 * from the theme accent colour, passed through Theme.multAlpha with 0.25, to transparent.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

import org.telegram.ui.ActionBar.Theme;

/** A soft radial glow in the accent colour behind a screen's header. */
public class BackgroundGlowView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int lastColor;
    private int lastWidth;

    public BackgroundGlowView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int color = Theme.getColor(Theme.key_accent);
        // The gradient is rebuilt only when the accent colour or the width has changed since the
        // last draw.
        if (color != lastColor || getWidth() != lastWidth) {
            lastColor = color;
            lastWidth = getWidth();
            // A 500px wide view gives a 400px radius; the floor of 1 keeps the radius positive
            // when the width is 0.
            float radius = Math.max(1, getWidth() * 0.8f);
            paint.setShader(new RadialGradient(getWidth() / 2f, 0, radius, new int[]{Theme.multAlpha(color, 0.25f), 0}, null, Shader.TileMode.CLAMP));
        }
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }
}
