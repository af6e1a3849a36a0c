package org.telegram.ui.Components;

import android.graphics.Matrix;

/** The transform (scale, crop offset, rotation) that maps a video's frames into its view. */
public class VideoTransformer {
    public final Matrix matrix = new Matrix();
}
