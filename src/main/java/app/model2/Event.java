/*
 * Named item read from SAX attributes that adds an integer event code and a time string; missing
 * attributes become 0 and an empty string.
 */
package app.model2;

import org.xml.sax.Attributes;

import app.util.ConvertUtils;

public final class Event extends NamedItem {
  private int code;
  private String time;
  

  public Event( Attributes attrs ){
    super( attrs );
    String code_ = attrs.getValue( "Code" );
    String time_ = attrs.getValue( "Time" );
    this.code = ( code_ != null ) ? ConvertUtils.parseIntSafe( code_ ) : 0;
    // Time is kept as the raw attribute text and is not parsed.
    this.time = ( time_ == null) ? "" : time_;
  }
  
  //--------------------------------------------------
  //------------------ Методы
  //--------------------------------------------------
  
  //-- Получить код события
  public final int getCode(){
    return code;
  }
  

}
