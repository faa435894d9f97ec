/*
 * Named item read from SAX attributes that adds a number, a description and a suspended flag.
 */
package app.model2;

import org.xml.sax.Attributes;

//== Происшествие
public class Incident extends NamedItem {

  private String number;
  private String description;
  private boolean suspended;


  public Incident(Attributes attrs) {
    super(attrs);
    // Fields get defaults first and are then overwritten from the attributes, so an absent Number
    // or Description leaves an empty string.
    this.number = "";
    this.description = "";
    this.suspended = false;
    String num_ = attrs.getValue("Number");
    String descr_ = attrs.getValue("Description");
    String susp_ = attrs.getValue("Suspended");
    this.number = (num_ == null) ? "" : num_;
    this.description = (descr_ != null) ? descr_ : "";
    // Only "true", in any case, sets suspended; any other value or a missing attribute gives
    // false.
    this.suspended = (susp_ != null) ? Boolean.parseBoolean(susp_) : false;

  }


  //--------------------------------------------------
  //------------------ Методы
  //--------------------------------------------------


  //-- Получить номер
  public final String getNumber() {
    return number;
  }


}
