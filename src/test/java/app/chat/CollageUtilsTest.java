/*
 * Checks that three picked photos of different sizes and solid colours become one collage JPEG,
 * and that a video or a lone photo yields none. Each photo is written to a real PNG file and
 * wrapped in a MediaEntry. The map of picked items and the key order go to getCollageEntries,
 * whose result goes to buildCollage. The written file is then decoded, and the centre of each
 * CollageLayout cell is sampled to see that the matching photo's colour landed there.
 */
package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.ui.Components.CollageLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/** J43: a collage of picked photos, drawn into one JPEG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageUtilsTest {

    /**
     * Builds a solid-colour bitmap and writes it as a lossless PNG named photo<id>.png in the
     * image media directory, so the collage code reads an actual file. The entry carries that
     * path, the pixel size and the file's byte length alongside the id.
     */
    private static MediaController.MediaEntry photo(int id, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(FileLoader.getDirectory(FileLoader.MEDIA_DIR_IMAGE), "photo" + id + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new MediaController.MediaEntry(0, id, 0, file.getAbsolutePath(), 0, false, width, height, file.length());
    }

    @Test
    public void threePhotosMakeOneJpeg() throws Exception {
        TestApp.start();
        HashMap<Object, Object> picked = new HashMap<>();
        picked.put(1, photo(1, 400, 300, Color.RED));
        picked.put(2, photo(2, 300, 400, Color.GREEN));
        picked.put(3, photo(3, 400, 400, Color.BLUE));
        ArrayList<Object> keys = new ArrayList<>();
        keys.add(1);
        keys.add(2);
        keys.add(3);
        // The entries come back in key order, which is why index i in the loop below pairs with
        // colors[i].
        ArrayList<?> entries = CollageUtils.getCollageEntries(picked, keys);
        assertEquals(3, entries.size());

        MediaController.MediaEntry collage = CollageUtils.buildCollage(entries);
        assertNotNull(collage);
        assertTrue(collage.isCollage);
        assertTrue(collage.path.endsWith("_collage.jpg"));
        Bitmap written = BitmapFactory.decodeFile(collage.path);
        assertEquals(collage.width, written.getWidth());
        assertEquals(collage.height, written.getHeight());
        // The written JPEG is scaled so that its longer side is 1280 px; the layout's own units do
        // not set the output size.
        assertEquals(1280, Math.max(written.getWidth(), written.getHeight()));
        // Each photo fills its own cell of the layout.
        CollageLayout layout = new CollageLayout((ArrayList<MediaController.MediaEntry>) entries, 0);
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            MessageObject.GroupedMessagePosition cell = layout.positions.get(entries.get(i));
            // Maps the cell centre from layout units to output pixels. For example, a cell at left
            // 0.5 with width 0.5 in a layout of width 1 gives x = round(0.75 * 1280) = 960 on a
            // 1280 px wide image.
            int x = Math.round((cell.left + cell.width / 2) / layout.width * written.getWidth());
            int y = Math.round((cell.top + cell.height / 2) / layout.height * written.getHeight());
            int pixel = written.getPixel(x, y);
            int expected = colors[i];
            // A tolerance of under 24 per channel allows for the colour shifts that lossy JPEG
            // encoding introduces.
            assertTrue("cell " + i, Math.abs(Color.red(pixel) - Color.red(expected)) < 24
                    && Math.abs(Color.green(pixel) - Color.green(expected)) < 24 && Math.abs(Color.blue(pixel) - Color.blue(expected)) < 24);
        }

        // A video, or a single photo, makes no collage.
        ((MediaController.MediaEntry) picked.get(2)).isVideo = true;
        // The flag stays set on photo 2 in the shared map, so three entries, one of them a video,
        // give null.
        assertNull(CollageUtils.getCollageEntries(picked, keys));
        // With an ArrayList<Object>, remove(2) on an int literal removes by position, not by key.
        // The first call drops key 3 and the second drops key 2, leaving only key 1, a photo that
        // is not the video.
        keys.remove(2);
        keys.remove(1);
        assertNull(CollageUtils.getCollageEntries(picked, keys));
    }
}
