package org.telegram.ui.Components;

import android.view.View;
import android.view.ViewGroup;

/**
 * A chat screen that a wallet send flight can land in: the flight draws over its container view
 * while the chat's message list (the sliding view) slides into place.
 */
public abstract class ChatHost {
    /** The list's current slide offset in pixels. */
    public float slideOffset;

    /** The view the flight's overlay is added to. */
    public abstract ViewGroup getContainerView();

    /** The view that slides while the flight runs. */
    public abstract View getSlidingView();

    /** Moves the sliding view: 0 at the start of the flight, 1 at rest. */
    public abstract void setSlideProgress(float progress);

    /** The slide offset at rest, in pixels. */
    public abstract float getBaseSlideOffset();
}
