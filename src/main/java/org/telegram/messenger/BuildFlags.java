package org.telegram.messenger;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Environment;

/**
 * What kind of build this is. The store build is neither standalone nor beta; debug comes from the
 * manifest's debuggable flag.
 */
public class BuildFlags {

    public static final boolean STANDALONE = false;
    public static final boolean BETA = false;

    /** Debug lines go to the log; on in debuggable builds (set by AppContext.init). */
    public static boolean logEnabled;
    /** The app still writes to shared storage the pre-scoped way (API 29 legacy mode). */
    public static boolean legacyStorage;

    private static boolean debuggable;

    static void init(Context context) {
        debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        logEnabled = debuggable;
        legacyStorage = Build.VERSION.SDK_INT == 29 && Environment.isExternalStorageLegacy();
    }

    public static boolean isBeta() {
        return BETA;
    }

    public static boolean isDebug() {
        return debuggable;
    }
}
