/*
 * Supplies a character style that multiplies the paint's current colour alpha by a fixed factor
 * and keeps the colour itself.
 */
package org.telegram.ui.Components;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.CharacterStyle;

/** Small character styles. */
public class TextSpans {

    /** Draws the text at a fraction of its colour's opacity. */
    public static class OpacitySpan extends CharacterStyle {
        private final float opacity;

        public OpacitySpan(float opacity) {
            this.opacity = opacity;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            // For example, alpha 255 with opacity 0.4 gives 102, while red, green and blue stay as
            // they were.
            paint.setColor(Color.argb((int) (Color.alpha(paint.getColor()) * opacity), Color.red(paint.getColor()), Color.green(paint.getColor()), Color.blue(paint.getColor())));
        }
    }
}
