/*
 * Grows or shrinks a rectangle about its center by a factor into a new RectF; scale 2 turns
 * (0,0,10,10) into (-5,-5,15,15).
 */
package app.util;

import android.graphics.RectF;

public abstract class RectUtils
{
    public static RectF scaleRect( RectF r, float scale )
    {
        RectF result = new RectF();
        result.set(r);

        float w = ( r.right - r.left );
        float h = ( r.bottom - r.top );

        h *= scale - 1;
        w *= scale - 1;

        result.top = result.top - h / 2.0F;
        result.bottom = result.bottom + h / 2.0F;

        result.left = result.left - w / 2.0F;
        result.right = result.right + w / 2.0F;

        return result;
    }
}
