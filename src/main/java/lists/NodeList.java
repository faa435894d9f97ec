/*
 * A FirstLastArrayList of ContentNode items, filled at construction from whatever collection is
 * passed.
 */
package lists;

import java.util.Collection;

import app.collections2.FirstLastArrayList;
import app.model2.ContentNode;

/**
 * Object nodes as AppState holds them (copied from a NodeSet or a child list).
 */
public final class NodeList extends FirstLastArrayList<ContentNode> {
  /**
   * The raw Collection parameter is not type-checked at compile time, so callers must pass
   * ContentNode elements.
   */
  public NodeList(Collection c){
    super(c);
  }
}
