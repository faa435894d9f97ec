/*
 * Binds the flat directory parser to Event elements, building each item as an Event from its
 * attributes and filling a new MarkerList.
 */
package app.parsers;

import app.model2.MarkerList;
import app.model2.Event;
import app.model2.NamedItem;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Works directory (FN_GET_DIRECTORIES_WORKS): every Event element, at any depth, becomes one Event of the MarkerList; its text is added to the name.
 */
public final class MarkerListParser extends NamedItemListParser<MarkerList> {

  public MarkerListParser() throws ParserConfigurationException, SAXException {
    super( "Event", new MarkerList() );
  }

  @Override
  protected NamedItem create( Attributes attrs ) {
    // Called by the base class at each Event start tag.
    return new Event( attrs );
  }

}
