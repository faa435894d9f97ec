/*
 * SAX handler that builds an EntryList during parsing. A Record start tag creates and appends a
 * TypedRecord and makes it current, Field start tags add DataFields to the current record, and the
 * Record end tag clears it. Text goes to the current record only when it is reported for a Record
 * element, so text inside Fields is not appended to the name.
 */
package app.parsers;

import app.model2.DataField;
import app.model2.EntryList;
import app.model2.TypedRecord;
import xmlparser.XmlParserBase;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Devices directory (FN_DIRECTORIES_DEVICES): every Record element becomes one TypedRecord of the
 * EntryList, its text added to the name; each Field inside a Record becomes one of its fields.
 */
public final class EntryListParser extends XmlParserBase {

  private EntryList items;
  private TypedRecord current;

  public EntryListParser() throws ParserConfigurationException, SAXException {
    super();
    this.items = new EntryList();
    this.current = null;
  }

  @Override
  public void onText( String text, String locName ) {
    super.onText( text, locName );
    // Each call appends, so a Record whose text arrives in several calls gets all of it.
    if( locName.equals( "Record" ) && this.current != null )
      this.current.appendName( text );
  }

  @Override
  public void onEndTag( String name ) {
    super.onEndTag( name );
    // There is a single current slot: when one Record is nested in another, the inner end tag
    // clears it, and the outer record's later Fields and text are dropped.
    if( name.equals( "Record" ) )
      this.current = null;
  }

  @Override
  public void onStartTag( String name, Attributes attrs ) {
    super.onStartTag( name, attrs );
    if( name.equals( "Record" ) ){
      this.current = new TypedRecord( attrs );
      // Added at its start tag, so the list keeps document order and holds the record before its
      // fields and text arrive.
      this.items.add( this.current );
    }
    else if( name.equals( "Field" ) ){
      // A Field outside a Record is ignored.
      if( this.current != null )
        this.current.addField( new DataField( attrs ) );
    }
  }

  @Override
  public EntryList endDocument() {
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
