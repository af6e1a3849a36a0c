/*
 * Draws a lit edge around a rounded rectangle. First it draws a sweep-gradient stroke whose alpha
 * peaks along one axis. Then a light pass and a shadow pass each fill the rectangle outside an
 * offset copy of itself. The static angle and progress are shared by every instance and set the
 * rotation and the balance between light and shadow. RenderSurface.drawRoundRectShadow may handle
 * the whole draw itself, and then nothing else is done. The gradients for all four presets are
 * built once per instance, on first use.
 */
package org.telegram.ui.QrShare;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SweepGradient;

import org.telegram.messenger.AndroidUtilities;

final class QrSweepBorderDrawer {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SweepGradient[] gradients = new SweepGradient[4];
    /**
     * Starts at -1 and becomes 1 after the gradients are built; nothing resets it, so they are
     * built once.
     */
    private int cachedState = -1;
    private final Matrix shaderMatrix = new Matrix();
    private final Path borderPath = new Path();
    private final RectF outerRect = new RectF();
    private final RectF innerRect = new RectF();
    /**
     * Rotation in degrees for the gradient and for the light direction, shared by every drawer.
     */
    static float angle = 0.0f;
    /**
     * Balance shift: at 0 both passes use their preset percentages; at 1 light doubles (capped at
     * 1) and shadow vanishes.
     */
    static float progress = 0.0f;

    QrSweepBorderDrawer() {
        this.strokePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Uses 73 stops every 5 degrees from 0 to 360 inclusive, so the last stop repeats the first
     * angle and the sweep closes seamlessly. Stop alpha is base + (peak - base) * |cos|^exponent.
     */
    private void ensureGradients() {
        float sideAlpha;
        if (this.cachedState != 1) {
            this.cachedState = 1;
            int i = 0;
            while (i < 4) {
                float[] preset = QrBorderPresets.presets[i];
                int[] colors = new int[73];
                float[] positions = new float[73];
                for (int step = 0; step < 73; step++) {
                    double radians = Math.toRadians(step * 5);
                    float weight = (float) Math.pow(Math.abs(Math.cos(radians)), preset[6]);
                    if (((float) Math.sin(radians)) >= 0.0f) {
                        sideAlpha = preset[12];
                    } else {
                        sideAlpha = preset[11];
                    }
                    float base = sideAlpha / 100.0f;
                    // Preset 0 at 0°: weight 1, alpha 0.33, int(84.65)=84. At 90°: weight near 0,
                    // base 0.03 (sin ≥ 0), int(8.15)=8. Only the alpha byte is set, so RGB is
                    // zero.
                    colors[step] = ((int) (Math.max(0.0f, Math.min(1.0f, base + ((preset[5] / 100.0f) - base) * weight)) * 255.0f + 0.5f)) << 24;
                    positions[step] = step / 72.0f;
                }
                // Centred on the origin; shaderMatrix later moves it onto the rectangle.
                this.gradients[i] = new SweepGradient(0.0f, 0.0f, colors, positions);
                i++;
            }
        }
    }

    void draw(Canvas canvas, RectF rect, float radius, int presetIndex, float alpha) {
        drawWithOptions(canvas, rect, radius, presetIndex, alpha, false);
    }

    void drawWithOptions(Canvas canvas, RectF rect, float radius, int presetIndex, float alpha, boolean noBlend) {
        // Below about 1/255 nothing would be visible.
        if (alpha <= 0.004f) {
            return;
        }
        // A true result means the shadow was drawn there, so the manual path is skipped.
        if (RenderSurface.drawRoundRectShadow(canvas, rect, radius, presetIndex, alpha)) {
            return;
        }
        ensureGradients();
        float[] preset = QrBorderPresets.presets[presetIndex];
        float rotation = angle;
        float shift = progress;
        // With preset slot 8 at -1, the negative inset grows the rectangle by 1dp on every side,
        // and the corner radius grows by the same 1dp.
        float inset = AndroidUtilities.dpf(preset[8]);
        this.outerRect.set(rect);
        this.outerRect.inset(inset, inset);
        float cornerRadius = Math.max(0.0f, radius - inset);
        // Order matters: rotate first, then stretch x by width/height so the sweep follows the
        // rectangle's aspect, then move to its centre.
        this.shaderMatrix.setRotate(rotation);
        // Clamping the height to at least 1 avoids dividing by zero for a flat rectangle.
        this.shaderMatrix.postScale(this.outerRect.width() / Math.max(1.0f, this.outerRect.height()), 1.0f);
        this.shaderMatrix.postTranslate(this.outerRect.centerX(), this.outerRect.centerY());
        float strokeWidth = AndroidUtilities.dpf(preset[4]);
        if (strokeWidth > 0.05f) {
            this.gradients[presetIndex].setLocalMatrix(this.shaderMatrix);
            this.strokePaint.setShader(this.gradients[presetIndex]);
            this.strokePaint.setColor(-1);
            this.strokePaint.setAlpha((int) (255.0f * alpha));
            this.strokePaint.setStrokeWidth(strokeWidth);
            this.innerRect.set(this.outerRect);
            // Growing by half the stroke puts the stroke's inner edge on outerRect, and adding
            // half the stroke to the radius keeps the corners concentric; for a 3.8dp stroke that
            // is 1.9dp.
            this.innerRect.inset((-strokeWidth) / 2.0f, (-strokeWidth) / 2.0f);
            canvas.drawRoundRect(this.innerRect, (strokeWidth / 2.0f) + cornerRadius, (strokeWidth / 2.0f) + cornerRadius, this.strokePaint);
            this.strokePaint.setShader(null);
        }
        double radians = Math.toRadians(rotation);
        // The unit direction (-sin, cos) points along +y at angle 0; light shifts along it and
        // shadow against it.
        float dirX = (float) (-Math.sin(radians));
        float dirY = (float) Math.cos(radians);
        float lightOffset = AndroidUtilities.dpf(preset[0]);
        float shadowOffset = AndroidUtilities.dpf(preset[2]);
        // Preset 0 with progress 0 gives light 0.27 and shadow 0.23; with progress 0.5 it gives
        // 0.405 and 0.115.
        float lightAlpha = Math.min(1.0f, (preset[1] / 100.0f) * (shift + 1.0f));
        float shadowAlpha = Math.min(1.0f, (preset[3] / 100.0f) * (1.0f - shift));
        boolean useBlend = !noBlend && RenderCompat.supportsRenderEffects();
        // Capped at half the shorter side so the rounded rect stays valid.
        float clampedRadius = Math.min(cornerRadius, Math.min(this.outerRect.width(), this.outerRect.height()) / 2.0f);
        int pass = 0;
        while (pass < 2) {
            float passAlpha = pass == 0 ? lightAlpha : shadowAlpha;
            float passOffset = pass == 0 ? lightOffset : -shadowOffset;
            // Skips a pass that would be invisible or shifted by less than 0.1px.
            if (passAlpha > 0.004f && Math.abs(passOffset) >= 0.1f) {
                this.innerRect.set(this.outerRect);
                this.innerRect.offset(passOffset * dirX, passOffset * dirY);
                this.borderPath.rewind();
                this.borderPath.addRoundRect(this.innerRect, clampedRadius, clampedRadius, Path.Direction.CW);
                canvas.save();
                // Clipping out the shifted copy leaves only the thin band of outerRect that the
                // copy no longer covers, along the edge facing away from the shift.
                RenderCompat.clipOutPath(canvas, this.borderPath);
                if (useBlend) {
                    // In blend mode the grey level carries the pass strength and the paint alpha
                    // carries only the overall alpha; otherwise white is drawn with both
                    // multiplied into alpha.
                    int grey = Math.round(Math.min(1.0f, passAlpha) * 255.0f);
                    this.fillPaint.setColor((-16777216) | (grey << 16) | (grey << 8) | grey);
                    this.fillPaint.setAlpha((int) (alpha * 255.0f));
                    RenderCompat.setPaintBlendMode(this.fillPaint, 1);
                } else {
                    this.fillPaint.setColor(-1);
                    this.fillPaint.setAlpha((int) (passAlpha * 255.0f * alpha));
                }
                canvas.drawRoundRect(this.outerRect, clampedRadius, clampedRadius, this.fillPaint);
                if (useBlend) {
                    // Resets the mode to 0 before the next pass, which sets it to 1 again when
                    // blending is used.
                    RenderCompat.setPaintBlendMode(this.fillPaint, 0);
                }
                canvas.restore();
            }
            pass++;
        }
    }
}
