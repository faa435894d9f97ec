package app.manifest;

import app.collections2.FirstLastArrayList;
import app.model.PeriodListInfo;

/**
 * Manifest period collection.
 * Media data period collection.
 */
public final class PeriodList extends FirstLastArrayList
    implements PeriodListInfo {
}
