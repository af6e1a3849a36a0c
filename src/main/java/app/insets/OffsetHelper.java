package app.insets;

import org.telegram.messenger.AndroidUtilities;

public abstract class OffsetHelper {
    public static void applyOffset(OffsetTarget controller, int offset) {
        // Positive values get AndroidUtilities.navigationBarHeight added; zero or negative values hide instead.
        if (offset > 0) {
            controller.setOffset(offset + AndroidUtilities.navigationBarHeight);
        } else {
            controller.animateHide(true);
        }
    }
}
