package app.insets;

import android.view.ViewGroup;

/**
 * Abstract with static members only, so it is used without an instance.
 */
public abstract class InsetsCallbacks {
    /** The callback the app installed on its root view; listeners register with it. */
    private static InsetsAnimationCallback installed;

    /** Hooks the IME animations of the app's root view (LaunchActivity calls this once). */
    public static void install(ViewGroup root) {
        installed = new InsetsAnimationCallback(root);
    }

    public static void addListener(InsetsAnimationCallback.InsetsAnimationListener listener) {
        if (installed != null) {
            installed.addListener(listener);
        }
    }
    public static void removeListener(InsetsAnimationCallback.InsetsAnimationListener listener) {
        if (installed != null) {
            installed.removeListener(listener);
        }
    }
}
