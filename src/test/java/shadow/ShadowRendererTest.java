package shadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShadowRendererTest {

    private static int alphaAt(Bitmap b, int x, int y) {
        return Color.alpha(b.getPixel(x, y));
    }

    /** J71: an outer shadow shifted down shows below the shape and not above it; a solid stroke rings it; a fill band lines its inside. */
    @Test
    public void drawsLayersAroundARoundRect() {
        ShadowSpec spec = new ShadowSpec();
        spec.angle = 0;
        spec.outerColor = 0xFF000000;
        spec.outerDistance = 6;
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        ShadowRenderer renderer = new ShadowRenderer();
        float[] radii = {8, 8, 8, 8, 8, 8, 8, 8};
        renderer.draw(new Canvas(bitmap), 50, 50, 150, 150, radii, spec, 1f);
        assertTrue(alphaAt(bitmap, 100, 52) > 200);   // the top edge, not covered by the shifted copy
        assertEquals(0, alphaAt(bitmap, 100, 100));   // the middle is covered by the copy
        assertEquals(0, alphaAt(bitmap, 100, 160));   // nothing outside the shape

        spec.outerDistance = 0;
        spec.strokeColor = 0x80FF0000;
        spec.strokeWidth = 4;
        spec.fillColor = 0xFF00FF00;
        spec.fillWidth = 3;
        bitmap.eraseColor(0);
        renderer.draw(new Canvas(bitmap), 50, 50, 150, 150, radii, spec, 1f);
        int ring = bitmap.getPixel(100, 48);
        assertEquals(0xFF0000, ring & 0xFFFFFF);
        assertEquals(128, Color.alpha(ring), 2);
        assertEquals(0xFF00FF00, bitmap.getPixel(100, 51));
        assertEquals(0, alphaAt(bitmap, 100, 100));

        // A path is drawn from a bitmap of its exact size: the fill band lines a triangle's inside.
        Path triangle = new Path();
        triangle.moveTo(20, 180);
        triangle.lineTo(100, 20);
        triangle.lineTo(180, 180);
        triangle.close();
        spec.strokeWidth = 0;
        bitmap.eraseColor(0);
        renderer.drawPath(new Canvas(bitmap), triangle, 1L, 20, 20, 180, 180, spec, 0.5f);
        assertEquals(128, alphaAt(bitmap, 100, 178), 2);
        assertEquals(0, alphaAt(bitmap, 100, 120));
    }

    /** A fill band wider than the corner radius still lines only the edge of a large rect. */
    @Test
    public void fillBandWiderThanTheRadiusLeavesTheMiddleClear() {
        ShadowSpec spec = new ShadowSpec();
        spec.fillColor = 0xFF00FF00;
        spec.fillWidth = 6;
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        float[] radii = {2, 2, 2, 2, 2, 2, 2, 2};
        new ShadowRenderer().draw(new Canvas(bitmap), 50, 50, 150, 150, radii, spec, 1f);
        assertEquals(0xFF00FF00, bitmap.getPixel(100, 52));
        assertEquals(0, alphaAt(bitmap, 100, 100));
    }
}
