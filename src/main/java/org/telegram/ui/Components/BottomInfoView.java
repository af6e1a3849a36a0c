package org.telegram.ui.Components;

/** A list row whose bottom margin lies outside its section's background. */
public interface BottomInfoView {
    float getBottomInfoMargin();
}
