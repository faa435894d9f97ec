/*
 * Holds, in one shared instance, the saved connection history, a selected index, the current
 * connection and a pending one. setConnections loads the history and sets the selection and the
 * current connection from one index. saveConnection merges entries by login, and the getters hand
 * out the live objects. The lock is handed out through getLock, and the instance methods never
 * take it themselves.
 */
package app.connections;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ru.jaldarel.ascmanager.core.shared_data.connections.CConnectionInfo;

/**
 * Process-wide store of the saved connections (history), the selected entry and the current
 * connection used for login. Callers hold getLock() around every call; only the static
 * setConnections, called at start-up, takes the write lock itself. getConnectionInfo and
 * getCurrentConnection return the same current connection.
 */
public final class ConnectionInfoStore {
    /**
     * Created on first use by the synchronized getInstance and never replaced.
     */
    private static ConnectionInfoStore instance;

    /**
     * Guards the fields below only while callers hold it.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private final List<CConnectionInfo> connections = new ArrayList<CConnectionInfo>();
    private CConnectionInfo currentConnection;
    private CConnectionInfo pendingConnection;
    /**
     * -1 means nothing is selected; getConnection(-1) returns null.
     */
    private int selectedIndex = -1;

    private ConnectionInfoStore() {
    }

    public static synchronized ConnectionInfoStore getInstance() {
        if (instance == null) {
            instance = new ConnectionInfoStore();
        }
        return instance;
    }

    /**
     * Replaces the history with the stored list; the entry at index becomes the selected and
     * current connection.
     */
    public static void setConnections(List<CConnectionInfo> list, int index) {
        ConnectionInfoStore store = getInstance();
        store.lock.writeLock().lock();
        try {
            store.connections.clear();
            // addAll copies the element references into the store's own list, so later changes to
            // the caller's list leave the history as it is.
            store.connections.addAll(list);
            store.selectConnection(index);
            // selectConnection takes the index unchecked: with 2 entries and index 3,
            // selectedIndex becomes 3 and currentConnection becomes null.
            store.currentConnection = store.getConnection(index);
        } finally {
            store.lock.writeLock().unlock();
        }
    }

    public ReadWriteLock getLock() {
        return lock;
    }

    public void setCurrentConnection(String name, String login, String password, String host, int port) {
        // Builds a new object and does not add it to the history; saveConnection does that.
        currentConnection = new CConnectionInfo(name, login, password, host, port);
    }

    public CConnectionInfo getCurrentConnection() {
        return currentConnection;
    }

    public CConnectionInfo getConnectionInfo() {
        return currentConnection;
    }

    /**
     * An entry with the same login is updated in place, otherwise the entry is added. Returns its
     * index in the history.
     */
    public int saveConnection(CConnectionInfo info) {
        for (int i = 0; i < connections.size(); i++) {
            CConnectionInfo saved = connections.get(i);
            // Entries with a null login never match, and an info with a null login is always
            // appended. Example: with history [x], saving login x replaces entry 0 in place and
            // returns 0, while saving y appends it and returns 1.
            if (saved.login != null && saved.login.equals(info.login)) {
                saved.replace(info);
                return i;
            }
        }
        connections.add(info);
        return connections.size() - 1;
    }

    public void selectConnection(int index) {
        selectedIndex = index;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public CConnectionInfo getPendingConnection() {
        return pendingConnection;
    }

    public void setPendingConnection(CConnectionInfo info) {
        pendingConnection = info;
    }

    public List<CConnectionInfo> getConnections() {
        // Returns the live list, not a copy, so changes made through it change the history.
        return connections;
    }

    public int getCount() {
        return connections.size();
    }

    public CConnectionInfo getConnection(int index) {
        return (index >= 0 && index < connections.size()) ? connections.get(index) : null;
    }

    public void clear() {
        connections.clear();
        // currentConnection and pendingConnection are left as they are.
        selectedIndex = -1;
    }
}
