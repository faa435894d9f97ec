/*
 * Event hooks that XmlParserBase's SAX handler calls; endDocument's return becomes the parse
 * result.
 */
package xmlparser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;

public interface XmlListener {

    void onText(String text, String tag);
    void onEndTag(String tag);
    void onStartTag(String tag, Attributes attributes);
    Object endDocument();
    void fatalError(SAXParseException exception) throws SAXParseException;
    void startDocument();

}
