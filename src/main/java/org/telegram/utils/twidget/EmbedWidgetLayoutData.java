package org.telegram.utils.twidget;

import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The text a widget frame shows, line by line, laid out with the sandbox's fonts so the message
 * cell can select and copy it. The sandbox reports it as
 * {"lines":[{"t":text,"f":font id,"x":left,"y":top,"w":width}]} in unscaled units.
 */
public final class EmbedWidgetLayoutData {

    /** The device-pixel paint of a sandbox font id, or null for an unknown id. */
    public interface FontProvider {
        Paint deviceFont(int fontId);
    }

    /** One line: its layout and its top left in device pixels within the frame. */
    public static final class EmbedWidgetLine {
        public final int x;
        public final int y;
        private final Layout layout;

        EmbedWidgetLine(int x, int y, Layout layout) {
            this.x = x;
            this.y = y;
            this.layout = layout;
        }

        public Layout getLayout() {
            return layout;
        }
    }

    public final ArrayList<EmbedWidgetLine> lines = new ArrayList<>();

    /** Lines with an unknown font or no text are left out. */
    static EmbedWidgetLayoutData parse(String json, FontProvider fonts, float density) throws JSONException {
        EmbedWidgetLayoutData data = new EmbedWidgetLayoutData();
        JSONArray items = new JSONObject(json).getJSONArray("lines");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String text = item.optString("t");
            Paint font = fonts.deviceFont(item.optInt("f"));
            if (font == null || text.isEmpty()) {
                continue;
            }
            TextPaint paint = new TextPaint(font);
            int width = (int) Math.ceil(item.has("w") ? item.getDouble("w") * density : paint.measureText(text));
            Layout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(1, width))
                    .setIncludePad(false).build();
            data.lines.add(new EmbedWidgetLine(Math.round((float) item.optDouble("x") * density),
                    Math.round((float) item.optDouble("y") * density), layout));
        }
        return data;
    }
}
