/*
 * Resets the app's static state so that each Robolectric test starts as a new process would.
 * restart() first calls forget() to stop the old session's threads and null every singleton's
 * static instance field. It then resets the lifecycle library's process owner, clears
 * CASCManager's own fields and calls onCreate. The singletons are dropped before onCreate runs, so
 * onCreate starts from null instance fields.
 */
package testsupport;

import android.app.Application;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.arch.lifecycle.ProcessLifecycleOwnerInitializer;
import android.content.BroadcastReceiver;

import org.robolectric.Robolectric;

import app.connection.ConnectionEvent;
import ru.jaldarel.ascmanager.main.CASCManager;

/**
 * A fresh process for each test. Robolectric makes a new Application per test but keeps the JVM's
 * statics, so the app's singletons (and the lifecycle library's process owner) would carry one
 * test's session into the next. restart() stops the old session's threads, forgets the singletons
 * and runs CASCManager.onCreate again, as a new process would.
 */
public final class AppProcess {

    private AppProcess() {
    }

    public static void restart() throws Exception {
        Application app = AppHarness.application();
        forget();
        resetProcessOwner();
        CASCManager manager = (CASCManager) app;
        // a new process has a new Application: active, no front screen, no listeners
        manager.isActive = true;
        manager.messageContext = null;
        ((java.util.List<?>) AppHarness.field(manager, CASCManager.class, "listeners")).clear();
        manager.onCreate();
    }

    /** Stops the threads of the current singletons and drops them. */
    public static void forget() throws Exception {
        app.connection.ConnectionManager cm = app.connection.ConnectionManager.getInstance();
        if (cm != null)
            cm.postEvent(ConnectionEvent.EXIT); // closes the transport and stops the event worker
        // The monitor is read through its static field. Its receiver may belong to another test's
        // Application, in which case unregistering it from this one throws
        // IllegalArgumentException, which is ignored.
        network.NetworkMonitor nm = (network.NetworkMonitor) AppHarness.field(null, network.NetworkMonitor.class, "instance");
        if (nm != null) {
            try {
                AppHarness.application().unregisterReceiver(
                        (BroadcastReceiver) AppHarness.field(nm, network.NetworkMonitor.class, "receiver"));
            } catch (IllegalArgumentException notRegisteredHere) {
            }
        }
        app.events.EventDispatcher ed = (app.events.EventDispatcher) AppHarness.field(null, app.events.EventDispatcher.class, "instance");
        if (ed != null)
            ed.clearQueues(true);
        // Each listed class must declare a static field named instance, or setField throws
        // NoSuchFieldException. The threads were stopped above, while the instances could still be
        // reached.
        Class<?>[] singletons = {
                app.connection.ConnectionManager.class, app.parser.ConnectionManager.class,
                app.connections.ConnectionInfoStore.class, network.NetworkMonitor.class,
                app.state.AuthorizationState.class, app.state2.AppState.class, app.events.EventDispatcher.class,
                app.settings.AppPreferences.class};
        for (Class<?> c : singletons)
            AppHarness.setField(null, c, "instance", null);
    }

    /**
     * ProcessLifecycleOwner is one static object that counts started activities and keeps its
     * observers; it is started by the manifest's ProcessLifecycleOwnerInitializer provider, which a
     * device runs before Application.onCreate and Robolectric does not. Give it a clean count and
     * registry and run that provider for this test's Application.
     */
    private static void resetProcessOwner() throws Exception {
        ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
        // Zero counters, with pause and stop marked as sent, match a process that has no started
        // activity. The new LifecycleRegistry drops the previous test's observers.
        AppHarness.setField(owner, ProcessLifecycleOwner.class, "mStartedCounter", 0);
        AppHarness.setField(owner, ProcessLifecycleOwner.class, "mResumedCounter", 0);
        AppHarness.setField(owner, ProcessLifecycleOwner.class, "mPauseSent", true);
        AppHarness.setField(owner, ProcessLifecycleOwner.class, "mStopSent", true);
        AppHarness.setField(owner, ProcessLifecycleOwner.class, "mRegistry", new LifecycleRegistry(owner));
        Class<?> dispatcher = Class.forName("android.arch.lifecycle.LifecycleDispatcher");
        ((java.util.concurrent.atomic.AtomicBoolean) AppHarness.field(null, dispatcher, "sInitialized")).set(false);
        java.util.List<?> callbacks = (java.util.List<?>) AppHarness.field(AppHarness.application(), Application.class, "mActivityLifecycleCallbacks");
        synchronized (callbacks) {
            callbacks.removeIf(cb -> cb.getClass().getName().startsWith("android.arch.lifecycle."));
        }
        // Creates the provider and runs its onCreate, which sets up the dispatcher and the process
        // owner for this Application.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
    }
}
