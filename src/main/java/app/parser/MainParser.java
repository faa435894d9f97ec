/*
 * Runs a worker thread that takes raw byte arrays from a shared queue, decodes each into a Packet
 * through PacketCodec and routes it by type and parameters to EventDispatcher, ConnectionManager
 * or AuthorizationState, logging the handled function name. Directory and profile replies go
 * through handleRequest, either from type 1 with the function number in param1 or directly as the
 * packet type. A type 20 packet whose word counter is 101 is parked for 2000 ms in a pending list
 * and replayed later by the run loop. Every access to that list is synchronized on this thread
 * object, and stop, unpause, authorization and shutdown each empty it.
 */
package app.parser;

import app.connection.ConnectionEvent;
import app.events.EventDispatcher;
import app.log.Log2;
import app.packet.PacketCodec;
import app.packet.PausableThread;
import app.state.AuthorizationState;
import app.state2.AppState;
import app.util.ConvertUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.locks.Lock;

public final class MainParser extends PausableThread {
    private final app.connection.ConnectionManager connectionManager;
    /**
     * Holds the undecoded byte arrays that pollMessage reads with a 100 ms timeout.
     */
    private final ArrayBlockingQueue queue;
    /**
     * DelayedPacket entries waiting to be replayed; guarded by synchronized(this).
     */
    private final List pending;

    public MainParser(ArrayBlockingQueue queue) {
        super("MainParser");
        connectionManager = app.connection.ConnectionManager.getInstance();
        pending = new ArrayList();
        this.queue = queue;
    }

    /**
     * Reads six AppState values under its read lock and treats each null as missing. If any is
     * missing, it requests just those directories, passing false for the fourth and seventh flags,
     * and sends server state 101. It returns true only when all six are present.
     */
    private boolean checkProfiles() {
        boolean hasMissing = false;
        AppState appState = AppState.getInstance();
        Lock lock = appState.getLock().readLock();
        lock.lock();
        try {
            boolean itemInfo = appState.getRigs() == null;
            boolean channelInfo = appState.getDivisions() == null;
            boolean programInfo = appState.getObjects() == null;
            boolean mediaInfo = appState.getDevices() == null;
            boolean trackInfo = appState.getMeters() == null;
            boolean playback = appState.getStorageProfile() == null;
            hasMissing = itemInfo || channelInfo || programInfo || mediaInfo || trackInfo || playback;
            if (hasMissing) {
                ConnectionManager.getInstance().requestDirectories(itemInfo, channelInfo, programInfo, false, mediaInfo, trackInfo, false, playback);
                ConnectionManager.getInstance().sendServerState((short) 101);
            }
        }
        finally {
            lock.unlock();
        }
        return !hasMissing;
    }

    private void handleRequest(int type, byte[] payload) {
        String message;
        EventDispatcher eventProcessor = EventDispatcher.getInstance();
        switch (type) {
        // Each directory reply is handed to its own EventDispatcher queue; an unlisted type
        // returns before anything is logged.
        case 65736: 
            eventProcessor.enqueueDivisions(payload);
            message = "FROM FN_GET_DIRECTORIES_DIVISIONS";
            break;

        case 65737: 
            eventProcessor.enqueueRigs(payload);
            message = "FROM FN_GET_DIRECTORIES_RIGS";
            break;

        case 65738: 
            eventProcessor.enqueueObjects(payload);
            message = "FROM FN_GET_DIRECTORIES_OBJECTS";
            break;

        case 65740: 
            eventProcessor.enqueueWorks(payload);
            message = "FROM FN_GET_DIRECTORIES_WORKS";
            break;

        case 65744: 
            eventProcessor.enqueueMeters(payload);
            message = "FROM FN_GET_DIRECTORIES_METERS";
            break;

        case 101: 
            // The connections profile is forwarded only when no profile is missing; otherwise the
            // reply is dropped, the missing ones are re-requested, and the message is still
            // logged.
            if (checkProfiles()) {
                eventProcessor.enqueueConnectionsProfile(payload);
            }
            message = "FROM FN_CONNECTIONS_PROFILE";
            break;

        case 102: 
            eventProcessor.enqueueStorageProfile(payload);
            message = "FROM FN_STORAGE_PROFILE";
            break;

        default:
            return;
        }
        Log2.logDebug(this, message);
    }

    private void clearPending() {
        synchronized (this) {
            pending.clear();
        }
    }

    /**
     * Waits up to 100 ms for a message: returns null when none came. Any exception from the poll
     * is also treated as no message.
     */
    private byte[] pollMessage() {
        try {
            return (byte[]) queue.poll(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        catch (Exception exception) {
            return null;
        }
    }

    /**
     * replayed is true only when the packet is replayed from the pending list after its delay.
     * False means it has just arrived.
     */
    private void handleMessage(Packet packet, boolean replayed) {
        EventDispatcher eventProcessor = EventDispatcher.getInstance();
        String message = "";
        switch (packet.getType()) {
        case 0:
            message = "FROM FN_AUTHORIZATION";
            // Authorization discards all parked packets before processing, so none is replayed
            // after new authorization data.
            clearPending();
            eventProcessor.processNow(packet.getPayload());
            connectionManager.postEvent(ConnectionEvent.AUTHORIZATION_DATA_OBTAINED);
            break;

        case 1:
            handleRequest(packet.getParam1(), packet.getPayload());
            return;

        case 5:
            // Only device queries with param2 equal to 10 are handled; others return without
            // logging.
            if (packet.getParam2() == 10) {
                message = "FROM FN_DEVICE_QUERY FDV_TIME";
                eventProcessor.processDeviceTime(packet.getParam1(), packet.getPayload());
            } else {
                return;
            }
            break;

        case 20: 
            // Only word counter 101 matters here. A new packet is parked for 2000 ms and the
            // method returns. A replayed one requests the connections profile only when
            // checkProfiles finds nothing missing. No path reaches the log call.
            if (packet.getTag().wordCounter.current() == 101) {
                if (replayed) {
                    if (checkProfiles()) {
                        ConnectionManager.getInstance().requestConnectionsProfile();
                    }
                } else {
                    synchronized (this) {
                        pending.add(new DelayedPacket(packet, 2000));
                        return;
                    }
                }
            }
            return;

        case 2:
            // Confirmations only log, except storage query confirmations with param3 equal to 2,
            // which also trigger a refresh.
            switch (packet.getParam1()) {
            case 7:
                switch (packet.getParam3()) {
                default:
                    break;

                case 2:
                    eventProcessor.notifyRefresh();
                    break;
                }
                message = "FROM FN_CONFIRMATION FN_STORAGE_QUERY";
                break;

            case 5:
                message = "FROM FN_CONFIRMATION FN_DEVICE_QUERY";
                break;

            default:
                message = "FROM FN_CONFIRMATION OTHER";
                break;
            }
            break;

        case 7:
            switch (packet.getParam2()) {
            default:
                return;

            case 1:
                eventProcessor.handleStorageList(packet.getPayload(), packet.getTag().nibbleCounter.current(), packet.getTag().wordCounter.current());
                message = "FROM FN_STORAGE_QUERY STORAGE_LIST";
                break;

            case 2:
                Short archiveId = (Short) connectionManager.getSavedValue(app.connection.ConnectionManager.SavedIdKey.eArchiveDataSavedIdKey);
                // Storage data is accepted only when its word counter equals the saved archive id;
                // with no saved id the packet is dropped.
                if (archiveId == null || packet.getTag().wordCounter.current() != archiveId.shortValue()) {
                    return;
                }
                eventProcessor.enqueueRestart(packet.getPayload());
                message = "FROM FN_STORAGE_QUERY STORAGE_DATA";
                break;

            case 11:
                eventProcessor.enqueueStoragePreview(packet.getPayload(), packet.getParam1());
                message = "FROM FN_STORAGE_QUERY STORAGE_PREVIEW";
                break;
            }
            break;

        case 9:
            message = "FROM FN_BIND";
            AuthorizationState state = AuthorizationState.getInstance();
            Lock writeLock = state.getLock().writeLock();
            writeLock.lock();
            try {
                if (packet.getPayload() == null) {
                    state.setBrigades(null);
                } else {
                    // A null payload clears the brigades instead of decoding. Otherwise the
                    // payload is decoded as Windows-1251 text.
                    state.setBrigadesFromText(ConvertUtils.decodeString(packet.getPayload(), "Windows-1251"));
                }
                // The division comes from param1 and is set after the brigades, still under the
                // write lock.
                state.setDivision(packet.getParam1());
                // All directories are requested while the authorization state write lock is still held.
                ConnectionManager.getInstance().requestDirectories(true, true, true, true, true, true, true, true);
            }
            finally {
                writeLock.unlock();
            }
            break;

        // This type is dropped silently, before the default case would pass it to handleRequest.
        case 65742: 
            return;

        case 65741: 
            eventProcessor.enqueueDevices(packet.getPayload());
            message = "FROM FN_DIRECTORIES_DEVICES";
            break;

        case 8:
            // Rights come from param1 and are stored before the rights-updated event is posted.
            AuthorizationState.getInstance().setRights(packet.getParam1());
            connectionManager.postEvent(ConnectionEvent.USER_RIGHTS_UPDATED);
            message = "FROM FN_RIGHTS";
            break;

        case 13:
            message = "FROM FN_MEDIA FN_MEDIA_LIST";
            // The log text is set first, but it is only logged when param1 is 1.
            if (packet.getParam1() != 1) {
                return;
            }
            eventProcessor.enqueueMediaList(packet.getPayload());
            break;

        case 15:
            message = "FROM FN_VIDEO_FRAGMENTS";
            Short fragmentsId = (Short) connectionManager.getSavedValue(app.connection.ConnectionManager.SavedIdKey.eVideoFragmentsSavedIdKey);
            // Same saved-id check as for storage data, against the video fragments key.
            if (fragmentsId == null || packet.getTag().wordCounter.current() != fragmentsId.shortValue()) {
                return;
            }
            eventProcessor.enqueueVideoFragments(packet.getPayload(), packet.getParam1(), packet.getTag().nibbleCounter.current());
            break;

        case 14:
            message = "FROM FN_VIDEO_DAYS";
            eventProcessor.enqueueVideoDays(packet.getPayload());
            break;

        default:
            // Unlisted types are tried as directory or profile replies; handleRequest does its own
            // logging.
            handleRequest(packet.getType(), packet.getPayload());
            return;
        }
        Log2.logDebug(this, message);
    }

    private Packet receiveMessage() {
        // A null here means the poll timed out or failed, and the loop simply goes on.
        byte[] message = pollMessage();
        if (message == null) {
            return null;
        } else {
            return PacketCodec.getInstance().decode(message);
        }
    }

    private void shutdown() {
        clearPending();
        EventDispatcher eventProcessor = EventDispatcher.getInstance();
        eventProcessor.clearQueues(true);
    }

    @Override
    public void requestStop() {
        // Pending packets are dropped once the stop flag is set, so none is replayed.
        super.requestStop();
        clearPending();
    }

    @Override
    public void unpause() {
        super.unpause();
        clearPending();
    }

    /**
     * Each pass first checks for stop. While isPaused() returns true, it handles at most one new
     * packet, then at most one expired parked packet. Otherwise it sleeps 1000 ms. After a stop it
     * clears pending packets and the dispatcher queues.
     */
    @Override
    public void run() {
        do {
            if (isStopRequested()) {
                break;
            }
            if (isPaused()) {
                Packet packet = receiveMessage();
                if (packet != null) {
                    handleMessage(packet, false);
                }
                synchronized (this) {
                    // At most one expired entry is replayed per pass. The loop breaks right after
                    // remove(i) because the removal shifts the later indices. Passing replayed as
                    // true keeps the packet from being parked again.
                    if (pending.size() > 0) {
                        int i = 0;
                        do {
                            if (i >= pending.size()) {
                                break;
                            }
                            DelayedPacket delayedEntry = (DelayedPacket) pending.get(i);
                            if (delayedEntry.isExpired(System.currentTimeMillis())) {
                                handleMessage(delayedEntry.packet, true);
                                pending.remove(i);
                                break;
                            }
                            i++;
                        } while (true);
                    }
                }
                continue;
            }
            sleepInterruptibly(1000);
        } while (true);
        shutdown();
    }

    /**
     * A parked packet together with its creation time.
     */
    private static class DelayedPacket {

        public final Packet packet;
        public final int delayMs;
        private final long createdAt;

        public final boolean isExpired(long now) {
            // Expired once at least delayMs have passed: created at t with delay 2000, it is
            // expired at t+2000 but not at t+1999.
            return now - createdAt >= delayMs;
        }

        public DelayedPacket(Packet packet, int delayMs) {
            this.packet = packet;
            this.delayMs = delayMs;
            // The timer starts when the entry is built, which is when the packet is parked.
            createdAt = System.currentTimeMillis();
        }
    }

}
