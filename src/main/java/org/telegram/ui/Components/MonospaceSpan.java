package org.telegram.ui.Components;

import android.text.style.TypefaceSpan;

/** Monospaced (code) text. */
public class MonospaceSpan extends TypefaceSpan {
    public MonospaceSpan() {
        super("monospace");
    }
}
