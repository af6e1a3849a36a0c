/*
 * getFileSizeSuffix reads the flag through isFileSizeShown on every call, returning an empty
 * string when it is false or unset, otherwise a comma and a space followed by
 * AndroidUtilities.formatFileSize of the given size.
 */
package app.chat;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;

// Optional file size suffix, controlled by the "voiceShowFileSize" setting.
public final class VoiceFileSize {
    public static final VoiceFileSize instance = new VoiceFileSize();

    private VoiceFileSize() {
    }

    public static final boolean isFileSizeShown() {
        return MessagesController.getGlobalMainSettings().getBoolean("voiceShowFileSize", false);
    }

    public static final String getFileSizeSuffix(long fileSize) {
        if (!isFileSizeShown()) {
            return "";
        }
        return ", " + AndroidUtilities.formatFileSize(fileSize);
    }
}
