/*
 * Concrete ContentNode subtype relying entirely on the base constructor.
 */
package app.model2;

import org.xml.sax.Attributes;

public final class SectionNode extends ContentNode {
  
  public SectionNode( Attributes attrs ){
    super( attrs );
  }
  
}
