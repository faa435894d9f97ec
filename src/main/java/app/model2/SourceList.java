/*
 * List type with a copying constructor and an empty one over FirstLastArrayList.
 */
package app.model2;

import java.util.Collection;

import app.collections2.FirstLastArrayList;

public class SourceList extends FirstLastArrayList {
  public SourceList(Collection c){
    super(c);
  }
  public SourceList() {
    super();
  }
}
