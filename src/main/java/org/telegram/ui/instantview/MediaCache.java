/*
 * Holds photos and documents in two static maps keyed by id. replaceMedia swaps their contents and
 * the getters look entries up by id. Every method is synchronized on the class, so a lookup never
 * runs during a replacement.
 */
package org.telegram.ui.instantview;

import java.util.HashMap;
import java.util.List;

import org.telegram.tgnet.TLRPC;

public abstract class MediaCache {

    private static final HashMap photos = new HashMap<>();
    private static final HashMap documents = new HashMap<>();

    public static synchronized TLRPC.Document getDocument(long documentId) {
        // Id 0 always yields null, as does any id missing from the last replaceMedia call.
        return documentId == 0 ? null : (TLRPC.Document) documents.get(documentId);
    }

    public static synchronized TLRPC.Photo getPhoto(long photoId) {
        return photoId == 0 ? null : (TLRPC.Photo) photos.get(photoId);
    }

    public static synchronized void replaceMedia(List newPhotos, List newDocs) {
        photos.clear();
        documents.clear();

        if (newPhotos != null) {
            for (TLRPC.Photo photo : (List<TLRPC.Photo>) newPhotos) {
                if (photo != null) {
                    // A later photo with the same id replaces an earlier one, and null entries are
                    // skipped.
                    photos.put(photo.id, photo);
                }
            }
        }

        if (newDocs != null) {
            for (TLRPC.Document document : (List<TLRPC.Document>) newDocs) {
                if (document != null) {
                    documents.put(document.id, document);
                }
            }
        }
    }

}
