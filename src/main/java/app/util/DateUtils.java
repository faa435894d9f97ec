/*
 * Converts between Calendar or Date values, a packed int date and formatted strings, using the
 * default time zone and locale throughout. packDate defines the int layout, and packDateChecked,
 * packCalendarOffset and dayRangeOfMonth build packed values through it. unpackDate and
 * formatPackedDate read them back. The midnight helpers zero every time field below the day, and
 * the formatters return lowercase text.
 */
package app.util;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class DateUtils
{
  // Packs day into bits 0-4, month into bits 5-8 and years since 2000 from bit 9 on
  private static int packDate(int day, int month, int year)
  {
    // A day above the month's length is not caught here; packDateChecked checks that.
    if ((month <= 0) || (month > 12) || (day <= 0) || (year < 2000)) {
      return -1;
    }
    // Shifts bind tighter than | and the subtraction comes before its shift, so 15 March 2024
    // packs as 15 | 96 | 12288 = 12399.
    return day |
      month << 5 |
      year - 2000 << 9;
  }

  public static Calendar today()
  {
    return toMidnightCalendar(Calendar.getInstance().getTime());
  }

  public static Calendar calendarFromMillis(long milliSeconds)
  {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(milliSeconds);
    return calendar;
  }

  public static Calendar toMidnightCalendarFromMillis(long milliSeconds)
  {
    return toMidnightCalendar(calendarFromMillis(milliSeconds).getTime());
  }

  public static Calendar toMidnightCalendar(Date date)
  {
    // A null date gives a null Calendar, which truncateToDay passes on as null.
    Calendar calendar = null;
    if (date != null)
    {
      calendar = Calendar.getInstance();
      calendar.setTime(date);
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);
    }
    return calendar;
  }

  public static Date addDays(Date date, int dayCount)
  {
    // A null date counts from now, and a dayCount of 0 or less becomes 1, so the result is always
    // at least one day later.
    if (date == null) {
      date = Calendar.getInstance().getTime();
    }
    if (dayCount <= 0) {
      dayCount = 1;
    }
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    calendar.add(Calendar.DAY_OF_MONTH, dayCount);
    return calendar.getTime();
  }

  public static Date truncateToDay(Date date)
  {
    Calendar calendar = toMidnightCalendar(date);
    return calendar != null ? calendar.getTime() : null;
  }

  public static Calendar unpackDate(Integer packedDate)
  {
    if (packedDate == null) {
      // A null value gives the current moment, not a cleared date.
      return Calendar.getInstance();
    }
    Calendar calendar = Calendar.getInstance();
    // Clearing zeroes the time and the other unset fields. 12399 unpacks to day 15, month index 2
    // (March) and year 2024; the 7-bit mask limits years to 2000 through 2127.
    calendar.clear();

    calendar.set(Calendar.DAY_OF_MONTH, packedDate.intValue() & 0x1F);
    calendar.set(Calendar.MONTH, (packedDate.intValue() >> 5 & 0xF) - 1);
    calendar.set(Calendar.YEAR, (packedDate.intValue() >> 9 & 0x7F) + 2000);

    return calendar;
  }

  public static Calendar timeFromSeconds(int seconds)
  {
    // 3725 seconds splits into 1 hour, 2 minutes and 5 seconds; the date fields keep today's
    // values.
    int hours = seconds / 3600;
    int minutes = (seconds - hours * 3600) / 60;

    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.HOUR_OF_DAY, hours);
    calendar.set(Calendar.MINUTE, minutes);
    calendar.set(Calendar.SECOND, seconds - hours * 3600 - minutes * 60);

    return calendar;
  }

  public static int packDateChecked(int day, int month, int year)
  {
    Calendar calendar = Calendar.getInstance();
    // Day 1 first, so that today's day of month cannot roll the calendar into the next month.
    calendar.set(Calendar.DAY_OF_MONTH, 1);
    calendar.set(Calendar.MONTH, month - 1);
    calendar.set(Calendar.YEAR, year);
    // The actual maximum is 28 to 31 for the given month, for example 29 in February 2024, so a
    // day of 30 in that month returns -1.
    int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    if (day > maxDay) {
      return -1;
    }
    return packDate(day, month, year);
  }

  public static int packCalendar(Calendar calendar)
  {
    return packCalendarOffset(calendar, 0);
  }

  public static int packCalendarOffset(Calendar calendar, int dayOffset)
  {
    if (calendar == null) {
      return -1;
    }
    if (dayOffset != 0) {
      // A nonzero offset changes the caller's Calendar itself.
      calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
    }
    // Calendar.MONTH is zero-based, hence the +1.
    return packDate(calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR));
  }

  public static int secondsOfDay(Date time)
  {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(time);

    // Gives seconds since midnight, from 0 to 86399; timeFromSeconds turns this back into a time.
    return calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
  }

  public static int[] dayRangeOfMonth(int month, int year)
  {
    int[] result = new int[2];

    Calendar calendar = Calendar.getInstance();
    // Setting day 1 first keeps today's day of month from rolling into the next month, as in
    // packDateChecked.
    calendar.set(Calendar.DAY_OF_MONTH, 1);
    calendar.set(Calendar.MONTH, month - 1);
    calendar.set(Calendar.YEAR, year);

    result[0] = packDate(1, month, year);
    // Month 2 of 2023 gives the packed dates of 1 and 28 February.
    result[1] = packDate(calendar.getActualMaximum(Calendar.DAY_OF_MONTH), month, year);
    return result;
  }

  public static DateFormat getDateFormat(int format)
  {
    // format is a DateFormat style constant such as DateFormat.SHORT.
    DateFormat dateFormat = DateFormat.getDateInstance(format, Locale.getDefault());
    dateFormat.setTimeZone(TimeZone.getDefault());
    return dateFormat;
  }

  public static DateFormat getDateTimeFormat(int format)
  {
    DateFormat dateFormat = DateFormat.getDateTimeInstance(format, format, Locale.getDefault());
    dateFormat.setTimeZone(TimeZone.getDefault());
    return dateFormat;
  }

  public static String formatToday(int format)
  {
    return formatDate(Calendar.getInstance(), format);
  }

  public static String formatDate(Calendar calendar, int format)
  {
    Date date = calendar.getTime();
    return getDateFormat(format).format(date).toLowerCase();
  }

  public static String formatPackedDate(Integer value, int format)
  {
    // A null value formats the current date, since unpackDate returns now.
    return formatDate(unpackDate(value), format);
  }

  public static String formatDateTime(Calendar calendar, int format)
  {
    Date date = calendar.getTime();
    return getDateTimeFormat(format).format(date).toLowerCase();
  }

  public static DateFormat getTimeFormat(int format)
  {
    DateFormat dateFormat = DateFormat.getTimeInstance(format, Locale.getDefault());
    dateFormat.setTimeZone(TimeZone.getDefault());
    return dateFormat;
  }
}
