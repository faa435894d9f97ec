/*
 * A FirstLastArrayList of Incident items, filled at construction from whatever collection is
 * passed.
 */
package lists;

import java.util.Collection;

import app.collections2.FirstLastArrayList;
import app.model2.Incident;

/**
 * Meters as AppState holds them (copied from a TrackList).
 */
public final class NamedFieldList extends FirstLastArrayList<Incident> {
  /**
   * The raw Collection parameter is not type-checked at compile time, so callers must pass
   * Incident elements.
   */
  public NamedFieldList(Collection c){
    super(c);
  }
}
