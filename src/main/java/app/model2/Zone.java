/*
 * Named item read from SAX attributes that adds an integer Code and a Number string, which default
 * to 0 and empty.
 */
package app.model2;

import org.xml.sax.Attributes;

import app.util.ConvertUtils;

//== Зона
public final class Zone extends NamedItem {
  private int code;
  private String number;


  public Zone(Attributes attrs) {
    super(attrs);
    String code_ = attrs.getValue("Code");
    String number_ = attrs.getValue("Number");
    this.code = (code_ != null) ? ConvertUtils.parseIntSafe(code_) : 0;
    // Number is kept as raw text, so leading zeros and non-digit characters are preserved.
    this.number = (number_ == null) ? "" : number_;
  }


  //--------------------------------------------------
  //------------------ Методы
  //--------------------------------------------------


  //-- Получить код зоны
  public final int getCode() {
    return code;
  }



}
