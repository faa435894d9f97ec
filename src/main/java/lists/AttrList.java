/*
 * List of Event items, built from an existing collection passed to the constructor.
 */
package lists;

import java.util.Collection;

import app.collections2.FirstLastArrayList;
import app.model2.Event;

/**
 * Works as AppState holds them (copied from a MarkerList).
 */
public final class AttrList extends FirstLastArrayList<Event> {
  public AttrList(Collection c){
    super(c);
  }
}
