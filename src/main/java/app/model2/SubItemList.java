/*
 * List of a group's sub-groups, filled by GroupItem.addSubItem.
 */
package app.model2;

import app.collections2.FirstLastArrayList;

public final class SubItemList extends FirstLastArrayList {
  
  public SubItemList() {
    super();
  }

}
