/*
 * Builds a FileInfo from an XML list whose element names are numbers, optionally prefixed with
 * 'n'. Callbacks from XmlParserBase drive a two-state machine. Outside a group, any start tag
 * other than nList opens a Channel. Inside one, start tags open ValueList items, and text is
 * appended to an item until its matching end tag. Each closed item is added to the group's list,
 * and the group's groups field receives a deep copy of that list. A group's own end tag moves it
 * to closedGroups. endDocument attaches those groups to the FileInfo created at the nList start
 * tag and returns it, or returns null if no nList tag was seen.
 */
package app.xml;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import app.util.ConvertUtils;
import app.xml2.Channel;
import app.xml2.ChannelGroup;
import app.xml2.FileInfo;
import app.xml2.ParamList;
import app.xml2.ValueList;
import xmlparser.XmlParserBase;

public final class ListXmlHandler extends XmlParserBase {

    private boolean sortTokens = false;

    private FileInfo document = null;

    private Channel currentGroup = null;
    private ValueList currentItem = null;

    private ParamList closedItems = new ParamList();
    private ChannelGroup closedGroups = new ChannelGroup();

    private int state; // 0 == expected the beginning of the group, 1 == expected the beginning (or end) of the item

    public ListXmlHandler(boolean sortTokens) throws ParserConfigurationException, SAXException {
        this.sortTokens = sortTokens;
        state = 0;
    }

    /**
     * Drops a leading 'n' only when more characters follow, so "n12" gives "12" and "n" stays "n";
     * null or empty input gives "".
     */
    private String stripPrefix(String string) {

        if (string == null || string.length() == 0)
            return "";

        if (string.charAt(0) == 'n' && string.length() > 1) {
            return string.substring(1);
        }

        return string;
    }

    @Override
    public void onText(String text, String tag) {

        super.onText(text, tag);

        if (currentItem != null) {
            // Text is kept only when its tag's number equals the open item's index; text in any
            // other tag is ignored.
            if (currentItem.index == ConvertUtils.parseIntSafe(stripPrefix(tag))) {
                currentItem.append(text);
            }
        }
    }

    @Override
    public void onEndTag(String name) {

        super.onEndTag(name);

        if (name.equals("nList")) {
            return;
        }

        // An end tag closes the open item first if the numbers match, and otherwise closes the
        // group. After an item closes, state stays at 1, so the next start tag opens another item
        // in the same group.
        if (currentItem != null && ConvertUtils.parseIntSafe(stripPrefix(name)) == currentItem.index) {

            if (sortTokens) {
                currentItem.sortTokens();
            }

            closedItems.add(currentItem);

            try {
                currentGroup.groups  = closedItems.deepCopy();
            }
            catch (Exception e) {
                currentGroup.groups = null;
            }

            currentItem = null;

            state = 1;
        }
        else if (currentGroup != null && ConvertUtils.parseIntSafe(stripPrefix(name)) == currentGroup.number) {
            closedGroups.add(currentGroup);
            // The item list is cleared so the next group starts empty. The previous group kept its
            // own deep copy of the list.
            closedItems.clear();
            currentGroup = null;
            state = 0;
        }
    }

    @Override
    public void onStartTag(String name, Attributes attributes) {

        super.onStartTag(name, attributes);

        if (name.equals("nList")) {
            document = new FileInfo(attributes);
            state = 0;
        }
        else {
            if (state == 0) {
                currentGroup = new Channel(stripPrefix(name));
                state = 1;
            }
            else if (state == 1) {
                currentItem = new ValueList(stripPrefix(name));
            }
        }
    }

    @Override
    public void fatalError(SAXParseException e) throws SAXParseException {
        super.fatalError(e);
        // Rethrown after the base handling so that parsing stops with the error.
        throw e;
    }

    @Override
    public FileInfo endDocument() {
        super.endDocument();

        if ( document != null  ) {
            document.group = closedGroups;
        }

        return document;
    }

    @Override
    public void startDocument() {
        super.startDocument();
    }
}
