/*
 * Turns an SVG transform list into one Android Matrix by matching each function call in turn,
 * parsing its numbers, building that step's matrix and pre-concatenating it onto the running
 * result.
 */
package org.telegram.messenger;

import android.graphics.Matrix;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pieces of SVG markup. */
public class SvgHelper {

    /**
     * Group 1 is the function name, group 2 the raw text between its parentheses.
     */
    private static final Pattern TRANSFORM = Pattern.compile("(matrix|translate|scale|rotate|skewX|skewY)\\s*\\(([^)]*)\\)");

    /**
     * The matrix of an SVG transform attribute: a list of matrix, translate, scale, rotate, skewX
     * and skewY, applied right to left as SVG does. An empty or missing attribute is the identity.
     */
    public static Matrix parseTransform(String transform) {
        Matrix result = new Matrix();
        if (transform == null) {
            return result;
        }
        Matcher matcher = TRANSFORM.matcher(transform);
        while (matcher.find()) {
            // Arguments may be separated by spaces, commas or both; empty pieces are skipped, so n
            // counts only the parsed numbers.
            String[] parts = matcher.group(2).trim().split("[\\s,]+");
            float[] v = new float[parts.length];
            int n = 0;
            for (String part : parts) {
                if (!part.isEmpty()) {
                    v[n++] = Float.parseFloat(part);
                }
            }
            Matrix m = new Matrix();
            switch (matcher.group(1)) {
                case "matrix":
                    if (n >= 6) {
                        // SVG lists matrix(a,b,c,d,e,f) column by column, while setValues takes
                        // rows, hence the order a,c,e / b,d,f / 0,0,1.
                        m.setValues(new float[]{v[0], v[2], v[4], v[1], v[3], v[5], 0, 0, 1});
                    }
                    break;
                case "translate":
                    m.setTranslate(n > 0 ? v[0] : 0, n > 1 ? v[1] : 0);
                    break;
                case "scale":
                    // With one argument the scale is uniform: scale(2) scales both axes by 2.
                    m.setScale(n > 0 ? v[0] : 1, n > 1 ? v[1] : (n > 0 ? v[0] : 1));
                    break;
                case "rotate":
                    if (n >= 3) {
                        m.setRotate(v[0], v[1], v[2]);
                    } else if (n > 0) {
                        m.setRotate(v[0]);
                    }
                    break;
                case "skewX":
                    m.setSkew((float) Math.tan(Math.toRadians(n > 0 ? v[0] : 0)), 0);
                    break;
                // The pattern matches only six names, so this branch is skewY.
                default:
                    m.setSkew(0, (float) Math.tan(Math.toRadians(n > 0 ? v[0] : 0)));
                    break;
            }
            // preConcat puts m on the right, so later-listed steps act on points first:
            // "translate(10) scale(2)" maps (1,0) to (2,0), then to (12,0).
            result.preConcat(m);
        }
        return result;
    }
}
