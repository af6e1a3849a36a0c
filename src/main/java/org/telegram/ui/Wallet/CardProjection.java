/*
 * Projects points on a thin rotated card through a fixed camera and perspective to pixel positions
 * on a width by height surface. computeCardCorners rebuilds the projection, view and model
 * matrices in instance scratch arrays, combines them into mvpMatrix and projects the four corners.
 * projectStereoPoints reuses that mvpMatrix without rebuilding it, so it must follow a
 * computeCardCorners call made for the same size and rotation.
 */
package org.telegram.ui.Wallet;

import android.opengl.Matrix;

final class CardProjection {
    private final float[] projectionMatrix = new float[16];
    private final float[] viewMatrix = new float[16];
    private final float[] modelMatrix = new float[16];
    private final float[] viewModelMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    private final float[] inputVector = new float[4];
    private final float[] outputVector = new float[4];

    /**
     * Divides by w, maps x from -1..1 to 0..width and flips y so that +1 lands at the top; NDC (0,
     * 0) goes to the surface center. Returns the depth after the divide.
     */
    private float projectPoint(float x, float y, float z, int width, int height, float[] out, int offset) {
        inputVector[0] = x;
        inputVector[1] = y;
        inputVector[2] = z;
        inputVector[3] = 1f;
        Matrix.multiplyMV(outputVector, 0, mvpMatrix, 0, inputVector, 0);
        float invW = 1f / outputVector[3];
        out[offset] = (outputVector[0] * invW * .5f + .5f) * width;
        out[offset + 1] = (.5f - outputVector[1] * invW * .5f) * height;
        return outputVector[2] * invW;
    }

    private static void buildModelMatrix(float[] modelMatrix, float rotX, float rotY) {
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.rotateM(modelMatrix, 0, -rotX, 1f, 0f, 0f);
        Matrix.rotateM(modelMatrix, 0, -rotY, 0f, 1f, 0f);
        // The 90° turn about Y lays the card face along model x, so callers pass the face offset
        // as x and the horizontal position as z.
        Matrix.rotateM(modelMatrix, 0, 90f, 0f, 1f, 0f);
        Matrix.translateM(modelMatrix, 0, -.02f, 0f, 0f);
        Matrix.scaleM(modelMatrix, 0, .965f, .965f, .965f);
    }

    private static void buildProjection(float[] projectionMatrix, int width, int height) {
        float cardWidth = (width - height) / .3902439f;
        // Portrait sizes make cardWidth negative, so width is used: 1080x1920 gives 1080/1.64 ≈
        // 658.5, projectWidth ≈ 2.92 and a vertical field of view of about 29.7°.
        float projectWidth = height / Math.max(1f, (cardWidth <= 0f || cardWidth > width ? width : cardWidth) / 1.64f);
        float verticalFov = (float) Math.toDegrees(2.0 * Math.atan(projectWidth * Math.tan(Math.toRadians(5.2f))));
        Matrix.perspectiveM(projectionMatrix, 0, verticalFov, width / (float) Math.max(1, height), .1f, 20f);
    }

    private static void buildViewMatrix(float[] viewMatrix) {
        Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, 6.7f, 0f, 0f, 0f, 0f, 1f, 0f);
    }

    void computeCardCorners(int width, int height, float rotX, float rotY, boolean isDark, float[] corners) {
        buildProjection(projectionMatrix, width, height);
        buildViewMatrix(viewMatrix);
        buildModelMatrix(modelMatrix, rotX, rotY);
        Matrix.multiplyMM(viewModelMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewModelMatrix, 0);
        // isDark flips the face offset and the sign of the horizontal coordinate. corners receives
        // four x,y pairs, so it needs at least 8 slots.
        float cardZ = isDark ? .0125f : -.0125f;
        float cardWidth = isDark ? 1f : -1f;
        float cardHeight = -cardWidth;
        float cardHeightAlt = .618561f;
        projectPoint(cardZ, cardHeightAlt, cardWidth, width, height, corners, 0);
        projectPoint(cardZ, cardHeightAlt, cardHeight, width, height, corners, 2);
        projectPoint(cardZ, -.593561f, cardHeight, width, height, corners, 4);
        projectPoint(cardZ, -.593561f, cardWidth, width, height, corners, 6);
    }

    void projectStereoPoints(int width, int height, float[] points, float[] leftPoints, float[] rightPoints, float[] zSamples) {
        for (int a = 0; a < points.length / 2; a++) {
            int offset = a * 2;
            // v = 0 maps to the top edge at .618561 and v = 1 to the bottom edge at -.593561, the
            // same edges the corners use; u from 0 to 1 spans -1 to 1.
            float cardHeight = .618561f - 1.212122f * points[offset + 1];
            float cardWidth = (points[offset] * 2f - 1f) * 1f;
            // Each point is projected on both faces, and the two depths are averaged.
            zSamples[a] = (projectPoint(-.0125f, cardHeight, cardWidth, width, height, leftPoints, offset) + projectPoint(.0125f, cardHeight, cardWidth, width, height, rightPoints, offset)) * .5f;
        }
    }
}
