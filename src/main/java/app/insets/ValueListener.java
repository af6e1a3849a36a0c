package app.insets;

/**
 * Callback reporting changes to an integer offset and a fraction.
 */
public interface ValueListener {
    void onOffsetChanged(int offset);
    void onFractionChanged(float fraction);
}
