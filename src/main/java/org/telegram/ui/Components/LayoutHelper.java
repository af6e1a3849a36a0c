package org.telegram.ui.Components;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.telegram.messenger.AndroidUtilities;

/**
 * Layout params in dp: a size below zero is MATCH_PARENT / WRAP_CONTENT and passes as is, any
 * other size and every margin is turned into pixels. The "Px" variants take margins in pixels.
 */
public class LayoutHelper {

    public static final int MATCH_PARENT = -1;
    public static final int WRAP_CONTENT = -2;

    private static int size(float size) {
        return size < 0 ? (int) size : AndroidUtilities.dp(size);
    }

    public static FrameLayout.LayoutParams createFrame(float width, float height, int gravity, float leftMargin, float topMargin, float rightMargin, float bottomMargin) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size(width), size(height), gravity);
        params.setMargins(AndroidUtilities.dp(leftMargin), AndroidUtilities.dp(topMargin), AndroidUtilities.dp(rightMargin), AndroidUtilities.dp(bottomMargin));
        return params;
    }

    public static FrameLayout.LayoutParams createFrame(float width, float height, int gravity) {
        return new FrameLayout.LayoutParams(size(width), size(height), gravity);
    }

    public static FrameLayout.LayoutParams createFrame(float width, float height) {
        return new FrameLayout.LayoutParams(size(width), size(height));
    }

    public static FrameLayout.LayoutParams createFrameMatchParent() {
        return new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
    }

    /** Size in dp, margins already in pixels (e.g. insets). */
    public static FrameLayout.LayoutParams createFrameMarginsPx(float width, float height, int gravity, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size(width), size(height), gravity);
        params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        return params;
    }

    /** Params for the one child of a ScrollView (a FrameLayout). */
    public static FrameLayout.LayoutParams createScroll(float width, float height) {
        return new FrameLayout.LayoutParams(size(width), size(height));
    }

    public static LinearLayout.LayoutParams createLinear(float width, float height, float weight, int gravity, float leftMargin, float topMargin, float rightMargin, float bottomMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size(width), size(height), weight);
        params.gravity = gravity;
        params.setMargins(AndroidUtilities.dp(leftMargin), AndroidUtilities.dp(topMargin), AndroidUtilities.dp(rightMargin), AndroidUtilities.dp(bottomMargin));
        return params;
    }

    public static LinearLayout.LayoutParams createLinear(float width, float height, float weight, float leftMargin, float topMargin, float rightMargin, float bottomMargin) {
        return createLinear(width, height, weight, -1, leftMargin, topMargin, rightMargin, bottomMargin);
    }

    public static LinearLayout.LayoutParams createLinear(float width, float height, int gravity, float leftMargin, float topMargin, float rightMargin, float bottomMargin) {
        return createLinear(width, height, 0f, gravity, leftMargin, topMargin, rightMargin, bottomMargin);
    }

    public static LinearLayout.LayoutParams createLinear(float width, float height, float leftMargin, float topMargin, float rightMargin, float bottomMargin) {
        return createLinear(width, height, 0f, -1, leftMargin, topMargin, rightMargin, bottomMargin);
    }

    public static LinearLayout.LayoutParams createLinear(float width, float height, float weight, int gravity) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size(width), size(height), weight);
        params.gravity = gravity;
        return params;
    }

    public static LinearLayout.LayoutParams createLinear(float width, float height, int gravity) {
        return createLinear(width, height, 0f, gravity);
    }

    public static LinearLayout.LayoutParams createLinear(float width, float height, float weight) {
        return new LinearLayout.LayoutParams(size(width), size(height), weight);
    }

    public static LinearLayout.LayoutParams createLinear(float width, float height) {
        return new LinearLayout.LayoutParams(size(width), size(height));
    }

}
