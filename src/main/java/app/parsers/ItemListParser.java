package app.parsers;

import app.model2.ItemList;
import app.model2.Zone;
import xmlparser.XmlParserBase;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Rig directory (FN_GET_DIRECTORIES_RIGS): every Zone element, at any depth, becomes one Zone of the ItemList; its text is added to the name.
 */
public final class ItemListParser extends XmlParserBase {

  private ItemList items;
  private Zone current;

  public ItemListParser() throws ParserConfigurationException, SAXException {
    super();
    this.items = new ItemList();
    this.current = null;
  }

  @Override
  public void onText( String text, String locName ) {
    super.onText( text, locName );
    if( locName.equals( "Zone" ) && this.current != null )
      this.current.appendName( text );
  }

  @Override
  public void onEndTag( String name ) {
    super.onEndTag( name );
    if( name.equals( "Zone" ) )
      this.current = null;
  }

  @Override
  public void onStartTag( String name, Attributes attrs ) {
    super.onStartTag( name, attrs );
    if( name.equals( "Zone" ) ){
      this.current = new Zone( attrs );
      this.items.add( this.current );
    }
  }

  @Override
  public ItemList endDocument() {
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
