/*
 * Mutable holder for one media item: its photo or document references, load state and progress, a
 * bitmap, and size and placement values. hasContent reports usable media only when state is 2 and
 * the reference that matches the item's kind is set.
 */
package org.telegram.ui.instantview;

import android.graphics.Bitmap;

import org.telegram.tgnet.TLRPC;

public class PageMedia {
    public boolean loaded;
    public TLRPC.Photo photo;
    public boolean isVideo;
    public boolean isAnimated;
    public boolean isSticker;
    public TLRPC.Document document;
    public TLRPC.Document thumbDocument;
    public int state = 0;
    public float progress;
    public Bitmap bitmap;
    public int width;
    public int height;
    public String url;
    public int offsetX;
    public int offsetY;
    public int rotation;

    public boolean isLoading() {
        return state == 1;
    }

    public boolean hasContent() {
        if (state != 2) {
            return false;
        }
        // Animated, video and sticker items need document; any other item needs photo, whatever
        // the other flags say.
        if (isAnimated || isVideo || isSticker) {
            return document != null;
        }
        return photo != null;
    }
}
