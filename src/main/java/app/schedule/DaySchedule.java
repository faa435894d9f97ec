package app.schedule;

import app.schedule.api.DayRule;
import app.util.ConvertUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import org.xml.sax.Attributes;

/**
 * A schedule that is active on a set of days, read from XML attributes.
 */
public class DaySchedule implements DayRule {
    //******************************************************************************
    private final int scheduleId;
    //******************************************************************************
    /**
     * List of day start times (in seconds) calculated by daysSpec.
     */
    private List<Integer> dayNumbers;

    /**
     * Whether the schedule was active on the day of the last {@code parseDays} call.
     */
    private boolean activeToday;

    /**
     * A string that specifies the days when the schedule is enabled,
     * such as '1438387200, 1438472201, ...'.
     * The string is assembled from pieces. You must call {@code parseDays} after
     * a schedule data loaded.
     */
    private String daysSpec = "";

    //******************************************************************************

    /**
     * Creates new schedule instance by attributes.
     *
     * @param attrs - references to attributes object.
     */
    public DaySchedule (Attributes attrs) {
        String attr = attrs.getValue("Id");
        this.scheduleId = attr != null ? Math.max(ConvertUtils.parseIntSafe(attr), 0) : 0;
    }


    private int truncateToDay (int timeInSec) {
        // Integer division drops the time of day, e.g. 1438472201 becomes 1438387200; negative
        // input rounds toward zero.
        return (timeInSec / 86400) * 86400;
    }


    private int dayStartSeconds (Calendar calendar) {
        // Midnight UTC of the calendar's own year, month and day, matching truncateToDay values;
        // the leftover milliseconds are dropped by the division.
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.set(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                0, 0, 0);
        return (int)(day.getTimeInMillis() / 1000);
    }


    @Override
    public final int getScheduleId () {
        return scheduleId;
    }


    /**
     * Returns a day by index.
     *
     * @param dayIndex - index (position) of a day in the schedule.
     * @return absolute day number or -1 if index is out of range.
     */
    @Override
    public int getDay (int dayIndex) {
        int length = dayNumbers != null ? dayNumbers.size() : 0;
        if (length == 0) return -1;
        if (dayIndex >= length) return -1;
        return dayNumbers.get(dayIndex);
    }


    @Override
    public boolean isActiveAt (long dateTime) {
        // The default-zone calendar picks the date, so a time near midnight counts on the device's
        // local day.
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(dateTime);
        return isActiveOn(date);
    }


    /**
     * Gets last calendar day.
     *
     * @return absolute day number, like day*86400
     */
    @Override
    public final int getLastDay () {
        int length = dayNumbers != null ? dayNumbers.size() : 0;
        return length > 0 ? dayNumbers.get(length - 1) : -1;
    }


    /**
     * Checks if the given time falls on a schedule day.
     *
     * @param unixTime - epoch time in seconds.
     * @return true if schedule is active on that day.
     */
    @Override
    public boolean isActiveAtEpochSecond (int unixTime) {
        // The long literal keeps the product out of int range; 1438387200 * 1000 would overflow an
        // int.
        return isActiveAt(unixTime * 1000l);
    }


    /**
     * Appends a portion of string to the whole daysSpec string.
     * There is no string validation here.
     *
     * @param days - comma-separated string of days.
     */
    public final void appendDays (String days) {
        // Pieces are joined with no separator, so each piece must carry its own commas; a
        // non-positive id ignores all days.
        if (scheduleId > 0 && days != null)
            daysSpec += days;
    }


    /**
     * Tests the day of {@code date} for containing in the parsed days.
     *
     * @param date - calendar date to test.
     * @return true if the day of {@code date} is one of the schedule days.
     */
    public final boolean isActiveOn (final Calendar date) {
        if (date == null) return false;
        int length = dayNumbers != null ? dayNumbers.size() : 0;
        if (length == 0) return false;
        return dayNumbers.contains(dayStartSeconds(date));
    }


    /**
     * Forms {@code dayNumbers} collection and calculates value of {@code activeToday}.
     */
    public final void parseDays () {
        if (daysSpec.length() == 0) return;
        daysSpec = daysSpec.replace(" ", "");
        String[] parts = daysSpec.split(",");
        List<String> daysCollection = Arrays.asList(parts);
        int length = daysCollection.size();
        if (length > 1)
            Collections.sort(daysCollection, new Comparator() {
                public int compareValues (String lhs, String rhs) {
                    return ConvertUtils.compareInts(ConvertUtils.parseIntSafe(lhs), ConvertUtils.parseIntSafe(rhs), true);
                }

                //-------------------------------------------------------------
                @Override
                public int compare (Object o1, Object o2) {
                    return compareValues((String)o1, (String)o2);
                }
            });
        if (length > 0) {
            dayNumbers = new ArrayList<>();
            // Today's UTC day start for the local date; days after it are left out.
            int currTime = dayStartSeconds(Calendar.getInstance());
            int prevTime = -1;
            for (int i = 0; i < length; i++) {
                int value = truncateToDay(ConvertUtils.parseIntSafe(daysCollection.get(i)));
                // One pass keeps days up to today and drops repeats, which the sort made adjacent.
                if (value <= currTime && prevTime != value) {
                    dayNumbers.add(value);
                    prevTime = value;
                }
            }
            // Note: current day is compared at calendar day precision.
            activeToday = isActiveOn(Calendar.getInstance());
        }
        // Cleared so later appendDays calls start a new spec; a repeat call without new data keeps
        // the current days.
        daysSpec = "";
    }
}
