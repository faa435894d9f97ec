package net.brimeza;

import app.util.ConvertUtils;

import org.xml.sax.Attributes;

/**
 * Text is built up through append, since SAX can split character data across several calls.
 */
public final class PortMapping {
    private String text;
    private int port;
    private boolean permanent;

    public PortMapping(Attributes attributes) {
        String portAttr = attributes.getValue("Port");
        String permanentAttr = attributes.getValue("Permanent");

        port = (portAttr != null) ? ConvertUtils.parseIntSafe(portAttr) : 0;
        // Only a case-insensitive "true" sets permanent; absent or any other value gives false.
        permanent = (permanentAttr != null) && Boolean.parseBoolean(permanentAttr);
        text = "";
    }

    public final void append(String s) {
        if (s == null) s = "";
        if (text == null) text = s;
        else setText(text + s);
    }

    public final String getText() {
        return (text != null) ? text : "";
    }

    public final int getPort() {
        return port;
    }

    public final boolean isPermanent() {
        return permanent;
    }

    public final void setText(String value) {
        text = (value != null) ? value : "";
    }

    public final void setPort(int port) {
        this.port = port;
    }

    /**
     * Copies fields; getText never returns null, so the copy's text is non-null.
     */
    public PortMapping(PortMapping value) {
        port = value.getPort();
        permanent = value.isPermanent();
        text = value.getText();
    }
}
