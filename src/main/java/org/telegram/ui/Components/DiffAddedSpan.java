package org.telegram.ui.Components;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

/** Marks text added in a changed version: a light green background. */
public class DiffAddedSpan extends CharacterStyle {
    @Override
    public void updateDrawState(TextPaint paint) {
        paint.bgColor = 0x3348c55b;
    }
}
