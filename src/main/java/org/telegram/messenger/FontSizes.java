package org.telegram.messenger;

/**
 * The message text size the user chose and the device's performance class, which decides how much
 * animation and blur the UI draws.
 */
public class FontSizes {

    public static final int PERFORMANCE_CLASS_LOW = 0;
    public static final int PERFORMANCE_CLASS_AVERAGE = 1;
    public static final int PERFORMANCE_CLASS_HIGH = 2;

    /** Message text size in dp. */
    public static int fontSize = 16;
    /** Whether a new widget frame is revealed in place of the previous one. */
    public static boolean revealWidgetFrames = true;

    private static int devicePerformanceClass = -1;

    /** LOW, AVERAGE or HIGH from the processor count and the memory the app may use. */
    public static int getDevicePerformanceClass() {
        if (devicePerformanceClass == -1) {
            int cores = Runtime.getRuntime().availableProcessors();
            long maxMemoryMb = Runtime.getRuntime().maxMemory() / (1024 * 1024);
            if (cores <= 2 || maxMemoryMb <= 128) {
                devicePerformanceClass = PERFORMANCE_CLASS_LOW;
            } else if (cores <= 4 || maxMemoryMb <= 256) {
                devicePerformanceClass = PERFORMANCE_CLASS_AVERAGE;
            } else {
                devicePerformanceClass = PERFORMANCE_CLASS_HIGH;
            }
        }
        return devicePerformanceClass;
    }
}
