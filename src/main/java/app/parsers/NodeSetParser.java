/*
 * SAX handler that builds a tree of content nodes, keeping the chain of open nodes on a stack. A
 * Section, Paragraph or Image start tag creates a node, attaches it to the innermost open node, or
 * to the set when none is open, then pushes it; its end tag pops it. Other elements neither push
 * nor pop, so nodes inside them attach to the nearest enclosing node.
 */
package app.parsers;

import app.model2.ContentNode;
import app.model2.ImageNode;
import app.model2.NodeSet;
import app.model2.ParagraphNode;
import app.model2.SectionNode;
import xmlparser.XmlParserBase;

import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Objects directory (FN_GET_DIRECTORIES_OBJECTS): Section, Paragraph and Image elements form a
 * tree. A node inside a node becomes its child; only top-level nodes are in the set.
 */
public final class NodeSetParser extends XmlParserBase {

  private NodeSet items;
  /**
   * Innermost node last; the stack is empty between top-level nodes.
   */
  private ArrayList<ContentNode> open;

  public NodeSetParser() throws ParserConfigurationException, SAXException {
    super();
    this.items = new NodeSet();
    this.open = new ArrayList<ContentNode>();
  }

  private static boolean isNode( String name ) {
    return name.equals( "Section" ) || name.equals( "Paragraph" ) || name.equals( "Image" );
  }

  @Override
  public void onText( String text, String locName ) {
    super.onText( text, locName );
    // Text goes to the innermost open node, and only when it is reported for a node element.
    if( isNode( locName ) && this.open.size() > 0 )
      this.open.get( this.open.size() - 1 ).appendText( text );
  }

  @Override
  public void onEndTag( String name ) {
    super.onEndTag( name );
    // The pop does not check which node it removes; well-formed nesting keeps it matched, and the
    // size check keeps an empty stack from being popped.
    if( isNode( name ) && this.open.size() > 0 )
      this.open.remove( this.open.size() - 1 );
  }

  @Override
  public void onStartTag( String name, Attributes attrs ) {
    super.onStartTag( name, attrs );
    ContentNode node;
    if( name.equals( "Section" ) )
      node = new SectionNode( attrs );
    else if( name.equals( "Paragraph" ) )
      node = new ParagraphNode( attrs );
    else if( name.equals( "Image" ) )
      node = new ImageNode( attrs );
    else
      return;
    // Example: <Section><Paragraph/><Image/></Section><Paragraph/> gives a set holding the Section
    // and the second Paragraph, with the first Paragraph and the Image as the Section's children.
    if( this.open.size() > 0 )
      this.open.get( this.open.size() - 1 ).addChild( node );
    else
      this.items.add( node );
    // Pushed after attaching, so it becomes the parent of every node that starts before its end
    // tag.
    this.open.add( node );
  }

  @Override
  public NodeSet endDocument() {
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
