/*
 * Concrete ContentNode subtype that adds no state or behaviour.
 */
package app.model2;

import org.xml.sax.Attributes;

public final class ImageNode extends ContentNode {
  
  public ImageNode( Attributes attrs ){
    super( attrs );
  }
  
}
