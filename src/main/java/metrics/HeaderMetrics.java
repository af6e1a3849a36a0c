package metrics;

import org.telegram.messenger.AndroidUtilities;

/** Sizes of the screen header. */
public final class HeaderMetrics {

    public static final int ACTION_BAR_HEIGHT_DP = 56;

    private HeaderMetrics() {
    }

    /** The y of the action bar's bottom edge under a status bar of the given height. */
    public static int getActionBarBottom(int topInset) {
        return topInset + AndroidUtilities.dp(ACTION_BAR_HEIGHT_DP);
    }
}
