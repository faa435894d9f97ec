/*
 * Shared time interpolators plus two linear interpolation helpers; each interpolator is a static
 * final instance created once when the class loads, so all callers use the same objects.
 */
package animation;

import android.animation.TimeInterpolator;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

/**
 * This class contains a set of interpolators
 */
public abstract class Interpolators {

    public static final TimeInterpolator LINEAR = new LinearInterpolator();

    public static final TimeInterpolator FAST_OUT_SLOW_IN = new FastOutSlowInInterpolator();

    public static final TimeInterpolator FAST_OUT_LINEAR_IN = new FastOutLinearInInterpolator();

    public static final TimeInterpolator LINEAR_OUT_SLOW_IN = new LinearOutSlowInInterpolator();

    public static final TimeInterpolator DECELERATE = new DecelerateInterpolator();

    /**
     * Linearly interpolate between <code>start</code> and <code>end</code> by
     * <code>amount</code>
     */
    public static float lerp(final float start, final float end, final float amount) {
        // Example: lerp(10, 20, 0.25) = 10 + 0.25 * 10 = 12.5; an amount outside 0..1 extrapolates
        // past the ends instead of clamping.
        return start + amount * (end - start);
    }

    /**
     * Linearly interpolate between <code>start</code> and <code>end</code> by
     * <code>amount</code>, rounding the result
     */
    public static int lerpInt(final int start, final int end, final float amount) {
        // Only the offset is rounded, using Math.round's half-up rule: lerpInt(0, 5, 0.5) = 0 +
        // round(2.5) = 3, and lerpInt(5, 0, 0.5) = 5 + round(-2.5) = 5 - 2 = 3.
        return start + Math.round(amount * (end - start));
    }
}
