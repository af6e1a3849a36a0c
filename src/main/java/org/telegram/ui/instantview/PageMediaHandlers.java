/*
 * Static hooks for media events from a PageMediaView.MediaOwner: document click, open and long
 * click, photo click, and progress reports.
 */
package org.telegram.ui.instantview;

import org.telegram.tgnet.TLRPC;

/**
 * Default implementations of the media callbacks; all are no-ops.
 */
public abstract class PageMediaHandlers {
    public static void onDocumentClicked(PageMediaView.MediaOwner sender, TLRPC.Document document) {

    }

    public static void onDocumentOpened(PageMediaView.MediaOwner sender, TLRPC.Document document) {
    }

    public static void onPhotoClicked(PageMediaView.MediaOwner sender, TLRPC.Photo photo) {

    }

    public static void onDocumentLongClicked(PageMediaView.MediaOwner sender, TLRPC.Document document) {
    }

    /**
     * The progress and total counts are accepted but neither checked nor stored.
     */
    public static void onMediaProgress(PageMediaView.MediaOwner sender, int progress, int total) {
    }
}
