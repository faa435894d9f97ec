/*
 * Holds the login credentials and client details shared by authorization messages, with every
 * string field kept non-null by turning null into "". One constructor takes explicit values and
 * routes the strings through the setters. The other reads SAX attributes of a parsed XML element,
 * with absent attributes giving "" and an absent Group giving 0. Subclasses in the package build
 * on it; for example, AuthResponse lets this class read the shared attributes first.
 */
package net.brimeza;

import app.util.ConvertUtils;

import org.xml.sax.Attributes;

public abstract class AuthParams {
    private String login;
    private String password;
    private String client;
    private String features;
    private String localIp;
    /**
     * There is no setter for group and it is outside the null-to-empty rule, so it keeps its
     * constructed value.
     */
    private int group;
    private String locale;

    /**
     * Package-private, so only classes in net.brimeza can construct these. Strings go through the
     * setters so null arguments become "".
     */
    AuthParams(String login, String password, String client, String features,
               String localIp, String locale, int group) {
        setLogin(login);
        setPassword(password);
        setClient(client);
        setFeatures(features);
        setLocalIp(localIp);
        setLocale(locale);
        this.group = group;
    }

    public String getClient() {
        return client;
    }

    public String getFeatures() {
        return features;
    }

    public int getGroup() {
        return group;
    }

    public String getLocalIp() {
        return localIp;
    }

    public String getLocale() {
        return locale;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public void setClient(String value) {
        this.client = value != null ? value : "";
    }

    public void setFeatures(String value) {
        this.features = value != null ? value : "";
    }

    public void setLocalIp(String value) {
        this.localIp = (value != null) ? value : "";
    }

    public void setLocale(String value) {
        this.locale = value != null ? value : "";
    }

    public void setLogin(String value) {
        this.login = value != null ? value : "";
    }

    public void setPassword(String value) {
        this.password = value != null ? value : "";
    }

    /**
     * Reads each attribute by its exact name, such as "LocalIP" rather than "LocalIp". getValue
     * returns null for an absent attribute, and that null becomes "" here. The fields are assigned
     * directly rather than through the setters, with the same result.
     */
    AuthParams(Attributes attributes) {
        String loginAttr = attributes.getValue("Login");
        String passwordAttr = attributes.getValue("Password");
        String clientAttr = attributes.getValue("Client");
        String featuresAttr = attributes.getValue("Features");
        String localIpAttr = attributes.getValue("LocalIP");
        String groupAttr = attributes.getValue("Group");
        String localeAttr = attributes.getValue("Locale");

        login = loginAttr != null ? loginAttr : "";
        password = passwordAttr != null ? passwordAttr : "";
        client = clientAttr != null ? clientAttr : "";
        features = featuresAttr != null ? featuresAttr : "";
        localIp = localIpAttr != null ? localIpAttr : "";
        // The Group text is only passed to ConvertUtils.parseIntSafe when present; a missing Group
        // skips the call and gives 0.
        group = groupAttr != null ? ConvertUtils.parseIntSafe(groupAttr) : 0;
        locale = localeAttr != null ? localeAttr : "";
    }
}
