/*
 * List of TypedRecord items, built from an existing collection passed to the constructor.
 */
package lists;

import java.util.Collection;

import app.collections2.FirstLastArrayList;
import app.model2.TypedRecord;

/**
 * Device descriptors as AppState holds them (copied from a model2 EntryList).
 */
public final class DescriptorList extends FirstLastArrayList<TypedRecord> {
  public DescriptorList(Collection c){
    super(c);
  }
}
