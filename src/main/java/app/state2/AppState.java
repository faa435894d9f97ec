package app.state2;

import app.archive.model.ArchiveList;
import app.nortadex.ResourceParser;
import app.bridge.PackedDateTime;
import app.bridge.PackedDateTimeList;
import app.model2.ItemList;
import app.model2.MarkerList;
import app.model2.NodeSet;
import app.model2.SourceList;
import app.model2.TrackList;

import lists.AttrList;
import lists.DescriptorList;
import lists.EntryList;
import lists.NamedFieldList;
import lists.NodeList;
import lists.TreeItemList;

import app.storage.FavoriteList;
import app.storage.RecordList;
import app.storage.StorageListData;

import app.schedule.api.Container;
import streams.StreamGroup;
import app.storage.ParseResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Process-wide holder of the loaded lists. Each setter wraps its input in a fresh list and stamps
 * the time of the last set, keyed by class.
 */
public final class AppState {

    private static AppState instance;
    /**
     * No AppState method takes this lock; callers that share state across threads must take it
     * around get and set.
     */
    private final ReadWriteLock lock;
    private ResourceParser user;
    private EntryList itemInfo;
    private TreeItemList channelInfo;
    private NodeList programInfo;
    private AttrList eventInfo;
    private DescriptorList mediaInfo;
    private NamedFieldList trackInfo;
    private ArchiveList epgData;
    private ParseResult playback;
    private StorageListData sleepConfig;
    private RecordList historyList;
    private FavoriteList favoriteList;
    private StreamGroup settings;
    private Container session;
    private PackedDateTimeList listeners;
    private final Map timestamps;
    private final Map extras;

    public final Container getSession() {
        return session;
    }

    public final AttrList getEventInfo() {
        return eventInfo;
    }

    /**
     * An existing config object is reused with its data cleared. Any timeout of zero or less is
     * stored as brigadeId -1.
     */
    public final void setSleepTimer(final int timeout) {
        if (sleepConfig == null) {
            sleepConfig = new StorageListData();
        } else {
            sleepConfig.files = null;
        }
        if (timeout > 0) {
            sleepConfig.brigadeId = timeout;
        } else {
            sleepConfig.brigadeId = -1;
        }
    }

    /**
     * The key is the simple class name, so all instances of one class share a single timestamp and
     * a later set overwrites an earlier one.
     */
    private void recordTimestamp(final Object value) {
        if (value == null) {
            return;
        }
        timestamps.put(value.getClass().getSimpleName(), System.currentTimeMillis());
    }

    private AppState() {
        lock = new ReentrantReadWriteLock();
        itemInfo = null;
        channelInfo = null;
        programInfo = null;
        eventInfo = null;
        mediaInfo = null;
        trackInfo = null;
        epgData = null;
        playback = null;
        sleepConfig = null;
        historyList = null;
        favoriteList = null;
        settings = null;
        session = null;
        user = null;
        listeners = new PackedDateTimeList();
        timestamps = new HashMap();
        extras = new HashMap();
    }

    /**
     * Synchronized so that concurrent first calls create and initialize exactly one instance.
     */
    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
            instance.initialize();
        }
        return instance;
    }

    private void initialize() { }

    public final void clearUser() {
        user = null;
    }

    public final void removeListener(final PackedDateTime listener) {
        listeners.remove(listener);
    }

    public final void setUser(final ResourceParser value) {
        user = value;
        recordTimestamp(value);
    }

    /**
     * Passing null clears the field but keeps the last stamp, so getTimestamp still reports when
     * it was last set.
     */
    public final void setItemInfo(final ItemList list) {
        if (list == null) {
            itemInfo = null;
        } else {
            itemInfo = new EntryList(list);
            recordTimestamp(itemInfo);
        }
    }

    public final void setMediaInfo(final app.model2.EntryList list) {
        if (list == null) {
            mediaInfo = null;
        } else {
            mediaInfo = new DescriptorList(list);
            recordTimestamp(mediaInfo);
        }
    }

    public final void setChannelInfo(final SourceList sources) {
        if (sources == null) {
            channelInfo = null;
        } else {
            channelInfo = new TreeItemList(sources);
            recordTimestamp(channelInfo);
        }
    }

    public final void setProgramInfo(final NodeSet nodes) {
        if (nodes == null) {
            programInfo = null;
        } else {
            programInfo = new NodeList(nodes);
            recordTimestamp(programInfo);
        }
    }

    public final void setSettings(final StreamGroup values) {
        settings = values;
        recordTimestamp(values);
    }

    public final void setTrackInfo(final TrackList list) {
        if (list == null) {
            trackInfo = null;
            return;
        }
        trackInfo = new NamedFieldList(list);
        recordTimestamp(trackInfo);
    }

    /**
     * A null list is stored as is, and recordTimestamp ignores null, so no stamp is written.
     */
    public final void setEpgData(final ArchiveList list) {
        epgData = list;
        recordTimestamp(epgData);
    }

    public final void setHistory(final List entries) {
        if (entries == null) {
            historyList = null;
        } else {
            historyList = new RecordList();
            historyList.addAll(entries);
            recordTimestamp(historyList);
        }
    }

    public final void setFavorites(final List entries) {
        if (entries == null) {
            favoriteList = null;
        } else {
            favoriteList = new FavoriteList();
            favoriteList.addAll(entries);
            recordTimestamp(favoriteList);
        }
    }

    public final void setPlayback(final ParseResult state) {
        playback = state;
        recordTimestamp(state);
    }

    public final void setSession(final Container container) {
        if (container == null) {
            session = null;
        } else {
            session = container;
            recordTimestamp(session);
        }
    }

    public final void setEventInfo(final MarkerList markerList) {
        if (markerList == null) {
            eventInfo = null;
            return;
        }
        eventInfo = new AttrList(markerList);
        recordTimestamp(eventInfo);
    }

    public final void addListener(final PackedDateTime listener) {
        listeners.add(listener);
    }

    /**
     * Timestamps go first, so getTimestamp returns -1 for every class afterwards. Listeners are
     * replaced by an empty list rather than set to null.
     */
    public final void clearAll() {
        timestamps.clear();
        extras.clear();
        clearUser();
        playback = null;
        clearSleepConfig();
        clearHistory();
        clearFavorites();
        clearInfos();
        clearEpg();
        resetListeners();
        clearSettings();
        clearSession();
    }

    public final void resetListeners() {
        listeners = new PackedDateTimeList();
    }

    public final void clearInfos() {
        itemInfo = null;
        channelInfo = null;
        programInfo = null;
        eventInfo = null;
        mediaInfo = null;
        trackInfo = null;
    }

    public final void clearSettings() {
        settings = null;
    }

    public final void clearEpg() {
        epgData = null;
    }

    public final void clearSleepConfig() {
        sleepConfig = null;
    }

    public final void clearHistory() {
        historyList = null;
    }

    public final void clearFavorites() {
        favoriteList = null;
    }

    public final void clearSession() {
        session = null;
    }

    /**
     * Returns -1 for null or for a class never stamped, otherwise the time in epoch milliseconds
     * of the last set for that class.
     */
    public final long getTimestamp(final Object value) {
        long result = -1L;
        Long stored;
        if (value == null) {
            return result;
        }
        stored = (Long) timestamps.get(value.getClass().getSimpleName());
        if (stored != null) {
            result = stored.longValue();
        }
        return result;
    }

    public final ResourceParser getUser() {
        return user;
    }

    public final EntryList getItemInfo() {
        return itemInfo;
    }

    public final PackedDateTimeList getListeners() {
        return listeners;
    }

    public final DescriptorList getMediaInfo() {
        return mediaInfo;
    }

    public final TreeItemList getChannelInfo() {
        return channelInfo;
    }

    public final NodeList getProgramInfo() {
        return programInfo;
    }

    public final ReadWriteLock getLock() {
        return lock;
    }

    public final StreamGroup getSettings() {
        return settings;
    }

    public final NamedFieldList getTrackInfo() {
        return trackInfo;
    }

    public final ArchiveList getEpgData() {
        return epgData;
    }

    public final StorageListData getSleepConfig() {
        return sleepConfig;
    }

    public final RecordList getHistory() {
        return historyList;
    }

    public final FavoriteList getFavorites() {
        return favoriteList;
    }

    public final ParseResult getPlayback() {
        return playback;
    }
}
