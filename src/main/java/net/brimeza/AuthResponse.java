/*
 * Builds an authorization reply from the attributes of a parsed XML element. The superclass
 * constructor reads the shared login fields, then this constructor reads the reply-specific ones.
 * Absent string attributes become "", absent numeric ones 0 and absent flags false. Nothing here
 * changes the values after construction except the redirect, which starts null and can be attached
 * later through setRedirect.
 */
package net.brimeza;

import app.util.ConvertUtils;

import org.xml.sax.Attributes;

public final class AuthResponse extends AuthParams {
    private String domain;
    /**
     * Stored as the parsed integer with no unit or conversion applied here.
     */
    private int expiry;
    private int rights;
    private int userId;
    private String userName;
    private int protocol;
    private String version;
    private int clients;
    private boolean exclusive;
    private int division;
    private String brigades;
    private boolean na;
    private boolean expired;
    private boolean unknown;
    /**
     * No attribute sets this; it stays null until setRedirect stores a reference.
     */
    private Redirect redirect;
    private String realLogin;
    private String server;
    private String reason;

    public AuthResponse(Attributes attributes) {
        // Java requires this call to run first. It fills login, password, client, features, local
        // IP, group and locale from the same attributes object.
        super(attributes);

        String domainAttr = attributes.getValue("Domain");
        String expiryAttr = attributes.getValue("Expiry");
        String rightsAttr = attributes.getValue("Rights");
        String userIdAttr = attributes.getValue("UserId");
        String userNameAttr = attributes.getValue("UserName");
        String protocolAttr = attributes.getValue("Protocol");
        String versionAttr = attributes.getValue("Version");
        String clientsAttr = attributes.getValue("Clients");
        String exclusiveAttr = attributes.getValue("Exclusive");
        String divisionAttr = attributes.getValue("Division");
        String brigadesAttr = attributes.getValue("Brigades");
        String naAttr = attributes.getValue("NA");
        String expiredAttr = attributes.getValue("Expired");
        String unknownAttr = attributes.getValue("Unknown");
        String realLoginAttr = attributes.getValue("RealLogin");
        String serverAttr = attributes.getValue("Server");
        String reasonAttr = attributes.getValue("Reason");

        // Domain, user name, version, brigades, real login, server and reason are copied as raw
        // strings without trimming or parsing.
        domain = domainAttr != null ? domainAttr : "";
        // Integer attributes are only passed to ConvertUtils.parseIntSafe when present; a missing
        // one gives 0 without calling it.
        expiry = expiryAttr != null ? ConvertUtils.parseIntSafe(expiryAttr) : 0;
        rights = rightsAttr != null ? ConvertUtils.parseIntSafe(rightsAttr) : 0;
        userId = userIdAttr != null ? ConvertUtils.parseIntSafe(userIdAttr) : 0;
        userName = userNameAttr != null ? userNameAttr : "";
        protocol = protocolAttr != null ? ConvertUtils.parseIntSafe(protocolAttr) : 0;
        version = versionAttr != null ? versionAttr : "";
        clients = clientsAttr != null ? ConvertUtils.parseIntSafe(clientsAttr) : 0;
        // Boolean.parseBoolean returns true only for "true", ignoring case. So "1", "yes", "TRUE "
        // with a trailing space, or an absent attribute all give false.
        exclusive = exclusiveAttr != null && Boolean.parseBoolean(exclusiveAttr);
        division = divisionAttr != null ? ConvertUtils.parseIntSafe(divisionAttr) : 0;
        brigades = brigadesAttr != null ? brigadesAttr : "";
        // The NA, Expired and Unknown flags follow the same rule as Exclusive.
        na = naAttr != null && Boolean.parseBoolean(naAttr);
        expired = expiredAttr != null && Boolean.parseBoolean(expiredAttr);
        unknown = unknownAttr != null && Boolean.parseBoolean(unknownAttr);
        // No redirect is read from the attributes, so getRedirect returns null until setRedirect is called.
        redirect = null;
        realLogin = realLoginAttr != null ? realLoginAttr : "";
        server = serverAttr != null ? serverAttr : "";
        reason = reasonAttr != null ? reasonAttr : "";
    }

    public final String getBrigades() {
        return brigades;
    }

    public final int getDivision() {
        return division;
    }

    public final String getDomain() {
        return domain;
    }

    public final int getExpiry() {
        return expiry;
    }

    public final String getRealLogin() {
        return realLogin;
    }

    public final String getReason() {
        return reason;
    }

    public final Redirect getRedirect() {
        return redirect;
    }

    public final int getRights() {
        return rights;
    }

    public final String getServer() {
        return server;
    }

    public final String getVersion() {
        return version;
    }

    public final String getUserName() {
        return userName;
    }

    public final boolean isExclusive() {
        return exclusive;
    }

    public final boolean isExpired() {
        return expired;
    }

    public final boolean isNa() {
        return na;
    }

    public final boolean isUnknown() {
        return unknown;
    }

    /**
     * Accepts null and stores the reference as given, so later changes to that Redirect show
     * through getRedirect.
     */
    public final void setRedirect(Redirect redirect) {
        this.redirect = redirect;
    }
}
