/*
 * Base list for content nodes; ChildList extends it.
 */
package app.model2;

import java.util.Collection;

import app.collections2.FirstLastArrayList;

public class NodeSet extends FirstLastArrayList {
  public NodeSet(Collection c){
    super(c);
  }
  public NodeSet() {
    super();
  }
}
