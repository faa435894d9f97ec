/*
 * A single-method callback that receives the new connected flag after each change.
 */
package network;

/**
 * Receives connectivity changes from NetworkMonitor, on the main thread.
 */
public interface NetworkListener {
    void onNetworkStateChanged(boolean isConnected);
}
