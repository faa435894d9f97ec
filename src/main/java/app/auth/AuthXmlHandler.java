/*
 * Builds one AuthResponse from an authorization XML document through the SAX callbacks that
 * XmlParserBase drives. An Authorization element creates the response from its attributes. A later
 * Redirect element attaches a Redirect built from its attributes, and character data reported for
 * a Redirect tag is appended to that redirect. endDocument hands back the response, or null when
 * no Authorization element was seen.
 */
package app.auth;

import javax.xml.parsers.ParserConfigurationException;

import net.brimeza.AuthResponse;
import net.brimeza.Redirect;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import xmlparser.XmlParserBase;

public final class AuthXmlHandler extends XmlParserBase
{
    // <editor-fold defaultstate="collapsed" desc="Data">

    private AuthResponse authorization = null;

    // </editor-fold>


    // <editor-fold defaultstate="expanded" desc="Callbacks">

    @Override
    public void startDocument() {
        super.startDocument();
    }

    @Override
    public void fatalError(SAXParseException exception) throws SAXParseException {
        super.fatalError(exception);
        // Rethrowing after the superclass has handled the error ends the parse with this exception
        // instead of letting it carry on.
        throw exception;
    }

    @Override
    public AuthResponse endDocument() {
        super.endDocument();
        return authorization;
    }

    @Override
    public void onStartTag(String tagName, Attributes attributes) {
        super.onStartTag(tagName, attributes);

        if (tagName.equals("Authorization")) {
            // A later Authorization tag replaces the earlier one and drops any redirect
            // already set on it.
            authorization = new AuthResponse(attributes);
        } else if (tagName.equals("Redirect")) {
            // redirect info
            if (authorization != null)
                authorization.setRedirect(new Redirect(attributes));
        }
    }

    @Override
    public void onEndTag(String tagName) {
        super.onEndTag(tagName);
    }

    @Override
    public void onText(String text, String tagName) {
        super.onText(text, tagName);
        // Text before any Authorization element has no redirect to go to and is dropped, and so is
        // text inside a Redirect that came before one.
        if (tagName.equals("Redirect"))
            if (authorization != null && authorization.getRedirect() != null)
                authorization.getRedirect().append(text);
    }

    // </editor-fold>


    // <editor-fold defaultstate="expanded" desc="Constructor">

    public AuthXmlHandler() throws ParserConfigurationException, SAXException {
        super();
    }

    // </editor-fold>
}
