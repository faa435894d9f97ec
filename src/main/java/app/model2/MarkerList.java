/*
 * List type with a copying constructor and an empty one over FirstLastArrayList.
 */
package app.model2;

import java.util.Collection;

import app.collections2.FirstLastArrayList;

public class MarkerList extends FirstLastArrayList {
  public MarkerList(Collection c){
    super(c);
  }
  public MarkerList() {
    super();
  }
}
