/*
 * Holds a bitmap with a sequence number and an optional item list, which is null when built with
 * the two-argument constructor.
 */
package app.tiles;

import android.graphics.Bitmap;

import java.util.List;

public class BitmapTile {
    public final List items;
    public final Bitmap bitmap;
    public final int sequence;

    public BitmapTile(Bitmap bitmap, int sequence) {
        this(bitmap, sequence, null);
    }

    public BitmapTile(Bitmap bitmap, int sequence, List items) {
        this.items = items;
        this.bitmap = bitmap;
        this.sequence = sequence;
    }
}
