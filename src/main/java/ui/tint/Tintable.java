/*
 * Declares how implementers accept a tint: as one color, as a color state list, or as a blend
 * mode.
 */
package ui.tint;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

public interface Tintable {

    void setTint(int tintColor);

    void setTintList(ColorStateList tint);

    void setTintMode(PorterDuff.Mode tintMode);
}
