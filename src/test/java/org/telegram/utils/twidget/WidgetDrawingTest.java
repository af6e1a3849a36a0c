package org.telegram.utils.twidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Base64;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.ui.LaunchActivity;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

/** The widget sandbox's drawing (J35) and helpers (J36). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetDrawingTest {

    private static int bits(float value) {
        return Float.floatToIntBits(value);
    }

    /** J35: a drawing list keeps its clip to the items before the pop; a command stream fills even-odd. */
    @Test
    public void drawingListAndCommandStreamPaintPixels() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        new JsonDrawingRenderer().draw(new Canvas(bitmap), new JSONArray("[{k:9,r:[0,0,10,20]},"
                + "{k:0,r:[0,0,20,20],c:4278255360},{k:10},{k:2,r:[12,12,6,6],c:4294901760}]"), null, 1);
        assertEquals(Color.GREEN, bitmap.getPixel(5, 5));
        assertEquals(0, bitmap.getPixel(15, 5));
        assertEquals(Color.RED, bitmap.getPixel(15, 15));

        // a square with a square hole: two closed sub-paths, even-odd, solid blue, identity matrix
        int[] stream = {1, 0, 10, 16, 0, 1, 1, 1, 4, 0, 1, 1, 1, 4,
                bits(0), bits(0), bits(20), bits(0), bits(20), bits(20), bits(0), bits(20),
                bits(5), bits(5), bits(15), bits(5), bits(15), bits(15), bits(5), bits(15),
                1, bits(1), bits(0), bits(0), bits(1), bits(0), bits(0), bits(1), 0, 0, 0, Color.BLUE};
        WidgetCanvas canvas = new WidgetCanvas(1);
        canvas.render(20, 20, stream, null);
        assertEquals(Color.BLUE, canvas.getSnapshot().getPixel(2, 2));
        assertEquals(0, canvas.getSnapshot().getPixel(10, 10));
    }

    /** J35: a pop inside a plain layer that undoes a save made before the layer leaves the canvas balanced. */
    @Test
    public void popInsideLayerLeavesTheCanvasBalanced() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        new JsonDrawingRenderer().draw(new Canvas(bitmap), new JSONArray("[{k:9,r:[0,0,10,20]},{k:15},{k:10},{k:16},"
                + "{k:0,r:[0,0,20,20],c:4278255360}]"), null, 1);
        assertEquals(Color.GREEN, bitmap.getPixel(15, 5));
    }

    /**
     * J36: a cut-off PNG in a percent-encoded data: URI (bytes above 0x7F included) loads with its
     * finished rows; Intl numbers follow the locale.
     */
    @Test
    public void truncatedPngLoadsItsRowsAndIntlFormats() throws Exception {
        int[] pixels = new int[32 * 32];
        Random random = new Random(7);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xff000000 | random.nextInt(0x1000000);
        }
        Bitmap source = Bitmap.createBitmap(pixels, 32, 32, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] cut = Arrays.copyOf(png.toByteArray(), png.size() / 2);
        String uri = "data:image/png," + URLEncoder.encode(new String(cut, StandardCharsets.ISO_8859_1), "ISO-8859-1")
                .replace("+", "%20");

        WidgetSandboxBackend backend = new WidgetSandboxBackend(new WidgetHost(RuntimeEnvironment.getApplication(), "", false, 1));
        assertArrayEquals(new float[]{32, 32}, backend.loadImage(3, uri.getBytes(StandardCharsets.UTF_8)), 0);
        Bitmap image = backend.image(3);
        assertEquals(pixels[0], image.getPixel(0, 0));
        assertEquals(0, image.getPixel(31, 31));

        assertEquals("1.234,5", IntlFormatter.formatIntl("{\"kind\":\"number\",\"value\":1234.5,\"locale\":\"de-DE\"}"));
    }

    /** J35, J36 inside a widget: its script formats a number, loads an image, and draws to a canvas and reads it back. */
    @Test
    public void widgetScriptReachesFormatterImagesAndCanvases() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String uri = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        // a blue 8 x 8 square over a 10 x 10 canvas
        int[] stream = {1, 0, 5, 8, 0, 1, 1, 1, 4, bits(0), bits(0), bits(8), bits(0), bits(8), bits(8), bits(0), bits(8),
                0, bits(1), bits(0), bits(0), bits(1), bits(0), bits(0), bits(1), 0, 0, 0, Color.BLUE};
        String script = "var n = widget.formatIntl('number', 1234.5), img = widget.loadImage('" + uri + "');\n"
                + "widget.canvasRun(1, 10, 10, " + Arrays.toString(stream) + ");\n"
                + "var inside = widget.canvasRead(1, 2, 2, 1, 1), outside = widget.canvasRead(1, 9, 9, 1, 1);\n"
                + "widget.render = function (g) { g.text(n, 0, 20); g.text(img.width + 'x' + img.height, 0, 40);"
                + " g.text(inside.join(','), 0, 60); g.text(outside.join(','), 0, 80); return 90; };";
        Robolectric.buildActivity(LaunchActivity.class).setup();
        EmbedWidget widget = new EmbedWidget(RuntimeEnvironment.getApplication(), 1, "test", "", script, false, 1);
        widget.setZoomLevel(400);
        widget.load();
        WidgetTest.waitFor(() -> WidgetTest.frameText(widget).size() == 4);
        assertEquals(Arrays.asList("1,234.5", "3x2", "0,0,255,255", "0,0,0,0"), WidgetTest.frameText(widget));
    }
}
