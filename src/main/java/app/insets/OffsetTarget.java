package app.insets;

/**
 * Receives requested panel heights or offsets, plus hide requests.
 */
public interface OffsetTarget {
    void animateHide(boolean byKeyboard);
    void setHeight(int height);
    void setOffset(int offset);
}
