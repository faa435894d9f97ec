package app.parsers;

import app.model2.TrackList;
import app.model2.Incident;
import xmlparser.XmlParserBase;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Meters directory (FN_GET_DIRECTORIES_METERS): every Incident element, at any depth, becomes one Incident of the TrackList; its text is added to the name.
 */
public final class TrackListParser extends XmlParserBase {

  private TrackList items;
  private Incident current;

  public TrackListParser() throws ParserConfigurationException, SAXException {
    super();
    this.items = new TrackList();
    this.current = null;
  }

  @Override
  public void onText( String text, String locName ) {
    super.onText( text, locName );
    if( locName.equals( "Incident" ) && this.current != null )
      this.current.appendName( text );
  }

  @Override
  public void onEndTag( String name ) {
    super.onEndTag( name );
    if( name.equals( "Incident" ) )
      this.current = null;
  }

  @Override
  public void onStartTag( String name, Attributes attrs ) {
    super.onStartTag( name, attrs );
    if( name.equals( "Incident" ) ){
      this.current = new Incident( attrs );
      this.items.add( this.current );
    }
  }

  @Override
  public TrackList endDocument() {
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
