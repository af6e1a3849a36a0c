/*
 * Draws a star particle cloud whose stars are tinted along a 20-step blend between two colors.
 * configure sets the particle drawable and builds the paints; the drawable asks getPaint for each
 * index, which cycles through them.
 */
package app.cyretix;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import androidx.core.graphics.ColorUtils;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.Premium.StarParticlesBase;

class StarsPaletteView extends StarParticlesBase {

    Paint paints[];
    final int particleCount, variant;

    StarsPaletteView(Context ctx, int particles, int type) {
        super(ctx);
        particleCount = particles;
        variant = type;
        setup();
    }

    private Paint getPaint(Integer index) {
        // Index cycles through the 20 paints, e.g. 45 picks paint 5.
        return paints[index % paints.length];
    }

    @Override
    protected void configure() {
        drawable = new StarParticlesBase.Drawable(particleCount);
        drawable.type = 0x6A;
        drawable.roundEffect = false;
        drawable.useRotate = false;
        drawable.useBlur = true;
        drawable.checkBounds = true;
        drawable.isCircle = false;
        drawable.useScale = true;
        drawable.startFromCenter = true;
        // Type 1 moves the starting center 24dp down.
        if (variant == 1) {
            drawable.centerOffsetY = AndroidUtilities.dp(24);
        }

        paints = new Paint[20];
        for (int i = 0; i < paints.length; i++) {
            paints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
            paints[i].setColorFilter(new PorterDuffColorFilter(
                    ColorUtils.blendARGB(
                            0xFF2E81D9,
                            0xFF26BBFA,
                            i / (float) (paints.length - 1)
                    ),
                    PorterDuff.Mode.SRC_IN
            ));
        }
        drawable.paintProvider = this::getPaint;
        drawable.size1 = 17;
        drawable.size2 = 18;
        drawable.size3 = 19;
        drawable.colorKey = Theme.key_windowBackgroundWhiteBlackText;
        drawable.init();
    }

    @Override
    protected int getStarsRectWidth() {
        // Particles spread across the full measured width.
        return getMeasuredWidth();
    }
}
