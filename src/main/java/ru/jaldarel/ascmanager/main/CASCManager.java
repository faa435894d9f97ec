/*
 * Tracks when the app moves between foreground and background, when network connectivity changes
 * and when memory trim requests arrive, and passes each event to the registered LifecycleListener
 * objects. onCreate registers the instance with ProcessLifecycleOwner and as the NetworkMonitor
 * listener, reloads saved connections, sets the ConnectionManager period from preferences and
 * starts PingThread. On ON_STOP it clears isActive and saves connections before notifying
 * listeners. On ON_START it sets isActive again. While isActive is set, losing the network also
 * shows a toast on messageContext.
 */
package ru.jaldarel.ascmanager.main;

import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.ComponentCallbacks2;

import network.NetworkListener;
import network.NetworkMonitor;
import app.parser.ConnectionManager;
import ping.PingThread;
import app.settings.AppPreferences;
import app.state.AuthorizationState;
import app.ui.MessageUtils;
import app.ui2.ToolbarActivity;

import java.util.ArrayList;
import java.util.List;

import ru.jaldarel.ascmanager.R;

public class CASCManager extends Application implements NetworkListener, LifecycleObserver
{
    /**
     * Starts true, is cleared on ON_STOP and set on ON_START; here it only decides whether a
     * network loss shows a toast.
     */
    public boolean isActive = true;

    /**
     * Activity used as the toast context for network loss messages; it starts null.
     */
    public ToolbarActivity messageContext = null;

    /**
     * Kept in registration order, and the same listener may appear twice, since add never checks
     * and remove drops only the first match; callbacks skip null entries.
     */
    private List<LifecycleListener> listeners = new ArrayList<LifecycleListener>();

    public final void addListener(LifecycleListener listener)
    {
        listeners.add(listener);
    }

    public final void removeListener(LifecycleListener listener)
    {
        listeners.remove(listener);
    }

    @Override
    public void onTrimMemory(int level)
    {
        // A listener must not add or remove listeners from inside a callback, or the for-each
        // iterator throws ConcurrentModificationException.
        for (LifecycleListener listener : listeners)
        {
            if (listener != null)
            {
                // Only TRIM_MEMORY_COMPLETE and above reach listeners as onLowMemory; lower levels
                // such as TRIM_MEMORY_RUNNING_LOW go only to super.
                if (level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
                {
                    listener.onLowMemory();
                }
            }
        }
        super.onTrimMemory(level);
    }

    private void notifyBackground()
    {
        isActive = false;
        // Connections are saved before any listener hears onBackground, so listeners run after the
        // save has been made.
        AppPreferences.getInstance().persistConnections(getApplicationContext());
        for (LifecycleListener listener : listeners)
        {
            if (listener != null) listener.onBackground();
        }
    }

    private void notifyForeground()
    {
        isActive = true;
        for (LifecycleListener listener : listeners)
        {
            if (listener != null) listener.onForeground();
        }
    }

    public final boolean hasAuthorizationState()
    {
        return !AuthorizationState.isUninitialized();
    }

    @Override
    public void onNetworkStateChanged(boolean isConnected)
    {
        // The toast appears only when the connection is lost while the app is in the foreground,
        // but every listener is notified of every change.
        if (!isConnected && isActive)
        {
            MessageUtils.showToast(messageContext, getResources().getString(R.string.network_reachability_message_not_reachable));
        }
        for (LifecycleListener listener : listeners)
        {
            if (listener != null) listener.onNetworkChanged(isConnected);
        }
    }

    /**
     * ProcessLifecycleOwner sends ON_STOP once for the whole process, after its last activity
     * stops, not for each activity.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackrounded()
    {
        notifyBackground();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded()
    {
        notifyForeground();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // отслеживание ухода приложения в фон и возврата из него
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        AppPreferences.getInstance().refreshConnections(getApplicationContext());

        NetworkMonitor networkMonitor = NetworkMonitor.getInstance();
        networkMonitor.register(this);
        // The same instance is both registered and assigned as the monitor's listener field.
        networkMonitor.listener = this;

        // Must run before getInstance() below, which writes periodDays on the instance created here.
        ConnectionManager.initialize();
        ConnectionManager.getInstance().periodDays = AppPreferences.getInstance().getPeriodRelatedToRigSet(getApplicationContext(), 30);
        PingThread.initialize();
    }

    public interface LifecycleListener
    {
        void onForeground();

        void onNetworkChanged(boolean isConnected);

        void onLowMemory();

        void onBackground();
    }
}
