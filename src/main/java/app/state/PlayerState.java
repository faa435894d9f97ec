package app.state;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.brimeza.AuthResponse;
import net.brimeza.PortMapping;

/**
 * Process-wide singleton filled from an AuthResponse. None of its methods take the lock; callers
 * use getLock around update and reads.
 */
public final class PlayerState {

    private ReadWriteLock lock = new ReentrantReadWriteLock();

    private String title = "";
    private String album = "";
    private String artist = "";
    private String path = "";
    private String key = "";
    private String volumeText = "";
    private String genre = "";
    private String author = "";
    private volatile int status = 0;
    private int threads = 0;
    private int volume = 0;
    private String[] categories = null;
    private boolean explicit = false;
    private boolean live = false;
    private boolean adult = false;
    private boolean visible = false;
    private String streamUrl = "";

    private boolean playlistAdded = false;
    private int playlistType = 0;
    private boolean playlistLoop = false;
    private String playlistName = "";

    private List<PortMapping> playlists = new ArrayList<PortMapping>();

    private boolean valid = true;
    private boolean refreshPending = true;

    private static PlayerState instance = null;

    private PlayerState()  {
    }

    /**
     * Creates the instance on first use. Synchronized so only one is ever made.
     */
    public static synchronized PlayerState getInstance() {
        if (instance==null) {
            instance = new PlayerState();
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

    public final boolean isValid() {
        return valid;
    }

    public final void update(AuthResponse r) {
        // Every field below is overwritten on each call except streamUrl, which changes only when
        // status is 0.
        refreshPending = false;
        title = r.getLogin();
        album = r.getRealLogin();
        artist = r.getUserName();
        path = r.getDomain();
        key = r.getServer();
        // Fall back to the domain, then to the part after '@' in the login
        if (key == null || key.length() == 0) {
            if (path != null && path.length() != 0) {
                key = path.toUpperCase();
            } else if (album != null && album.length() > 0 && album.contains("@")) {
                // The limit of 2 keeps everything after the first '@', so "a@b@c" gives "B@C".
                key = album.split("@",2)[1].toUpperCase();
            } else {
                key = "";
            }
        }
        volumeText = r.getVersion();
        genre = r.getClient();
        author = r.getFeatures();
        status = r.getRights();
        threads = r.getExpiry();
        setVolume(r.getDivision());
        setCategoriesFromText(r.getBrigades());
        explicit = r.isExclusive();
        live = r.isNa();
        adult = r.isExpired();
        visible = r.isUnknown();

        if(status == 0) {
            streamUrl = r.getReason();
        }

        // valid starts true for each update and is cleared only by the checks below.
        valid = true;

        final PortMapping pm = r.getPort();
        // With no mapping text the history is cleared. The state is invalid if it is visible,
        // live, adult or has a stream URL.
        if (pm==null || pm.getText()==null || pm.getText().isEmpty()) {
            playlistAdded = false;
            playlists.clear();
            if (visible || live || adult || streamUrl.length() > 0) {
                valid = false;
            }
            return;
        }

        final PortMapping localPortMapping = new PortMapping(pm);
        // A port of 0 becomes 1336.
        if (pm.getPort()==0) {
            localPortMapping.setPort(1336);
        }
        // Lower-cased with all whitespace removed, so "My List" and "mylist" compare equal.
        localPortMapping.setText(pm.getText().toLowerCase().replaceAll("\\s+", ""));
        // A mapping already seen before invalidates the state
        if (playlists.size()>0) {
            for (int i=0; i<playlists.size(); ++i) {
                final PortMapping m = playlists.get(i);
                // A match needs both the same port and the same normalised text, and it empties
                // the whole history.
                if (m.getPort()==localPortMapping.getPort() && m.getText().equals(localPortMapping.getText())) {
                    playlists.clear();
                    playlistAdded = false;
                    valid = false;
                    return;
                }
            }
        }

        playlistType = localPortMapping.getPort();
        playlistLoop = localPortMapping.isPermanent();
        playlistName = localPortMapping.getText();
        // The history keeps every distinct mapping until a repeat or a missing mapping clears it.
        playlists.add(localPortMapping);
        playlistAdded = true;
    }

    private void init() {

    }
    public final String getStreamUrl() {
        return streamUrl;
    }

    public final String getPlaylistName() {
        return playlistName;
    }

    public final ReadWriteLock getLock() {
        return lock;
    }

    /**
     * Returns the stored array itself. It is null when the text was empty or began with '#'.
     */
    public final String[] getCategories() {
        return categories;
    }

    public final int getVolume() {
        return volume;
    }

    public final int getPlaylistType() {
        return playlistType;
    }

    public final int getStatus() {
        return status;
    }

    public final String getKey() {
        return key;
    }

    public final String getArtist() {
        return artist;
    }

    public final boolean hasStreamUrl() {
        return streamUrl.length() > 0;
    }

    public final boolean isAdult() {
        return adult;
    }

    public final boolean isLive() {
        return live;
    }

    public final boolean isPlaylistLoop() {
        return playlistLoop;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void requestRefresh() {
        refreshPending = true;
    }

    public final boolean hasPlaylist() {
        return playlistAdded;
    }

    public final void setCategoriesFromText(String text) {
        // Null text throws NullPointerException. Empty text or a leading '#' clears the
        // categories; otherwise "a,b" becomes {"a", "b"}.
        if (text.equals("") || text.charAt(0) == '#') {
            categories = null;
            return;
        }
        categories = text.split(",");
    }

    public final void setCategories(String[] names) {
        categories = names;
    }

    public final void setVolume(int vol) {
        volume = vol;
    }

    public final void setStatus(int status) {
        this.status = status;
    }
}
