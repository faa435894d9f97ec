/*
 * Two static, package-private overloads that reduce two or three floats to one value and store
 * nothing.
 */
package math;

/**
 * Float routines behind {@link FloatMath}: values are combined by keeping the greatest.
 */
abstract class FloatMathBase {

    static float combineValues(final float a, final float b) { return (Math.max(a, b)); }

    /**
     * Nested Math.max calls, so (1, 5, 3) gives 5, and any NaN argument makes the result NaN.
     */
    static float combineValues(final float a, final float b, final float c) { return (Math.max(a, Math.max(b, c))); }
}
