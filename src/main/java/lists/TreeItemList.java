/*
 * A FirstLastArrayList of GroupItem items, filled at construction from whatever collection is
 * passed.
 */
package lists;

import java.util.Collection;

import app.collections2.FirstLastArrayList;
import app.model2.GroupItem;

/**
 * Division tree as AppState holds it (copied from a SourceList or a sub-item list).
 */
public final class TreeItemList extends FirstLastArrayList<GroupItem> {
  /**
   * The raw Collection parameter is not type-checked at compile time, so callers must pass
   * GroupItem elements.
   */
  public TreeItemList(Collection c){
    super(c);
  }
}
