package app.helpers;

import schedule.Container;
import schedule.DayRule;

public abstract class ElementLookup {
    /**
     * Returns the first day rule with the id, or null when the container or its rules are null.
     */
    public static DayRule findElement(int id, Container container) {
        if (container != null && container.getDayRules() != null) {
            for (int index = 0; index < container.getDayRules().size(); ++index) {
                DayRule item = (DayRule) container.getDayRules().get(index);
                if (item.getId() != id) {
                    continue;
                }
                return item;
            }
        }
        return null;
    }
}
