/*
 * Formats any Number with a fixed count of decimal places and always uses a dot as the separator;
 * a value that is not a Number is printed as zero.
 */
package chart.format;

import app.util.ConvertUtils;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Формат для отображения значения с заданным количеством знаков после запятой
 */
public final class PrecisionFormat extends Format {

    /**
     * Точность
     */
    private int precision;

    /**
     * Конструктор форматтера
     * 
     * @param precision - точность
     */
    public PrecisionFormat(int precision) {
        this.precision = precision;
    }

    @Override
    public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {

        float value = 0.0f;
        if (object instanceof Number) {
            value = ((Number) object).floatValue();
        }

        // For precision 2 this builds "%.2f". The pattern is applied with the default locale, so
        // 3.14159 becomes "3,14" in a comma locale before the replace below turns it into "3.14".
        final String tmpl = ConvertUtils.concat("%.",
                String.format(Locale.getDefault(), "%df", precision));

        // округлить и заменить десятичную запятую на точку
        String resultString = String.format(tmpl, ConvertUtils.roundToPlaces(value, precision));
        resultString = resultString.replace(",", ".");

        buffer.append(resultString);
        return buffer;

    }

    @Override
    public Object parseObject(String string, ParsePosition position) {
        // Parsing is not supported, so callers always get null.
        return null;
    }

}
