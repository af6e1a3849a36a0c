/*
 * Supplies a version number and the theme settings for a given account number.
 */
package chattheme;

import org.telegram.tgnet.TLRPC;

public interface ChatThemeSource {
    long getVersion();
    TLRPC.ThemeSettings getTheme(final int accountNum);
}
