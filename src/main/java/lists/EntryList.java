/*
 * A FirstLastArrayList of Zone items, filled at construction from whatever collection is passed.
 */
package lists;

import java.util.Collection;

import app.collections2.FirstLastArrayList;
import app.model2.Zone;

/**
 * Rig directory entries as AppState holds them (copied from an ItemList).
 */
public final class EntryList extends FirstLastArrayList<Zone> {
  /**
   * The raw Collection parameter is not type-checked at compile time, so callers must pass Zone
   * elements.
   */
  public EntryList(Collection c){
    super(c);
  }
}
