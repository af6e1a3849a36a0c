/*
 * Factory methods each build a location with one source set (a document, a web file, a path, or a
 * user's photo given either as id fields or as stripped bytes) and return null when that source is
 * missing. getKey then turns whichever source is set into one string, checking the fields in a
 * fixed order. ImageReceiver appends "@" and a filter to that string to get its cache key.
 */
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

/** Where an image comes from: a document, a user's profile photo, a web file, or a local path. */
public class ImageLocation {

    /**
     * Values for getForUser's type argument; only TYPE_BIG and TYPE_STRIPPED are tested, so any
     * other value gets the small photo.
     */
    public static final int TYPE_BIG = 0;
    public static final int TYPE_SMALL = 1;
    public static final int TYPE_STRIPPED = 2;

    /**
     * A factory sets only its own source; photoPeer, photoId and photoBig are always set together.
     */
    public TLRPC.Document document;
    public StaticMapRequest webFile;
    public TLRPC.User photoPeer;
    public long photoId;
    public boolean photoBig;
    public byte[] strippedBytes;
    public String path;

    public static ImageLocation getForDocument(TLRPC.Document document) {
        if (document == null) {
            return null;
        }
        ImageLocation location = new ImageLocation();
        location.document = document;
        return location;
    }

    public static ImageLocation getForWebFile(StaticMapRequest webFile) {
        if (webFile == null) {
            return null;
        }
        ImageLocation location = new ImageLocation();
        location.webFile = webFile;
        return location;
    }

    public static ImageLocation getForPath(String path) {
        if (path == null) {
            return null;
        }
        ImageLocation location = new ImageLocation();
        location.path = path;
        return location;
    }

    /** A user's profile photo: TYPE_BIG, TYPE_SMALL, or TYPE_STRIPPED (the tiny inline preview). */
    public static ImageLocation getForUser(TLRPC.User user, int type) {
        // A user without a photo, or with photo_id 0, gives null for every type, so callers must
        // handle a null location.
        if (user == null || user.photo == null || user.photo.photo_id == 0) {
            return null;
        }
        ImageLocation location = new ImageLocation();
        // A stripped location keeps only the bytes, with no photoPeer, so getKey gives it the
        // hash-based key.
        if (type == TYPE_STRIPPED) {
            if (user.photo.stripped_thumb == null) {
                return null;
            }
            location.strippedBytes = user.photo.stripped_thumb;
        } else {
            location.photoPeer = user;
            location.photoId = user.photo.photo_id;
            location.photoBig = type == TYPE_BIG;
        }
        return location;
    }

    /** A file name unique to this image. */
    public String getKey() {
        // The first non-null source wins, in the order path, document, webFile, photoPeer,
        // strippedBytes. Example: user id 5, photo 77, TYPE_BIG gives "avatar_5_77_big.jpg".
        if (path != null) {
            return path;
        }
        if (document != null) {
            return FileLoader.getAttachFileName(document);
        }
        if (webFile != null) {
            return webFile.getKey();
        }
        if (photoPeer != null) {
            return "avatar_" + photoPeer.id + "_" + photoId + (photoBig ? "_big" : "_small") + ".jpg";
        }
        // Arrays.hashCode depends on the contents, so two locations with equal stripped bytes get
        // equal keys.
        return strippedBytes != null ? "stripped_" + java.util.Arrays.hashCode(strippedBytes) : "";
    }
}
