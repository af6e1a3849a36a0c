/*
 * Covers three small helpers: EnumEntriesList as a list over an enum's constants,
 * PrimitiveBoxing's wrappers, and MainThread's check of the calling thread. The two local enums
 * both have a constant named RED, which shows that lookup compares constants and not names.
 */
package enums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import boxing.PrimitiveBoxing;
import threading.MainThread;

@RunWith(RobolectricTestRunner.class)
public class SmallTest {
    enum Color { RED, GREEN, BLUE }

    enum Other { RED }

    /** J75: an enum entries list finds a constant only at its ordinal; others (a same-named constant, a wrong type) are absent. */
    @Test
    public void enumEntriesList() {
        EnumEntriesList list = new EnumEntriesList(Color.values());
        assertEquals(3, list.size());
        assertEquals(Color.BLUE, list.get(2));
        assertEquals(1, list.indexOf(Color.GREEN));
        assertEquals(1, list.lastIndexOf(Color.GREEN));
        assertTrue(list.contains(Color.RED));
        // Other.RED has the same name as Color.RED but is a different constant, so it is not
        // found.
        assertFalse(list.contains(Other.RED));
        assertFalse(list.contains("RED"));
        // The one-element list holds BLUE at index 0, which is RED's ordinal, so RED is not found
        // and the result is -1.
        assertEquals(-1, new EnumEntriesList(new Color[]{Color.BLUE}).indexOf(Color.RED));
        assertThrows(IndexOutOfBoundsException.class, () -> list.get(3));
    }

    /** Boxing always makes a new wrapper; the main-thread check follows the calling thread's looper. */
    @Test
    public void boxingAndMainThread() throws Exception {
        // Two boxings of 7 give distinct objects, although Integer.valueOf would return one cached
        // instance for 7.
        assertNotSame(PrimitiveBoxing.boxInt(7), PrimitiveBoxing.boxInt(7));
        assertEquals(7L, PrimitiveBoxing.boxLong(7));
        assertEquals(true, PrimitiveBoxing.boxBoolean(true));
        // Robolectric runs the test on the main looper's thread, so the check holds here.
        assertTrue(MainThread.isMainThread());
        boolean[] other = {true};
        // The array lets the lambda store a result for the test to read; join makes the new
        // thread's write visible after it ends.
        Thread t = new Thread(() -> other[0] = MainThread.isMainThread());
        t.start();
        t.join();
        assertFalse(other[0]);
        assertTrue(Looper.getMainLooper() != null);
    }
}
