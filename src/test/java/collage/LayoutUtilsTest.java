package collage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LayoutUtilsTest {

    /** J68: two squares side by side fill a 2:1 canvas; cells tile [0,1]² with the last edges at exactly 1. */
    @Test
    public void twoSquaresGoSideBySide() {
        LayoutUtils.LayoutResult r = LayoutUtils.computeLayout(new float[]{1f, 1f}, null, 0.5f, 2f, null, 0f);
        assertArrayEquals(new int[]{2}, r.rows);
        assertEquals(false, r.columns);
        assertEquals(2f, r.aspect, 1e-4f);
        assertArrayEquals(new float[]{0, 0, 0.5f, 1, 0.5f, 0, 1, 1}, r.bounds, 1e-4f);
    }

    /** Two tall images (1:2) in a square-or-taller canvas become columns; a preferred order is kept. */
    @Test
    public void tallImagesAndPreferredOrder() {
        LayoutUtils.LayoutResult r = LayoutUtils.computeLayout(new float[]{2f, 2f, 2f}, null, 0.5f, 1f, new int[]{2, 1, 0}, 0f);
        assertArrayEquals(new int[]{2, 1, 0}, r.order);
        float area = 0;
        for (int i = 0; i < 3; i++) {
            float[] b = r.bounds;
            assertTrue(b[i * 4 + 2] > b[i * 4] && b[i * 4 + 3] > b[i * 4 + 1]);
            area += (b[i * 4 + 2] - b[i * 4]) * (b[i * 4 + 3] - b[i * 4 + 1]);
        }
        assertEquals(1f, area, 1e-4f);
        assertTrue(r.aspect >= 0.5f && r.aspect <= 1f);
    }

    /** No elements: only the aspect, from the hint clamped into the bounds. */
    @Test
    public void emptyInputGivesClampedHint() {
        LayoutUtils.LayoutResult r = LayoutUtils.computeLayout(new float[0], null, 0.5f, 2f, null, 3f);
        assertEquals(2f, r.aspect, 0f);
        assertEquals(0, r.bounds.length);
        assertEquals(4, LayoutUtils.enumeratePartitions(3).length);
        assertArrayEquals(new int[]{4, 3, 3}, LayoutUtils.enumeratePartitions(10)[2]);
    }
}
