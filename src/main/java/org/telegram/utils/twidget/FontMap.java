/*
 * Implements the font provider by returning the Paint stored under a font id in a caller-supplied
 * concurrent map; ids absent from the map yield null.
 */
package org.telegram.utils.twidget;

import android.graphics.Paint;

import java.util.concurrent.ConcurrentHashMap;

public final class FontMap implements EmbedWidgetLayoutData.FontProvider {

    public final ConcurrentHashMap<Integer, Paint> fontMap;

    public FontMap(ConcurrentHashMap<Integer, Paint> fontMap) {
        this.fontMap = fontMap;
    }

    @Override
    public Paint deviceFont(int fontId) {
        return fontMap.get(fontId);
    }
}
