package app.calendar;

import app.util.DateUtils;

public final class DayEntry
{
    private final int dayKey;
    private final int count;
    private final int shift;

    public DayEntry(int dayKey, int count, int shift) {
        this.dayKey = dayKey;
        this.count = count;
        this.shift = shift;
    }

    public final int getDayKey() {
        return dayKey;
    }

    public final String getDateLabel() {
        return DateUtils.formatPackedDate(dayKey, 1);
    }

    public final int getShift() {
        return shift;
    }

    public final int getCount() {
        return count;
    }

    @Override
    public boolean equals(Object o) {
        boolean isEqual;

        if (this == o)
            return true;

        // Requires the exact class, so no subclass instance is ever equal.
        if (null == o || DayEntry.class != o.getClass())
            return false;

        final DayEntry entry = (DayEntry)o;
        isEqual = (dayKey == entry.getDayKey()
            && count == entry.getCount()
            && shift == entry.getShift());

        return isEqual;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals. Example: dayKey 0, count 1, shift 2 gives 31, then
        // 962, then 29824.
        int code = 31;
        code += dayKey;
        code = code * 31 + count;
        code = code * 31 + shift;
        return code;
    }
}
