package app.chat;

import android.content.Context;
import android.content.SharedPreferences;

import org.telegram.messenger.MessagesController;

/**
 * What the self-updater keeps: the id of the update's download in DownloadManager and the path of
 * the APK it wrote, in the global settings.
 */
public final class DownloadPrefs {

    private DownloadPrefs() {
    }

    /** The id of the update download that is under way, 0 when none. */
    public static long getDownloadId() {
        return MessagesController.getGlobalMainSettings().getLong("update_download_id", 0);
    }

    public static void setDownloadId(long id) {
        MessagesController.getGlobalMainSettings().edit().putLong("update_download_id", id).apply();
    }

    public static void saveApkPath(Context context, String path) {
        SharedPreferences preferences = context.getSharedPreferences("mainconfig", Context.MODE_PRIVATE);
        preferences.edit().putString("update_apk_path", path).apply();
    }
}
