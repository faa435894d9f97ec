/*
 * Takes results from background parse, load and decode tasks, stores them in the shared AppState
 * and AuthorizationState singletons, then passes each outcome on to registered Listener objects.
 * Callers hand raw byte payloads to the enqueue methods. Each of these wraps the payload in a
 * task, points the task's result back at this dispatcher and puts it on one of three executors.
 * processNow and processDeviceTime instead run their task on the calling thread. When a task
 * reports back, the matching callback stores a successful result and calls the matching listener
 * method. In most callbacks a failure leaves stored state as it was, but onDecoded stores null and
 * mode 0 of onResult(FileInfo, ...) can clear the period lists.
 */
package app.events;

import app.archive.model.ArchiveList;
import app.archive.task.ArchiveParseListener;
import app.archive.task.ArchiveParseTask;
import app.bridge.PackedDateTime;
import app.nortadex.ResourceParser;
import app.decode.DecodeListener;
import app.decode.DecodeTask;
import app.loader.RigsListener;
import app.loader.RigsLoadTask;
import app.loader.DevicesListener;
import app.loader.DevicesLoadTask;
import app.loader.WorksListener;
import app.loader.WorksLoadTask;
import app.loader.DivisionsListener;
import app.loader.DivisionsLoadTask;
import app.loader.ObjectsListener;
import app.loader.ObjectsLoadTask;
import app.loader.MetersListener;
import app.loader.MetersLoadTask;
import app.manifest.Manifest;
import app.media.StreamHolder;
import app.model2.EntryList;
import app.model2.ItemList;
import app.model2.MarkerList;
import app.model2.NodeSet;
import app.model2.SourceList;
import app.model2.TrackList;
import app.packet.PacketTask;
import app.parse.HoursParseTask;
import app.storage.ParseResult;
import app.schedule.RigSchedule;
import app.state.AuthorizationState;
import app.state2.AppState;
import app.storage.RecordList;
import app.storage.StorageListData;
import app.tasks.Task;
import app.tasks.TaskExecutor;
import app.tasks2.ChannelLoadTask;
import app.tasks2.LoadCallback;
import app.util.ConvertUtils;
import app.util.XmlAttributes;
import app.view.ResponseTask;
import app.view.TargetInfoTask;
import app.view.ViewCallback;
import app.view.ViewListener;
import app.xml2.Channel;
import app.xml2.FileInfo;
import app.xmlresponse.XmlResponseParseTask;
import net.brimeza.AuthResponse;
import model.LabeledRange;
import xml.model.TargetInfoList;
import weltero.ParseCallback;
import xmlparse.XmlParseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Single fan-out point for task callbacks. Each handler first updates AppState or AuthorizationState
 * under that object's write lock, then notifies every registered Listener after the lock is
 * released, so no listener code runs while the state lock is held.
 */
public final class EventDispatcher
        implements ParseCallback, DecodeListener,
        ViewCallback, ViewListener,
        RigsListener, DivisionsListener, ObjectsListener,
        WorksListener, DevicesListener, MetersListener,
        LoadCallback,
        XmlParseListener,
        ArchiveParseListener,
        XmlResponseParseTask.ResponseListener,
        app.xmlparse.XmlParseTask.ParseListener,
        PacketTask.PacketListener,
        HoursParseTask.ParseListener {

    /**
     * Created lazily by getInstance. That method is synchronized, so two threads calling it for
     * the first time cannot build two separate dispatchers.
     */
    private static EventDispatcher instance;

    /**
     * Handlers loop over this list without any lock. Copy-on-write iteration walks a snapshot, so
     * a listener that adds or removes listeners during a callback does not disturb the current
     * loop. The change takes effect from the next event.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    /**
     * primaryQueue takes the loader, profile, target-info and archive-parse tasks. secondaryQueue
     * takes the media-list, video-day, packet and hours tasks. tertiaryQueue takes only restart
     * decodes, so clearTertiaryQueue can drop pending decodes without touching the loaders.
     */
    private final TaskExecutor primaryQueue = new TaskExecutor(true);
    private final TaskExecutor secondaryQueue = new TaskExecutor(false);
    private final TaskExecutor tertiaryQueue = new TaskExecutor(true);

    /**
     * Guards every execute, cancelAll and shutdown call on the three queues. This class only ever
     * takes the write side, so it acts as a plain mutual-exclusion lock and keeps a cancel from
     * interleaving with an enqueue. It is separate from AppState's lock, which guards the stored
     * data.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    private EventDispatcher() {
    }

    public static synchronized EventDispatcher getInstance() {
        if (instance == null) {
            instance = new EventDispatcher();
        }
        return instance;
    }

    @Override
    public void onDateTimeLoaded(PackedDateTime result, boolean success) {
        // A successful result is added through addDeviceTime rather than replacing a single value.
        // Listeners get isEmpty as result == null even when success is false.
        AppState appState = AppState.getInstance();
        Lock writeLock = appState.getLock().writeLock();

        writeLock.lock();
        try {
            if (success) {
                appState.addDeviceTime(result);
            }
        } finally {
            writeLock.unlock();
        }

        for (Listener listener : listeners) {
            listener.onDateTimeChanged(result == null, success);
        }
    }

    @Override
    public void onTargetInfoLoaded(TargetInfoList result, boolean success) {

        // On success the target info goes on to a TargetInfoTask on primaryQueue, whose callbacks
        // come back here. Listeners hear onTargetInfoChanged right away, without waiting for that
        // task. A failure notifies them but queues nothing.
        if (success) {
            Task task = new TargetInfoTask(result);
            task.setResult(this);

            lock.writeLock().lock();
            try {
                primaryQueue.execute(task);
            } finally {
                lock.writeLock().unlock();
            }
        }

        for(Listener listener : listeners) {
            listener.onTargetInfoChanged(success);
        }
    }

    @Override
    public void onFinished() {
        // onFinished, onUpdated and onStopped carry no payload and change no state; onFinished
        // reaches listeners as onRangeCancelled.
        for (Listener listener : listeners) {
            listener.onRangeCancelled();
        }
    }

    @Override
    public void onUpdated() {
        for (Listener listener : listeners) {
            listener.onUpdated();
        }
    }

    @Override
    public void onStopped() {
        for (Listener listener : listeners) {
            listener.onStopped();
        }
    }

    @Override
    public void onParsed(ParseResult result, boolean success) {
        // Starts true, so onStorageProfileChanged fires only when both the stored profile and the new
        // result are non-null and differ. A null on either side raises no profile-changed event.
        boolean isEqual = true;

        AppState appState = AppState.getInstance();
        Lock writeLock = appState.getLock().writeLock();
        writeLock.lock();
        try {
            if (success) {
                // The stored profile is compared before setStorageProfile runs, and under the same
                // lock, so the comparison sees the value held before this update.
                ParseResult profile = appState.getStorageProfile();
                if (profile != null && result != null)
                    isEqual = profile.equals(result);

                appState.setStorageProfile(result);
            }
        } finally {
            writeLock.unlock();
        }

        // This return only skips the loop; the profile has already been written above.
        if (listeners.size() == 0) {
            return;
        }

        // Example: stored profile A and a successful result B where A.equals(B) is false. Each
        // listener gets onStorageProfileChanged and then onParseResultChanged(false, true). The
        // same profile arriving twice produces only onParseResultChanged.
        for (Listener listener : listeners) {
            if (!isEqual)
                listener.onStorageProfileChanged();

            listener.onParseResultChanged(result == null, success);
        }
    }

    @Override
    public void onMediaListParsed(StreamHolder result, boolean success) {
        // Only success writes here, so a failed media-list parse keeps the previous streams in
        // AppState.
        AppState appState = AppState.getInstance();
        Lock writeLock = appState.getLock().writeLock();

        writeLock.lock();
        try {
            if (success) {
                appState.setMediaStreams(result);
            }
        } finally {
            writeLock.unlock();
        }

        for (Listener listener : listeners) {
            listener.onStreamChanged(result == null, success);
        }
    }

    @Override
    public void onLoaded(SourceList result, boolean success) {
        // The compile-time list type picks the overload, and each overload writes a differently
        // named AppState field: SourceList to divisions, TrackList to meters, ItemList to rigs,
        // EntryList to devices, MarkerList to works, NodeSet to objects. A successful null result
        // is stored as null, and listeners then see isEmpty true.
        AppState appState = AppState.getInstance();
        Lock writeLock = appState.getLock().writeLock();

        writeLock.lock();
        try {
            if (success) {
                appState.setDivisions(result);
            }
        } finally {
            writeLock.unlock();
        }

        for (Listener listener : listeners) {
            listener.onSourcesChanged(result == null, success);
        }
    }

    @Override
    public void onLoaded(TrackList result, boolean success) {
        AppState appState = AppState.getInstance();
        Lock writeLock = appState.getLock().writeLock();

        writeLock.lock();
        try {
            if (success) {
                appState.setMeters(result);
            }
        } finally {
            writeLock.unlock();
        }

        for (Listener listener : listeners) {
            listener.onTracksChanged(result == null, success);
        }
    }

    @Override
    public void onResult(LabeledRange range, boolean success) {
        // The range is passed straight through and is not stored in AppState.
        for (Listener listener : listeners) {
            listener.onRangeChanged(range, success);
        }
    }

    @Override
    public void onLoaded(ItemList result, boolean success) {
        AppState appState = AppState.getInstance();
        Lock writeLock = appState.getLock().writeLock();

        writeLock.lock();
        try {
            if (success) {
                appState.setRigs(result);
            }
        } finally {
            writeLock.unlock();
        }

        for (Listener listener : listeners) {
            listener.onItemsChanged(result == null, success);
        }
    }

    @Override
    public void onLoaded(EntryList result, boolean success) {
        AppState appState = AppState.getInstance();
        Lock writeLock = appState.getLock().writeLock();

        writeLock.lock();
        try {
            if (success) {
                appState.setDevices(result);
            }
        } finally {
            writeLock.unlock();
        }

        for (Listener listener : listeners) {
            listener.onEntriesChanged(result == null, success);
        }
    }

    @Override
    public void onLoaded(MarkerList result, boolean success) {
        AppState appState = AppState.getInstance();
        Lock writeLock = appState.getLock().writeLock();

        writeLock.lock();
        try {
            if (success) {
                appState.setWorks(result);
            }
        } finally {
            writeLock.unlock();
        }

        for (Listener listener : listeners) {
            listener.onMarkersChanged(result == null, success);
        }
    }

    @Override
    public void onLoaded(NodeSet result, boolean success) {
        AppState appState = AppState.getInstance();
        Lock writeLock = appState.getLock().writeLock();

        writeLock.lock();
        try {
            if (success) {
                appState.setObjects(result);
            }
        } finally {
            writeLock.unlock();
        }

        for (Listener listener : listeners) {
            listener.onNodesChanged(result == null, success);
        }
    }

    @Override
    public void onArchiveLoaded(ArchiveList result, boolean success) {
        // Stores the archive list as a whole. The per-slot FileInfo results that arrive through
        // onResult(FileInfo, ...) go to history, favorites or period lists, not to this field.
        AppState appState = AppState.getInstance();
        Lock writeLock = appState.getLock().writeLock();

        writeLock.lock();
        try {
            if (success) {
                appState.setArchive(result);
            }
        } finally {
            writeLock.unlock();
        }

        for (Listener listener : listeners) {
            listener.onArchiveChanged(result == null, success);
        }
    }

    @Override
    public void onParsed(RigSchedule result, boolean success) {
        // The schedule is stored as video days and reported to listeners through
        // onScheduleChanged.
        AppState appState = AppState.getInstance();
        Lock writeLock = appState.getLock().writeLock();

        writeLock.lock();
        try {
            if (success) {
                appState.setVideoDays(result);
            }
        } finally {
            writeLock.unlock();
        }

        for (Listener listener : listeners) {
            listener.onScheduleChanged(result == null, success);
        }
    }

    @Override
    public void onResult(AuthResponse result, boolean success) {
        // Only AuthorizationState is touched, under that object's own lock. A failure skips the
        // lock entirely and keeps the stored authorization as it was.
        if (success) {
            AuthorizationState authState = AuthorizationState.getInstance();

            Lock writeLock = authState.getLock().writeLock();
            writeLock.lock();
            try {
                authState.update(result);
            } finally {
                writeLock.unlock();
            }
        }

        for (Listener listener : listeners) {
            listener.onAuthChanged(result == null, success);
        }
    }

    @Override
    public void onStateChanged(int position, short readyState) {
        // Playback-state and manifest callbacks are relayed with no state update;
        // onManifestStateChanged reaches listeners as onItemStateChanged.
        for (Listener listener : listeners) {
            listener.onStateChanged(position, readyState);
        }
    }

    @Override
    public void onManifestStateChanged(Manifest manifest, int position, short readyState, boolean ended) {
        for (Listener listener : listeners) {
            listener.onItemStateChanged(manifest, position, readyState, ended);
        }
    }

    @Override
    public void onProgress(int position, short readyState) {

    }

    @Override
    public void onDecoded(ResourceParser result, boolean success) {
        // Unlike the other handlers, this one writes even on failure: it stores null, so a failed
        // decode clears earlier storage data. Listeners receive !success as the first argument and
        // true as the second, so the first argument carries the outcome.
        AppState appState = AppState.getInstance();
        Lock writeLock = appState.getLock().writeLock();

        writeLock.lock();
        try {
            appState.setStorageData(success ? result : null);
        } finally {
            writeLock.unlock();
        }

        for (Listener listener : listeners) {
            listener.onResourceChanged(!success, true);
        }
    }

    @Override
    public void onManifestCancelled() {
        // The cancellation callbacks from here down only relay to the listener method for the same
        // kind of data and leave stored state as it was.
        for (Listener listener : listeners) {
            listener.onManifestCancelled();
        }
    }

    @Override
    public void onCancelled() {
        for (Listener listener : listeners) {
            listener.onCancelled();
        }
    }

    @Override
    public void onMediaListCancelled() {
        for (Listener listener : listeners) {
            listener.onStreamCancelled();
        }
    }

    @Override
    public void onTargetInfoLoadCancelled() {
        for (Listener listener : listeners) {
            listener.onTargetInfoCancelled();
        }
    }

    @Override
    public void onArchiveLoadCancelled() {
        for (Listener listener : listeners) {
            listener.onArchiveCancelled();
        }
    }

    /**
     * mode selects the target. With 1, result is stored in slot archiveIndex of the history or
     * favorites list. With 0, it is stored in slot archiveIndex of the period lists' entries. Any other
     * value changes nothing and notifies nobody.
     */
    @Override
    public void onResult(FileInfo result, int archiveIndex, int mode, short startPos, short endPos, int crc, boolean parseOk) {
        // These flags carry the outcome out of the locked block. Each stays false unless its
        // branch below completes a write.
        boolean historyComplete = false;
        boolean favoritesComplete = false;
        boolean historyItemSet = false;
        boolean storageEntriesComplete = false;

        AppState appState = AppState.getInstance();
        Lock writeLock = appState.getLock().writeLock();

        writeLock.lock();
        try {
            List records;

            ParseResult profile = appState.getStorageProfile();

            // Leaves early when parseOk is false, when no profile or an empty one is stored, or in
            // mode 0 when there is no period lists. This return is inside try, so finally still
            // unlocks, and listeners are not notified.
            if (!parseOk || (mode == 0 && appState.getPeriodLists() == null) ||
                    profile == null || profile.size() == 0) {
                // In mode 0 an early exit also clears any period lists.
                if (mode == 0) {
                    appState.clearPeriodLists();
                }
                return;
            }

            if (mode == 1) {
                // startPos 14 selects the favorites list, anything else the history list
                boolean bookmarked = startPos == 14;
                if (bookmarked) {
                    records = appState.getFavorites();
                } else {
                    records = appState.getHistory();
                }

                // A new list gets one null slot per profile item. A null slot means "not yet
                // received", and the slot index is archiveIndex. Example: profile size 3 gives [null,
                // null, null].
                if (records == null) {
                    records = new RecordList();
                    for(int i = 0; i < profile.size(); i++) {
                        records.add(null);
                    }

                    // Reading the list back after the setter sends the writes below to whatever
                    // list the getter returns, not only to the local object.
                    if (!bookmarked) {
                        appState.setHistory(records);
                        records = appState.getHistory();
                    } else {
                        appState.setFavorites(records);
                        records = appState.getFavorites();
                    }
                }
                // An archiveIndex at or past the list size is ignored.
                if (records.size() > archiveIndex) {
                    if (result != null) {
                        // groupId is set to endPos, boxed as a Short, before the record goes into
                        // its slot.
                        result.properties.put("groupId", endPos);
                        // The complete event fires only on the transition. Example: [A, null, C]
                        // filled at index 1 gives hadEmptySlot true and hasEmptySlot false, so the
                        // flag is set. Overwriting a slot of the now full list later finds
                        // hadEmptySlot false and raises nothing.
                        boolean hadEmptySlot = records.contains(null);
                        records.set(archiveIndex, result);
                        boolean hasEmptySlot = records.contains(null);
                        if (hadEmptySlot && !hasEmptySlot) {
                            historyComplete = !bookmarked;
                            favoritesComplete = bookmarked;
                        }

                        // Every non-null history write raises historyItemSet, whether or not it
                        // completes the list. A favorites write can raise only favoritesComplete.
                        historyItemSet = !bookmarked;
                    } else if (crc != 0) {
                        FileInfo _record = (FileInfo) records.get(archiveIndex);
                        if (_record != null && _record.crc == crc) {
                            _record.properties.put("groupId", endPos);
                        }
                    }
                }
            } else if (mode == 0) {
                // Not null here: mode 0 with no period lists has already returned. A null result
                // writes nothing.
                StorageListData periodLists = appState.getPeriodLists();

                if (periodLists.files == null) {
                    // files is sized with one null slot per profile item, the same rule that the
                    // history and favorites lists use.
                    periodLists.files = new ArrayList();
                    for(int i = 0; i < profile.size(); i++) {
                        periodLists.files.add(null);
                    }
                }

                // With a non-null group, _offset ends up as periodLists.brigadeId whether or not it
                // matches the first channel. Example: number 5 and channel 7 gives -1, then falls
                // back to 5. A null result or group leaves -1, and nothing is written.
                int _offset = -1;
                if (result != null && result.group != null && result.group.size() > 0) {
                    int _number = ((Channel) result.group.getFirst()).number;
                    _offset = periodLists.brigadeId == _number ? _number : -1;
                }
                if (_offset < 0 && result != null && result.group != null) {
                    _offset = periodLists.brigadeId;
                }

                // The write needs _offset > 0, so a period lists' brigadeId of 0 or less blocks it.
                if (periodLists.files.size() > archiveIndex && (_offset > 0)) {
                    periodLists.files.set(archiveIndex, result);

                    // Unlike mode 1, this check runs after every write. Each write into an already
                    // full files list therefore raises onStorageEntriesComplete again.
                    boolean _allReceived = true;
                    for(int i = 0; i < periodLists.files.size(); i++) {
                        if (periodLists.files.get(i) == null) {
                            _allReceived = false;
                            break;
                        }
                    }
                    storageEntriesComplete = _allReceived;
                }
            }

        } finally {
            writeLock.unlock();
        }

        if (listeners.size() == 0) {
            return;
        }

        // For each listener the order is history complete, history item set, favorites complete,
        // storage entries complete. A history write that fills the last slot therefore delivers
        // onHistoryComplete before onHistoryItemSet.
        for (Listener listener : listeners) {
            if (historyComplete) {
                listener.onHistoryComplete(startPos);
            }
            if (historyItemSet) {
                listener.onHistoryItemSet(archiveIndex, startPos);
            }
            if (favoritesComplete) {
                listener.onFavoritesComplete();
            }
            if (storageEntriesComplete) {
                listener.onStorageEntriesComplete(startPos);
            }
        }
    }

    @Override
    public void onRigsCancelled() {
        for (Listener listener : listeners) {
            listener.onItemsCancelled();
        }
    }

    @Override
    public void onDivisionsCancelled() {
        for (Listener listener : listeners) {
            listener.onSourcesCancelled();
        }
    }

    @Override
    public void onObjectsCancelled() {
        for (Listener listener : listeners) {
            listener.onNodesCancelled();
        }
    }

    @Override
    public void onWorksCancelled() {
        for (Listener listener : listeners) {
            listener.onMarkersCancelled();
        }
    }

    @Override
    public void onDevicesCancelled() {
        for (Listener listener : listeners) {
            listener.onEntriesCancelled();
        }
    }

    @Override
    public void onMetersCancelled() {
        for (Listener listener : listeners) {
            listener.onTracksCancelled();
        }
    }

    /**
     * Duplicates are allowed, so adding the same listener twice delivers every event to it twice.
     * removeListener drops one occurrence per call.
     */
    public final void addListener(Listener listener) {
        listeners.add(listener);
    }

    public final void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * All three queues are cancelled before any shutdown, and both steps hold the dispatcher lock,
     * so an enqueue from another thread cannot land between them.
     */
    public final void clearQueues(boolean clearAll) {
        lock.writeLock().lock();
        try {
            primaryQueue.cancelAll();
            secondaryQueue.cancelAll();
            tertiaryQueue.cancelAll();
            if (clearAll) {
                primaryQueue.shutdown();
                secondaryQueue.shutdown();
                tertiaryQueue.shutdown();
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Only the restart-decode queue is cancelled; primaryQueue and secondaryQueue are left alone.
     */
    public final void clearTertiaryQueue() {
        lock.writeLock().lock();
        try {
            tertiaryQueue.cancelAll();
        } finally {
            lock.writeLock().unlock();
        }
    }

    public final void notifyRefresh() {
        for (Listener listener : listeners) {
            listener.onRefresh();
        }
    }

    /**
     * The order matters: earlier queued decodes are cancelled first, listeners get onRestart next,
     * and only then is the new DecodeTask queued, so this same call cannot cancel it.
     */
    public final void enqueueRestart(byte[] data) {
        clearTertiaryQueue();

        for (Listener listener : listeners) {
            listener.onRestart();
        }

        Task task = new DecodeTask(data, true);
        task.setResult(this);

        lock.writeLock().lock();
        try {
            tertiaryQueue.execute(task);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * The payload is decoded as Windows-1251 and two attributes are read from it. An
     * ArchiveParseTask is queued only when Brigade parses to 0 or period lists exist, and
     * pStorageProfileIndex is a valid index into a non-empty profile. Example: profile size 4
     * accepts index 3 and rejects 4. A missing index stays -1, and nothing is queued.
     */
    public final void handleStorageList(byte[] data, short startPos, short endPos) {
        // Null or empty data leaves xmlPayload null, restart false and profileIndex -1. The index
        // check below then fails, so nothing is queued.
        String xmlPayload = null;
        int profileIndex = -1;
        boolean restart = false;
        if (data != null && data.length > 0) {
            xmlPayload = ConvertUtils.decodeString(data, "Windows-1251");

            Map properties = XmlAttributes.findAttributes(xmlPayload, Arrays.asList("Brigade", "pStorageProfileIndex"));
            if (properties != null) {
                String brigade = (String) properties.get("Brigade");
                restart = brigade != null && ConvertUtils.parseIntSafe(brigade) == 0;

                String index = (String) properties.get("pStorageProfileIndex");
                if (index != null)
                    profileIndex = ConvertUtils.parseIntSafe(index);
            }
        }

        boolean queueTask = false;
        AppState appState = AppState.getInstance();
        // This local lock is AppState's read lock and hides the field of the same name, hence
        // this.lock when the task is queued. The check only reads state, so the read side is
        // enough.
        Lock lock = appState.getLock().readLock();
        lock.lock();
        try {
            ParseResult itemList = appState.getStorageProfile();
            if ((restart || (appState.getPeriodLists() != null)) && itemList != null &&
                    itemList.size() != 0 && profileIndex >= 0 && itemList.size() > profileIndex) {
                queueTask = true;
            }
        } finally {
            lock.unlock();
        }

        if (!queueTask)
            return;

        // restart is passed to the task as 1 or 0, and the task's callbacks come back to this
        // dispatcher.
        Task task = new ArchiveParseTask(xmlPayload, profileIndex, restart ? 1 : 0, startPos, endPos);
        task.setResult(this);

        this.lock.writeLock().lock();
        try {
            primaryQueue.execute(task);
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    public final void processNow(byte[] data) {
        // Runs the task directly on the calling thread instead of on a queue, so no dispatcher
        // lock is taken and clearQueues cannot cancel it.
        weltero.XmlParseTask task = new weltero.XmlParseTask(data);
        task.setResult(this);

        task.run();
    }

    public final void enqueueRigs(byte[] data) {
        // Each enqueue method has the same shape: build the task, point its result at this
        // dispatcher, then execute it on a queue under the dispatcher lock so it cannot interleave
        // with clearQueues.
        Task task = new RigsLoadTask(data);
        task.setResult(this);

        lock.writeLock().lock();
        try {
            primaryQueue.execute(task);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public final void enqueueVideoDays(byte[] data) {
        // Three separate XmlParseTask classes are in use, told apart by package: app.xmlparse
        // here, xmlparse for the storage profile and weltero in processNow.
        Task task = new app.xmlparse.XmlParseTask(data);
        task.setResult(this);

        lock.writeLock().lock();
        try {
            secondaryQueue.execute(task);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public final void processDeviceTime(int packedId, byte[] data) {
        // Like processNow, this runs on the caller's thread and bypasses the queues and the
        // dispatcher lock.
        ChannelLoadTask task = new ChannelLoadTask(packedId, data);
        task.setResult(this);

        task.run();
    }

    public final void enqueueDevices(byte[] data) {
        Task task = new DevicesLoadTask(data);
        task.setResult(this);

        lock.writeLock().lock();
        try {
            primaryQueue.execute(task);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public final void enqueueDivisions(byte[] data) {
        Task task = new DivisionsLoadTask(data);
        task.setResult(this);

        lock.writeLock().lock();
        try {
            primaryQueue.execute(task);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public final void enqueueVideoFragments(byte[] data, int rigId, short cause) {
        // rigId and cause go to the PacketTask unchanged. The task runs on secondaryQueue, so
        // clearTertiaryQueue does not affect it.
        Task task = new PacketTask(data, rigId, cause);
        task.setResult(this);

        lock.writeLock().lock();
        try {
            secondaryQueue.execute(task);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public final void enqueueStoragePreview(byte[] data, int offset) {
        Task task = new HoursParseTask(data, offset);
        task.setResult(this);

        lock.writeLock().lock();
        try {
            secondaryQueue.execute(task);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public final void enqueueObjects(byte[] data) {
        Task task = new ObjectsLoadTask(data);
        task.setResult(this);

        lock.writeLock().lock();
        try {
            primaryQueue.execute(task);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public final void enqueueMediaList(byte[] data) {
        Task task = new XmlResponseParseTask(data);
        task.setResult(this);

        lock.writeLock().lock();
        try {
            secondaryQueue.execute(task);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public final void enqueueMeters(byte[] data) {
        Task task = new MetersLoadTask(data);
        task.setResult(this);

        lock.writeLock().lock();
        try {
            primaryQueue.execute(task);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public final void enqueueStorageProfile(byte[] data) {
        // Storage-profile parsing shares primaryQueue with the loaders, so it is cancelled by
        // clearQueues but not by clearTertiaryQueue.
        Task task = new xmlparse.XmlParseTask(data);
        task.setResult(this);

        lock.writeLock().lock();
        try {
            primaryQueue.execute(task);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public final void enqueueWorks(byte[] data) {
        Task task = new WorksLoadTask(data);
        task.setResult(this);

        lock.writeLock().lock();
        try {
            primaryQueue.execute(task);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public final void enqueueConnectionsProfile(byte[] data) {
        Task task = new ResponseTask(data);
        task.setResult(this);

        lock.writeLock().lock();
        try {
            primaryQueue.execute(task);
        } finally {
            lock.writeLock().unlock();
        }
    }

}
