/*
 * When the class loads, its static block starts a background read of the gallery. Images and then
 * videos are queried through MediaStore into an "All" album and a photos-only album. "All" is
 * sorted newest first, both albums are published on the UI thread, and albumsUpdated is posted.
 * saveFile copies a file into a MediaStore collection and, if that gives no uri, into the app's
 * own external files folder, then reports the uri on the UI thread.
 */
package org.telegram.messenger;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The device gallery: its photos and videos grouped into albums (newest first), and saving the
 * app's files into it.
 */
public class MediaController {

    /** One photo or video of the gallery, or one the app made (a collage). */
    public static class MediaEntry {
        /**
         * Filled from the MediaStore BUCKET_ID and _ID columns.
         */
        public int bucketId;
        public int imageId;
        /**
         * The DATE_TAKEN value that the "All" album is sorted on, largest first.
         */
        public long dateTaken;
        public String path;
        /**
         * Read from the ORIENTATION column for photos; always 0 for videos.
         */
        public int orientation;
        public boolean invert;
        public boolean isVideo;
        public int width;
        public int height;
        /**
         * The SIZE column, in bytes.
         */
        public long size;
        /** Seconds, for videos. */
        public int duration;
        public String thumbPath;
        /** The edited copy, when the entry was edited (cropped, painted) into a still image. */
        public String imagePath;
        /** Self-destruct time in seconds, 0 for none. */
        public int ttl;
        public boolean highQuality;
        /** Set on the image the collage maker produced. */
        public boolean isCollage;

        public MediaEntry(int bucketId, int imageId, long dateTaken, String path, int orientation, boolean isVideo, int width, int height, long size) {
            this.bucketId = bucketId;
            this.imageId = imageId;
            this.dateTaken = dateTaken;
            this.path = path;
            this.orientation = orientation;
            this.isVideo = isVideo;
            this.width = width;
            this.height = height;
            this.size = size;
        }

        /** A video that was edited into a still image is sent and shown as a photo. */
        public boolean isTreatedAsPhoto() {
            return isVideo && imagePath != null;
        }

        public boolean isHighQuality() {
            return highQuality;
        }
    }

    public static class AlbumEntry {
        public final int bucketId;
        public final String bucketName;
        /**
         * Filled by readMedia in query order; only the "All" album is sorted again afterwards.
         */
        public final ArrayList<MediaEntry> entries = new ArrayList<>();

        public AlbumEntry(int bucketId, String bucketName) {
            this.bucketId = bucketId;
            this.bucketName = bucketName;
        }
    }

    /** All photos and videos of the gallery, newest first (null until loaded or when empty). */
    public static volatile AlbumEntry primaryAlbum;
    /** All photos, for when there are no videos to mix in. */
    public static volatile AlbumEntry fallbackAlbum;
    /**
     * Set while a read is running; it is cleared on the background thread just before the results
     * are handed to the UI thread.
     */
    private static volatile boolean loadingAlbums;

    static {
        // Runs once, when the class is first used; it does nothing while no application context
        // exists.
        loadGalleryPhotosAlbums();
    }

    /** Reads the gallery on a background queue and posts albumsUpdated on the global center. */
    public static void loadGalleryPhotosAlbums() {
        Context context = AppContext.applicationContext;
        // A call made while a read is running is dropped, not queued.
        if (context == null || loadingAlbums) {
            return;
        }
        loadingAlbums = true;
        Utilities.globalQueue.postRunnable(() -> {
            // A photo entry is the same object in both albums, so a change to it shows in both.
            AlbumEntry all = new AlbumEntry(0, "All");
            AlbumEntry photos = new AlbumEntry(0, "Photos");
            try {
                // Both queries share one try, so an exception while reading images skips the
                // videos; whatever was read is still sorted and published.
                readMedia(context.getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, all, photos);
                readMedia(context.getContentResolver(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, all, photos);
            } catch (Exception e) {
                FileLog.e(e);
            }
            // Each query is already newest first, but merging them needs a re-sort; the photos
            // album keeps the image query's order.
            Collections.sort(all.entries, (a, b) -> Long.compare(b.dateTaken, a.dateTaken));
            loadingAlbums = false;
            AndroidUtilities.runOnUIThread(() -> {
                // An album with no entries is published as null.
                primaryAlbum = all.entries.isEmpty() ? null : all;
                fallbackAlbum = photos.entries.isEmpty() ? null : photos;
                NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.albumsUpdated);
            });
        });
    }

    private static void readMedia(ContentResolver resolver, Uri uri, boolean video, AlbumEntry all, AlbumEntry photos) {
        // Column indices: 0 id, 1 bucket, 2 data path, 3 date taken, 4 width, 5 height, 6 size, 7
        // duration for videos or orientation for photos.
        String[] projection = video
                ? new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.BUCKET_ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DURATION}
                : new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.BUCKET_ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.ORIENTATION};
        try (Cursor cursor = resolver.query(uri, projection, null, null, MediaStore.MediaColumns.DATE_TAKEN + " DESC")) {
            // A null cursor reads nothing; try-with-resources closes a non-null cursor even on an
            // exception.
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(2);
                // Rows without a file path are skipped.
                if (path == null || path.isEmpty()) {
                    continue;
                }
                MediaEntry entry = new MediaEntry(cursor.getInt(1), cursor.getInt(0), cursor.getLong(3), path,
                        video ? 0 : cursor.getInt(7), video, cursor.getInt(4), cursor.getInt(5), cursor.getLong(6));
                if (video) {
                    // DURATION is in milliseconds and is cut to whole seconds, e.g. 61500 becomes
                    // 61.
                    entry.duration = (int) (cursor.getLong(7) / 1000);
                } else {
                    // Only photos join the photos album; every kept row joins "All".
                    photos.entries.add(entry);
                }
                all.entries.add(entry);
            }
        }
    }

    /**
     * Copies a file into the gallery (type 0 pictures, 1 videos, else downloads) under the given
     * name; onSaved gets the new item's uri on the UI thread, or null when saving failed.
     */
    public static void saveFile(String fullPath, Context context, int type, String name, String mime, Utilities.Callback<Uri> onSaved, boolean showProgress) {
        if (fullPath == null || context == null) {
            return;
        }
        // The background task holds only the application context.
        Context app = context.getApplicationContext();
        Utilities.globalQueue.postRunnable(() -> {
            Uri uri = null;
            File source = new File(fullPath);
            try {
                uri = saveToMediaStore(app, source, type, name, mime);
            } catch (Exception e) {
                FileLog.e(e);
            }
            // Any exception or null uri from MediaStore leads to a plain file copy in the app's
            // external files folder.
            if (uri == null) {
                try {
                    // Type 0 maps to Pictures, 1 to Movies, and any other value to Downloads, the
                    // same mapping saveToMediaStore uses.
                    String dirType = type == 0 ? Environment.DIRECTORY_PICTURES : type == 1 ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_DOWNLOADS;
                    File dir = app.getExternalFilesDir(dirType);
                    if (dir != null && (dir.exists() || dir.mkdirs())) {
                        // A null name keeps the source file's name; an existing file with that
                        // name is overwritten.
                        File dest = new File(dir, name != null ? name : source.getName());
                        try (InputStream in = new FileInputStream(source); OutputStream out = new java.io.FileOutputStream(dest)) {
                            copy(in, out);
                        }
                        uri = Uri.fromFile(dest);
                    }
                } catch (Exception e) {
                    FileLog.e(e);
                }
            }
            Uri result = uri;
            if (onSaved != null) {
                // The callback runs on the UI thread even when both attempts failed, and then it
                // receives null.
                AndroidUtilities.runOnUIThread(() -> onSaved.run(result));
            }
        });
    }

    /**
     * Inserts a row with the display name, mime type and relative folder, then streams the file
     * into the uri the resolver returns.
     */
    private static Uri saveToMediaStore(Context context, File source, int type, String name, String mime) throws Exception {
        Uri collection;
        String relative;
        if (type == 0) {
            collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            relative = Environment.DIRECTORY_PICTURES;
        } else if (type == 1) {
            collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            relative = Environment.DIRECTORY_MOVIES;
        } else {
            collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            relative = Environment.DIRECTORY_DOWNLOADS;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name != null ? name : source.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relative);
        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(collection, values);
        // A failed insert returns null, and saveFile then falls back to the file copy.
        if (uri == null) {
            return null;
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = resolver.openOutputStream(uri)) {
            // If no stream can be opened, the new row is deleted so no empty item is left in the
            // gallery.
            if (out == null) {
                resolver.delete(uri, null, null);
                return null;
            }
            copy(in, out);
        } catch (Exception e) {
            // If the copy fails, the partial item is removed and the exception is rethrown for
            // saveFile to catch.
            resolver.delete(uri, null, null);
            throw e;
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buffer = new byte[8192];
        int read;
        // Copies in 8 KB chunks until read returns -1 (or 0); the caller closes both streams.
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
    }
}
