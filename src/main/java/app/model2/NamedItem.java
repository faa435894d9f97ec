/*
 * Abstract base for items parsed from SAX attributes that carry an Idx index and a Name; later
 * text can be appended to the name.
 */
package app.model2;

import org.xml.sax.Attributes;

import app.util.ConvertUtils;

public abstract class NamedItem {

  private int idx;
  private String name;
  

  NamedItem( Attributes attrs ){
    String idx_ = attrs.getValue( "Idx" );
    String name_ = attrs.getValue( "Name" );
    // A missing Idx gives 0, and a missing Name gives an empty string.
    this.idx = ( idx_ != null ) ? ConvertUtils.parseIntSafe( idx_ ) : 0;
    this.name = ( name_ == null ) ? "" : name_;
  }
  
  
  //-- Уточнить имя элемента
  public void appendName( String text ){
    // Null text counts as empty, so appending it leaves the name unchanged.
    if( text == null ) text = "";
    if( name == null ) name = text;
    else setName( name + text ); 
  }
  

  public int getIdx(){
    return idx;
  }
  
  public String getName(){
    return (name == null) ? "" : name;
  }

  public void setName( String s ){
    this.name = ( s == null ) ? "" : s;
  }
}
