/*
 * Builds a Query element carrying Hours and Points attributes after the shared header.
 */
package app.query;

import java.util.Locale;

public final class HoursPointsQuery extends QueryBuilder {

    private final int mHours;
    private final int mPoints;

    public HoursPointsQuery(int brigade, int dataType, int hours, int points) {
        // This query never carries a checksum, so the header always writes CRC="0".
        super(brigade, dataType, 0);
        mHours = hours;
        mPoints = points;
    }

    @Override
    public final String build() {
        Locale loc = Locale.ROOT;
        writeHeader();
        append(String.format(loc, "Hours=\"%d\" ", mHours));
        append(String.format(loc, "Points=\"%d\" ", mPoints));
        closeElement();
        return super.build();
    }
}
