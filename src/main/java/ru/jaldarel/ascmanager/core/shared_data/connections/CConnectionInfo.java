/*
 * Holds one connection: a name, a login and password, and a list of host and port pairs. Hosts and
 * ports sit in two lists that run side by side. Every method that adds, sets, removes or replaces
 * an entry changes both lists at the same index, so entry i always pairs _hostNames[i] with
 * _ports[i]. A connection is non-empty only when the constructor received both a name and a login.
 * Only then is the first host entry added.
 */
package ru.jaldarel.ascmanager.core.shared_data.connections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

//=================================================================================================================================
public final class CConnectionInfo
implements Serializable, Cloneable {
//=================================================================================================================================
    public String connectionName;
    public String login;
    public String password;

    //=============================================================================================================================
    private List<String> _hostNames;
    private List<Integer> _ports;
    /**
     * Stays true unless the constructor got a non-empty name and login. No method changes it
     * later.
     */
    private boolean _isEmpty = true;

    //=============================================================================================================================
    public CConnectionInfo(String cName, String cLogin, String cPass) {
        // Uses the default host name and port that addHostNamePort also falls back on.
        this(cName, cLogin, cPass, "connect.maker.example", 1336);
    }

    //=============================================================================================================================
    public CConnectionInfo(String cName, String cLogin, String cPass, String cHost, int cPort) {
        super();

        this._hostNames = new ArrayList<String>();
        this._ports = new ArrayList<Integer>();

        // If the name or login is missing, every field stays null and both lists stay empty.
        if (cName != null && !cName.isEmpty() && cLogin != null && !cLogin.isEmpty()) {
            this.connectionName = cName;
            this.login = cLogin;

            if (cPass == null) {
                this.password = "";
            } else {
                this.password = cPass;
            }

            // The host goes through addHostNamePort, so a missing host or a port of 0 or less is
            // replaced by the defaults.
            this.addHostNamePort(cHost, cPort);

            this._isEmpty = false;
        } else {
            this._isEmpty = true;
        }
    }

    //=============================================================================================================================
    @Override
    public CConnectionInfo clone() throws CloneNotSupportedException {
        // The clone gets its own host and port lists, so editing it leaves the original as it was.
        CConnectionInfo result = (CConnectionInfo) super.clone();
        result._hostNames = new ArrayList<String>(_hostNames);
        result._ports = new ArrayList<Integer>(_ports);
        return result;
    }

    //=============================================================================================================================
    public final void addHostNamePort(String hName, int port) {
        if (hName == null || hName.isEmpty()) {
            hName = "connect.maker.example";
        }

        if (port <= 0) {
            port = 1336;
        }

        // Host names are unique. Adding a host that is already listed only updates its port, so no
        // duplicate entry is made. For example, adding the same host with port 80 and then 8080
        // leaves one entry with port 8080.
        final int existIndex = _hostNames.indexOf(hName);

        if (existIndex == -1) {
            _hostNames.add(hName);
            _ports.add(port);
        } else {
            final int existedPort = _ports.get(existIndex);

            if (existedPort != port) {
                _ports.set(existIndex, port);
            }
        }
    }

    public final void clearHostNamesPorts() {
        _hostNames.clear();
        _ports.clear();
    }

    public final String getFirstHostName() {
        return getHostName(0);
    }

    public final int getFirstPort() {
        return getPort(0);
    }

    public final String getHostName(int index) {
        // An index past the end returns null instead of throwing.
        return (_hostNames.size() > index ? _hostNames.get(index) : null);
    }

    public final int getPort(int index) {
        // An index past the end returns 0, which no entry can hold, because adding or setting an
        // entry only stores ports above 0.
        return (_ports.size() > index ? _ports.get(index) : 0);
    }

    public final int hostNamesCount() {
        return (_hostNames != null ? _hostNames.size() : 0);
    }

    public final boolean isEmpty() {
        return _isEmpty;
    }

    public final void removeHostNamePort(int index) {
        if (_hostNames.size() > index) {
            _hostNames.remove(index);
            // Both lists drop the same index, so the pairs stay lined up.
            _ports.remove(index);
        }
    }

    public final void replace(CConnectionInfo cInfo) {
        // Copies name, password and host entries from cInfo. Login and the empty flag keep their
        // current values.
        if (!this.connectionName.equals(cInfo.connectionName)) {
            this.connectionName = cInfo.connectionName;
        }

        if (!this.password.equals(cInfo.password)) {
            this.password = cInfo.password;
        }

        // When the counts differ, every pair is copied again. When the counts match, pairs are
        // updated in place, so the list objects stay the same.
        if (this.hostNamesCount() != cInfo.hostNamesCount()) {
            this._hostNames.clear();
            this._ports.clear();

            for (int i = 0; i < cInfo.hostNamesCount(); i++) {
                this._hostNames.add(cInfo.getHostName(i));
                this._ports.add(cInfo.getPort(i));
            }
        } else {
            for (int i = 0; i < cInfo.hostNamesCount(); i++) {
                String cHost   = cInfo.getHostName(i);

                // A null host in cInfo leaves both this entry's host and its port unchanged.
                if (cHost != null) {
                    if (!cHost.equals(this.getHostName(i))) {
                        this._hostNames.set(i, cHost);
                    }

                    int cPort = cInfo.getPort(i);

                    if (cPort != this.getPort(i)) {
                        this._ports.set(i, cPort);
                    }
                }
            }
        }
    }

    public final void setHostNamePort(String hName, int port, int index) {
        // Out-of-range indexes, missing host names and ports of 0 or less are ignored, so the
        // entry stays as it was. This path does not check for duplicate host names.
        if (_hostNames.size() > index && hName != null && !hName.isEmpty() && port > 0) {
            _hostNames.set(index, hName);
            _ports.set(index, port);
        }
    }

//=================================================================================================================================
}
