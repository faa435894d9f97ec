/*
 * List type with a copying constructor and an empty one over FirstLastArrayList.
 */
package app.model2;

import java.util.Collection;

import app.collections2.FirstLastArrayList;

public class TrackList  extends FirstLastArrayList {
  public TrackList(Collection c){
    super(c);
  }
  public TrackList() {
    super();
  }
}
