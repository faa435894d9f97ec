package chart.format;

import app.util.ConvertUtils;
import app.util.DateUtils;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * <p>
 * Формат времени для отображения значения на шкале в часах или же в полном виде (ч.м.)
 * </p>
 */
public final class TimeAxisFormat extends Format {

    /**
     * Перечисление моментов времени, в какой момент времени поданы значения
     */
    enum TimeMoment {
        eTimeMomentInSeconds, // - в секундах
        eTimeMomentInMilliseconds, // - в милисекундах
    }

    /**
     * Признак того, что отображаем только ч
     */
    private boolean hoursOnly = true;

    /**
     * Момент времени, в который поданы значения
     */
    private TimeMoment timeMoment = TimeMoment.eTimeMomentInSeconds;

    /**
     * Признак того, что значения могут выходить за пределы суток и их нужно переносить в диапазон от 0 до 24 ч
     */
    private boolean wrapsDay = false;

    /**
     * Конструктор форматтера
     *
     * @param hoursOnly - признак того, отображаем только ч или же весь формат времени
     */
    public TimeAxisFormat(boolean hoursOnly) {
        this.hoursOnly = hoursOnly;
    }

    /**
     * Возвращает формат отображения времени
     *
     * @param hoursOnly - признак того, отображаем только ч или же весь формат времени
     */
    public final DateFormat getTimeFormat(boolean hoursOnly) {
        return DateFormat.getTimeInstance(hoursOnly ? DateFormat.SHORT : DateFormat.MEDIUM, Locale.getDefault());
    }

    /**
     * Null or non-Number input throws. Fractional seconds round to the nearest whole second before
     * any other step.
     */
    @Override
    public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {

        // получить значение из объекта
        int value = Math.round(((Number) object).floatValue());

        // учесть момент времени подачи значения
        if (timeMoment == TimeMoment.eTimeMomentInMilliseconds) {
            // Integer division truncates, so 1999 ms counts as 1 s.
            value /= 1000;
        }

        // учесть, значения могут приходить со стороны внешнего кода как положительные, так и отрицательные
        // < -86400; 86400 >
        if (timeMoment == TimeMoment.eTimeMomentInSeconds || timeMoment == TimeMoment.eTimeMomentInMilliseconds) {
            // Only one day is added or removed. 90000 becomes 3600 (01:00) and -3600 becomes 82800
            // (23:00), but 180000 or -90000 stay out of range and print nothing.
            if (wrapsDay) {
                if (value > 86400) {
                    value = value - 86400;
                } else if (value < 0) {
                    value = 86400 - Math.abs(value);
                }
            }
        }

        // проверить значение < 0; 86400 >
        if (value < 0 || 86400 < value) {
            // Values outside 0..86400 give an empty label rather than an error.
            buffer.append("");
            return buffer;
        }


        // отобразить вариант отображения только чч или чч:мм
        if (86400 == value) {
            // The end of the day, 86400, prints as midnight, the same as 0.
            value = 0;
        }
        Calendar calendar = DateUtils.timeFromSeconds(value);

        DateFormat timeFormat;
        Date date = calendar.getTime();
        String resultString;
        int hourValue;

        timeFormat = getTimeFormat(hoursOnly);

        if (!hoursOnly) {

            // дополнительно получить и вернуть только время
            timeFormat.setTimeZone(TimeZone.getDefault());
            // The text is lowered and stripped of spaces before the am/pm test, so a result such
            // as "10:30 PM" turns into "10:30•".
            resultString = timeFormat.format(date);
            resultString = resultString.toLowerCase();
            resultString = resultString.replaceAll("\\s+", "");

            // отбросить суффикс am/pm, для pm добавить маркер
            if (resultString.contains("p")) {
                resultString = ConvertUtils.concat(resultString.split("p")[0], "•");

            } else if (resultString.contains("a")) {
                resultString = resultString.split("a")[0];
            }

            buffer.append(resultString);

            // вернуть результат
            return buffer;
        }

        // дополнительно, получить только час
        timeFormat.setTimeZone(TimeZone.getDefault());

        resultString = timeFormat.format(date);
        resultString = resultString.toLowerCase();
        resultString = resultString.replaceAll("\\s+", "");

        hourValue = calendar.get(Calendar.HOUR_OF_DAY);

        // дополнительное форматирование для двучастного варианта разбора времени
        if (resultString.contains("p")) {
            // This converts a 24-hour value to 12-hour: 13 gives 1, and 12 stays 12.
            hourValue = (hourValue == 12) ? (hourValue - 0) : (hourValue - 12);
            resultString = String.format(ConvertUtils.concat("%2d", "•"), hourValue);
        } else if (resultString.contains("a")) {

            // Hour 0 in the morning shows as 12.
            resultString = String.format(Locale.getDefault(), "%2d", (hourValue == 0) ? 12 : hourValue);
        } else {
            // Locales without am/pm get a zero-padded hour, e.g. "07". The 12-hour branches pad
            // with a space instead.
            resultString = String.format(Locale.getDefault(), "%02d", hourValue);
        }

        buffer.append(resultString);
        return buffer;

    }

    @Override
    public Object parseObject(String string, ParsePosition position) {
        // обратное преобразование не поддерживается
        return null;
    }
}
