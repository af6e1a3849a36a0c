/*
 * Merges rectangles whose gaps on both axes are within epsX and epsY into their bounding boxes.
 * merge takes each input rect in turn, absorbs every already merged rect near its growing union,
 * removes those, then appends the union to output. Because absorbed rects are removed, no two
 * output rects are near each other, and the result is sorted by top and then left.
 */
package app.rects;

import android.graphics.RectF;

/**
 * Configurable tolerance-based rectangle merger.
 */
public final class RectMerger {

    private final float epsX;
    private final float epsY;

    public RectMerger(float epsX, float epsY) {
        // NaN and negatives are rejected; positive infinity is allowed, as INFINITE uses.
        if (Float.isNaN(epsX) || epsX < 0) {
            throw new IllegalArgumentException("epsX must be >= 0");
        }
        if (Float.isNaN(epsY) || epsY < 0) {
            throw new IllegalArgumentException("epsY must be >= 0");
        }
        this.epsX = epsX;
        this.epsY = epsY;
    }

    public void merge(RectList positions, RectList output) {
        // One shared list cannot work, since output.clear() would empty the input before it is
        // read.
        if (positions == output) {
            throw new IllegalArgumentException("positions and output must be different arrays");
        }

        output.clear();

        int inCount = positions.size();
        for (int i = 0; i < inCount; i++) {
            RectF current = positions.get(i);

            float mergedLeft = current.left;
            float mergedTop = current.top;
            float mergedRight = current.right;
            float mergedBottom = current.bottom;

            boolean mergedIntoExisting;

            // Repeats because a grown union may reach rects it was not near before; the scan
            // restarts after each removal because removeAt reorders the list.
            do {
                mergedIntoExisting = false;

                for (int outputIndex = 0; outputIndex < output.size(); outputIndex++) {
                    RectF other = output.get(outputIndex);
                    if (isNear(mergedLeft, mergedTop, mergedRight, mergedBottom, other)) {
                        if (other.left < mergedLeft) mergedLeft = other.left;
                        if (other.top < mergedTop) mergedTop = other.top;
                        if (other.right > mergedRight) mergedRight = other.right;
                        if (other.bottom > mergedBottom) mergedBottom = other.bottom;

                        output.removeAt(outputIndex);
                        mergedIntoExisting = true;
                        break;
                    }
                }
            } while (mergedIntoExisting);

            // Example with epsX 3 and epsY 0: [0,0,10,10] and [12,0,20,10] have an x gap of 2 and
            // overlapping y, so they become [0,0,20,10].
            output.obtain(mergedLeft, mergedTop, mergedRight, mergedBottom);
        }
        // removeAt moves rects around, so order is restored here.
        sortByTopLeft(output);
    }

    private boolean isNear(float mergedLeft, float mergedTop, float mergedRight, float mergedBottom, RectF other) {
        boolean x = rangesClose(mergedLeft, mergedRight, other.left, other.right, epsX);
        boolean y = rangesClose(mergedTop, mergedBottom, other.top, other.bottom, epsY);
        return x && y;
    }

    /**
     * Insertion sort that copies coordinates between slots instead of moving objects; the key's
     * values are saved first because shifting overwrites its slot. Equal keys keep their order.
     */
    private static void sortByTopLeft(final RectList list) {
        final int n = list.size();
        for (int i = 1; i < n; i++) {
            final RectF key = list.get(i);
            final float l = key.left, t = key.top, r = key.right, b = key.bottom;
            int j = i - 1;
            while (j >= 0) {
                final RectF probe = list.get(j);
                if (compareTopLeft(probe.top, probe.left, t, l) <= 0) break;
                list.get(j + 1).set(probe);
                j--;
            }
            list.get(j + 1).set(l, t, r, b);
        }
    }

    private static int compareTopLeft(float aTop, float aLeft, float bTop, float bLeft) {
        int cmp = Float.compare(aTop, bTop);
        return cmp != 0 ? cmp : Float.compare(aLeft, bLeft);
    }

    /**
     * Overlapping or touching ranges count as close; otherwise the gap must be at most threshold,
     * so [0,10] and [13,20] pass with 3 but not with 2.
     */
    private static boolean rangesClose(float aStart, float aEnd, float bStart, float bEnd, float threshold) {
        if (aEnd < bStart) return (bStart - aEnd) <= threshold;
        if (bEnd < aStart) return (aStart - bEnd) <= threshold;
        return true;
    }

    /**
     * Merger that treats all rectangles as near each other.
     */
    public static final RectMerger INFINITE = new RectMerger(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
}
