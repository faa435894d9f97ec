/*
 * Callbacks through which CalendarModel reports loaded or added day entries and the day it
 * selects.
 */
package app.calendar;

import java.util.List;

public interface CalendarListener
{
    void onEntriesLoaded(final List entries);
    void onSelectionOptions(final List options);
    void onNoEntry(final DayEntry entry);
    void onEntryApplied(final DayEntry entry);
    void onEntriesAdded(List entries, List dates);
}
