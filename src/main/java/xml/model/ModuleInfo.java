/*
 * Builds a module record from the Name, Version, Type and State attributes and then collects
 * element text in pieces. Each appendText call sets the name to the whole text gathered so far.
 */
package xml.model;

import org.xml.sax.Attributes;

import app.util.ConvertUtils;

public final class ModuleInfo {

  public final void setName(String name) {
    this.name = name != null ? name : "";
  }

  private String name;
  private String version;
  private int state;
  private int type;
  private String textBuffer;

  public ModuleInfo(Attributes attributes) {
    String nameAttr = attributes.getValue("Name");
    String versionAttr = attributes.getValue("Version");
    String typeAttr = attributes.getValue("Type");
    String stateAttr = attributes.getValue("State");
    name = nameAttr != null ? nameAttr : "";
    version = versionAttr != null? versionAttr : "";
    type = typeAttr != null ? ConvertUtils.parseIntSafe(typeAttr) : 0;
    state = stateAttr != null ? ConvertUtils.parseIntSafe(stateAttr) : 0;
    textBuffer = "";
  }

  /**
   * SAX may split element text into several chunks, so these are concatenated. Example: "Mod" then
   * "ule" leaves the name "Module". The first call overwrites any Name attribute.
   */
  public final void appendText(String text) {
    if (text == null)
      text = "";
    if (textBuffer == null)
      textBuffer = text;
    else
      textBuffer += text;
    setName(textBuffer);
  }
}
