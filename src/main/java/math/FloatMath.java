package math;

/**
 * The Float math class.
 * <p>Static float routines that delegate to {@link FloatMathBase}.<br>
 */
public abstract class FloatMath extends FloatMathBase {
    /**
     * Combine two values.
     * @param a   first value
     * @param b   second value
     * @return <b>float</b>
     */
    public static float combine(final float a, final float b) { return (FloatMathBase.combineValues(a, b)); }
    /**
     * Combine three values.
     * @param a   first value
     * @param b   second value
     * @param c   third value
     * @return <b>float</b>
     */
    public static float combine3(final float a, final float b, final float c) { return (FloatMathBase.combineValues(a, b, c)); }
}
