/*
 * Parser for Incident elements: it hands the base the tag name and a fresh TrackList to fill, and
 * create builds each Incident from that element's start-tag attributes.
 */
package app.parsers;

import app.model2.TrackList;
import app.model2.Incident;
import app.model2.NamedItem;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Meters directory (FN_GET_DIRECTORIES_METERS): every Incident element, at any depth, becomes one Incident of the TrackList; its text is added to the name.
 */
public final class TrackListParser extends NamedItemListParser<TrackList> {

  public TrackListParser() throws ParserConfigurationException, SAXException {
    super( "Incident", new TrackList() );
  }

  @Override
  protected NamedItem create( Attributes attrs ) {
    return new Incident( attrs );
  }

}
