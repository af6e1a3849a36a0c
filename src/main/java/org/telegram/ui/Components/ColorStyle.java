package org.telegram.ui.Components;

/** Colours of the round badges behind row icons. */
public enum ColorStyle {
    BLUE(0xff3f9bf2),
    BLUE_ALT(0xff5b8ff5);

    private final int color;

    ColorStyle(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
