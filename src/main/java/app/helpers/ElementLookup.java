/*
 * Returns the first DayRule in the container's schedule list whose schedule id matches. It returns
 * null for a null container, a null list or no match. Each list item is cast to DayRule.
 */
package app.helpers;

import app.schedule.api.Container;
import app.schedule.api.DayRule;

public abstract class ElementLookup {
    public static DayRule findElement(int id, Container container) {
        if (container != null && container.getSchedules() != null) {
            for (int index = 0; index < container.getSchedules().size(); ++index) {
                DayRule item = (DayRule) container.getSchedules().get(index);
                if (item.getScheduleId() != id) {
                    continue;
                }
                return item;
            }
        }
        return null;
    }
}
