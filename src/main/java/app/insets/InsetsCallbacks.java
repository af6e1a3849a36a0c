package app.insets;

/**
 * Abstract with static members only, so it is used without an instance.
 */
public abstract class InsetsCallbacks {
    public static void addListener(InsetsAnimationCallback.InsetsAnimationListener listener) {
    }
    public static void removeListener(InsetsAnimationCallback.InsetsAnimationListener listener) {
    }
}
