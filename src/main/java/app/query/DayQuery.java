/*
 * Builds a Query XML element that adds a single Day attribute to the shared header attributes.
 */
package app.query;

import java.util.Locale;

public final class DayQuery extends QueryBuilder {

    private final int mDay;

    public DayQuery(int brigade, int day, int dataType, int crc) {
        super(brigade, dataType, crc);
        mDay = day;
    }

    @Override
    public String build() {
        Locale loc = Locale.ROOT;
        writeHeader();
        append(String.format(loc, "Day=\"%d\" ", mDay));
        closeElement();
        // Returns the buffer that writeHeader reset and closeElement closed.
        return super.build();
    }
}
