/*
 * Sends the app's messages to android.util.Log under one fixed tag. e and w always write. d writes
 * only while BuildFlags.logEnabled is set, and BuildFlags.init ties that to the debuggable flag.
 */
package org.telegram.messenger;

import android.util.Log;

/**
 * The app's log: errors always, debug lines when BuildFlags.logEnabled.
 */
public class FileLog {

    private static final String TAG = "messenger";

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }

    public static void e(Throwable throwable) {
        // The empty message leaves just the throwable and its stack trace in the entry.
        Log.e(TAG, "", throwable);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void d(String message) {
        if (BuildFlags.logEnabled) {
            Log.d(TAG, message);
        }
    }
}
