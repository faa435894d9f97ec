/*
 * List that TypedRecord fills with DataField objects through addField.
 */
package app.model2;

import app.collections2.FirstLastArrayList;

public final class FieldList extends FirstLastArrayList {

  
  public FieldList(){
    super();
  }

}
