package pathdata;

import android.graphics.Path;

import androidx.core.graphics.PathParser;

/** Turns SVG path data ("M25 38L16 44C...Z") into a Path. */
public final class PathDataParser {

    private PathDataParser() {
    }

    /** The path, or an empty one when the data can't be parsed. */
    public static Path createPath(String pathData) {
        try {
            Path path = PathParser.createPathFromPathData(pathData);
            return path != null ? path : new Path();
        } catch (RuntimeException e) {
            org.telegram.messenger.FileLog.e(e);
            return new Path();
        }
    }
}
