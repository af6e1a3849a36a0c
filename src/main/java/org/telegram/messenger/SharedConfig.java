package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings shared by all accounts.
 */
public class SharedConfig {

    /** Corner radius of message bubbles in dp. */
    public static int bubbleRadius = 17;

    private static final Object localIdLock = new Object();
    private static int lastLocalId = 0;

    /**
     * A new id for something made on this device (a photo, a file): each call returns the next one
     * down from -210000, and the counter is kept across starts.
     */
    public static int getLastLocalId() {
        synchronized (localIdLock) {
            SharedPreferences prefs = AppContext.applicationContext.getSharedPreferences("mainconfig", Context.MODE_PRIVATE);
            if (lastLocalId == 0) {
                lastLocalId = prefs.getInt("lastLocalId", -210000);
            }
            int id = lastLocalId--;
            prefs.edit().putInt("lastLocalId", lastLocalId).apply();
            return id;
        }
    }
}
