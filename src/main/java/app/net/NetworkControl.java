/*
 * Defines what the network layer offers: queueing outgoing packets, reading the incoming queue,
 * connecting with an auth package, and requesting reconnects, stops and disconnects.
 */
package app.net;

import java.util.concurrent.ArrayBlockingQueue;

public interface NetworkControl {
    boolean enqueueOutgoing(byte[] data);

    boolean isConnected();

    boolean isActive();

    boolean connectWithAuth(String host, int port, byte[] data);

    void disconnect();

    ArrayBlockingQueue getIncomingQueue();

    void setActive(boolean active);

    void requestConnect(String host, int port);

    void requestStop();
}
