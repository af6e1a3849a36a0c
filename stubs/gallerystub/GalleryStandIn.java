// Stand-in for the device's photo gallery (the MediaStore images and video providers, absent
// here): lists the image files, or for the video collection the video files, of the directory the
// system property gallery.stub.dir names, newest first, as MediaStore rows (_id, _data, datetaken,
// mime_type). A host installs it for the authority MediaStore.AUTHORITY ("media"), e.g. with
// Robolectric.setupContentProvider.
package gallerystub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

public class GalleryStandIn extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Selection, its arguments and sortOrder are ignored here, unlike MediaStore, which
        // filters and orders rows by them; rows always come newest-modified first.
        String[] columns = projection != null ? projection : new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.MIME_TYPE};
        MatrixCursor cursor = new MatrixCursor(columns);
        String dir = System.getProperty("gallery.stub.dir");
        File[] files = dir != null ? new File(dir).listFiles(File::isFile) : null;
        if (files == null) {
            return cursor;
        }
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        boolean video = uri.getPathSegments().contains("video");
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName().toLowerCase(Locale.ROOT);
            String mime = video ? (name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".webm") ? "video/webm" : null)
                    : name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif" : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : null;
            if (mime == null) {
                continue;
            }
            Object[] row = new Object[columns.length];
            for (int c = 0; c < columns.length; c++) {
                switch (columns[c]) {
                    // _ID is the file's place in that sorted listing plus one, so it shifts as
                    // files change, unlike MediaStore's stable row IDs.
                    case MediaStore.Images.Media._ID: row[c] = i + 1; break;
                    case MediaStore.Images.Media.DATA: row[c] = files[i].getAbsolutePath(); break;
                    case MediaStore.Images.Media.DATE_TAKEN: row[c] = files[i].lastModified(); break;
                    case MediaStore.Images.Media.MIME_TYPE: row[c] = mime; break;
                    default: row[c] = null;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is stored and null is returned, where MediaStore adds a row and returns its URI.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
