package app.model;

import app.collections2.FirstLastList;

/**
 * Manifest period collection.
 */
public interface PeriodListInfo extends FirstLastList {
}
