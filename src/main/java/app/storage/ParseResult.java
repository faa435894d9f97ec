/*
 * List of storage-profile entries that can reorder itself by storage index.
 */
package app.storage;

import app.collections2.FirstLastArrayList;

import java.util.Collections;
import java.util.Comparator;

/**
 * The storage profile: one BrigadeInfo per Storage element of the FN_STORAGE_PROFILE answer.
 */
public final class ParseResult extends FirstLastArrayList<BrigadeInfo> {

    /**
     * Orders the entries by storage index, lowest first.
     */
    public final void sortItems() {
        Collections.sort(this, new Comparator<BrigadeInfo>() {
            @Override
            public int compare(BrigadeInfo left, BrigadeInfo right) {
                // Integer.compare avoids the overflow that subtracting ids could cause; the sort
                // is stable, so entries with equal ids keep their order.
                return Integer.compare(left.id, right.id);
            }
        });
    }
}
