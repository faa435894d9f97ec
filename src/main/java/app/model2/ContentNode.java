/*
 * Abstract base for content nodes built from SAX attributes: it reads the Code, New and Open
 * attributes once in the constructor, then gathers child nodes lazily and builds up text over
 * repeated appendText calls.
 */
package app.model2;

import org.xml.sax.Attributes;

import app.util.ConvertUtils;

public abstract class ContentNode {

  private boolean isNew;
  private boolean isOpen;
  private int code;
  private String text;
  private ChildList children;
  
  
  ContentNode( Attributes attrs ){
    String id = attrs.getValue( "Code" );
    String isNew_ = attrs.getValue( "New" );
    String isOpen_ = attrs.getValue( "Open" );
    // A missing Code attribute gives 0, and a present one is converted by
    // ConvertUtils.parseIntSafe.
    this.code = ( id != null ) ? ConvertUtils.parseIntSafe( id ) : 0;
    // Boolean.parseBoolean is true only for "true" in any case, so "1" or "yes" give false.
    this.isNew = ( isNew_ != null ) ? Boolean.parseBoolean( isNew_ ) : false;
    this.isOpen = ( isOpen_ != null ) ? Boolean.parseBoolean( isOpen_ ) : false;
    this.children = null;
  }
  
  //--------------------------------------------------
  //------------------ Методы
  //--------------------------------------------------
  
  //-- добавить дочерний узел
  public final void addChild( ContentNode child ) {
    // The list is created on the first add, so getChildren returns null for a node with no
    // children.
    if( this.children == null ) 
      this.children = new ChildList();
    this.children.add( child );
  }
  
  //-- добавить к существующему значению продолжение
  public final void appendText( String s ) {
    // Null counts as empty, so text arriving in several pieces joins up without a "null"
    // appearing.
    if( s == null ) s = "";
    if( this.text == null ) this.text = s;
    else 
      setText( this.text + s );
  }

  public final int getCode() {
    return this.code;
  }

  public final ChildList getChildren() {
    return children;
  }

  public final String getText() {
    return ( this.text == null ) ? "" : this.text;
  }

  public final void setText( String text ) {
    this.text = ( text == null ) ? "" : text;
  }
}
