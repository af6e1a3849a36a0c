package org.telegram.ui.Components;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Keeps a container's content above the on-screen keyboard: while the keyboard is up, the
 * container gets bottom padding of the keyboard's height less the part of the screen the
 * keyboard replaces (as its delegate says).
 */
public class KeyboardHelper {

    public interface Delegate {
        /** How much of the keyboard's height covers space that needs no lifting (px). */
        int getReplacedHeight(int keyboardHeight);
    }

    public static void attach(FrameLayout container, Delegate delegate) {
        final Rect visible = new Rect();
        final int[] basePadding = {container.getPaddingBottom()};
        final int[] applied = {0};
        ViewTreeObserver.OnGlobalLayoutListener listener = () -> {
            View root = container.getRootView();
            root.getWindowVisibleDisplayFrame(visible);
            int keyboard = Math.max(0, root.getHeight() - visible.bottom);
            if (keyboard < root.getHeight() / 8) {
                keyboard = 0;
            }
            int padding = keyboard > 0 ? Math.max(0, keyboard - delegate.getReplacedHeight(keyboard)) : 0;
            if (padding != applied[0]) {
                applied[0] = padding;
                container.setPadding(container.getPaddingLeft(), container.getPaddingTop(), container.getPaddingRight(), basePadding[0] + padding);
            }
        };
        container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                container.getViewTreeObserver().addOnGlobalLayoutListener(listener);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                container.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
            }
        });
        if (container.isAttachedToWindow()) {
            container.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        }
    }
}
