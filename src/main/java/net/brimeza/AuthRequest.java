package net.brimeza;

import java.util.Locale;

public final class AuthRequest extends AuthParams {

    public AuthRequest(String login, String password, String client, String locale) {
        // Features and local IP start empty and group starts at 0.
        super(login, password, client, "", "", locale, 0);
    }

    /**
     * Builds one self-closing Authorization element with every attribute double-quoted.
     */
    public final String toXml() {
        StringBuilder builder = new StringBuilder();
        builder.append("<Authorization ");
        builder.append(String.format("Login=\"%s\" ", escapeXml(getLogin())));
        builder.append(String.format("Password=\"%s\" ", escapeXml(getPassword())));
        builder.append(String.format("Client=\"%s\" ", escapeXml(getClient())));
        builder.append(String.format("Features=\"%s\" ", escapeXml(getFeatures())));
        builder.append(String.format("LocalIP=\"%s\" ", escapeXml(getLocalIp())));
        builder.append(String.format("Locale=\"%s\" ", escapeXml(getLocale())));
        builder.append(String.format(Locale.getDefault(), "Group=\"%d\" ", getGroup()));
        builder.append("/>");
        return builder.toString();
    }

    // Escapes characters that would break out of a quoted XML attribute value.
    private static String escapeXml(String value) {
        // '&' must be replaced first, or the '&' of each new entity would be escaped again,
        // turning '<' into "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
