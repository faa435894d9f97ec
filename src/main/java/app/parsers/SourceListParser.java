/*
 * Builds a SourceList tree from nested Group elements during a SAX parse. Each Group start tag
 * creates a GroupItem, attaches it either to the innermost open group or, when none is open, to
 * the top-level list, and pushes it on a stack; Group text goes to the item on top of the stack
 * and the end tag pops it. For <Group>A<Group>B</Group></Group> the list holds only A, and B is
 * A's sub-item with A as parent.
 */
package app.parsers;

import app.model2.GroupItem;
import app.model2.SourceList;
import xmlparser.XmlParserBase;

import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Divisions directory (FN_GET_DIRECTORIES_DIVISIONS): Group elements form a tree. A Group inside
 * a Group becomes its sub-item with the outer one as parent; only top-level groups are in the list.
 */
public final class SourceListParser extends XmlParserBase {

  private SourceList items;
  /**
   * Stack of groups whose end tag has not come yet; the last element is the innermost, the one
   * that receives text and new sub-items.
   */
  private ArrayList<GroupItem> open;

  public SourceListParser() throws ParserConfigurationException, SAXException {
    super();
    this.items = new SourceList();
    this.open = new ArrayList<GroupItem>();
  }

  @Override
  public void onText( String text, String locName ) {
    super.onText( text, locName );
    // Only text reported for a Group reaches a name, and only while some group is open; any other
    // text is dropped.
    if( locName.equals( "Group" ) && this.open.size() > 0 )
      this.open.get( this.open.size() - 1 ).appendName( text );
  }

  @Override
  public void onEndTag( String name ) {
    super.onEndTag( name );
    // The size check makes a stray closing Group with nothing open a no-op instead of an
    // exception.
    if( name.equals( "Group" ) && this.open.size() > 0 )
      this.open.remove( this.open.size() - 1 );
  }

  @Override
  public void onStartTag( String name, Attributes attrs ) {
    super.onStartTag( name, attrs );
    if( name.equals( "Group" ) ){
      GroupItem item = new GroupItem( attrs );
      if( this.open.size() > 0 ){
        GroupItem parent = this.open.get( this.open.size() - 1 );
        parent.addSubItem( item );
        item.setParent( parent );
      }
      else
        this.items.add( item );
      this.open.add( item );
    }
  }

  @Override
  public SourceList endDocument() {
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
