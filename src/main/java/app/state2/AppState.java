/*
 * Process-wide holder for the app's cached data: directory lists, archive, storage profile, period
 * lists, history, favorites, media streams, video days and device times. getInstance lazily
 * creates the single instance under the class lock. Setters that take raw models wrap them in list
 * types before storing. Each non-null store records the current time under the stored value's
 * simple class name, readable through getTimestamp. getLock hands out a ReadWriteLock that no
 * method here acquires, so any locking is left to callers.
 */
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

public final class AppState {

    /**
     * Created once by getInstance and never reset; clearAll empties its fields instead.
     */
    private static AppState instance;
    private final ReadWriteLock lock;
    private ResourceParser storageData;
    private EntryList rigs;
    private TreeItemList divisions;
    private NodeList objects;
    private AttrList works;
    private DescriptorList devices;
    private NamedFieldList meters;
    private ArchiveList archive;
    private ParseResult storageProfile;
    private StorageListData periodLists;
    private RecordList historyList;
    private FavoriteList favoriteList;
    private StreamGroup mediaStreams;
    private Container videoDays;
    private PackedDateTimeList deviceTimes;
    /**
     * Maps a class simple name to the System.currentTimeMillis value of the last store of a value
     * of that class; entries are removed only by clearAll.
     */
    private final Map timestamps;
    private final Map extras;

    public final Container getVideoDays() {
        return videoDays;
    }

    public final AttrList getWorks() {
        return works;
    }

    /**
     * An existing period-lists object is reused with its data cleared. A brigade of zero or less is
     * stored as brigadeId -1.
     */
    public final void resetPeriodLists(final int brigade) {
        if (periodLists == null) {
            periodLists = new StorageListData();
        } else {
            periodLists.files = null;
        }
        if (brigade > 0) {
            periodLists.brigadeId = brigade;
        } else {
            periodLists.brigadeId = -1;
        }
    }

    private void recordTimestamp(final Object value) {
        if (value == null) {
            return;
        }
        // Keying by simple class name means classes with the same simple name in different
        // packages share one entry, and each new store of a class overwrites the time for every
        // value of it.
        timestamps.put(value.getClass().getSimpleName(), System.currentTimeMillis());
    }

    private AppState() {
        lock = new ReentrantReadWriteLock();
        rigs = null;
        divisions = null;
        objects = null;
        works = null;
        devices = null;
        meters = null;
        archive = null;
        storageProfile = null;
        periodLists = null;
        historyList = null;
        favoriteList = null;
        mediaStreams = null;
        videoDays = null;
        storageData = null;
        // deviceTimes starts non-null and is only ever replaced by a fresh list, so add and remove
        // need no null check.
        deviceTimes = new PackedDateTimeList();
        timestamps = new HashMap();
        extras = new HashMap();
    }

    /**
     * synchronized makes the check and the creation atomic, so concurrent first calls still build
     * one instance.
     */
    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
            instance.initialize();
        }
        return instance;
    }

    private void initialize() { }

    public final void clearStorageData() {
        storageData = null;
    }

    public final void removeDeviceTime(final PackedDateTime time) {
        deviceTimes.remove(time);
    }

    public final void setStorageData(final ResourceParser value) {
        storageData = value;
        recordTimestamp(value);
    }

    /**
     * A null argument clears the field without touching its timestamp, so getTimestamp keeps
     * returning the time of the last non-null store.
     */
    public final void setRigs(final ItemList list) {
        if (list == null) {
            rigs = null;
        } else {
            // A new EntryList wraps the given list on each call, so getRigs returns a different
            // object after every non-null set.
            rigs = new EntryList(list);
            recordTimestamp(rigs);
        }
    }

    public final void setDevices(final app.model2.EntryList list) {
        if (list == null) {
            devices = null;
        } else {
            devices = new DescriptorList(list);
            recordTimestamp(devices);
        }
    }

    public final void setDivisions(final SourceList sources) {
        if (sources == null) {
            divisions = null;
        } else {
            divisions = new TreeItemList(sources);
            recordTimestamp(divisions);
        }
    }

    public final void setObjects(final NodeSet nodes) {
        if (nodes == null) {
            objects = null;
        } else {
            objects = new NodeList(nodes);
            recordTimestamp(objects);
        }
    }

    /**
     * Unlike the wrapping setters, the value is stored as given; null clears the field and
     * recordTimestamp skips it.
     */
    public final void setMediaStreams(final StreamGroup values) {
        mediaStreams = values;
        recordTimestamp(values);
    }

    public final void setMeters(final TrackList list) {
        if (list == null) {
            meters = null;
            return;
        }
        meters = new NamedFieldList(list);
        recordTimestamp(meters);
    }

    public final void setArchive(final ArchiveList list) {
        archive = list;
        recordTimestamp(archive);
    }

    public final void setHistory(final List entries) {
        if (entries == null) {
            historyList = null;
        } else {
            // A new RecordList is built and filled on every call rather than the previous one
            // being reused.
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

    public final void setStorageProfile(final ParseResult profile) {
        storageProfile = profile;
        recordTimestamp(profile);
    }

    public final void setVideoDays(final Container container) {
        if (container == null) {
            videoDays = null;
        } else {
            videoDays = container;
            recordTimestamp(videoDays);
        }
    }

    public final void setWorks(final MarkerList markerList) {
        if (markerList == null) {
            works = null;
            return;
        }
        works = new AttrList(markerList);
        recordTimestamp(works);
    }

    public final void addDeviceTime(final PackedDateTime time) {
        deviceTimes.add(time);
    }

    /**
     * Timestamps go first, so getTimestamp returns -1 for every class afterwards. Device times are
     * replaced by an empty list rather than set to null.
     */
    public final void clearAll() {
        timestamps.clear();
        extras.clear();
        clearStorageData();
        storageProfile = null;
        clearPeriodLists();
        clearHistory();
        clearFavorites();
        clearDirectories();
        clearArchive();
        resetDeviceTimes();
        clearMediaStreams();
        clearVideoDays();
    }

    public final void resetDeviceTimes() {
        deviceTimes = new PackedDateTimeList();
    }

    public final void clearDirectories() {
        // Clears the six directory lists set by setRigs, setDivisions, setObjects, setWorks,
        // setDevices and setMeters; their timestamps stay until clearAll.
        rigs = null;
        divisions = null;
        objects = null;
        works = null;
        devices = null;
        meters = null;
    }

    public final void clearMediaStreams() {
        mediaStreams = null;
    }

    public final void clearArchive() {
        archive = null;
    }

    public final void clearPeriodLists() {
        // After this, resetPeriodLists builds a new StorageListData instead of reusing one.
        periodLists = null;
    }

    public final void clearHistory() {
        historyList = null;
    }

    public final void clearFavorites() {
        favoriteList = null;
    }

    public final void clearVideoDays() {
        videoDays = null;
    }

    /**
     * The lookup uses only the argument's class, not its identity. If setHistory ran at 1000 ms,
     * getTimestamp of any RecordList returns 1000. For null, or for a class not stored since the
     * last clearAll, the result is -1.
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

    public final ResourceParser getStorageData() {
        return storageData;
    }

    public final EntryList getRigs() {
        return rigs;
    }

    public final PackedDateTimeList getDeviceTimes() {
        // Returns the held list itself, so callers' changes to it show up here.
        return deviceTimes;
    }

    public final DescriptorList getDevices() {
        return devices;
    }

    public final TreeItemList getDivisions() {
        return divisions;
    }

    public final NodeList getObjects() {
        return objects;
    }

    public final ReadWriteLock getLock() {
        return lock;
    }

    public final StreamGroup getMediaStreams() {
        return mediaStreams;
    }

    public final NamedFieldList getMeters() {
        return meters;
    }

    public final ArchiveList getArchive() {
        return archive;
    }

    public final StorageListData getPeriodLists() {
        return periodLists;
    }

    public final RecordList getHistory() {
        return historyList;
    }

    public final FavoriteList getFavorites() {
        return favoriteList;
    }

    public final ParseResult getStorageProfile() {
        return storageProfile;
    }
}
