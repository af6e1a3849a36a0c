package org.telegram.messenger;

/**
 * Which costly visual features are on: all of them on capable devices, none on low-end ones, and
 * none while the battery saver is on.
 */
public class LiteMode {

    public static final int FLAG_CHAT_BLUR = 256;
    public static final int FLAGS_ALL = 0xFFFF;

    private static int enabledFlags = -1;

    public static boolean isEnabled(int flag) {
        if (enabledFlags == -1) {
            enabledFlags = FontSizes.getDevicePerformanceClass() == FontSizes.PERFORMANCE_CLASS_LOW ? 0 : FLAGS_ALL;
        }
        return (enabledFlags & flag) != 0 && !PerformanceConfig.isReduced();
    }
}
