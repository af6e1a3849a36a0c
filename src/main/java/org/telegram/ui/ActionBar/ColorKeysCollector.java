package org.telegram.ui.ActionBar;

import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;

/**
 * Lists the colour keys used inside a view: those its children bound through ThemeColorHelper or
 * report as ColorKeysProviders. A ColorKeysProvider calls this from its own addColorKeys.
 */
public final class ColorKeysCollector {

    private ColorKeysCollector() {
    }

    public static void collect(View root, HashSet<Integer> keys) {
        if (!(root instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            ThemeColorHelper.collectKeysFor(child, keys);
            if (!(child instanceof Theme.ColorKeysProvider)) {
                collect(child, keys);
            }
        }
    }
}
