/*
 * Prunes RotationSensorTracker's view map on the tracker's handler, reposting itself every 250 ms
 * while any views remain.
 */
package org.telegram.ui.Wallet;

import android.os.SystemClock;
import android.view.View;

import java.util.Map;

class VisibilityPollTask implements Runnable {
    final RotationSensorTracker tracker;

    VisibilityPollTask(RotationSensorTracker tracker) {
        this.tracker = tracker;
    }

    /**
     * A view is stale once it is detached, hidden, or in an invisible window, or when more than
     * 300 ms have passed since its timestamp.
     */
    public static boolean isStale(long now, Map.Entry entry) {
        return !((View) entry.getKey()).isAttachedToWindow() ||
                !((View) entry.getKey()).isShown() ||
                ((View) entry.getKey()).getWindowVisibility() != View.VISIBLE ||
                now - (Long) entry.getValue() > 300L;
    }

    @Override
    public void run() {
        long now = SystemClock.uptimeMillis();
        // Removing through the entry set edits the tracker's map in place.
        RotationSensorTracker.getViewTimestamps(tracker).entrySet().removeIf(new EntryKeyPredicate(now));
        if (RotationSensorTracker.getViewTimestamps(tracker).isEmpty()) {
            RotationSensorTracker.stopIfIdle(tracker);
        } else {
            RotationSensorTracker.getHandler(tracker).postDelayed(this, 250L);
        }
    }
}
