/*
 * Checks the update download's completion path under Robolectric. A package-installer activity is
 * registered for APK view intents, two downloads are enqueued, and only the update's id is stored
 * in DownloadPrefs. Completion broadcasts are then sent: the other id starts nothing and leaves
 * the stored id alone. The stored id starts an ACTION_VIEW with the APK MIME type, resets the
 * stored id to 0 and records the APK path under "update_apk_path" in the global main settings. A
 * notification-click broadcast then opens the downloads list.
 */
package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.telegram.messenger.MessagesController;

import java.io.File;

/** J48: the update's download-complete broadcast reaches the receiver, which hands the APK to the installer; a notification tap opens the downloads. */
@RunWith(RobolectricTestRunner.class)
public class DownloadCompleteReceiverTest {

    @Test
    public void finishedUpdateDownloadGoesToTheInstaller() throws Exception {
        TestApp.start();
        Application app = RuntimeEnvironment.getApplication();
        // The system's package installer takes APKs.
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        // Gives the shadowed package manager an activity, with the filter below, so that an
        // ACTION_VIEW intent for an APK resolves to something.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("application/vnd.android.package-archive");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, filter);

        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        File apk = new File(app.getExternalFilesDir(null), "update.apk");
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse("https://link.example/app.apk"));
        request.setDestinationUri(Uri.fromFile(apk));
        // The other download is enqueued first so that its id differs from the update's. It has no
        // destination and is never marked successful.
        long other = downloads.enqueue(new DownloadManager.Request(Uri.parse("https://link.example/other.bin")));
        long id = downloads.enqueue(request);
        ((ShadowDownloadManager.ShadowRequest) shadowOf(request)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The stored id is what a completion broadcast's EXTRA_DOWNLOAD_ID is compared with.
        DownloadPrefs.setDownloadId(id);

        // setPackage makes the broadcast explicit to this app, so the app's own receiver gets it.
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName());
        app.sendBroadcast(done.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, other));
        TestApp.settle();
        // getNextStartedActivity removes the intent it returns, so null means no activity was
        // started by this broadcast.
        assertNull("another download is not the update", shadowOf(app).getNextStartedActivity());
        assertEquals(id, DownloadPrefs.getDownloadId());

        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        TestApp.settle();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Clearing the stored id to 0 means a repeated completion broadcast for the same id no
        // longer matches.
        assertEquals(0, DownloadPrefs.getDownloadId());
        assertEquals(apk.getPath(), MessagesController.getGlobalMainSettings().getString("update_apk_path", null));

        // a tap on the download notification opens the downloads
        app.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED).setPackage(app.getPackageName()));
        TestApp.settle();
        // The install intent was already taken at the earlier read, so this read sees only what
        // the notification click started.
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
