package app.schedule.api;

import app.collections2.FirstLastList;

/**
 * Collection of day rules.
 */
public interface ScheduleCollection extends FirstLastList {
}
