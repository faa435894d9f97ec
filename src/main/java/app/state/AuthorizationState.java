/*
 * Holds the login, rights, server and redirect details of the last authorisation answer for the
 * whole process. update copies an AuthResponse into the fields, derives a server name when none
 * came, and decides validity: the state turns invalid on an unknown, unavailable or expired login,
 * on a failure reason, or when a redirect repeats one already in the history. The redirect history
 * lives across updates, so the order in which responses arrive matters. Getters and setters read
 * and write the fields directly.
 */
package app.state;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.brimeza.AuthResponse;
import net.brimeza.Redirect;

/**
 * Process-wide singleton filled from an AuthResponse. None of its methods take the lock; callers
 * use getLock around update and reads.
 */
public final class AuthorizationState {

    /**
     * A ReentrantReadWriteLock, so a thread holding the write lock may also take the read lock.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock();

    private String login = "";
    private String realLogin = "";
    private String userName = "";
    private String domain = "";
    private String server = "";
    private String version = "";
    private String client = "";
    private String features = "";
    /**
     * The only volatile field, so getRights sees the latest write even from a thread that skips
     * the lock.
     */
    private volatile int rights = 0;
    private int expiry = 0;
    private int division = 0;
    private String[] brigades = null;
    private boolean exclusive = false;
    private boolean na = false;
    private boolean expired = false;
    private boolean unknown = false;
    private String failureReason = "";

    private boolean redirectAdded = false;
    private int redirectPort = 0;
    private boolean redirectPermanent = false;
    private String redirectHost = "";

    /**
     * Normalised redirects received since the history was last cleared; a repeat of any entry
     * invalidates the state.
     */
    private List<Redirect> redirects = new ArrayList<Redirect>();

    private boolean valid = true;
    private boolean refreshPending = true;

    private static AuthorizationState instance = null;

    private AuthorizationState()  {
    }

    /**
     * Creates the instance on first use. Synchronized so only one is ever made.
     */
    public static synchronized AuthorizationState getInstance() {
        if (instance==null) {
            instance = new AuthorizationState();
            instance.init();
        }
        return instance;
    }

    /**
     * Reports whether getInstance has been called, without creating the instance.
     */
    public static synchronized boolean isUninitialized() {
        return instance==null;
    }

    /**
     * Written only by update; true before the first update.
     */
    public final boolean isValid() {
        return valid;
    }

    public final void update(AuthResponse r) {
        // Every field below is overwritten on each call except failureReason, which changes only
        // when rights is 0.
        refreshPending = false;
        login = r.getLogin();
        realLogin = r.getRealLogin();
        userName = r.getUserName();
        domain = r.getDomain();
        server = r.getServer();
        // Fall back to the domain, then to the part after '@' in the login
        if (server == null || server.length() == 0) {
            if (domain != null && domain.length() != 0) {
                // For example, no server and a domain of "corp" give "CORP".
                server = domain.toUpperCase();
            } else if (realLogin != null && realLogin.length() > 0 && realLogin.contains("@")) {
                // The limit of 2 keeps everything after the first '@', so "a@b@c" gives "B@C".
                server = realLogin.split("@",2)[1].toUpperCase();
            } else {
                server = "";
            }
        }
        version = r.getVersion();
        client = r.getClient();
        features = r.getFeatures();
        rights = r.getRights();
        expiry = r.getExpiry();
        setDivision(r.getDivision());
        setBrigadesFromText(r.getBrigades());
        exclusive = r.isExclusive();
        na = r.isNa();
        expired = r.isExpired();
        unknown = r.isUnknown();

        // When rights is not 0 the reason from an earlier update stays, and the validity check
        // below still counts it, so a reason is replaced only by an update with rights 0.
        if(rights == 0) {
            failureReason = r.getReason();
        }

        // valid starts true for each update and is cleared only by the checks below.
        valid = true;

        final Redirect redirect = r.getRedirect();
        // With no redirect host the redirect history is cleared. The state is invalid if the login
        // is unknown, not available, expired or has a failure reason.
        if (redirect==null || redirect.getHost()==null || redirect.getHost().isEmpty()) {
            redirectAdded = false;
            redirects.clear();
            if (unknown || na || expired || failureReason.length() > 0) {
                valid = false;
            }
            return;
        }

        final Redirect normalized = new Redirect(redirect);
        // A port of 0 becomes 1336.
        if (redirect.getPort()==0) {
            normalized.setPort(1336);
        }
        // Lower-cased with all whitespace removed, so "My Host" and "myhost" compare equal.
        normalized.setHost(redirect.getHost().toLowerCase().replaceAll("\\s+", ""));
        // A redirect already seen before invalidates the state
        if (redirects.size()>0) {
            // Example: a first redirect to "Srv" with port 0 is stored as "srv" on 1336 and leaves
            // the state valid; a later redirect to "srv" on 1336 matches it, so the history
            // empties and valid turns false.
            for (int i=0; i<redirects.size(); ++i) {
                final Redirect m = redirects.get(i);
                // A match needs both the same port and the same normalised host, and it empties
                // the whole history.
                if (m.getPort()==normalized.getPort() && m.getHost().equals(normalized.getHost())) {
                    redirects.clear();
                    redirectAdded = false;
                    valid = false;
                    return;
                }
            }
        }

        // These three fields change only when a redirect is added, so after a clear they still
        // hold the last added values while hasRedirect reports false.
        redirectPort = normalized.getPort();
        redirectPermanent = normalized.isPermanent();
        redirectHost = normalized.getHost();
        // The history keeps every distinct redirect until a repeat or a missing redirect clears it.
        redirects.add(normalized);
        redirectAdded = true;
    }

    private void init() {

    }
    public final String getFailureReason() {
        return failureReason;
    }

    public final String getRedirectHost() {
        return redirectHost;
    }

    public final ReadWriteLock getLock() {
        return lock;
    }

    /**
     * Returns the stored array itself. It is null when the text was empty or began with '#'.
     */
    public final String[] getBrigades() {
        return brigades;
    }

    public final int getDivision() {
        return division;
    }

    public final int getRedirectPort() {
        return redirectPort;
    }

    public final int getRights() {
        return rights;
    }

    public final String getServer() {
        return server;
    }

    public final String getUserName() {
        return userName;
    }

    public final boolean hasFailureReason() {
        return failureReason.length() > 0;
    }

    public final boolean isExpired() {
        return expired;
    }

    public final boolean isNa() {
        return na;
    }

    public final boolean isRedirectPermanent() {
        return redirectPermanent;
    }

    public final boolean isUnknown() {
        return unknown;
    }

    public final void requestRefresh() {
        refreshPending = true;
    }

    public final boolean hasRedirect() {
        return redirectAdded;
    }

    public final void setBrigadesFromText(String text) {
        // Null text throws NullPointerException. Empty text or a leading '#' clears the
        // brigades; otherwise "a,b" becomes {"a", "b"}.
        if (text.equals("") || text.charAt(0) == '#') {
            brigades = null;
            return;
        }
        brigades = text.split(",");
    }

    public final void setBrigades(String[] names) {
        // Stores the array as given, null included, without the empty or '#' checks of
        // setBrigadesFromText.
        brigades = names;
    }

    public final void setDivision(int value) {
        division = value;
    }

    public final void setRights(int rights) {
        // Changes rights alone; valid and failureReason keep the values the last update set.
        this.rights = rights;
    }
}
