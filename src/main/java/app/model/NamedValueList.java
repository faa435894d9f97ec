package app.model;

import app.collections2.FirstLastList;

/**
 * Adaptation set (channel) collection.
 */
public interface NamedValueList extends FirstLastList<NamedValue> {
}
