package org.telegram.ui.Components;

import android.content.Context;
import android.view.WindowInsets;
import android.widget.FrameLayout;

/**
 * A screen's root layout: every child gets the window insets in full (one child applying them
 * doesn't hide them from the others); the screen itself decides where to pad.
 */
public class RootFrameLayout extends FrameLayout {

    public RootFrameLayout(Context context) {
        super(context);
    }

    @Override
    public WindowInsets dispatchApplyWindowInsets(WindowInsets insets) {
        WindowInsets result = onApplyWindowInsets(insets);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).dispatchApplyWindowInsets(new WindowInsets(insets));
        }
        return result;
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        return insets;
    }
}
