/*
 * Binds the flat directory parser to Zone elements, building each item as a Zone from its
 * attributes and filling a new ItemList.
 */
package app.parsers;

import app.model2.ItemList;
import app.model2.Zone;
import app.model2.NamedItem;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Rig directory (FN_GET_DIRECTORIES_RIGS): every Zone element, at any depth, becomes one Zone of the ItemList; its text is added to the name.
 */
public final class ItemListParser extends NamedItemListParser<ItemList> {

  public ItemListParser() throws ParserConfigurationException, SAXException {
    super( "Zone", new ItemList() );
  }

  @Override
  protected NamedItem create( Attributes attrs ) {
    // Called by the base class at each Zone start tag.
    return new Zone( attrs );
  }

}
