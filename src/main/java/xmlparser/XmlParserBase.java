/*
 * Wraps a SAX parser whose handler passes events to the listener hooks, which subclasses override.
 * Text events are cleaned of tabs and newlines and tagged with the element they belong to. The
 * value returned by endDocument becomes the result returned by getResult. parse resets the abort
 * flag and result first; abort, callable from another thread, makes the next start tag throw
 * StopParsingException.
 */
package xmlparser;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class XmlParserBase implements XmlListener {

    /**
     * Volatile so an abort set on another thread is seen by the parsing thread.
     */
    private volatile boolean aborted = false;
    private SAXParser parser;
    private XmlListener listener;
    private DefaultHandler handler;
    private Object result;

    /**
     * currentTag is set by a start tag until its first text is delivered; pendingTag then holds it
     * so later text chunks of the same element keep the tag.
     */
    private String currentTag = null;
    private String pendingTag = null;

    //--------------------------------------------------------------------------------------------

    public XmlParserBase() throws ParserConfigurationException, SAXException {
        result = null;
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // external entities are not resolved; platforms without these features keep their default
        try {
            // Each feature is set separately so that if one is unsupported the other can still be
            // turned off.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (Exception ignored) {
        }
        try {
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ignored) {
        }
        parser = factory.newSAXParser();
        handler = new SaxHandler();
        // The listener is the object itself, so subclass overrides receive the events.
        listener = this;
    }

    //--------------------------------------------------------------------------------------------

    public void onText(String text, String tag) {

    }

    //--------------------------------------------------------------------------------------------

    public void onEndTag(String tag) {

    }

    //--------------------------------------------------------------------------------------------

    public void onStartTag(String tag, Attributes attributes) {

    }

    //--------------------------------------------------------------------------------------------

    public Object endDocument() {
        return null;
    }

    //--------------------------------------------------------------------------------------------

    public void fatalError(SAXParseException e) throws SAXParseException {

    }

    //--------------------------------------------------------------------------------------------

    public Object getResult() {
        return result;
    }

    //--------------------------------------------------------------------------------------------

    public void parse(InputSource inputSource) throws IOException, SAXException {
        // Clearing the flag here means an abort called before parse has no effect.
        aborted = false;
        result = null;
        parser.parse(inputSource, handler);
    }

    public void abort() {
        aborted = true;
    }

    public void startDocument() {
    }

    //--------------------------------------------------------------------------------------------

    private final class SaxHandler extends DefaultHandler {

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);
            String str = new String(ch, start, length);

            // Only tabs and newlines are removed; spaces stay, so "\n\t\tHello " becomes "Hello "
            // and text of spaces alone is still delivered.
            if (str.contains("\t"))
                str = str.replaceAll("\t", "");
            if (str.contains("\n"))
                str = str.replaceAll("\n", "");

            if (str.equals("")) {
                return;
            }

            // SAX may split one text run into several calls; after the first chunk currentTag is
            // null, so pendingTag gives later chunks the same tag.
            if (currentTag == null && pendingTag != null) {
                currentTag = pendingTag;
            } else if (currentTag == null) {
                // Text with no open tag, as after a closing tag, is dropped.
                return;
            }

            listener.onText(str, currentTag);
            pendingTag = currentTag;
            currentTag = null;
        }

        @Override
        public void endDocument() throws SAXException {
            super.endDocument();
            // result stays null unless the parser reaches the end of the document.
            result = listener.endDocument();
        }

        @Override
        public void endElement(String uri, String localName, String tag) throws SAXException {
            super.endElement(uri, localName, tag);

            listener.onEndTag(tag);
            // Clearing both tags drops text that follows a closing tag, so only text right after a
            // start tag is reported.
            currentTag = null;
            pendingTag = null;
        }

        @Override
        public void fatalError(SAXParseException e) throws SAXException {
            // The listener sees the error first; DefaultHandler.fatalError then throws it, so
            // parsing stops even if the listener returns normally.
            listener.fatalError(e);
            super.fatalError(e);
        }

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
            listener.startDocument();
        }

        @Override
        public void startElement(String uri, String localName, String tag, Attributes attributes) throws SAXException {
            // The abort is checked only at start tags, so text and end tags already under way are
            // still delivered.
            if (aborted)
                throw new StopParsingException();

            super.startElement(uri, localName, tag, attributes);
            currentTag = tag;
            listener.onStartTag(tag, attributes);
        }
    }

}
