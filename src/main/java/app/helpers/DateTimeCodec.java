/*
 * Decodes a 32-bit packed timestamp into a PackedDateTime, formats its date or time part, and
 * finds a record by rig id and device index. unpack fills only the date, time and flag fields.
 * formatDate and formatTime read those fields back into a Calendar and use the DateUtils format
 * for the given style role. A null record gives an empty string.
 */
package app.helpers;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import app.bridge.PackedDateTime;
import app.bridge.PackedDateTimeList;
import app.util.DateUtils;

public abstract class DateTimeCodec {
    // Bit layout: second 0-5, minute 6-11, hour 12-16, day 17-21, month 22-25,
    // year offset from 2000 in 26-30, flag in bit 31.
    public static PackedDateTime unpack(int packed) {
        PackedDateTime value = new PackedDateTime();
        value.second = packed & 63;
        // Each field is shifted down to bit 0 and masked to its width, so 63 keeps six bits and 31
        // keeps five.
        value.minute = (packed >> 6) & 63;
        value.hour = (packed >> 12) & 31;
        value.day = (packed >> 17) & 31;
        value.month = (packed >> 22) & 15;
        // The top six bits are read together; the mask by 63 also drops the sign bits that >>
        // copies in when bit 31 is set. For example, 37 (binary 100101) gives year 2005 and
        // flagged true.
        int yy = (packed >> 26) & 63;
        value.year = 2000 + (yy & 31);
        value.flagged = (yy & 32) != 0;
        return value;
    }

    public static String formatDate(PackedDateTime packed, int styleRole) {
        if (packed == null) {
            return "";
        }
        // The time fields keep the current time and only the date is set, which does not matter
        // because only the date is formatted.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, packed.day);
        // Calendar months are zero-based, so packed month 3 becomes index 2.
        calendar.set(Calendar.MONTH, packed.month - 1);
        calendar.set(Calendar.YEAR, packed.year);
        Date date = calendar.getTime();
        DateFormat format = DateUtils.getDateFormat(styleRole);
        return format.format(date).toLowerCase();
    }

    public static String formatTime(PackedDateTime packed, int styleRole) {
        if (packed == null) {
            return "";
        }
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, packed.hour);
        calendar.set(Calendar.MINUTE, packed.minute);
        calendar.set(Calendar.SECOND, packed.second);
        Date date = calendar.getTime();
        DateFormat format = DateUtils.getTimeFormat(styleRole);
        return format.format(date).toLowerCase();
    }

    /**
     * Returns the first record whose rig id and device index both match, or null if there is none
     * or the list is null.
     */
    public static PackedDateTime find(int rigId, int deviceIndex, PackedDateTimeList readings) {
        if (readings == null) {
            return null;
        }
        PackedDateTime match = null;
        for (PackedDateTime candidate : readings) {
            // Returns the first match in list order; later duplicates are ignored.
            if (candidate.rigId == rigId && candidate.deviceIndex == deviceIndex) {
                match = candidate;
                break;
            }
        }
        return match;
    }
}
