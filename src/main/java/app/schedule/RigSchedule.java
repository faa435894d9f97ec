/*
 * Reads a rig schedule header from XML attributes and gathers the day schedules passed to
 * addSchedule into a list that getSchedules hands out.
 */
package app.schedule;

import app.schedule.api.Container;
import app.schedule.api.ScheduleCollection;
import app.util.ConvertUtils;

import org.xml.sax.Attributes;

/**
 * Schedules of a rig, read from XML attributes.
 */
public final class RigSchedule implements Container {
    //================================================================================
    private ScheduleCollection schedules = new ScheduleArrayList();
    private int version;
    private int day1;
    private int day2;
    private int rigId;

    //================================================================================
    public RigSchedule (Attributes attrs) {
        // header attributes for a rig schedule
        String attrVersion = attrs.getValue("Version");
        String attrDay1 = attrs.getValue("Day1");
        String attrDay2 = attrs.getValue("Day2");
        String attrRigId = attrs.getValue("RigId");
        // A missing attribute gives 0; negative Day1 and Day2 are raised to 0, while version and
        // rigId keep any parsed sign.
        version = attrVersion != null ? ConvertUtils.parseIntSafe(attrVersion) : 0;
        day1 = attrDay1 != null ? Math.max(ConvertUtils.parseIntSafe(attrDay1), 0) : 0;
        day2 = attrDay2 != null ? Math.max(ConvertUtils.parseIntSafe(attrDay2), 0) : 0;
        rigId = attrRigId != null ? ConvertUtils.parseIntSafe(attrRigId) : 0;
    }

    //================================================================================
    @Override
    public ScheduleCollection getSchedules () {
        // Note: returned value can be null.
        // client code should check this case before using the result.
        if (schedules != null && schedules.size() > 0) return schedules;
        // An empty list also yields null rather than an empty collection.
        return null;
    }


    public final void addSchedule (DaySchedule schedule) {
        // Null schedules are skipped and not stored.
        if (schedules == null || schedule == null) return;
        schedules.add(schedule);
    }
}
