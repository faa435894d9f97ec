/*
 * Declares a readable and replaceable Drawable property for implementing views.
 */
package ui.tint;

import android.graphics.drawable.Drawable;

public interface DrawableHolder {

    Drawable getDrawable();

    void setDrawable(Drawable drawable);
}
