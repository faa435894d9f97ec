/*
 * Named item that forms a tree: each group keeps a lazily created list of sub-groups and an
 * optional link to its parent.
 */
package app.model2;

import org.xml.sax.Attributes;

public final class GroupItem extends NamedItem {

  private SubItemList subItems;
  private GroupItem parent;
  
  
  public GroupItem( Attributes attrs ){
    super( attrs );
    this.subItems = null;
    this.parent = null;
  }
  
  
  //--------------------------------------------------
  //------------------ Методы
  //--------------------------------------------------
  
  public final void addSubItem( GroupItem sub ){
    // Created on the first add, so getSubItems returns null for a group with no sub-groups.
    if( this.subItems == null )
      this.subItems  = new SubItemList();
    this.subItems.add( sub );
  }
  
  public final GroupItem getParent(){
    return this.parent;
  }
  
  public final SubItemList getSubItems(){
    return this.subItems;
  }
  
  //-- Установить головной узел (служебное поле)
  public final void setParent( GroupItem parent ){
    // addSubItem does not set the child's parent, so callers set it here to keep both links in
    // step.
    this.parent = parent;
  }
  
}
