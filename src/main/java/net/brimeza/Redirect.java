/*
 * Holds a redirect target read from one SAX element. The constructor takes Port and Permanent from
 * the element's attributes and starts with an empty host. append then collects the element's text
 * into the host, and the copy constructor duplicates all three fields.
 */
package net.brimeza;

import app.util.ConvertUtils;

import org.xml.sax.Attributes;

/**
 * The host text is built up through append, since SAX can split character data across several calls.
 */
public final class Redirect {
    private String host;
    private int port;
    private boolean permanent;

    public Redirect(Attributes attributes) {
        String portAttr = attributes.getValue("Port");
        String permanentAttr = attributes.getValue("Permanent");

        // A missing Port attribute leaves the port at 0; a present one goes through
        // ConvertUtils.parseIntSafe.
        port = (portAttr != null) ? ConvertUtils.parseIntSafe(portAttr) : 0;
        // Only a case-insensitive "true" sets permanent; absent or any other value gives false.
        permanent = (permanentAttr != null) && Boolean.parseBoolean(permanentAttr);
        host = "";
    }

    /**
     * Adds each chunk to the end of the host, so "ab" followed by "cd" gives "abcd"; a null chunk
     * adds nothing.
     */
    public final void append(String s) {
        if (s == null) s = "";
        if (host == null) host = s;
        else setHost(host + s);
    }

    public final String getHost() {
        return (host != null) ? host : "";
    }

    public final int getPort() {
        return port;
    }

    public final boolean isPermanent() {
        return permanent;
    }

    /**
     * A null value is stored as the empty string, which keeps getHost and append working on a
     * non-null host.
     */
    public final void setHost(String value) {
        host = (value != null) ? value : "";
    }

    public final void setPort(int port) {
        this.port = port;
    }

    /**
     * Copies fields; getHost never returns null, so the copy's host is non-null.
     */
    public Redirect(Redirect value) {
        port = value.getPort();
        permanent = value.isPermanent();
        host = value.getHost();
    }
}
