package org.telegram.ui;

import android.app.Activity;

/**
 * Implemented by an activity that can lend screens a background blur helper. A screen holds a
 * Handle while it needs blur and releases it when done.
 */
public interface BlurHelperHost {

    interface Handle {
        void release();
    }

    Handle acquire();

    /**
     * The activity's blur host, or null when the activity has none.
     */
    static BlurHelperHost from(Activity activity) {
        return activity instanceof BlurHelperHost ? (BlurHelperHost) activity : null;
    }
}
