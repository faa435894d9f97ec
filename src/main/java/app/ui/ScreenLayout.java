/*
 * Classifies the current screen from the context's resources into device type and orientation;
 * getLayoutType combines those two into one of four layouts, or eOther.
 */
package app.ui;

import android.content.Context;
import android.content.res.Configuration;

import ru.jaldarel.ascmanager.R;

public abstract class ScreenLayout {

    //=================================================================
    public enum DeviceType {
        ePhone,
        eTablet,
        eOther
    }

    public enum Orientation {
        eLandscape,
        ePortrait,
        eOther
    }

    public enum LayoutType {
        ePhoneLandscape,
        ePhonePortrait,
        eTabletLandscape,
        eTabletPortrait,
        eOther
    }
    //=================================================================

    /**
     * Gets type of current device: either phone or tablet.
     * @param context - current UI context.
     * @return the device type.
     */
    public static DeviceType getDeviceType (Context context) {
        // The answer follows whichever boolean resource value matches the configuration, and
        // anything not marked tablet counts as a phone, so eOther never comes from here.
        return context.getResources().getBoolean(R.bool.isTablet) ? DeviceType.eTablet : DeviceType.ePhone;
    }

    public static LayoutType getLayoutType (Context context) {
        DeviceType devType = getDeviceType(context);
        Orientation orientation = getOrientation(context);

        if (devType == DeviceType.ePhone && orientation == Orientation.eLandscape) return LayoutType.ePhoneLandscape;
        if (devType == DeviceType.ePhone && orientation == Orientation.ePortrait) return LayoutType.ePhonePortrait;
        if (devType == DeviceType.eTablet && orientation == Orientation.eLandscape) return LayoutType.eTabletLandscape;
        if (devType == DeviceType.eTablet && orientation == Orientation.ePortrait) return LayoutType.eTabletPortrait;
        // Reached only when orientation is eOther, since getDeviceType yields only phone or
        // tablet.
        return LayoutType.eOther;
    }

    public static Orientation getOrientation (Context context) {
        int orientation = context.getResources().getConfiguration().orientation;

        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE: return Orientation.eLandscape;
            case Configuration.ORIENTATION_PORTRAIT: return Orientation.ePortrait;
            // Any other configuration value, such as undefined, maps to eOther.
            default: return Orientation.eOther;
        }
    }
}
