package app.events;

import app.archive.model.ArchiveList;
import app.archive.task.ArchiveParseListener;
import app.archive.task.ArchiveParseTask;
import app.bridge.PackedDateTime;
import app.nortadex.ResourceParser;
import app.decode.DecodeListener;
import app.decode.DecodeTask;
import app.loader.ConfigListener;
import app.loader.ConfigLoadTask;
import app.loader.DocumentListener;
import app.loader.DocumentLoadTask;
import app.loader.ListListener;
import app.loader.ListLoadTask;
import app.loader.ProfileListener;
import app.loader.ProfileLoadTask;
import app.loader.SettingsListener;
import app.loader.SettingsLoadTask;
import app.loader.StatusListener;
import app.loader.StatusLoadTask;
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
import app.state.PlayerState;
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
 * Single fan-out point for task callbacks. Each handler first updates AppState or PlayerState
 * under that object's write lock, then notifies every registered Listener after the lock is
 * released, so no listener code runs while the state lock is held.
 */
public final class EventDispatcher
        implements ParseCallback, DecodeListener,
        ViewCallback, ViewListener,
        ConfigListener, ProfileListener, SettingsListener,
        ListListener, DocumentListener, StatusListener,
        LoadCallback,
        XmlParseListener,
        ArchiveParseListener,
        XmlResponseParseTask.ResponseListener,
        app.xmlparse.XmlParseTask.ParseListener,
        PacketTask.PacketListener,
        HoursParseTask.ParseListener {

    private static EventDispatcher instance;

    /**
     * Copy-on-write list: each loop walks a snapshot, so a listener may add or remove listeners
     * during a callback without disturbing the loop in progress.
     */
    private final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();

    private final TaskExecutor primaryQueue = new TaskExecutor(true);
    private final TaskExecutor secondaryQueue = new TaskExecutor(false);
    private final TaskExecutor tertiaryQueue = new TaskExecutor(true);

    /**
     * Guards the three queues. Only its write lock is taken, around every execute, cancelAll and
     * shutdown, so submitting and cancelling never interleave.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    private EventDispatcher() {
    }

    /**
     * Synchronized so that concurrent first calls still create exactly one dispatcher.
     */
    public static synchronized EventDispatcher getInstance() {
        if (instance == null) {
            instance = new EventDispatcher();
        }
        return instance;
    }

    @Override
    public void onResult2(PackedDateTime result, boolean isError) {
        AppState appState = AppState.getInstance();
        Lock writeLock = appState.getLock().writeLock();

        writeLock.lock();
        try {
            if (isError) {
                appState.addListener(result);
            }
        } finally {
            writeLock.unlock();
        }

        for (Object _listener : listeners) {
            ((Listener)_listener).onDateTimeChanged(result == null, isError);
        }
    }

    /**
     * When the flag is set, a TargetInfoTask is queued with this dispatcher as its callback, so
     * its outcome comes back through another handler here. Listeners are notified right away,
     * without waiting for that task.
     */
    @Override
    public void onTargetInfoLoaded(TargetInfoList result, boolean isError) {

        if (isError) {
            Task task = new TargetInfoTask(result);
            task.setResult(this);

            lock.writeLock().lock();
            try {
                primaryQueue.execute(task);
            } finally {
                lock.writeLock().unlock();
            }
        }

        for(Object _listener : listeners) {
            ((Listener) _listener).onTargetInfoChanged(isError);
        }
    }

    @Override
    public void onFinished() {
        for (Object _listener : listeners) {
            ((Listener)_listener).onFinished();
        }
    }

    @Override
    public void onUpdated() {
        for (Object _listener : listeners) {
            ((Listener)_listener).onUpdated();
        }
    }

    @Override
    public void onStopped() {
        for (Object _listener : listeners) {
            ((Listener)_listener).onStopped();
        }
    }

    @Override
    public void onParsed(ParseResult result, boolean isError) {
        // Starts true, so onPlaybackChanged fires only when both the stored playback and the new
        // result are non-null and differ. A null on either side raises no playback event.
        boolean isEqual = true;

        AppState appState = AppState.getInstance();
        Lock writeLock = appState.getLock().writeLock();
        writeLock.lock();
        try {
            if (isError) {
                // The stored playback is compared before setParseResult runs, and under the same
                // lock, so the comparison sees the value held before this update.
                ParseResult playback = appState.getPlayback();
                if (playback != null && result != null)
                    isEqual = playback.equals(result);

                appState.setPlayback(result);
            }
        } finally {
            writeLock.unlock();
        }

        if (listeners.size() == 0) {
            return;
        }

        for (Object _listener : listeners) {
            if (!isEqual)
                ((Listener)_listener).onPlaybackChanged();

            ((Listener)_listener).onParseResultChanged(result == null, isError);
        }
    }

    @Override
    public void onMediaListParsed(StreamHolder result, boolean isError) {
        AppState appState = AppState.getInstance();
        Lock writeLock = appState.getLock().writeLock();

        writeLock.lock();
        try {
            if (isError) {
                appState.setSettings(result);
            }
        } finally {
            writeLock.unlock();
        }

        for (Object _listener : listeners) {
            ((Listener)_listener).onStreamChanged(result == null, isError);
        }
    }

    @Override
    public void onLoaded(SourceList result, boolean isError) {
        AppState appState = AppState.getInstance();
        Lock writeLock = appState.getLock().writeLock();

        writeLock.lock();
        try {
            if (isError) {
                appState.setChannelInfo(result);
            }
        } finally {
            writeLock.unlock();
        }

        for (Object _listener : listeners) {
            ((Listener)_listener).onSourcesChanged(result == null, isError);
        }
    }

    @Override
    public void onLoaded(TrackList result, boolean isError) {
        AppState appState = AppState.getInstance();
        Lock writeLock = appState.getLock().writeLock();

        writeLock.lock();
        try {
            if (isError) {
                appState.setTrackInfo(result);
            }
        } finally {
            writeLock.unlock();
        }

        for (Object _listener : listeners) {
            ((Listener)_listener).onTracksChanged(result == null, isError);
        }
    }

    @Override
    public void onResult(LabeledRange range, boolean isError) {
        for (Object _listener : listeners) {
            ((Listener)_listener).onRangeChanged(range, isError);
        }
    }

    @Override
    public void onLoaded(ItemList result, boolean isError) {
        AppState appState = AppState.getInstance();
        Lock writeLock = appState.getLock().writeLock();

        writeLock.lock();
        try {
            if (isError) {
                appState.setItemInfo(result);
            }
        } finally {
            writeLock.unlock();
        }

        for (Object _listener : listeners) {
            ((Listener)_listener).onItemsChanged(result == null, isError);
        }
    }

    @Override
    public void onLoaded(EntryList result, boolean isError) {
        AppState appState = AppState.getInstance();
        Lock writeLock = appState.getLock().writeLock();

        writeLock.lock();
        try {
            if (isError) {
                appState.setMediaInfo(result);
            }
        } finally {
            writeLock.unlock();
        }

        for (Object _listener : listeners) {
            ((Listener)_listener).onEntriesChanged(result == null, isError);
        }
    }

    @Override
    public void onLoaded(MarkerList result, boolean isError) {
        AppState appState = AppState.getInstance();
        Lock writeLock = appState.getLock().writeLock();

        writeLock.lock();
        try {
            if (isError) {
                appState.setEventInfo(result);
            }
        } finally {
            writeLock.unlock();
        }

        for (Object _listener : listeners) {
            ((Listener)_listener).onMarkersChanged(result == null, isError);
        }
    }

    @Override
    public void onLoaded(NodeSet result, boolean isError) {
        AppState appState = AppState.getInstance();
        Lock writeLock = appState.getLock().writeLock();

        writeLock.lock();
        try {
            if (isError) {
                appState.setProgramInfo(result);
            }
        } finally {
            writeLock.unlock();
        }

        for (Object _listener : listeners) {
            ((Listener)_listener).onNodesChanged(result == null, isError);
        }
    }

    @Override
    public void onArchiveLoaded(ArchiveList result, boolean isError) {
        AppState appState = AppState.getInstance();
        Lock writeLock = appState.getLock().writeLock();

        writeLock.lock();
        try {
            if (isError) {
                appState.setEpgData(result);
            }
        } finally {
            writeLock.unlock();
        }

        for (Object _listener : listeners) {
            ((Listener)_listener).onArchiveChanged(result == null, isError);
        }
    }

    @Override
    public void onParsed(RigSchedule result, boolean isError) {
        AppState appState = AppState.getInstance();
        Lock writeLock = appState.getLock().writeLock();

        writeLock.lock();
        try {
            if (isError) {
                appState.setSession(result);
            }
        } finally {
            writeLock.unlock();
        }

        for (Object _listener : listeners) {
            ((Listener)_listener).onScheduleChanged(result == null, isError);
        }
    }

    @Override
    public void onResult(AuthResponse result, boolean isError) {
        if (isError) {
            PlayerState playerState = PlayerState.getInstance();

            Lock writeLock = playerState.getLock().writeLock();
            writeLock.lock();
            try {
                playerState.update(result);
            } finally {
                writeLock.unlock();
            }
        }

        for (Object _listener : listeners) {
            ((Listener)_listener).onAuthChanged(result == null, isError);
        }
    }

    @Override
    public void onStateChanged(int position, short readyState) {
        for (Object _listener : listeners) {
            ((Listener)_listener).onStateChanged(position, readyState);
        }
    }

    @Override
    public void onManifestStateChanged(Manifest manifest, int position, short readyState, boolean ended) {
        for (Object _listener : listeners) {
            ((Listener)_listener).onItemStateChanged(manifest, position, readyState, ended);
        }
    }

    /**
     * Progress reports are not forwarded to listeners.
     */
    @Override
    public void onProgress(int position, short readyState) {

    }

    @Override
    public void onDecoded(ResourceParser result, boolean isError) {
        AppState appState = AppState.getInstance();
        Lock writeLock = appState.getLock().writeLock();

        writeLock.lock();
        try {
            // Unlike the other handlers, this always writes: the result when the flag is set, null
            // otherwise.
            appState.setUser(isError ? result : null);
        } finally {
            writeLock.unlock();
        }

        // The second argument is always true here, whatever the flag was.
        for (Object _listener : listeners) {
            ((Listener)_listener).onResourceChanged(!isError, true);
        }
    }

    @Override
    public void onFinished2() {
        for (Object _listener : listeners) {
            ((Listener)_listener).onFinished2();
        }
    }

    @Override
    public void onCancelled() {
        for (Object _listener : listeners) {
            ((Listener)_listener).onCancelled();
        }
    }

    @Override
    public void onCancelled2() {
        for (Object _listener : listeners) {
            ((Listener)_listener).onCancelled2();
        }
    }

    @Override
    public void onCancelled3() {
        for (Object _listener : listeners) {
            ((Listener)_listener).onCancelled3();
        }
    }

    @Override
    public void onCancelled4() {
        for (Object _listener : listeners) {
            ((Listener)_listener).onCancelled4();
        }
    }

    /**
     * bytesReceived selects the mode. With 1, result is stored in slot checksum of the history or
     * favorites list. With 0, it is stored in slot checksum of the sleep config entries. Any other
     * value changes nothing and notifies nobody.
     */
    @Override
    public void onResult(FileInfo result, int checksum, int bytesReceived, short status, short progress, int size, boolean notify) {
        boolean _error1 = false;
        boolean _error2 = false;
        boolean _error3 = false;
        boolean _error4 = false;

        AppState appState = AppState.getInstance();
        Lock writeLock = appState.getLock().writeLock();

        writeLock.lock();
        try {
            List records;

            ParseResult playback = appState.getPlayback();

            // Leaves early when notify is false, when no playback or an empty one is stored, or in
            // mode 0 when there is no sleep config. This return is inside try, so finally still
            // unlocks, and listeners are not notified.
            if (!notify || (bytesReceived == 0 && appState.getSleepConfig() == null) ||
                    playback == null || playback.size() == 0) {
                // In mode 0 an early exit also clears any sleep config.
                if (bytesReceived == 0) {
                    appState.clearSleepConfig();
                }
                return;
            }

            if (bytesReceived == 1) {
                // status 14 selects the favorites list, anything else the history list
                boolean bookmarked = status == 14;
                if (bookmarked) {
                    records = appState.getFavorites();
                } else {
                    records = appState.getHistory();
                }

                // A new list gets one null slot per playback item. A null slot means "not yet
                // received", and the slot index is checksum. Example: playback size 3 gives [null,
                // null, null].
                if (records == null) {
                    records = new RecordList();
                    for(int i = 0; i < playback.size(); i++) {
                        records.add(null);
                    }

                    // The list is read back after it is set, so later writes go to the instance
                    // AppState returns.
                    if (!bookmarked) {
                        appState.setHistory(records);
                        records = appState.getHistory();
                    } else {
                        appState.setFavorites(records);
                        records = appState.getFavorites();
                    }
                }
                // A checksum at or past the list size is ignored.
                if (records.size() > checksum) {
                    if (result != null) {
                        result.properties.put("groupId", progress);
                        // Completion fires only on the write that fills the last empty slot.
                        // Example: with [a, null, c], setting slot 1 fires it. Overwriting a slot
                        // once the list is full does not fire it again.
                        boolean isFull = records.contains(null);
                        records.set(checksum, result);
                        boolean isFull2 = records.contains(null);
                        if (isFull && !isFull2) {
                            _error1 = !bookmarked;
                            _error2 = bookmarked;
                        }

                        // Raised for every history write, not only the one that completes the
                        // list.
                        _error3 = !bookmarked;
                    } else if (size != 0) {
                        FileInfo _record = (FileInfo) records.get(checksum);
                        if (_record != null && _record.crc == size) {
                            _record.properties.put("groupId", progress);
                        }
                    }
                }
            } else if (bytesReceived == 0) {
                // Not null here: mode 0 with no sleep config has already returned. A null result
                // writes nothing.
                StorageListData sleepConfig = appState.getSleepConfig();

                if (sleepConfig.files == null) {
                    sleepConfig.files = new ArrayList();
                    for(int i = 0; i < playback.size(); i++) {
                        sleepConfig.files.add(null);
                    }
                }

                // With a non-null group, _offset ends up as sleepConfig.brigadeId whether or not it
                // matches the first channel. Example: number 5 and channel 7 gives -1, then falls
                // back to 5. A null result or group leaves -1, and nothing is written.
                int _offset = -1;
                if (result != null && result.group != null && result.group.size() > 0) {
                    int _number = ((Channel) result.group.getFirst()).number;
                    _offset = sleepConfig.brigadeId == _number ? _number : -1;
                }
                if (_offset < 0 && result != null && result.group != null) {
                    _offset = sleepConfig.brigadeId;
                }

                // The write needs _offset > 0, so a sleep config brigadeId of 0 or less blocks it.
                if (sleepConfig.files.size() > checksum && (_offset > 0)) {
                    sleepConfig.files.set(checksum, result);

                    // Unlike history, this completion fires on every write made while all slots
                    // are filled.
                    boolean _allReceived = true;
                    for(int i = 0; i < sleepConfig.files.size(); i++) {
                        if (sleepConfig.files.get(i) == null) {
                            _allReceived = false;
                            break;
                        }
                    }
                    _error4 = _allReceived;
                }
            }

        } finally {
            writeLock.unlock();
        }

        if (listeners.size() == 0) {
            return;
        }

        // Per listener, events arrive in this order: history complete, history item set, favorites
        // complete, storage entries complete.
        for (Object _listener : listeners) {
            if (_error1) {
                ((Listener)_listener).onHistoryComplete(status);
            }
            if (_error3) {
                ((Listener)_listener).onHistoryItemSet(checksum, status);
            }
            if (_error2) {
                ((Listener)_listener).onFavoritesComplete();
            }
            if (_error4) {
                ((Listener)_listener).onStorageEntriesComplete(status);
            }
        }
    }

    @Override
    public void onConfigCancelled() {
        for (Object _listener : listeners) {
            ((Listener)_listener).onError();
        }
    }

    @Override
    public void onProfileCancelled() {
        for (Object _listener : listeners) {
            ((Listener)_listener).onError2();
        }
    }

    @Override
    public void onSettingsCancelled() {
        for (Object _listener : listeners) {
            ((Listener)_listener).onError3();
        }
    }

    @Override
    public void onListCancelled() {
        for (Object _listener : listeners) {
            ((Listener)_listener).onError4();
        }
    }

    @Override
    public void onDocumentCancelled() {
        for (Object _listener : listeners) {
            ((Listener)_listener).onError5();
        }
    }

    @Override
    public void onStatusCancelled() {
        for (Object _listener : listeners) {
            ((Listener)_listener).onError6();
        }
    }

    /**
     * Adding a listener twice makes it receive every event twice.
     */
    public final void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Removes one occurrence of the listener.
     */
    public final void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Pending tasks are cancelled before the queues are shut down. With clearAll false, the queues
     * stay usable.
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

    public final void clearTertiaryQueue() {
        lock.writeLock().lock();
        try {
            tertiaryQueue.cancelAll();
        } finally {
            lock.writeLock().unlock();
        }
    }

    public final void notifyRefresh() {
        for (Object _listener : listeners) {
            ((Listener)_listener).onRefresh();
        }
    }

    public final void enqueueRestart(byte[] data) {
        // Pending tertiary tasks are dropped before the new decode is queued. Listeners get
        // onRestart before the task is queued, and the result arrives later through onDecoded.
        clearTertiaryQueue();

        for (Object _listener : listeners) {
            ((Listener)_listener).onRestart();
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
     * ArchiveParseTask is queued only when Brigade parses to 0 or a sleep config exists, and
     * pStorageProfileIndex is a valid index into a non-empty playback. Example: playback size 4
     * accepts index 3 and rejects 4. A missing index stays -1, and nothing is queued.
     */
    public final void handleProfileUpdate(byte[] data, short startPos, short endPos) {
        String xmlPayload = null;
        int _startPos = -1;
        boolean restart = false;
        if (data != null && data.length > 0) {
            xmlPayload = ConvertUtils.decodeString(data, "Windows-1251");

            Map properties = XmlAttributes.findAttributes(xmlPayload, Arrays.asList("Brigade", "pStorageProfileIndex"));
            if (properties != null) {
                String _tmp = (String) properties.get("Brigade");
                restart = _tmp != null && ConvertUtils.parseIntSafe(_tmp) == 0;

                String _pos = (String) properties.get("pStorageProfileIndex");
                if (_pos != null)
                    _startPos = ConvertUtils.parseIntSafe(_pos);
            }
        }

        boolean restartTuner = false;
        AppState appState = AppState.getInstance();
        // This local shadows the queue lock field. A read lock is enough because AppState is only
        // read here, and this.lock below means the field.
        Lock lock = appState.getLock().readLock();
        lock.lock();
        try {
            ParseResult itemList = appState.getPlayback();
            if ((restart || (appState.getSleepConfig() != null)) && itemList != null &&
                    itemList.size() != 0 && _startPos >= 0 && itemList.size() > _startPos) {
                restartTuner = true;
            }
        } finally {
            lock.unlock();
        }

        if (!restartTuner)
            return;

        Task task = new ArchiveParseTask(xmlPayload, _startPos, restart ? 1 : 0, startPos, endPos);
        task.setResult(this);

        this.lock.writeLock().lock();
        try {
            primaryQueue.execute(task);
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    /**
     * Runs on the caller's thread, not through a queue, so callbacks fire before this returns and
     * clearQueues cannot cancel it.
     */
    public final void processNow(byte[] data) {
        weltero.XmlParseTask task = new weltero.XmlParseTask(data);
        task.setResult(this);

        task.run();
    }

    public final void enqueueHeader(byte[] data) {
        Task task = new ConfigLoadTask(data);
        task.setResult(this);

        lock.writeLock().lock();
        try {
            primaryQueue.execute(task);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public final void enqueueTrailer(byte[] data) {
        // Three different XmlParseTask classes are used in this file, so each one is fully
        // qualified.
        Task task = new app.xmlparse.XmlParseTask(data);
        task.setResult(this);

        lock.writeLock().lock();
        try {
            secondaryQueue.execute(task);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Synchronous as well: the callback fires before this returns.
     */
    public final void processIndexed(int arg1, byte[] data) {
        ChannelLoadTask task = new ChannelLoadTask(arg1, data);
        task.setResult(this);

        task.run();
    }

    public final void enqueueDocument(byte[] data) {
        Task task = new DocumentLoadTask(data);
        task.setResult(this);

        lock.writeLock().lock();
        try {
            primaryQueue.execute(task);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public final void enqueueChecksum(byte[] data) {
        Task task = new ProfileLoadTask(data);
        task.setResult(this);

        lock.writeLock().lock();
        try {
            primaryQueue.execute(task);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public final void enqueueSegment(byte[] data, int checksum, short value) {
        Task task = new PacketTask(data, checksum, value);
        task.setResult(this);

        lock.writeLock().lock();
        try {
            secondaryQueue.execute(task);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public final void enqueueAddress(byte[] data, int size) {
        Task task = new HoursParseTask(data, size);
        task.setResult(this);

        lock.writeLock().lock();
        try {
            secondaryQueue.execute(task);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public final void enqueuePayload(byte[] data) {
        Task task = new SettingsLoadTask(data);
        task.setResult(this);

        lock.writeLock().lock();
        try {
            primaryQueue.execute(task);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public final void enqueueStatus(byte[] data) {
        Task task = new XmlResponseParseTask(data);
        task.setResult(this);

        lock.writeLock().lock();
        try {
            secondaryQueue.execute(task);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public final void enqueueCommand(byte[] data) {
        Task task = new StatusLoadTask(data);
        task.setResult(this);

        lock.writeLock().lock();
        try {
            primaryQueue.execute(task);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public final void enqueueAck(byte[] data) {
        Task task = new xmlparse.XmlParseTask(data);
        task.setResult(this);

        lock.writeLock().lock();
        try {
            primaryQueue.execute(task);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public final void enqueueNotice(byte[] data) {
        Task task = new ListLoadTask(data);
        task.setResult(this);

        lock.writeLock().lock();
        try {
            primaryQueue.execute(task);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public final void enqueueResponse(byte[] data) {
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
