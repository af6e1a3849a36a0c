/*
 * Finds a low-cost collage layout that packs elements with given width/height ratios into rows, or
 * into columns, on a canvas whose aspect lies in a range. computeLayout builds candidate orders
 * from the position hints and by log ratio, builds row-size compositions of the element count, and
 * runs two CostSolver instances over every pair: one on the ratios, and one on the inverted ratios
 * and bounds that models columns as rows. Every solver writes into one shared LayoutResult and
 * replaces it only when a candidate's cost is lower by more than 1e-5. Inside CostSolver,
 * normalizeRow must fill scales before search derives rowFractions, and computeCost and
 * storeResult then read both buffers.
 */
package collage;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class LayoutUtils {

    // ── Public data types ───────────────────────────────────────────────────

    /** Result of {@link #computeLayout}. */
    public static final class LayoutResult {
        /**
         * Entries sum to the element count and are filled in the sequence given by order.
         */
        public int[] rows;        // cell count per row
        public boolean columns;    // true if rows should be rendered as columns
        /**
         * Assigned from the winning candidate, so ties in the hints resolve by original index.
         */
        public int[] order;        // order[i] = index of original element
        /**
         * Stored in canvas terms even for column layouts, where storeResult inverts the solver's
         * aspect back.
         */
        public float aspect;       // width / height of the collage
        /**
         * Starts at Float.MAX_VALUE in computeLayout, so the first evaluated candidate is always
         * stored.
         */
        public float cost;         // objective score
        /**
         * Indexed by original element index: element c occupies bounds[c*4] to bounds[c*4+3],
         * whatever its position in order.
         */
        public float[] bounds;// per-element {left, top, right, bottom} normalized 0..1

        @Override
        public String toString() {
            return (columns ? "columns " : "rows ") + Arrays.toString(rows) + " aspect=" + aspect + " cost=" + cost + " order=" + Arrays.toString(order);
        }
    }

    /**
     * Package-level entry that CostSolver uses; it delegates to clampValue.
     */
    static float clamp(float value, float min, float max) {
        return clampValue(value, min, max);
    }

    // ── Ordering ────────────────────────────────────────────────────────────

    /**
     * Generate order variants to try: seed, ascending, descending.
     */
    private static int[][] orderVariants(float[] ratios, int[] seed) {
        // Returns the seed plus its ascending and descending re-sorts by log ratio, dropping
        // whichever sort equals the seed. Example: ratios {2, 0.5, 1} and seed {0,1,2} give
        // ascending {1,2,0} and descending {0,2,1}.
        int n = seed.length;
        if (n <= 1) return new int[][]{seed};

        Integer[] boxed = new Integer[n];
        for (int i = 0; i < n; i++) boxed[i] = seed[i];
        // safeLog maps non-positive ratios to 0, so they sort like a ratio of 1. The boxed sort is
        // stable, so equal ratios keep their seed order.
        Arrays.sort(boxed, (a, b) -> Float.compare(safeLog(ratios[a]), safeLog(ratios[b])));

        int[] asc = new int[n];
        int[] desc = new int[n];
        for (int i = 0; i < n; i++) {
            asc[i] = boxed[i];
            desc[n - 1 - i] = boxed[i];
        }

        // Deduplicate
        if (Arrays.equals(asc, seed)) {
            return new int[][]{seed, desc};
        }
        if (Arrays.equals(desc, seed)) {
            return new int[][]{seed, asc};
        }
        return new int[][]{seed, asc, desc};
    }

    private static float clampValue(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Enumerate integer compositions of count with each part ≥ 1 (all of them for up to 8 elements). */
    static int[][] enumeratePartitions(int count) {
        // Up to 8 elements this gives all 2^(count-1) compositions, at most 128. Bit b set means a
        // row ends after element b+1. Example: count 3 and mask 0b10 give {2,1}, and mask 0 gives
        // {3}. A count of 1 gives the single composition {1}.
        if (count <= 8) {
            // Bitmask enumeration: count-1 potential break points
            int breakPoints = count - 1;
            int total = 1 << breakPoints;
            int[][] result = new int[total][];
            for (int mask = 0; mask < total; mask++) {
                int[] parts = new int[Integer.bitCount(mask) + 1];
                int idx = 0;
                int run = 1;
                for (int b = 0; b < breakPoints; b++) {
                    if ((mask & (1 << b)) != 0) {
                        parts[idx++] = run;
                        run = 1;
                    } else {
                        run++;
                    }
                }
                parts[idx] = run;
                result[mask] = parts;
            }
            return result;
        }

        // Balanced partitions for large element counts
        ArrayList<int[]> partitions = new ArrayList<>();
        // Above 8 elements it keeps only the near-equal splits for each row count. Example: count
        // 10 with 3 rows gives base 3 and extra 1, producing {4,3,3} and {3,3,4}. An even split
        // adds just one array.
        for (int rowCount = 1; rowCount <= count; rowCount++) {
            int base = count / rowCount;
            int extra = count % rowCount;

            // Balanced: first 'extra' rows get base+1, rest get base
            int[] ascending = new int[rowCount];
            int[] descending = new int[rowCount];
            for (int i = 0; i < rowCount; i++) {
                ascending[i] = base + (i < extra ? 1 : 0);
                descending[i] = base + (i >= rowCount - extra ? 1 : 0);
            }
            partitions.add(ascending);
            if (extra != 0) {
                partitions.add(descending);
            }
        }
        return partitions.toArray(new int[0][]);
    }

// ── Public API ──────────────────────────────────────────────────────────

    /**
     * Compute a near-optimal layout for the given elements.
     *
     * @param ratios    aspect ratios (width/height) of each element
     * @param weights   importance weights (higher = matter more to preserve), nullable
     * @param minAspect minimum canvas aspect ratio (width/height)
     * @param maxAspect maximum canvas aspect ratio (width/height)
     * @param order     preferred position of each element (negative = no preference), or null
     * @param hint      preferred aspect ratio, or a non-positive value for automatic
     * @return layout result with bounds for each element
     */
    public static LayoutUtils.LayoutResult computeLayout(
            float[] ratios, float[] weights,
            float minAspect, float maxAspect,
            int[] order, float hint
    ) {
        // The loops below assume weights, when given, and order, when given, hold at least n
        // entries.
        int n = ratios.length;
        LayoutUtils.LayoutResult result = new LayoutUtils.LayoutResult();

        if (n == 0) {
            // With no elements the layout has no rows or bounds, and only the aspect is set: the
            // hint, or 1 when there is none, clamped into the range.
            result.aspect = clampValue(hint > 0 ? hint : 1.0f, minAspect, maxAspect);
            result.bounds = new float[0];
            result.order = new int[0];
            result.rows = new int[0];
            return result;
        }

        result.cost = Float.MAX_VALUE;

        // 1. Order candidates
        int[] seed = sortedIndices(order, n);
        int[][] orderCandidates = orderVariants(ratios, seed);

        // 2. Partition candidates
        int[][] partitions = enumeratePartitions(n);

        // 3. Precompute inverse ratios and weights
        float[] invRatios = new float[n];
        for (int i = 0; i < n; i++) {
            // A non-positive ratio maps to 0 here. The solvers treat a non-positive ratio as an
            // unknown shape and score it against a square.
            invRatios[i] = ratios[i] > 0 ? 1.0f / ratios[i] : 0.0f;
        }

        float[] w = new float[n];
        for (int i = 0; i < n; i++) {
            // A null weights array gives every element a weight of 1.
            w[i] = weights != null ? weights[i] : 1.0f;
        }

        // 4. Solve
        CostSolver rowSolver = new CostSolver(ratios, w, minAspect, maxAspect, hint);
        // Columns are solved as rows of the transposed problem, so the aspect bounds swap and
        // invert. Example: a range of 1..3 becomes 1/3..1, and a hint of 2 becomes 0.5. A
        // non-positive hint stays 0, which marks it as unset.
        CostSolver colSolver = new CostSolver(invRatios, w, 1.0f / maxAspect, 1.0f / minAspect,
                hint > 0 ? 1.0f / hint : 0.0f);

        for (int[] candidate : orderCandidates) {
            // Costs 0.05 per position that differs from the seed. Example: seed {0,1,2} against
            // candidate {1,2,0} differs in 3 places and adds 0.15.
            float orderPenalty = countDifferences(candidate, seed) * 0.05f;
            for (int[] part : partitions) {
                rowSolver.search(candidate, part, orderPenalty, result, false);
                // Single-part compositions are tried only as rows, so a result with columns set
                // always has at least two columns.
                if (part.length > 1) {
                    colSolver.search(candidate, part, orderPenalty, result, true);
                }
            }
        }

        return result;
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private static float safeLog(float value) {
        return value > 0 ? (float) Math.log(value) : 0.0f;
    }

    private static int countDifferences(int[] a, int[] b) {
        int diff = 0;
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) diff++;
        }
        return diff;
    }

    /**
     * Elements with a non-negative hint come first in ascending hint order. Elements without one
     * follow, and ties break by index. Example: hints {-1, 0, 5} give {1, 2, 0}. A null hints
     * array gives the identity order.
     */
    private static int[] sortedIndices(int[] hints, int n) {
        Integer[] boxed = new Integer[n];
        for (int i = 0; i < n; i++) boxed[i] = i;
        if (hints != null) {
            Arrays.sort(boxed, (a, b) -> {
                int hintA = hints[a] >= 0 ? hints[a] : Integer.MAX_VALUE;
                int hintB = hints[b] >= 0 ? hints[b] : Integer.MAX_VALUE;
                return hintA != hintB ? Integer.compare(hintA, hintB) : Integer.compare(a, b);
            });
        }
        int[] result = new int[n];
        for (int i = 0; i < n; i++) result[i] = boxed[i];
        return result;
    }

    // ── Internal solver ─────────────────────────────────────────────────────

    private static final class CostSolver {
        // Constants
        static final float MAX_STRETCH = 1.22f;
        /**
         * Together with MAX_STRETCH, this bounds a share to between about 0.82 and 1.22 times the
         * row's geometric mean before normalization.
         */
        static final float MIN_SQUEEZE = 0.8196721f; // 1 / MAX_STRETCH
        /**
         * search runs ITERATIONS + 1 blend steps, with alpha going 0, 1/8, …, 1.
         */
        static final int ITERATIONS = 8;
        /**
         * A ratio of largest to smallest area share up to 1.5 adds nothing to computeCost.
         */
        static final float SPREAD_TOLERANCE = 1.5f;

        // Config
        final float[] ratios;
        final float[] weights;
        final float minAspect, maxAspect, hint;
        /**
         * When false, the range is a single value or reversed, so search tests only minAspect and
         * aspectPenalty skips the squareness term.
         */
        final boolean increasing; // true when minAspect < maxAspect

        // Reusable buffers
        final float[] aspects = new float[3];
        /**
         * Width share of each element within its row, indexed by position in order. normalizeRow
         * writes it and later steps read it.
         */
        final float[] scales;
        /**
         * Indexed by row. rowFractions holds each row's share of the canvas height and sums to 1.
         */
        final float[] rowInvRatios;
        final float[] rowFractions;

        CostSolver(float[] ratios, float[] weights,
                   float minAspect, float maxAspect, float hint) {
            this.ratios = ratios;
            this.weights = weights;
            this.minAspect = minAspect;
            this.maxAspect = maxAspect;
            this.hint = hint;
            this.increasing = maxAspect > minAspect;
            int n = ratios.length;
            this.scales = new float[n];
            this.rowInvRatios = new float[n];
            this.rowFractions = new float[n];
        }

        /** Weighted geometric mean of element ratios, adjusted by row share and scale. */
        private float weightedGeoMean(int[] order, int[] partition) {
            // Each term r * rowFraction / scale is the canvas aspect at which that element would
            // show its own ratio. The weighted geometric mean of these terms is the best-fit
            // canvas aspect. Elements with a non-positive ratio count as ratio 1 with a fixed
            // weight of 0.3.
            double logSum = 0;
            double weightSum = 0;
            int idx = 0;
            for (int row = 0; row < partition.length; row++) {
                for (int k = 0; k < partition[row]; k++, idx++) {
                    int element = order[idx];
                    double w = ratios[element] > 0 ? weights[element] : 0.3f;
                    float r = ratios[element] > 0 ? ratios[element] : 1.0f;
                    logSum += Math.log(r * rowFractions[row] / scales[idx]) * w;
                    weightSum += w;
                }
            }
            return (float) Math.exp(logSum / weightSum);
        }

        /** Aspect ratio penalty: distance from hint + quadratic bias when increasing. */
        private float aspectPenalty(float aspect) {
            // Example: with aspect 2 and hint 1, the hint term is 0.08 × ln 2 ≈ 0.055, and the
            // squareness term when increasing is 0.4 × (ln 2)² ≈ 0.192.
            float logA = (float) Math.log(aspect);
            float cost = 0;
            if (hint > 0) {
                cost += Math.abs(logA - (float) Math.log(hint)) * 0.08f;
            }
            if (increasing) {
                cost += 0.4f * logA * logA;
            }
            return cost;
        }

        /**
         * Compute the width shares of a row's elements: each ratio relative to the row's
         * geometric mean, clamped to [MIN_SQUEEZE, MAX_STRETCH], then normalized to sum to 1.
         * Returns the geometric mean times the sum of the clamped shares.
         */
        private float normalizeRow(int[] order, int start, int end) {
            // The third parameter is an element count, not an end index. Non-positive ratios are
            // left out of the mean, and an all-unknown row uses a mean of 1. Example: ratios {2,
            // 0.5} have mean 1 and clamp to 1.22 and 0.82, which sum to 2.04. That sum is the
            // return value, and the shares normalize to about 0.60 and 0.40.
            double logSum = 0;
            int count = 0;
            for (int i = 0; i < end; i++) {
                float r = ratios[order[start + i]];
                if (r > 0) {
                    logSum += Math.log(r);
                    count++;
                }
            }
            float rowGeoMean = count > 0 ? (float) Math.exp(logSum / count) : 1.0f;
            float total = 0;

            for (int i = 0; i < end; i++) {
                int idx = start + i;
                float s = ratios[order[idx]] > 0
                        ? LayoutUtils.clamp(ratios[order[idx]] / rowGeoMean, MIN_SQUEEZE, MAX_STRETCH)
                        : 1.0f;
                scales[idx] = s;
                total += s;
            }

            for (int i = 0; i < end; i++) {
                scales[start + i] /= total;
            }

            return rowGeoMean * total;
        }

        /** Build the result bounds array from scales and row fractions. */
        private void storeResult(LayoutUtils.LayoutResult result, float cost, int[] order, int[] partition,
                                 float aspect, boolean transposed) {
            int n = order.length;
            result.cost = cost;
            result.columns = transposed;
            result.order = order.clone();
            result.rows = partition.clone();
            result.aspect = transposed ? 1.0f / aspect : aspect;
            result.bounds = new float[n * 4];

            float t = 0;
            int idx = 0;
            for (int row = 0; row < partition.length; row++) {
                float rowEnd = row == partition.length - 1 ? 1.0f : t + rowFractions[row];
                float r = 0;
                for (int k = 0; k < partition[row]; k++, idx++) {
                    float rRight = k == partition[row] - 1 ? 1.0f : r + scales[idx];
                    int c = order[idx];
                    // For columns, the solver's row axis becomes horizontal, so t and rowEnd
                    // become left and right, while the in-row offsets become top and bottom.
                    if (transposed) {
                        // Transposed: swap row/col axes back
                        result.bounds[c * 4]     = t;
                        result.bounds[c * 4 + 1] = r;
                        result.bounds[c * 4 + 2] = rowEnd;
                        result.bounds[c * 4 + 3] = rRight;
                    } else {
                        result.bounds[c * 4]     = r;
                        result.bounds[c * 4 + 1] = t;
                        result.bounds[c * 4 + 2] = rRight;
                        result.bounds[c * 4 + 3] = rowEnd;
                    }
                    r = rRight;
                }
                t = rowEnd;
            }
        }

        /**
         * Search for the best assignment of a given partition to this solver's config.
         * Updates {@code result} in-place if a better solution is found.
         */
        void search(int[] order, int[] partition,
                    float priorCost,
                    LayoutUtils.LayoutResult result,
                    boolean transposed) {
            // Each row's inverse effective ratio is its height when every row has the same width.
            // Dividing by the total gives the row heights that let every row span the full width.
            int n = order.length;
            int rowCount = partition.length;

            float totalInvRatio = 0;
            int idx = 0;
            for (int r = 0; r < rowCount; r++) {
                float scale = normalizeRow(order, idx, partition[r]);
                rowInvRatios[r] = 1.0f / scale;
                totalInvRatio += rowInvRatios[r];
                idx += partition[r];
            }

            // The row heights blend geometrically from this natural fit (alpha 0) to heights
            // proportional to element count (alpha 1). Example: width fractions 0.8 and 0.2 with
            // count fractions 0.25 and 0.75 give, at alpha 0.5, √0.2 ≈ 0.447 and √0.15 ≈ 0.387,
            // which normalize to about 0.54 and 0.46.
            for (int iter = 0; iter <= ITERATIONS; iter++) {
                float alpha = iter / (float) ITERATIONS;
                float sum = 0;
                for (int r = 0; r < rowCount; r++) {
                    float widthFrac = rowInvRatios[r] / totalInvRatio;
                    float countFrac = partition[r] / (float) n;
                    rowFractions[r] = (float) (Math.pow(widthFrac, 1 - alpha)
                            * Math.pow(countFrac, alpha));
                    sum += rowFractions[r];
                }
                for (int r = 0; r < rowCount; r++) {
                    rowFractions[r] /= sum;
                }

                int candidateCount;
                if (increasing) {
                    aspects[0] = LayoutUtils.clamp(weightedGeoMean(order, partition), minAspect, maxAspect);
                    candidateCount = 1;
                    if (hint >= minAspect && hint <= maxAspect) {
                        aspects[1] = hint;
                        candidateCount = 2;
                    }
                } else {
                    aspects[0] = minAspect;
                    candidateCount = 1;
                }

                for (int c = 0; c < candidateCount; c++) {
                    float aspect = aspects[c];
                    float cost = priorCost + aspectPenalty(aspect) + computeCost(order, partition, aspect);
                    // A candidate must beat the stored cost by more than 1e-5, so on near-ties the
                    // earlier one stays. Earlier candidates are the seed order, smaller masks and
                    // the row solver.
                    if (cost < result.cost - 1e-5f) {
                        storeResult(result, cost, order, partition, aspect, transposed);
                    }
                }
            }
        }

        /** Compute the full objective: aspect stretch + size spread + area balance. */
        private float computeCost(int[] order, int[] partition, float aspect) {
            int n = order.length;
            float minSize = Float.MAX_VALUE;
            float maxSize = 0;
            float cost = 0;
            int idx = 0;

            for (int row = 0; row < partition.length; row++) {
                float rowHeight = rowFractions[row];
                for (int k = 0; k < partition[row]; k++, idx++) {
                    // The value is the element's share of the canvas area: its width share times
                    // its row's height share. The element's actual aspect is the width share ×
                    // canvas aspect / row height.
                    float elementHeight = scales[idx] * rowHeight;
                    minSize = Math.min(minSize, elementHeight);
                    maxSize = Math.max(maxSize, elementHeight);

                    float ratio = ratios[order[idx]];
                    float elementAspect = scales[idx] * aspect / rowHeight;

                    if (ratio > 0) {
                        // Example: ratio 1 shown at aspect 1.25 has a stretch of 0.2 and adds
                        // weight × (0.2 + 1.5 × 0.04) = 0.26 × weight.
                        float stretch = 1.0f - Math.min(ratio, elementAspect) / Math.max(ratio, elementAspect);
                        cost += weights[order[idx]] * (stretch + 1.5f * stretch * stretch);
                    } else {
                        cost += 0.3f * (1.0f - Math.min(1.0f, elementAspect) / Math.max(1.0f, elementAspect));
                    }

                    // This term is zero when the share equals 1/n, and it grows with the squared
                    // log of the deviation.
                    float area = (float) Math.log(n * elementHeight);
                    cost += 0.3f * area * area;
                }
            }

            // Example: when the largest area share is 3 times the smallest, this adds 8 ×
            // ln(3/1.5) ≈ 5.5.
            float spread = (float) Math.log(maxSize / minSize / SPREAD_TOLERANCE);
            if (spread > 0) {
                cost += 8.0f * spread;
            }

            return cost;
        }
    }
}
