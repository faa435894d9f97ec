/*
 * Provides linear and recursive lookups over the app's lists. It finds zones by code, descriptors
 * by data type, group items and content nodes through nested children, catalog fields by number,
 * and attributes by code and index. collectItems pairs a zone with its group item, and
 * describeItem uses that pair to find an attribute name, climbing the group's ancestors. Indexes
 * are compared on their low 15 bits.
 */
package app.helpers;

import java.util.ArrayList;

import app.model2.ContentNode;
import app.model2.Event;
import app.model2.GroupItem;
import app.model2.Incident;
import app.model2.NamedItem;
import app.model2.TypedRecord;
import app.model2.Zone;
import app.util.ConvertUtils;
import lists.AttrList;
import lists.DescriptorList;
import lists.EntryList;
import lists.NamedFieldList;
import lists.NodeList;
import lists.TreeItemList;

public abstract class ItemLookup {
    /**
     * Returns [zone, group item], [zone] alone, or null, and never an empty list; describeItem
     * relies on this layout.
     */
    public static ArrayList collectItems(int id, EntryList entries, TreeItemList groups) {
        ArrayList<Object> result = new ArrayList<>();
        Zone entry = findEntry(id, entries);
        if (entry != null) {
            result.add(entry);
            // Only the low 15 bits of the zone index are used, so 0x8003 looks up group 3.
            GroupItem item = findTreeItem(groups, entry.getIdx() & 0x7FFF);
            if (item != null) {
                result.add(item);
            }
        }
        return result.size() <= 0 ? null : result;
    }

    public static Zone findEntry(int id, EntryList entries) {
        Zone entry = null;
        // The first zone with the code wins.
        if (entries != null && entries.size() != 0) {
            for (Zone candidate : entries) {
                if (candidate.getCode() != id) {
                    continue;
                }
                entry = candidate;
                break;
            }
        }
        return entry;
    }

    public static TypedRecord findDescriptor(int dataType, DescriptorList descriptors) {
        if (descriptors != null) {
            for (TypedRecord item : descriptors) {
                if (item.getDataType() != dataType) {
                    continue;
                }
                return item;
            }
        }
        return null;
    }

    public static GroupItem findTreeItem(TreeItemList items, int idx) {
        if (items == null) {
            return null;
        }
        // Searches depth-first and pre-order. Each item is checked before its sub-items, and an
        // earlier sibling's whole subtree is checked before the next sibling.
        for (GroupItem item : items) {
            if (item == null) {
                continue;
            }
            if (item.getIdx() == idx) {
                return item;
            }
            // Each level wraps the sub-items in a new TreeItemList so the method can recurse on
            // them.
            TreeItemList sub = item.getSubItems() != null ? new TreeItemList(item.getSubItems()) : null;
            GroupItem match = findTreeItem(sub, idx);
            if (match != null) {
                return match;
            }
        }
        return null;
    }

    public static ContentNode findNodeByClass(int code, NodeList nodes, Class clazz) {
        if (nodes == null) {
            return null;
        }
        for (ContentNode node : nodes) {
            if (node == null) {
                continue;
            }
            // The class must match exactly, so instances of a subclass of clazz are not returned.
            if (node.getCode() == code && clazz == node.getClass()) {
                return node;
            }
            NodeList sub = node.getChildren() != null ? new NodeList(node.getChildren()) : null;
            // Reassigning the loop variable does not change the iteration; a null result moves on
            // to the next sibling.
            node = findNodeByClass(code, sub, clazz);
            if (node != null) {
                return node;
            }
        }
        return null;
    }

    public static Incident findNamedField(String number, NamedFieldList fields) {
        if (fields != null) {
            for (Incident item : fields) {
                // The comparison is exact and case-sensitive on the number string.
                if (item.getNumber().compareTo(number) != 0) {
                    continue;
                }
                return item;
            }
        }
        return null;
    }

    public static Event findAttrInChain(int code, GroupItem item, AttrList attrs) {
        if (attrs != null && item != null) {
            // Walks from the item up through getParent, so the nearest ancestor that has a
            // matching attribute wins.
            while (item != null) {
                Event attr = findAttrById(code, item.getIdx(), attrs);
                if (attr != null) {
                    return attr;
                }
                item = item.getParent();
            }
        }
        return null;
    }

    public static Event findAttrById(int code, int idx, AttrList attrs) {
        Event result = null;
        if (attrs == null) {
            return null;
        }
        for (Event attr : attrs) {
            // && binds tighter than ||, so an attribute is skipped when its code differs, or when
            // its masked index differs and is not 0. A masked index of 0 acts as a wildcard: with
            // code 5 and idx 3, an attribute with code 5 and index 0x8000 matches.
            if (attr.getCode() != code || (attr.getIdx() & 0x7FFF) != idx && (attr.getIdx() & 0x7FFF) != 0) {
                continue;
            }
            result = attr;
            break;
        }
        return result;
    }

    public static String describeItem(int code, AttrList attrs, ArrayList entries) {
        // The fallback text is the code as a string, or empty when the code is zero or negative.
        String result = code > 0 ? ConvertUtils.intToString(code) : "";
        if (entries != null && entries.size() > 0) {
            int idx = ((Zone) entries.get(0)).getIdx() & 0x7FFF;
            GroupItem item = entries.size() > 1 ? (GroupItem) entries.get(1) : null;
            // A nonzero zone index searches the group's ancestor chain, which yields null if there
            // is no group item. Index 0 matches only attributes whose masked index is also 0.
            NamedItem attr = idx != 0 ? findAttrInChain(code, item, attrs) : findAttrById(code, idx, attrs);
            if (attr != null && attr.getName() != null && !attr.getName().isEmpty()) {
                result = attr.getName().trim();
            }
        }
        return result;
    }
}
