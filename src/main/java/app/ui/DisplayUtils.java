/*
 * Unit conversions that scale values by the display metrics of the given resources.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Static dp and sp to pixel conversions for the current display metrics.
 */
public abstract class DisplayUtils {

    /**
     * Converts a size in dp to pixels (not rounded).
     */
    public static float dpToPx (Context context, float dp) {
        return dpToPx(context.getResources(), dp);
    }

    public static float dpToPx (Resources resources, float dp) {
        // Multiplies by the display density, so 10 dp at density 2 gives 20 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    /**
     * Converts a text size in sp to pixels (not rounded).
     */
    public static float spToPx (Resources resources, float sp) {
        // Uses the scaled density, which also follows the user's font size setting.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.getDisplayMetrics());
    }
}
