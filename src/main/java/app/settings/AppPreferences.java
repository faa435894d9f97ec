package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.connections.ConnectionStorage;
import app.connections.ConnectionInfoStore;
import app.util.ConvertUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import ru.jaldarel.ascmanager.core.shared_data.connections.CConnectionInfo;

/**
 * Singleton front for app settings. Most values live in the private "general" preferences file,
 * the rig-set period lives in the default preferences, and camera and archive values are keyed by
 * the current connection name.
 */
public final class AppPreferences {
    private static AppPreferences instance;

    /**
     * Synchronized so concurrent first calls create one instance, and no caller gets the instance
     * before init has run under the same lock.
     */
    public synchronized static AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences();
            instance.init();
        }
        return instance;
    }


    private void init() {
    }

    private AppPreferences() {
    }

    /**
     * Возвращает имя текущего подключения или null, если подключение не выбрано.
     */
    private String getConnectionName() {
        String connectionName = null;
        ConnectionInfoStore connections = ConnectionInfoStore.getInstance();
        // Reads the current connection under the store's read lock. Returns null when no
        // connection is selected, which makes every per-connection getter below return null and
        // every saver do nothing.
        final Lock lock = connections.getLock().readLock();
        lock.lock();
        try {
            CConnectionInfo connectionInfo = connections.getCurrentConnection();
            if (connectionInfo != null)
                connectionName = connectionInfo.connectionName;
        } finally {
            lock.unlock();
        }
        return connectionName;
    }

    public final void saveConnections(Context context) {
        final ConnectionInfoStore connectionStore = ConnectionInfoStore.getInstance();
        // Holds the write lock across the whole save so the connection list and selected index go
        // out as one snapshot while no other lock holder changes them.
        final Lock lock = connectionStore.getLock().writeLock();
        lock.lock();
        try {
            ConnectionStorage.saveConnections(context, connectionStore.getConnections(),
                    connectionStore.getSelectedIndex());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Возвращает значение, указывающее на необходимость скрывать в списке
     * рабочих мест входы, которым не задано имя рабочего места.
     * По умолчанию - false.
     *
     * @param context Контекст
     * @return Значение, указывающее на необходимость скрывать в списке
     * рабочих мест входы, которым не задано имя рабочего места
     */
    public boolean isShouldHideRigsWithoutName(Context context) {
        // Defaults to false when the key has never been written.
        SharedPreferences mainPrefs = context.getSharedPreferences("general", Context.MODE_PRIVATE);
        return mainPrefs.getBoolean("shouldHideRigsWithoutName", false);
    }

    /**
     * Задает значение, указывающее на необходимость скрывать в списке
     * рабочих мест входы, которым не задано имя рабочего места.
     * По умолчанию - false.
     *
     * @param context Контекст
     * @param value   Значение, указывающее на необходимость скрывать в списке
     *                рабочих мест входы, которым не задано имя рабочего места
     */
    public void setShouldHideRigsWithoutName(Context context, boolean value) {
        SharedPreferences mainPrefs = context.getSharedPreferences("general", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mainPrefs.edit();
        editor.putBoolean("shouldHideRigsWithoutName", value);
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // following getter sees the new value even before it is persisted.
        editor.apply();
    }

    public void setRigDisplayMode(Context context, int rigDisplayMode) {
        SharedPreferences mainPrefs = context.getSharedPreferences("general", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mainPrefs.edit();
        editor.putInt("rigDisplayMode", rigDisplayMode);
        editor.apply();
    }

    public int getRigDisplayMode(Context context) {
        SharedPreferences mainPrefs = context.getSharedPreferences("general", Context.MODE_PRIVATE);
        // Returns 0 until a mode has been stored.
        return mainPrefs.getInt("rigDisplayMode", 0);
    }

    public int getPeriodRelatedToRigSet(Context context, int defaultPeriod) {
        // Unlike the other flags, this value is kept in the default preferences, and the caller
        // supplies the fallback.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getInt("periodRelatedToRigSet", defaultPeriod);
    }

    /**
     * Задает значение, указывающее на то, используется ли масштабирование
     * при выводе графиков по умолчанию.
     * По умолчанию - true.
     *
     * @param context Контекст
     * @param value   Значение, указывающее на масштабирование по умолчанию
     */
    public void setAutoscaleForGraphEnabled(Context context, boolean value) {
        SharedPreferences mainPrefs = context.getSharedPreferences("general", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mainPrefs.edit();
        editor.putBoolean("autoscaleForGraphEnabled", value);
        editor.apply();
    }

    public boolean isAutoscaleForGraphEnabled(Context context) {
        SharedPreferences mainPrefs = context.getSharedPreferences("general", Context.MODE_PRIVATE);
        // Defaults to true, unlike the other boolean flags here.
        return mainPrefs.getBoolean("autoscaleForGraphEnabled", true);
    }

    public void setPeriodRelatedToRigSet(Context context, int period) {
        // Must use the same default preferences as the getter, or the stored period would never be
        // found.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("periodRelatedToRigSet", period);
        editor.apply();
    }

    public void refreshConnections(Context context) {
        // Same as loadConnections; reloads connections from storage.
        loadConnections(context);
    }

    public void loadConnections(Context context) {
        final List<CConnectionInfo> connections = new ArrayList<>();
        // One-element array used as an out-parameter for the selected index; stays 0 if storage
        // does not set it.
        int[] currentIndex = new int[]{0};

        ConnectionStorage.loadConnections(context, connections, currentIndex);

        // When storage yields no connections, the store keeps its current list and selection
        // instead of being emptied.
        if (!connections.isEmpty()) {
            ConnectionInfoStore.setConnections(connections, currentIndex[0]);
        }
    }

    public void persistConnections(Context context) {
        // Same as saveConnections.
        saveConnections(context);
    }

    public int getVideoMode(Context context) {
        SharedPreferences mainPrefs = context.getSharedPreferences("general", Context.MODE_PRIVATE);
        return mainPrefs.getInt("videoMode", 0);
    }

    public void setVideoMode(Context context, int videoMode) {
        SharedPreferences mainPrefs = context.getSharedPreferences("general", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mainPrefs.edit();
        editor.putInt("videoMode", videoMode);
        editor.apply();
    }

    /**
     * Значение, указывающее на то, включено ли отображение работ для графиков.
     * По умолчанию - false.
     *
     * @return Значение, указывающее на то, включено ли отображение работ для графиков
     */
    public boolean isWorkDisplayForGraphEnabled(Context context) {
        SharedPreferences mainPrefs = context.getSharedPreferences("general", Context.MODE_PRIVATE);
        return mainPrefs.getBoolean("workDisplayForGraphEnabled", false);
    }

    /**
     * Задает значение, указывающее на то, включено ли отображение работ для графиков.
     * По умолчанию - false.
     *
     * @param value Значение, указывающее на то, включено ли отображение работ для графиков
     */
    public void setWorkDisplayForGraphEnabled(Context context, boolean value) {
        SharedPreferences mainPrefs = context.getSharedPreferences("general", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mainPrefs.edit();
        editor.putBoolean("workDisplayForGraphEnabled", value);
        editor.apply();
    }

    /**
     * Возвращает последний выбранный для текущего рабочего места источник камеры.
     * Значение хранится отдельно для каждого подключения.
     *
     * @param numberOfCamera Номер камеры
     * @return Последний выбранный для текущего рабочего места источник камеры.
     */
    public String getCameraSource(Context context, int numberOfCamera) {
        // Camera numbers start at 1; zero or negative returns null without touching storage.
        if (numberOfCamera <= 0)
            return null;
        String connectionName = getConnectionName();

        String result = null;
        // Without a non-empty connection name no key can be built, so the result stays null.
        if (connectionName != null && connectionName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("lastSelectedCameraSource", Context.MODE_PRIVATE);
            // The key is the connection name followed by the camera number in square brackets, so
            // each connection keeps a separate source per camera.
            String key = connectionName + "[" + ConvertUtils.intToString(numberOfCamera) + "]";
            if (preferences.contains(key))
                result = preferences.getString(key, null);
        }

        return result;
    }

    /**
     * Сохраняет последний выбранный для текущего рабочего места источник камеры.
     * Значение хранится отдельно для каждого подключения.
     *
     * @param context        Контекст
     * @param cameraSource   Последний выбранный для текущего рабочего места источник камеры
     * @param numberOfCamera Номер камеры
     */
    public void saveCameraSource(Context context, String cameraSource, int numberOfCamera) {
        // Empty sources and non-positive camera numbers are ignored, so neither is ever stored.
        if (cameraSource == null || cameraSource.length() == 0
                || numberOfCamera <= 0)
            return;

        String connectionName = getConnectionName();
        if (connectionName != null && connectionName.length() > 0) {
            // Same file and key format as getCameraSource; both must change together.
            SharedPreferences preferences = context.getSharedPreferences("lastSelectedCameraSource", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            String key = connectionName + "[" + ConvertUtils.intToString(numberOfCamera) + "]";
            editor.putString(key, cameraSource);
            editor.apply();
        }
    }

    public String getVideoArchiveChannel(Context context, int connectionId) {
        if (connectionId <= 0)
            return null;
        String connectionName = getConnectionName();
        String result = null;
        if (connectionName != null && connectionName.length() > 0) {
            // Kept in a separate file from camera sources, so an identical connection-and-number
            // key does not collide.
            SharedPreferences preferences = context.getSharedPreferences("lastSelectedVideoArchiveChannelName", Context.MODE_PRIVATE);
            String key = connectionName + "[" + ConvertUtils.intToString(connectionId) + "]";
            if (preferences.contains(key))
                result = preferences.getString(key, null);
        }
        return result;
    }

    /**
     * Empty names and non-positive ids are ignored; nothing is written when no connection name is
     * available.
     */
    public void saveVideoArchiveChannel(Context context, String channelName, int connectionId) {
        if (channelName == null || channelName.length() == 0
                || connectionId <= 0)
            return;

        String connectionName = getConnectionName();
        if (connectionName != null && connectionName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("lastSelectedVideoArchiveChannelName", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            String key = connectionName + "[" + ConvertUtils.intToString(connectionId) + "]";
            editor.putString(key, channelName);
            editor.apply();
        }
    }

    public Set getVideoArchiveChannelState(Context context, String channelName, int connectionId) {
        if (channelName == null || channelName.length() == 0
                || connectionId <= 0)
            return null;
        String connectionName = getConnectionName();
        if (connectionName == null || connectionName.length() == 0)
            return null;

        SharedPreferences preferences = context.
                getSharedPreferences("videoArchiveChannelState", Context.MODE_PRIVATE);

        // The key adds the channel name after a comma inside the brackets, so the state is kept
        // per connection, id and channel.
        String key = connectionName + "[" + ConvertUtils.intToString(connectionId) + "," + channelName + "]";
        // A missing key gives null rather than an empty set.
        return preferences.contains(key) ? preferences.getStringSet(key, null) : null;
    }

    public void saveVideoArchiveChannelState(Context context,
                                             Set channelState,
                                             String channelName, int connectionId) {
        // An empty or null set is not written, so it never clears a previously stored state; the
        // getter keeps returning the old set.
        if (channelState == null || channelState.size() == 0
                || channelName == null || channelName.length() == 0
                || connectionId <= 0)
            return;

        String connectionName = getConnectionName();
        if (connectionName != null && connectionName.length() > 0) {
            SharedPreferences preferences = context.
                    getSharedPreferences("videoArchiveChannelState", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // Must match the key built in getVideoArchiveChannelState.
            String key = connectionName + "[" + ConvertUtils.intToString(connectionId) + "," + channelName + "]";
            editor.putStringSet(key, channelState);
            editor.apply();
        }
    }
}
