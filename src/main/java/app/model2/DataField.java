/*
 * Measurement read from SAX attributes that also keeps the Idx attribute as an index, which
 * defaults to 0 when absent.
 */
package app.model2;

import org.xml.sax.Attributes;

import model.measure.Measurement;
import app.util.ConvertUtils;

public final class DataField extends Measurement {

  private int index;
  
  public DataField(){
    this.index = 0; 
  }
  
  public DataField( Attributes attrs ){
    super( attrs );
    String index_ = attrs.getValue( "Idx" );
    this.index = ( index_ != null ) ? ConvertUtils.parseIntSafe( index_ ) : 0;
  }
  
}
