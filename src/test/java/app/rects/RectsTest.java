/*
 * Tests RectList, a list of RectF slots reused across clear, with clip, shrink, copy and equality.
 * It also tests RectMerger, which joins rects lying within given distances, and TransformedRect,
 * built from SVG attributes and written to and read from SerializedData. Native graphics mode
 * gives real RectF and Matrix behaviour for the mapping checks.
 */
package app.rects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.tgnet.SerializedData;
import org.xml.sax.helpers.AttributesImpl;

import app.tiles.TransformedRect;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RectsTest {

    /**
     * Takes the floats in groups of four as left, top, right, bottom.
     */
    private static RectList list(float... v) {
        RectList l = new RectList();
        for (int i = 0; i < v.length; i += 4) l.obtain(v[i], v[i + 1], v[i + 2], v[i + 3]);
        return l;
    }

    /** J63: near rects merge into bounding boxes (also through a chain), far ones stay, output sorted by top then left. */
    @Test
    public void mergerJoinsNearRectsSortedTopLeft() {
        // With distance 3, (0,0,10,10) and (13,0,20,10) are exactly 3 apart and merge into
        // (0,0,20,10). That box then takes in (22,0,30,10). (0,40,10,50) and (100,50,120,60) stay
        // apart.
        RectList in = list(100, 50, 120, 60, 0, 0, 10, 10, 13, 0, 20, 10, 22, 0, 30, 10, 0, 40, 10, 50);
        RectList out = new RectList();
        new RectMerger(3, 3).merge(in, out);
        assertEquals(list(0, 0, 30, 10, 0, 40, 10, 50, 100, 50, 120, 60), out);
        // Merging again into out gives a result holding only the new boxes.
        RectMerger.INFINITE.merge(in, out);
        assertEquals(list(0, 0, 120, 60), out);
        assertThrows(IllegalArgumentException.class, () -> new RectMerger(Float.NaN, 0));
        // The input and the output must be different lists.
        assertThrows(IllegalArgumentException.class, () -> new RectMerger(1, 1).merge(in, in));
    }

    /** Pool rules: clipping drops rects outside by swapping in the last one, outsetting drops emptied rects, slots are reused. */
    @Test
    public void listClipsOutsetsAndReusesSlots() {
        // subtract(0,0,20,20) keeps only the parts inside the rect. (50,50,60,60) lies outside, so
        // the last rect, clipped to (5,5,20,20), takes its place.
        RectList l = list(0, 0, 10, 10, 50, 50, 60, 60, 5, 5, 30, 30);
        l.subtract(0, 0, 20, 20);
        assertEquals(list(0, 0, 10, 10, 5, 5, 20, 20), l);
        // shrink(-4, 0) moves each left edge right by 4 and each right edge left by 4, giving
        // (4,0,6,10) and (9,5,16,20).
        l.shrink(-4, 0);
        assertEquals(list(4, 0, 6, 10, 9, 5, 16, 20), l);
        // A further 2 makes (4,0,6,10) into (6,0,4,10), which is empty and dropped. (9,5,16,20)
        // becomes (11,5,14,20).
        l.shrink(-2, 0);
        assertEquals(list(11, 5, 14, 20), l);
        RectF slot = l.get(0);
        l.clear();
        // clear keeps the RectF objects, so the next obtain returns the same instance.
        assertSame(slot, l.obtain(1, 2, 3, 4));
        // After clear and one obtain the size is 1, even though earlier slots still exist in the
        // pool.
        assertThrows(IndexOutOfBoundsException.class, () -> l.get(1));
        RectList copy = new RectList();
        copy.copyFrom(l);
        assertEquals(l, copy);
        assertEquals(l.hashCode(), copy.hashCode());
    }

    /** TransformedRect: bounds and transform from SVG attributes (scale applied after), null on bad input, and a TL stream round trip. */
    @Test
    public void transformedRectFromXmlAndStream() {
        AttributesImpl a = new AttributesImpl();
        a.addAttribute("", "x", "x", "CDATA", "10");
        a.addAttribute("", "y", "y", "CDATA", "20");
        a.addAttribute("", "width", "width", "CDATA", "30");
        a.addAttribute("", "height", "height", "CDATA", "40");
        a.addAttribute("", "transform", "transform", "CDATA", "translate(5,7)");
        // Bounds are x, y, x + width, y + height = (10,20,40,60). The point (1,1) is translated,
        // then scaled by 2: ((1+5)*2, (1+7)*2) = (12,16).
        TransformedRect r = TransformedRect.fromXml(a, 2f);
        assertEquals(new RectF(10, 20, 40, 60), r.bounds);
        float[] p = {1, 1};
        r.transform.mapPoints(p);
        assertEquals(12f, p[0], 1e-4f);
        assertEquals(16f, p[1], 1e-4f);

        // The round trip must restore both the bounds and all nine matrix values exactly.
        SerializedData data = new SerializedData();
        r.write(data);
        TransformedRect back = TransformedRect.read(new SerializedData(data.toByteArray()));
        assertEquals(r.bounds, back.bounds);
        float[] m1 = new float[9], m2 = new float[9];
        r.transform.getValues(m1);
        back.transform.getValues(m2);
        assertArrayEquals(m1, m2, 0f);

        // Index 2 is the width attribute. A non-numeric width makes fromXml return null.
        a.setValue(2, "wide");
        assertNull(TransformedRect.fromXml(a, 1f));
    }
}
