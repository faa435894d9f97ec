/*
 * Shared SAX handler for flat directories. Subclasses supply the element name, the list to fill
 * and create, which builds one item from the element's attributes. Each start tag of that element
 * creates an item, appends it and makes it current. Text for that element goes to the current
 * item's name, and its end tag clears current. endDocument returns the filled list.
 */
package app.parsers;

import app.collections2.FirstLastArrayList;
import app.model2.NamedItem;
import xmlparser.XmlParserBase;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A flat directory: every element of the given name, at any depth, becomes one item of the list; its text is added to the name.
 */
abstract class NamedItemListParser<L extends FirstLastArrayList> extends XmlParserBase {

  private final String element;
  private final L items;
  /**
   * Only one item is current at a time: when the element is nested in itself, the inner end tag
   * clears it, and the outer item's later text is dropped.
   */
  private NamedItem current;

  NamedItemListParser( String element, L items ) throws ParserConfigurationException, SAXException {
    super();
    this.element = element;
    this.items = items;
    this.current = null;
  }

  /**
   * Called once per start tag of the element; whatever it returns is appended to the list as it
   * is.
   */
  protected abstract NamedItem create( Attributes attrs );

  @Override
  public void onText( String text, String locName ) {
    super.onText( text, locName );
    if( locName.equals( this.element ) && this.current != null )
      this.current.appendName( text );
  }

  @Override
  public void onEndTag( String name ) {
    super.onEndTag( name );
    if( name.equals( this.element ) )
      this.current = null;
  }

  @Override
  public void onStartTag( String name, Attributes attrs ) {
    super.onStartTag( name, attrs );
    if( name.equals( this.element ) ){
      this.current = create( attrs );
      this.items.add( this.current );
    }
  }

  @Override
  public L endDocument() {
    super.endDocument();
    return this.items;
  }

  @Override
  public void fatalError( SAXParseException e ) throws SAXParseException {
    super.fatalError( e );
    // Rethrown so that the load task reports the parse error.
    throw e;
  }

}
