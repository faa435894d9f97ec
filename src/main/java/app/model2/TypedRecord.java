/*
 * Named item read from SAX attributes with an integer DataType and a lazily built list of
 * DataField entries.
 */
package app.model2;

import org.xml.sax.Attributes;

import app.util.ConvertUtils;

public final class TypedRecord extends NamedItem {

  private int dataType;
  private FieldList fields;
  

  public TypedRecord( Attributes attrs ){
    super( attrs );
    String dt = attrs.getValue( "DataType" );
    this.dataType = (dt != null) ? ConvertUtils.parseIntSafe( dt ) : 0;
    this.fields = null;
  }
  
  //--------------------------------------------------
  //------------------ Методы
  //--------------------------------------------------
  
  public final void addField( DataField f ){
    // The field list exists only after the first addField, so getFields returns null for a record
    // with no fields.
    if( this.fields == null )
      this.fields = new FieldList();
    this.fields.add( f );
  }
  
  public final FieldList getFields(){
    return this.fields;
  }
  
  public final int getDataType(){
    return this.dataType;
  }

  
}
