/*
 * Answer type whose only content is the collection of schedules it returns.
 */
package app.schedule.api;

/**
 * The video days answer: the archive days of every rig.
 */
public interface Container {
    ScheduleCollection getSchedules();
}
