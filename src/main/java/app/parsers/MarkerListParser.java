package app.parsers;

import app.model2.MarkerList;
import app.model2.Event;
import xmlparser.XmlParserBase;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Works directory (FN_GET_DIRECTORIES_WORKS): every Event element, at any depth, becomes one Event of the MarkerList; its text is added to the name.
 */
public final class MarkerListParser extends XmlParserBase {

  private MarkerList items;
  private Event current;

  public MarkerListParser() throws ParserConfigurationException, SAXException {
    super();
    this.items = new MarkerList();
    this.current = null;
  }

  @Override
  public void onText( String text, String locName ) {
    super.onText( text, locName );
    if( locName.equals( "Event" ) && this.current != null )
      this.current.appendName( text );
  }

  @Override
  public void onEndTag( String name ) {
    super.onEndTag( name );
    if( name.equals( "Event" ) )
      this.current = null;
  }

  @Override
  public void onStartTag( String name, Attributes attrs ) {
    super.onStartTag( name, attrs );
    if( name.equals( "Event" ) ){
      this.current = new Event( attrs );
      this.items.add( this.current );
    }
  }

  @Override
  public MarkerList endDocument() {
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
