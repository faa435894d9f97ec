/*
 * Immutable value for one archive list available on a day: packed day key, list number and storage
 * id, with the key formatted as a long date label through DateUtils. Equality and hash use all
 * three fields, so CalendarModel's set and removeAll treat two entries as equal only when the day,
 * the list and the storage all match.
 */
package app.calendar;

import app.util.DateUtils;

import java.text.DateFormat;

public final class DayEntry
{
    private final int dayKey;
    private final int listNumber;
    private final int storageId;

    public DayEntry(int dayKey, int listNumber, int storageId) {
        this.dayKey = dayKey;
        this.listNumber = listNumber;
        this.storageId = storageId;
    }

    public final int getDayKey() {
        return dayKey;
    }

    public final String getDateLabel() {
        return DateUtils.formatPackedDate(dayKey, DateFormat.LONG);
    }

    public final int getStorageId() {
        return storageId;
    }

    public final int getListNumber() {
        return listNumber;
    }

    @Override
    public boolean equals(Object o) {
        boolean isEqual;

        if (this == o)
            return true;

        // Requires the exact class; null and other types are unequal.
        if (null == o || DayEntry.class != o.getClass())
            return false;

        final DayEntry entry = (DayEntry)o;
        // Two lists on the same day are different entries.
        isEqual = (dayKey == entry.getDayKey()
            && listNumber == entry.getListNumber()
            && storageId == entry.getStorageId());

        return isEqual;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals. Example: dayKey 0, listNumber 1, storageId 2 gives
        // 31, then 962, then 29824.
        int code = 31;
        code += dayKey;
        code = code * 31 + listNumber;
        code = code * 31 + storageId;
        return code;
    }
}
