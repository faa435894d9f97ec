/*
 * List type for entries that adds only constructors to FirstLastArrayList.
 */
package app.model2;

import java.util.Collection;

import app.collections2.FirstLastArrayList;

public class EntryList extends FirstLastArrayList {
  public EntryList(Collection c){
    super(c);
  }
  public EntryList() {
    super();
  }
}
