/*
 * Wraps primitives as objects; each call allocates a new wrapper, so two results for equal values
 * are equal but never the same reference.
 */
package boxing;

public abstract class PrimitiveBoxing
{
    public static Object boxBoolean(final boolean value) {
        return new Boolean(value);
    }
    
    public static Object boxDouble(final double value) {
        return new Double(value);
    }
    
    public static Object boxFloat(final float value) {
        return new Float(value);
    }
    
    public static Object boxInt(final int value) {
        return new Integer(value);
    }
    
    public static Object boxLong(final long value) {
        return new Long(value);
    }
}
