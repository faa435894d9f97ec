/*
 * SAX exception used to end a parse early once abort is called.
 */
package xmlparser;

import org.xml.sax.SAXException;

public class StopParsingException extends SAXException {

}
