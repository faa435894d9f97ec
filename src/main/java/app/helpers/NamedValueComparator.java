/*
 * Treats two NamedValueLists as equal when both are null, or when they have the same size and
 * every left value has some right value with the same id and the same text ignoring case. Order is
 * ignored and duplicates are not counted, so [a, a] equals [a, b].
 */
package app.helpers;

import app.model.NamedValue;
import app.model.NamedValueList;

public abstract class NamedValueComparator {
    public static boolean sameNamedValues(NamedValueList left, NamedValueList right) {
        if (left == null && right == null) {
            return true;
        }
        if (left == null || right == null) {
            return false;
        }
        if (left.size() != right.size()) {
            return false;
        }
        for (NamedValue value1 : left) {
            boolean match = false;
            for (NamedValue value2 : right) {
                if (value1.getText().equalsIgnoreCase(value2.getText()) && value1.getId() == value2.getId()) {
                    match = true;
                } else {
                    match = false;
                }
                if (!match) {
                    continue;
                }
                break;
            }
            if (match) {
                continue;
            }
            return false;
        }
        return true;
    }
}
