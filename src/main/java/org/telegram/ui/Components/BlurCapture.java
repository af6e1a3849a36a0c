package org.telegram.ui.Components;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Utilities;

import java.util.List;

/**
 * Captures what the topmost window shows and hands back a blurred copy and a lightly blurred
 * backdrop copy (both small, to be scaled up), computed off the UI thread.
 */
public class BlurCapture {

    private static final int SCALE = 12;

    /** Calls back on the UI thread with (blurred, backdrop); nothing when there is no window. */
    public static void captureScreen(Utilities.Callback2<Bitmap, Bitmap> callback) {
        List<View> roots = AndroidUtilities.getRootViews();
        View root = null;
        for (int i = roots.size() - 1; i >= 0; i--) {
            if (roots.get(i).isShown() && roots.get(i).getWidth() > 0) {
                root = roots.get(i);
                break;
            }
        }
        if (root == null) {
            return;
        }
        int w = Math.max(1, root.getWidth() / SCALE), h = Math.max(1, root.getHeight() / SCALE);
        Bitmap small = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(small);
        canvas.scale(1f / SCALE, 1f / SCALE);
        root.draw(canvas);
        Utilities.globalQueue.postRunnable(() -> {
            Bitmap backdrop = small.copy(Bitmap.Config.ARGB_8888, true);
            boxBlur(backdrop, 2);
            boxBlur(small, 6);
            AndroidUtilities.runOnUIThread(() -> callback.run(small, backdrop));
        });
    }

    /** Two passes of a box blur of the given radius (horizontal then vertical), in place. */
    static void boxBlur(Bitmap bitmap, int radius) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] out = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 2; pass++) {
            blurLine(pixels, out, w, h, radius, true);
            blurLine(out, pixels, w, h, radius, false);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    private static void blurLine(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w, length = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int p = horizontal ? in[line * w + k] : in[k * w + line];
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    n++;
                }
                int idx = horizontal ? line * w + i : i * w + line;
                out[idx] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
    }
}
