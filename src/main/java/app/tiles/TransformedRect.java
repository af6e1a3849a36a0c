/*
 * Pairs a rectangle with a Matrix, built from XML attributes or read from and written to a
 * serialized stream. fromXml reads x, y, width, height and a transform string. read and write
 * share a fixed order: four rect floats, then nine matrix values.
 */
package app.tiles;

import android.graphics.Matrix;
import android.graphics.RectF;

import org.telegram.messenger.FileLog;
import org.telegram.messenger.SvgHelper;
import org.telegram.tgnet.InputSerializedData;
import org.telegram.tgnet.OutputSerializedData;
import org.xml.sax.Attributes;

public class TransformedRect {
    public final RectF bounds;
    public final Matrix transform;

    private TransformedRect(RectF bounds, Matrix transform) {
        this.bounds = bounds;
        this.transform = transform;
    }

    /**
     * The scale is applied after the parsed transform and leaves bounds unscaled. Any failure,
     * such as a missing or non-numeric attribute, is logged and yields null, so callers must check
     * the result.
     */
    public static TransformedRect fromXml(Attributes attributes, float scale) {
        try {
            float displayX = Float.parseFloat(attributes.getValue("x"));
            float displayY = Float.parseFloat(attributes.getValue("y"));
            float displayWidth = Float.parseFloat(attributes.getValue("width"));
            float displayHeight = Float.parseFloat(attributes.getValue("height"));

            RectF bounds = new RectF(displayX, displayY, displayX + displayWidth, displayY + displayHeight);
            Matrix transform = SvgHelper.parseTransform(attributes.getValue("transform"));
            transform.postScale(scale, scale);

            return new TransformedRect(bounds, transform);
        } catch (Exception e) {
            FileLog.e(e);
        }
        return null;
    }

    /**
     * Must match write exactly: left, top, width, height, then nine values in Matrix.getValues
     * order; right and bottom are rebuilt by adding width and height back.
     */
    public static TransformedRect read(InputSerializedData stream) {
        float displayX = stream.readFloat(true);
        float displayY = stream.readFloat(true);
        float displayWidth = stream.readFloat(true);
        float displayHeight = stream.readFloat(true);
        float[] matrixValues = new float[]{
                stream.readFloat(true),
                stream.readFloat(true),
                stream.readFloat(true),
                stream.readFloat(true),
                stream.readFloat(true),
                stream.readFloat(true),
                stream.readFloat(true),
                stream.readFloat(true),
                stream.readFloat(true)
        };

        RectF bounds = new RectF(displayX, displayY, displayX + displayWidth, displayY + displayHeight);
        Matrix transform = new Matrix();
        transform.setValues(matrixValues);

        return new TransformedRect(bounds, transform);
    }

    public void write(OutputSerializedData stream) {
        stream.writeFloat(bounds.left);
        stream.writeFloat(bounds.top);
        // Width and height are stored rather than right and bottom, so bounds 10, 20, 110, 70 is
        // written as 10, 20, 100, 50.
        stream.writeFloat(bounds.width());
        stream.writeFloat(bounds.height());

        float[] matrixValues = new float[9];
        transform.getValues(matrixValues);
        for (float matrixValue : matrixValues) {
            stream.writeFloat(matrixValue);
        }
    }
}
