package boxing;

public abstract class PrimitiveBoxing
{
    /**
     * Every call allocates a new wrapper, so results are never == to each other or to cached
     * instances from valueOf.
     */
    public static Object boxBoolean(final boolean obj) {
        return new Boolean(obj);
    }
    
    public static Object boxDouble(final double obj) {
        return new Double(obj);
    }
    
    public static Object boxFloat(final float obj) {
        return new Float(obj);
    }
    
    public static Object boxInt(final int obj) {
        return new Integer(obj);
    }
    
    public static Object boxLong(final long obj) {
        return new Long(obj);
    }
}
