/*
 * Parses the server's JSON statistics graphs and draws them. createGraphData reads the "columns"
 * table: the x column fills GraphData.x, and every other column becomes a Line with a name, a
 * parsed or generated color, and values. GraphCell draws a title, then either stroked lines or
 * bars stacked bottom-up. It scales the y axis by GraphData.maxValue so the top fits the plot
 * area.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.TypedValue;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;

/**
 * Statistics graphs as the server sends them (a JSON table of an "x" column and value columns)
 * and a view that draws one.
 */
public final class StatsGraphs {

    /**
     * The only type given special handling: bars stacked per x index. Any other value draws lines.
     */
    public static final int TYPE_STACKED_BARS = 2;

    private StatsGraphs() {
    }

    /**
     * One value column; values may be shorter than x, and missing points count as 0.
     */
    public static class Line {
        public String name;
        public int color;
        public long[] values;
    }

    public static class GraphData {
        public final String title;
        public final int graphType;
        /**
         * Stays empty when the JSON has no x column, and onDraw then draws nothing.
         */
        public long[] x = new long[0];
        public final ArrayList<Line> lines = new ArrayList<>();

        GraphData(String title, int graphType) {
            this.title = title;
            this.graphType = graphType;
        }

        /**
         * The top of the y axis: per x index, the sum of all lines for stacked bars, otherwise the
         * largest single value. Values 3 and 4 at one index give 7 stacked or 4 as lines. It
         * starts at 1, so the scale divisor is never 0.
         */
        long maxValue() {
            long max = 1;
            for (int i = 0; i < x.length; i++) {
                long sum = 0;
                for (Line line : lines) {
                    long v = i < line.values.length ? line.values[i] : 0;
                    sum = graphType == TYPE_STACKED_BARS ? sum + v : Math.max(sum, v);
                }
                max = Math.max(max, sum);
            }
            return max;
        }
    }

    /**
     * Reads a loaded graph; null when the graph is missing, not loaded yet or has no data.
     */
    public static GraphData createGraphData(TLRPC.StatsGraph graph, String title, int graphType) {
        // Anything other than a TL_statsGraph with JSON, such as a graph still being loaded,
        // yields null.
        if (!(graph instanceof TLRPC.TL_statsGraph) || ((TLRPC.TL_statsGraph) graph).json == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(((TLRPC.TL_statsGraph) graph).json.data);
            JSONArray columns = json.getJSONArray("columns");
            JSONObject types = json.optJSONObject("types");
            JSONObject names = json.optJSONObject("names");
            JSONObject colors = json.optJSONObject("colors");
            GraphData data = new GraphData(title, graphType);
            for (int c = 0; c < columns.length(); c++) {
                JSONArray column = columns.getJSONArray(c);
                String id = column.getString(0);
                // Element 0 of each column is its id, and the rest are the values, so a column
                // ["y0", 5, 8] gives values {5, 8}.
                long[] values = new long[column.length() - 1];
                for (int i = 1; i < column.length(); i++) {
                    values[i - 1] = column.getLong(i);
                }
                // With a "types" object, the column whose type is "x" is the x axis; without one,
                // it is the column whose id is "x".
                if ("x".equals(types != null ? types.optString(id) : id)) {
                    data.x = values;
                } else {
                    Line line = new Line();
                    // Falls back to the column id when no name is given.
                    line.name = names != null ? names.optString(id, id) : id;
                    String color = colors != null ? colors.optString(id, null) : null;
                    // The index passed is the column's position in the table, x column included,
                    // so generated colors stay stable per column.
                    line.color = parseColor(color, c);
                    line.values = values;
                    data.lines.add(line);
                }
            }
            // A table with only an x column counts as having no data.
            return data.lines.isEmpty() ? null : data;
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
    }

    /**
     * Anything before a '#' is dropped, so "a#FF0000" is parsed as "#FF0000"; an unparsable string
     * falls through to a generated color.
     */
    private static int parseColor(String color, int index) {
        if (color != null) {
            int hash = color.indexOf('#');
            try {
                return Color.parseColor(hash >= 0 ? color.substring(hash) : color);
            } catch (IllegalArgumentException ignore) {
            }
        }
        // Generated hues step by 67 degrees modulo 360: index 3 gives 201. Saturation and value
        // stay fixed.
        return Color.HSVToColor(new float[]{(index * 67) % 360, 0.6f, 0.85f});
    }

    /**
     * Draws a graph: its title, then lines or stacked bars scaled to the largest value.
     */
    public static class GraphCell extends View {
        private final Theme.ResourcesProvider resourcesProvider;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private GraphData data;

        public GraphCell(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            this.resourcesProvider = resourcesProvider;
            titlePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()));
            titlePaint.setTypeface(AndroidUtilities.bold());
        }

        public void setData(GraphData data) {
            this.data = data;
            invalidate();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Fills the offered width; the height is always 260 dp.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), AndroidUtilities.dp(260));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (data == null || data.x.length == 0) {
                return;
            }
            float pad = AndroidUtilities.dp(16);
            titlePaint.setColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
            if (data.title != null) {
                canvas.drawText(data.title, pad, pad + titlePaint.getTextSize(), titlePaint);
            }
            // The plot area starts below the title and is inset by pad on the other three sides.
            float top = pad * 2 + titlePaint.getTextSize(), bottom = getHeight() - pad;
            float left = pad, right = getWidth() - pad;
            int n = data.x.length;
            // With a single x point, step is 0 and every line collapses to that point.
            float step = n > 1 ? (right - left) / (n - 1) : 0;
            float scale = (bottom - top) / data.maxValue();
            if (data.graphType == TYPE_STACKED_BARS) {
                // Bars split the full width evenly: a 320 px plot with 5 points gives 64 px bars,
                // never under 1 px.
                float barWidth = Math.max(1, (right - left) / n);
                paint.setStyle(Paint.Style.FILL);
                for (int i = 0; i < n; i++) {
                    float y = bottom;
                    for (Line line : data.lines) {
                        // Each line's segment is drawn on top of the one below, so the stack
                        // height equals that index's sum in maxValue.
                        float h = (i < line.values.length ? line.values[i] : 0) * scale;
                        paint.setColor(line.color);
                        canvas.drawRect(left + i * barWidth, y - h, left + (i + 1) * barWidth, y, paint);
                        y -= h;
                    }
                }
            } else {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(AndroidUtilities.dp(2));
                for (Line line : data.lines) {
                    // One Path is reused for every line; rewind clears the previous line first.
                    path.rewind();
                    // Stops at the shorter of x and the line's values.
                    for (int i = 0; i < n && i < line.values.length; i++) {
                        float x = left + i * step, y = bottom - line.values[i] * scale;
                        if (i == 0) {
                            path.moveTo(x, y);
                        } else {
                            path.lineTo(x, y);
                        }
                    }
                    paint.setColor(line.color);
                    canvas.drawPath(path, paint);
                }
            }
        }
    }
}
