package app.schedule;

import app.collections2.FirstLastArrayList;
import app.schedule.api.ScheduleCollection;

/**
 * Collection of schedules.
 */
public final class ScheduleArrayList extends FirstLastArrayList implements ScheduleCollection {

}
