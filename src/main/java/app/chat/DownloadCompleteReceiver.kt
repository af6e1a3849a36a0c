/*
 * Handles DownloadManager broadcasts. When a finished download's ID matches the one held in
 * DownloadPrefs, it records the file's local path, opens the package installer on the download's
 * URI, and then resets the stored ID to 0. A click on a download notification opens the system
 * downloads list instead. The stored ID has to be set before the download finishes, or the
 * completion broadcast is ignored.
 */
package app.chat

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import org.telegram.messenger.FileLog

class DownloadCompleteReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            DownloadManager.ACTION_DOWNLOAD_COMPLETE -> {
                // -1 is only the fallback when the extra is missing.
                val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)

                // The same broadcast arrives for every download, so only the one whose ID was
                // stored is acted on.
                if (DownloadPrefs.getDownloadId() == downloadId) {
                    openDownloadedApk(context, downloadId)
                    // Clear stored ID
                    DownloadPrefs.setDownloadId(0L)
                }
            }
            DownloadManager.ACTION_NOTIFICATION_CLICKED -> {
                val viewIntent = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
                // The receiver has no Activity context, so the new-task flag is needed to start an
                // activity from here.
                viewIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(viewIntent)
            }
        }
    }

    private fun openDownloadedApk(context: Context, downloadId: Long) {
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val installIntent = Intent(Intent.ACTION_VIEW)
        // A null URI leads straight to the "Download error" log, with no path saved and no install
        // attempted.
        val apkUri: Uri? = dm.getUriForDownloadedFile(downloadId)

        if (apkUri != null) {
            FileLog.d(apkUri.toString())

            // Save the APK path
            try {
                // The local path is looked up separately through a query filtered to this single
                // download's row.
                val query = DownloadManager.Query().setFilterById(downloadId)
                val cursor = dm.query(query)
                if (cursor.moveToFirst()) {
                    val localUriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
                    if (localUriIndex >= 0) {
                        val localUri = cursor.getString(localUriIndex)
                        localUri?.let {
                            // Remove file:// prefix and save the path
                            val path = it.replace("file://", "")
                            DownloadPrefs.saveApkPath(context, path)
                        }
                    }
                }
                cursor.close()
            } catch (e: Exception) {
                // A failure here is only logged, and the install below still goes ahead.
                FileLog.e("Error saving APK path", e)
            }

            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Lets the activity that receives the intent read the content URI.
                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // If no activity handles the package-archive type, the code logs an error instead of
            // calling startActivity.
            if (installIntent.resolveActivity(context.packageManager) != null) {
                context.startActivity(installIntent)
            } else {
                FileLog.e("Automatic installation failed, please install manually.")
            }
        } else {
            FileLog.e("Download error")
        }
    }
}
