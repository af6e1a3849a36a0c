package org.telegram.ui.Components;

import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;

import java.util.ArrayList;
import java.util.HashMap;

import collage.LayoutUtils;

/**
 * Places photos in a collage: each photo gets a cell in layout units where the collage is
 * {@link #width} wide and {@link #height} × 814 high (the app's album-layout convention).
 */
public class CollageLayout {

    public static final float MAX_WIDTH = 1000f;
    private static final float UNIT_HEIGHT = 814f;

    public final HashMap<MediaController.MediaEntry, MessageObject.GroupedMessagePosition> positions = new HashMap<>();
    public float width;
    public float height;

    /** @param aspectHint preferred width / height of the whole collage, or 0 to choose freely */
    public CollageLayout(ArrayList<MediaController.MediaEntry> photos, float aspectHint) {
        int n = photos.size();
        if (n == 0) {
            return;
        }
        float[] ratios = new float[n];
        for (int i = 0; i < n; i++) {
            MediaController.MediaEntry photo = photos.get(i);
            boolean rotated = photo.orientation == 90 || photo.orientation == 270;
            float w = rotated ? photo.height : photo.width;
            float h = rotated ? photo.width : photo.height;
            ratios[i] = w > 0 && h > 0 ? w / h : 1f;
        }
        LayoutUtils.LayoutResult result = LayoutUtils.computeLayout(ratios, null, 0.5f, 2f, null, aspectHint);
        if (result.bounds == null || result.bounds.length < n * 4 || result.aspect <= 0) {
            return;
        }
        width = MAX_WIDTH;
        height = MAX_WIDTH / result.aspect / UNIT_HEIGHT;
        for (int i = 0; i < n; i++) {
            MessageObject.GroupedMessagePosition cell = new MessageObject.GroupedMessagePosition();
            cell.left = result.bounds[i * 4] * width;
            cell.top = result.bounds[i * 4 + 1] * height;
            cell.width = (result.bounds[i * 4 + 2] - result.bounds[i * 4]) * width;
            cell.height = (result.bounds[i * 4 + 3] - result.bounds[i * 4 + 1]) * height;
            positions.put(photos.get(i), cell);
        }
    }
}
