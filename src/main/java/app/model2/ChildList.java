package app.model2;

//== Набор дочерних узлов содержимого
public final class ChildList extends NodeSet {

  /**
   * Node set holding the children that ContentNode.addChild collects.
   */
  public ChildList() {
    super();
  }

}
