/*
 * Read-only view of one schedule's days, queried by day index or by a point in time.
 */
package app.schedule.api;

/**
 * The archive days of one rig.
 */
public interface DayRule {
    int getScheduleId();
    int getDay(int dayIndex);
    boolean isActiveAt(long dateTime);
    int getLastDay();
    boolean isActiveAtEpochSecond(int unixTime);
}
