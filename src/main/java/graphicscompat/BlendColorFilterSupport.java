package graphicscompat;

import android.os.Build;

/** Whether blend-mode colour filters exist on this device (API 29+). */
public final class BlendColorFilterSupport {

    private static Boolean supported;

    private BlendColorFilterSupport() {
    }

    /** Checks once; later calls are free. */
    public static void prepare() {
        if (supported == null) {
            supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        }
    }

    public static boolean isSupported() {
        prepare();
        return supported;
    }
}
