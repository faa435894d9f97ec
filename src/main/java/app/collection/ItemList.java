/*
 * Holds items in a CopyOnWriteArrayList and exposes only their count and an iterator, which walks
 * a snapshot of the list taken when the iterator is created.
 */
package app.collection;

import java.io.Serializable;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class ItemList implements Serializable, Iterable {

    private final CopyOnWriteArrayList items;

    public ItemList() {
        this.items = new CopyOnWriteArrayList();
    }

    public int count() {
        return items.size();
    }

    public Iterator iterator() {
        return items.iterator();
    }
}
