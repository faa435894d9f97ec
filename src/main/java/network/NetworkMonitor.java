/*
 * Keeps one volatile connected flag, and isAvailable and isReachable both return it. register sets
 * the flag's first value and starts the receiver; after that, only the receiver changes it. The
 * listener is a plain public field, so the last object assigned to it is the only one notified.
 */
package network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Process-wide connectivity monitor. register subscribes to ConnectivityManager's broadcasts; the
 * receiver runs on the main thread and tells the listener each time the connected state changes.
 * isAvailable and isReachable read the same state. Before register it reports no network.
 */
public final class NetworkMonitor {
    /**
     * Created lazily, under the class lock, in getInstance.
     */
    private static NetworkMonitor instance;

    public NetworkListener listener;

    private ConnectivityManager connectivityManager;
    /**
     * Volatile, so threads other than the main one see the receiver's latest write.
     */
    private volatile boolean connected = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean nowConnected = readConnected();
            // Comparing with the stored flag drops broadcasts that leave the connected state
            // unchanged, so the listener hears only real transitions.
            if (nowConnected != connected) {
                connected = nowConnected;
                if (listener != null) listener.onNetworkStateChanged(nowConnected);
            }
        }
    };

    private NetworkMonitor() {
    }

    public static synchronized NetworkMonitor getInstance() {
        if (instance == null) {
            instance = new NetworkMonitor();
        }
        return instance;
    }

    private boolean readConnected() {
        // Before register there is no manager, so this returns false.
        if (connectivityManager == null) return false;
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // No active network also counts as disconnected.
        return info != null && info.isConnected();
    }

    /**
     * Registers once, on the application context, and takes the current state.
     */
    public void register(Context context) {
        // A manager that is already set marks an earlier register, so later calls return before a
        // second receiver registration.
        if (connectivityManager != null) return;
        // Falls back to the context that was passed when getApplicationContext returns null.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Read before the receiver is registered, so the first broadcast is compared against the
        // real state rather than the default false.
        connected = readConnected();
        appContext.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public boolean isAvailable() {
        return connected;
    }

    public boolean isReachable() {
        // Returns the same flag as isAvailable; no reachability probe is made.
        return connected;
    }
}
