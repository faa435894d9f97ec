/*
 * Runs a background thread that owns one Connection and one ReceiverThread, and moves byte packets
 * between them and two 50-slot queues. Callers put packets in the outgoing queue and take received
 * ones from the incoming queue. While isPaused() is true and a Connection exists, the loop takes
 * the session branch: it opens the link with retries, sends one queued packet per pass, drains
 * received packets and detects a silent link. Otherwise it idles and handles connect and
 * disconnect requests. openConnection calls pause() to enter the session branch, and unpause()
 * sends the loop back. Link changes are posted as ConnectionManager events.
 */
package app.net;

import app.connection.ConnectionEvent;
import app.connection.ConnectionManager;
import app.log.Log2;
import app.packet.ByteUtils;

import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;

public final class NetworkManager extends WorkerThread implements NetworkControl {
    private final ConnectionManager notifier;
    private final ArrayBlockingQueue incomingQueue;
    private final ArrayBlockingQueue outgoingQueue;
    private Connection connection;
    private ReceiverThread receiver;
    private Timer watchdogTimer;
    /**
     * Copied in the constructor; the watchdog resends it when the link is idle.
     */
    private byte[] initialPackage;
    /**
     * Copied by setAuthPackage and queued by reauthenticate after each successful open.
     */
    private byte[] authPackage;
    private boolean active;
    private boolean disconnectRequested;
    private boolean connectRequested;
    private String host;
    private int port;
    /**
     * Set to 10000 after an open and to 20000 by setActive(true); emptyReadLimit derives the
     * silence limit from it.
     */
    private int receiveTimeout;
    /**
     * Set to -1 on each successful open as the cue for a single reauthenticate; the session branch
     * then sets it to 0 or more.
     */
    private int sessionAttempts;

    public NetworkManager(byte[] data) {
        super("NetworkManager");
        this.incomingQueue = new ArrayBlockingQueue(50);
        this.outgoingQueue = new ArrayBlockingQueue(50);
        this.connectRequested = false;
        this.host = "";
        this.port = 0;
        this.watchdogTimer = null;
        this.notifier = ConnectionManager.getInstance();

        if (ByteUtils.hasBytes(data)) {
            this.initialPackage = Arrays.copyOf(data, data.length);
        }
        // The thread starts at once and idles in the non-session branch until openConnection is
        // called.
        start();
    }

    private void startWatchdog() {
        // A fresh Timer is made on each start because a cancelled Timer cannot schedule again.
        stopWatchdog();
        Timer timer = new Timer();
        this.watchdogTimer = timer;
        // Runs first after 5 s, then every 30 s. A packet is queued only when the manager is
        // active, the outgoing queue is empty and an initial package exists, so a busy link gets
        // no extra traffic.
        timer.schedule(new TimerTask() {
            public void run() {
                if (NetworkManager.this.isActive() && NetworkManager.this.outgoingQueue.isEmpty() && ByteUtils.hasBytes(NetworkManager.this.initialPackage)) {
                    NetworkManager.this.enqueueOutgoing(NetworkManager.this.initialPackage);
                    Log2.logDebug(this, "TO FN_SERVER_STATE (GATING)");
                }
            }
        }, 5000, 30000);
    }

    private void stopWatchdog() {
        if (this.watchdogTimer != null) {
            this.watchdogTimer.cancel();
            this.watchdogTimer = null;
        }
    }

    private void enqueueIncoming(List<byte[]> data) {
        if (ByteUtils.hasItems(data)) {
            for (byte[] p : data) {
                offerPacket(this.incomingQueue, p);
            }
        }
    }

    /**
     * Returns false for null or empty data or a full queue; offer never blocks, so the packet is
     * simply not queued.
     */
    private boolean offerPacket(ArrayBlockingQueue queue, byte[] data) {
        if (ByteUtils.hasBytes(data)) {
            try {
                return queue.offer(data);
            } catch (Exception ex) {
                return false;
            }
        }
        return false;
    }

    private void startReceiver() {
        // A new receiver is made only when none exists or the old one was asked to stop, and it
        // reads the current Connection.
        if (ByteUtils.isNull(this.receiver) || this.receiver.isStopRequested()) {
            this.receiver = new ReceiverThread(this.connection);
            this.receiver.start();
        }
    }

    private int emptyReadLimit() {
        int value = 20;
        // Dividing by 2000 matches Connection's 2000 ms read timeout: 10000 allows 5 empty reads,
        // and 20000 or more gets the cap of 20.
        if (20000 > this.receiveTimeout) {
            value = this.receiveTimeout / 2000;
        }
        return value;
    }

    private byte[] pollOutgoing() {
        if (this.outgoingQueue.isEmpty()) {
            return null;
        }

        try {
            return (byte[]) this.outgoingQueue.poll();
        } catch (Exception ex) {
            return null;
        }
    }

    private void sendNextOutgoing() {
        if (this.connection == null) return;

        byte[] p = pollOutgoing();
        if (ByteUtils.hasBytes(p)) {
            this.connection.send(p);
        }
    }

    private void reauthenticate() {
        // The receiver reads only while paused, so this starts its reading. The outgoing queue is
        // cleared so the auth package goes out first.
        if (this.receiver.isRunning()) {
            this.receiver.pause();
        }
        this.outgoingQueue.clear();
        enqueueOutgoing(this.authPackage);
    }

    public boolean enqueueOutgoing(byte[] data) {
        return offerPacket(this.outgoingQueue, data);
    }

    public boolean isConnected() {
        if (ByteUtils.isNotNull(this.connection) && this.connection.isReady()) {
            return true;
        }
        return false;
    }

    public boolean isActive() {
        return this.active;
    }

    public boolean connectWithAuth(String host, int port, byte[] auth) {
        // The auth package is stored first. openConnection only prepares the Connection, so true
        // means a connect was scheduled, not that it succeeded.
        if (setAuthPackage(auth) && openConnection(host, port)) {
            return true;
        }
        return false;
    }

    public void disconnect() {
        // Once the loop leaves the session branch, the idle branch closes the link and posts
        // DISCONNECTED on its next pass.
        this.disconnectRequested = true;
        unpause();
    }

    public ArrayBlockingQueue getIncomingQueue() {
        return this.incomingQueue;
    }

    public void requestConnect(String host, int port) {
        // The idle branch sees this flag, closes any current link and calls openConnection with
        // these values.
        this.connectRequested = true;
        this.host = host;
        this.port = port;
        unpause();
    }

    public void setActive(boolean active) {
        this.active = active;
        // While active, the watchdog runs and the silence limit rises to 20 empty reads; becoming
        // inactive only stops the watchdog.
        if (active) {
            startWatchdog();
        } else {
            stopWatchdog();
        }
        if (active) {
            this.receiveTimeout = 20000;
            if (this.receiver != null) {
                this.receiver.resetFailCount();
            }
        }
    }

    public void run() {
        session:
        while (true) {
            // Counts open attempts in this session; it starts at 1 and is raised before each
            // attempt, so the first attempt sees 2.
            int timeoutTick = 1;

            while (!isStopRequested()) {
                int sleepDuration;

                if (isPaused() && ByteUtils.isNotNull(this.connection)) {

                    // 1. СЕТЬ ЕСТЬ - РЕЖИМ РАБОТЫ
                    if (this.connection.isReady()) {
                        // The receiver's count of consecutive empty reads must stay under
                        // emptyReadLimit(); reaching it, or having no receiver, counts as a lost
                        // connection.
                        if (ByteUtils.isNotNull(this.receiver) && this.receiver.getFailCount() < emptyReadLimit()) {
                            sendNextOutgoing();

                            // A disconnect asked for while in this branch waits until every queued
                            // packet has been sent.
                            if (this.disconnectRequested && this.outgoingQueue.isEmpty()) {
                                unpause();
                                continue;
                            }

                            if (this.receiver != null) {
                                enqueueIncoming(this.receiver.drainPackets());
                            }

                            // Runs once per successful open. sessionAttempts becomes non-negative
                            // here, so the auth package is queued a single time until the next
                            // open sets -1 again.
                            if (!isActive() && this.sessionAttempts < 0) {
                                this.sessionAttempts = (this.receiver != null) ? this.receiver.getFailCount() : 1;
                                reauthenticate();
                            }
                            // Each pass sends at most one packet; a short sleep keeps the loop from spinning.
                            sleepInterruptibly(10);
                            continue;
                        }
                        this.notifier.postEvent(ConnectionEvent.NOTIFY_CONNECTION_LOST);
                        // Closing makes isReady() false, so the next pass takes the reopen path
                        // below.
                        this.connection.close();
                        if (ByteUtils.isNotNull(this.receiver)) {
                            this.receiver.resetFailCount();
                        }
                        continue;
                    }

                    // 2. СЕТИ НЕТ
                    timeoutTick++;
                    // Blocks for up to 5000 ms on the connect.
                    Connection.ConnectResult result = this.connection.open();

                    if (result.success) {
                        // A fresh link starts inactive until setActive(true) is called; continue
                        // session restarts timeoutTick at 1.
                        setActive(false);
                        startReceiver();
                        this.receiveTimeout = 10000;
                        this.sessionAttempts = -1;
                        continue session;
                    }
                    // Gives up when the third or a later attempt times out (tick 4 or more), or
                    // after the fifth failure of any kind (tick 6). It then leaves the session
                    // branch and reports the server unavailable.
                    if ((timeoutTick > 3 && result.error instanceof SocketTimeoutException) || timeoutTick > 5) {
                        unpause();
                        this.notifier.postEvent(ConnectionEvent.NOTIFY_SERVER_NA);
                        continue session;
                    }
                    this.notifier.postEventWithPayload(ConnectionEvent.NOTIFY_CONNECTION_ATTEMPT, timeoutTick);

                    // a timed-out attempt has already waited, retry at once
                    if (result.error instanceof SocketTimeoutException) {
                        continue;
                    }
                    // Other failures wait 3 s before the next try.
                    sleepDuration = 3000;
                } else {
                    if (this.disconnectRequested || this.connectRequested) {
                        // Both kinds of request tear down the current receiver and link first, so
                        // a reconnect never reuses them.
                        if (this.receiver != null) this.receiver.requestStop();
                        if (this.connection != null) this.connection.close();

                        if (this.disconnectRequested) {
                            this.notifier.postEvent(ConnectionEvent.DISCONNECTED);
                            this.disconnectRequested = false;
                            stopWatchdog();
                            // A disconnect wins over a pending connect, which is dropped.
                            if (this.connectRequested) this.connectRequested = false;
                        } else if (this.connectRequested) {
                            // Re-enters the session branch with a new Connection; the link itself
                            // is opened on a later pass.
                            openConnection(this.host, this.port);
                            this.notifier.postEvent(ConnectionEvent.RECONNECTING);
                            this.connectRequested = false;
                        }
                        timeoutTick = 1;
                    }
                    sleepDuration = 1000;
                }

                sleepInterruptibly(sleepDuration);
            }
            return;
        }
    }

    public boolean openConnection(String host, int port) {
        // Revalidates the stored auth package, so opening without one posts
        // ERROR_CONNECT_NOT_AUTH_PACKAGE and fails.
        if (!setAuthPackage(this.authPackage)) {
            return false;
        }
        this.connection = new Connection(host, port);
        this.disconnectRequested = false;
        // This is what switches run() into the session branch.
        pause();
        return true;
    }

    public boolean setAuthPackage(byte[] data) {
        if (ByteUtils.isNullOrEmptyArray(data)) {
            this.notifier.postEvent(ConnectionEvent.ERROR_CONNECT_NOT_AUTH_PACKAGE);
            return false;
        }
        // A copy is kept, so later changes to the caller's array do not alter what is sent.
        this.authPackage = Arrays.copyOf(data, data.length);
        return true;
    }
}
