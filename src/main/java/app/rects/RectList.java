/*
 * Keeps a reusable pool of RectF objects with a logical size count, so rects can be refilled
 * repeatedly without new allocations. obtain fills the next spare slot or grows the pool; clear
 * and removeAt only move the count and park removed objects past it for reuse. Returned RectF
 * objects stay owned by the list and can be overwritten by a later obtain once they are removed.
 */
package app.rects;

import android.graphics.RectF;

import java.util.ArrayList;

public class RectList {
    /**
     * May hold more objects than count; only indices below count are live.
     */
    private final ArrayList<RectF> rects = new ArrayList<>();
    private int count;

    public int size() {
        return count;
    }

    public RectF obtain(float left, float top, float right, float bottom) {
        RectF rectF;
        if (count < rects.size()) {
            rectF = rects.get(count);
            rectF.set(left, top, right, bottom);
        } else {
            rectF = new RectF(left, top, right, bottom);
            rects.add(rectF);
        }
        ++count;
        return rectF;
    }

    public RectF obtain(RectF rect) {
        return obtain(rect.left, rect.top, rect.right, rect.bottom);
    }

    public void clear() {
        count = 0;
    }

    // Clips every rect to the given bounds and drops the ones outside of them
    public void subtract(float left, float top, float right, float bottom) {
        // i is not advanced after a removal because removeAt moves the last live rect into slot i,
        // which still has to be checked. Rects that only touch the bounds are dropped.
        for (int i = 0; i < count; ) {
            RectF r = rects.get(i);

            // no intersection?
            if (r.right <= left || r.bottom <= top || r.left >= right || r.top >= bottom) {
                removeAt(i);
                continue;
            }

            if (r.left < left) r.left = left;
            if (r.top < top) r.top = top;
            if (r.right > right) r.right = right;
            if (r.bottom > bottom) r.bottom = bottom;
            i++;
        }
    }

    public RectF get(int index) {
        if (index < 0 || index >= count) {
            throw new IndexOutOfBoundsException("index=" + index + ", size=" + count);
        }
        return rects.get(index);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof RectList)) return false;

        RectList rectList = (RectList) other;
        if (count != rectList.count) return false;

        // Only live rects are compared, in order, so the same rects in another order are not
        // equal.
        for (int i = 0; i < count; i++) {
            if (!rects.get(i).equals(rectList.rects.get(i))) return false;
        }
        return true;
    }

    // Outsets every rect by dx, dy and drops the ones that become empty
    public void shrink(float dx, float dy) {
        for (int i = 0; i < count; ) {
            RectF r = rects.get(i);
            // A negative dx or dy shrinks instead: a span from 0 to 10 with dx = -6 becomes 6 to 4
            // and is removed.
            r.inset(-dx, -dy);
            if (r.isEmpty()) {
                removeAt(i);
            } else {
                i++;
            }
        }
    }

    public void removeAt(int index) {
        if (index < 0 || index >= count) {
            throw new IndexOutOfBoundsException("index=" + index + ", size=" + count);
        }

        // Swaps with the last live rect instead of shifting, so order is not kept: [A,B,C,D]
        // without index 1 becomes [A,D,C], with B parked at index 3 for reuse.
        int last = count - 1;
        RectF tmp = rects.get(index);

        if (index != last) {
            rects.set(index, rects.get(last));
            rects.set(last, tmp);
        }
        count--;
    }

    public void copyFrom(RectList other) {
        // Needed because clear would zero other.count before it is read, leaving the list empty.
        if (this == other) return;
        clear();
        for (int i = 0, n = other.count; i < n; i++) {
            RectF src = other.rects.get(i);
            obtain(src); // copies values, reuses slots
        }
    }

    @Override
    public int hashCode() {
        int result = 1;
        for (int i = 0; i < count; i++) {
            result = 31 * result + rects.get(i).hashCode();
        }
        return result;
    }
}
