/*
 * Builds a Query element covering a span from Day1 to Day2, with an IncludeDays flag beside the
 * shared header attributes.
 */
package app.query;

import java.util.Locale;

public final class DayRangeQuery extends QueryBuilder {

    private final int mDay1;
    private final int mDay2;
    private final boolean mIncludeDays;

    public DayRangeQuery(int day1, int day2, int brigade, int dataType, int crc, boolean includeDays) {
        super(brigade, dataType, crc);
        mDay1 = day1;
        mDay2 = day2;
        mIncludeDays = includeDays;
    }

    @Override
    public final String build() {
        Locale loc = Locale.ROOT;
        writeHeader();
        append(String.format(loc, "Day1=\"%d\" ", mDay1));
        append(String.format(loc, "Day2=\"%d\" ", mDay2));
        // The flag is written as the words True or False, so includeDays true yields
        // IncludeDays="True".
        append(String.format(loc, "IncludeDays=\"%s\" ", mIncludeDays?"True":"False"));
        closeElement();
        return super.build();
    }
}
