package app.insets;

import org.telegram.messenger.i0_2;

public abstract class OffsetHelper {
    public static void applyOffset(OffsetTarget controller, int offset) {
        // Positive values get i0_2.o added; zero or negative values hide instead.
        if (offset > 0) {
            controller.setOffset(offset + i0_2.o);
        } else {
            controller.animateHide(true);
        }
    }
}
