package app.helpers;

import values.NamedValue;
import values.NamedValueList;

public abstract class NamedValueComparator {
    /**
     * Comparison ignores order: each left value needs a right value with the same name (ignoring
     * case) and an equal value. Repeats are not counted, so [a,a,b] and [a,b,b] compare equal.
     */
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
                if (value1.getName().equalsIgnoreCase(value2.getName()) && value1.getValue() == value2.getValue()) {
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
