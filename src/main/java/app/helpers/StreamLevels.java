/*
 * Finds stream entries by id, compares stream item lists, and reduces an entry's items to at most
 * two status levels. buildLevels keeps one status for each run of adjacent items with the same
 * label, taking the lowest value in the run. When more than two remain, it splits them into halves
 * and keeps each half's lowest status through minLevel, dropping inactive or none results.
 */
package app.helpers;

import java.util.ArrayList;
import java.util.List;

import streams.MediaStreamStatus;
import streams.StreamEntry;
import streams.StreamGroup;
import streams.StreamItem;
import streams.StreamItemList;

public abstract class StreamLevels {
    public static StreamEntry findStreamEntry(int id, StreamGroup group) {
        StreamEntry entry = null;
        if (group != null && group.getStreams() != null && group.getStreams().size() != 0) {
            List list = group.getStreams();
            if (list == null) {
                return entry;
            }
            for (int i = 0; i < list.size(); i++) {
                StreamEntry item = (StreamEntry) list.get(i);
                if (item.getId() != id) {
                    continue;
                }
                entry = item;
                break;
            }
        }
        return entry;
    }

    public static boolean sameStreams(StreamItemList left, StreamItemList right, boolean strict) {
        // Identical references, including two nulls, are equal.
        if (left == right) {
            return true;
        }
        // An empty list never equals another list unless it is the same reference.
        if (left == null || right == null || left.size() <= 0 || right.size() <= 0) {
            return false;
        }
        if (left.size() != right.size()) {
            return false;
        }
        for (int i = 0; i < left.size(); ++i) {
            // A null item on the left side is not treated as a mismatch.
            boolean match = true;
            StreamItem item1 = (StreamItem) left.get(i);
            if (item1 != null) {
                // Items are compared by position; strict mode uses isSameAs, otherwise equals.
                match = strict ? (item1.isSameAs(right.get(i))) : (item1.equals(right.get(i)));
            }
            if (!match) {
                return false;
            }
        }
        return true;
    }

    private static MediaStreamStatus minLevel(List list) {
        if (list == null || list.size() == 0) {
            return null;
        }
        // Finds the lowest numeric value in the sublist and maps it back with fromValue.
        int min = Integer.MAX_VALUE;
        for (int i = 0; i < list.size(); i++) {
            int value = ((MediaStreamStatus) list.get(i)).getValue();
            if (value < min) {
                min = value;
            }
        }
        MediaStreamStatus descriptor = MediaStreamStatus.fromValue(min);
        // An inactive or none minimum is treated as no level.
        if (descriptor == MediaStreamStatus.eMediaStreamStatusInactive
                || descriptor == MediaStreamStatus.eMediaStreamStatusNone) {
            return null;
        }
        return descriptor;
    }

    public static List buildLevels(StreamEntry entry) {
        List selected;
        if (entry == null) {
            return null;
        }
        List items = null;
        if (entry.getItems() != null) {
            // The method works on a copy of the entry's items.
            items = new ArrayList(entry.getItems());
        }
        if (items == null || items.size() == 0) {
            return null;
        }
        List levels = new ArrayList();
        String lastName = "";
        int minValue = Integer.MAX_VALUE;
        for (int i = 0; i < items.size(); ++i) {
            StreamItem item = (StreamItem) items.get(i);
            MediaStreamStatus descriptor = item.getStatus();
            // Only adjacent labels are compared, ignoring case. Labels A(3), A(1), B(2), a(0) give
            // levels [1, 2, 0], because "a" follows B and starts a new run.
            if (!item.getLabel().equalsIgnoreCase(lastName)) {
                minValue = descriptor.getValue();
                levels.add(descriptor);
            } else if (descriptor.getValue() < minValue) {
                // The add branch covers a first item whose label is empty, which matches the
                // initial empty lastName.
                if (levels.size() > 0) {
                    levels.set(levels.size() - 1, descriptor);
                } else {
                    levels.add(descriptor);
                }
                minValue = descriptor.getValue();
            }
            lastName = item.getLabel();
        }
        if (levels.size() == 0) {
            return null;
        }
        // One or two levels are returned without filtering out inactive or none.
        if (levels.size() <= 2) {
            return levels;
        }
        // For odd sizes the second half is larger: five levels split into [0, 2) and [2, 5).
        int mid = levels.size() / 2;
        MediaStreamStatus level1 = minLevel(levels.subList(0, mid));
        MediaStreamStatus level2 = minLevel(levels.subList(mid, levels.size()));
        selected = new ArrayList();
        if (level1 != null) {
            selected.add(level1);
        }
        if (level2 != null) {
            selected.add(level2);
        }
        // Returns null when both halves were dropped.
        if (selected.size() <= 0) {
            return null;
        }
        return selected;
    }
}
