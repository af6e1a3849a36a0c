package org.telegram.messenger;

import android.content.Context;
import android.os.PowerManager;

/**
 * Whether the system asks apps to cut back on work right now.
 */
public class PerformanceConfig {

    /** True while the system's battery saver is on. */
    public static boolean isReduced() {
        Context context = AppContext.applicationContext;
        PowerManager pm = context != null ? (PowerManager) context.getSystemService(Context.POWER_SERVICE) : null;
        return pm != null && pm.isPowerSaveMode();
    }
}
