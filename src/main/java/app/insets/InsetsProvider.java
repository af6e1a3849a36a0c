package app.insets;

/**
 * Read-only inset offsets and animation fractions a layout queries for positioning.
 */
public interface InsetsProvider {
    boolean isActive();

    int getInsetTop();
    int getLastOffset();

    float getPrimaryFraction();
    float getSecondaryFraction();
}
