package org.telegram.ui.Components;

import android.view.MotionEvent;

/** Something that takes touches forwarded from elsewhere. */
public interface TouchTarget {

    /** Gets the forwarded touch events; true when the event was used. */
    interface TouchListener {
        boolean onTouch(MotionEvent event);
    }
}
