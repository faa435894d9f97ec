/*
 * Runs the app in Robolectric against an in-process StandInServer and drives its screens through
 * their views. start() restarts the app process through AppProcess and then starts the server.
 * Tests then launch LoginActivity, set the address, connect and wait for the next activity. stop()
 * logs out, stops the server and forgets the singletons. Every wait pumps the paused main looper
 * from the test thread, sleeping in 20 ms steps, so work that the app's background threads post
 * gets run.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.connection.ConnectionEvent;
import ru.jaldarel.ascmanager.R;
import ru.jaldarel.ascmanager.main.CASCManager;
import ru.jaldarel.ascmanager.vv.views.LoginActivity;
import server.DataSet;
import server.StandInServer;

/**
 * Test support for every screen: the stand-in server in-process, a fresh app start, the login screen
 * driven as a person would, and waiting on the main looper (Robolectric PAUSED looper mode).
 *
 * Typical use:
 * <pre>
 *   AppHarness h = AppHarness.start();                 // in @Before: stand-in + fresh CASCManager start
 *   LoginActivity login = h.launchLogin();             // LoginActivity as the launcher starts it
 *   h.setServerAddress(login, h.address());            // "localhost:PORT" through the settings dialog
 *   h.connect(login, "demo", "demo");                  // type login/password, press Connect
 *   Intent rigs = h.awaitStarted(login, CRigsListActivity.class);
 *   ...
 *   h.stop();                                          // in @After: log out as the app does, stop the server
 * </pre>
 * or just {@code Intent rigs = h.login("demo", "demo");}.
 */
public final class AppHarness {

    /** The deadline of {@link #waitUntil}. */
    public static final long TIMEOUT_MS = 8000;

    public final StandInServer server;
    /**
     * The Application Robolectric made for this test, cast to CASCManager; it is the same object
     * that AppProcess.restart reinitialised.
     */
    public final CASCManager manager;

    private AppHarness(StandInServer server) {
        this.server = server;
        this.manager = (CASCManager) RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in on a free loopback port and gives the app a fresh process start. */
    public static AppHarness start() throws Exception {
        // The process restart comes first, so the old session's threads are stopped before the new
        // server binds and the app builds fresh singletons.
        AppProcess.restart();
        StandInServer s = new StandInServer(DataSet.load(null));
        // Port 0 lets the system pick a free port, which address() reads back through getPort.
        s.start(0);
        return new AppHarness(s);
    }

    /** "localhost:PORT" of the stand-in, as a user types it in the server settings dialog. */
    public String address() {
        return "localhost:" + server.getPort();
    }

    /**
     * Logs out as the app does (DISCONNECT), waits for it, stops the stand-in and drops the app's
     * singletons, so that a later test's Application starts clean.
     */
    public void stop() {
        app.connection.ConnectionManager cm = app.connection.ConnectionManager.getInstance();
        // A null manager means no session singleton exists, so there is nothing to log out.
        if (cm != null)
            cm.postEvent(ConnectionEvent.DISCONNECT);
        // Gives the disconnect about 300 ms of real time, with the main looper pumped, before the
        // server goes away.
        idleFor(300);
        server.stop();
        try {
            AppProcess.forget();
        } catch (Exception e) {
            // Wraps the reflection exceptions of forget so that stop fits a plain @After method.
            throw new RuntimeException(e);
        }
    }

    public LoginActivity launchLogin() {
        return launchLoginController().get();
    }

    public ActivityController<LoginActivity> launchLoginController() {
        // setup takes the activity through create, start and resume and makes it visible; the idle
        // that follows runs whatever those callbacks posted.
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        idle();
        return c;
    }

    /** Opens the server settings dialog, types the address and presses Accept. */
    public static void setServerAddress(LoginActivity login, String address) {
        login.findViewById(R.id.login_buttonConnectionSettings).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
        input.setText(address);
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    /** Types the login and the password and presses Connect (once the button is enabled, as a person must wait). */
    public static void connect(LoginActivity login, String user, String password) {
        ((TextView) login.findViewById(R.id.login)).setText(user);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        View button = login.findViewById(R.id.login_button);
        // Throws AssertionError if the button is not enabled within TIMEOUT_MS.
        waitUntil(button::isEnabled);
        button.performClick();
        idle();
    }

    /** Full login through the login screen against the stand-in; returns the Intent of the rigs list. */
    public Intent login(String user, String password) {
        LoginActivity login = launchLogin();
        setServerAddress(login, address());
        connect(login, user, password);
        return awaitStarted(login, ru.jaldarel.ascmanager.gui.rigs.rigs_list.CRigsListActivity.class);
    }

    /** Waits until the activity has started one of the given class; returns its Intent. */
    public static Intent awaitStarted(Activity from, Class<? extends Activity> target) {
        // A one-element array carries the match out of the lambda. getNextStartedActivity consumes
        // each Intent, so started activities of other classes seen while waiting are dropped and
        // no later call can find them.
        final Intent[] found = new Intent[1];
        waitUntil(() -> {
            Intent i;
            while ((i = shadowOf(from).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && target.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        // Never null, because waitUntil throws before returning if no match came.
        return found[0];
    }

    /** The status line of the login screen. */
    public static String status(LoginActivity login) {
        return ((TextView) login.findViewById(R.id.connectInfo)).getText().toString();
    }

    /** Runs the main looper and sleeps until the condition holds; fails after TIMEOUT_MS. */
    public static void waitUntil(BooleanSupplier condition) {
        waitUntil(condition, TIMEOUT_MS);
    }

    public static void waitUntil(BooleanSupplier condition, long timeoutMs) {
        // Each round takes about 20 ms plus idle time. The condition is tested after each idle and
        // before the deadline check, so even a timeout of 0 tests it once before throwing.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("condition not reached within " + timeoutMs + " ms");
            sleep(20);
        }
    }

    /** Runs the main looper for about the given real time (background threads keep posting). */
    public static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle();
            sleep(20);
        }
        // A final idle runs what was posted during the last sleep; with ms of zero or less, this
        // is the only round.
        idle();
    }

    /**
     * Lets the given time pass as on a device: real time for the app's threads and the same time on
     * the main looper's clock, so delayed posts (postDelayed) run too. idle/idleFor/waitUntil do not
     * move that clock.
     */
    public static void pass(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Each round moves the looper clock 20 ms and runs what came due, but takes at least
            // 20 ms of real time. The looper clock can therefore lag behind the wall clock but
            // never run ahead of it. With ms of zero or less, nothing runs.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            sleep(20);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** First view of the type under root, depth first. */
    public static <T extends View> T find(View root, Class<T> type) {
        // The root itself counts, so a matching root is returned without its children being looked
        // at. Returns null when nothing under root matches.
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = find(g.getChildAt(i), type);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of throwing, so callers go on looping.
            Thread.currentThread().interrupt();
        }
    }

    static Object field(Object target, Class<?> cls, String name) throws Exception {
        // getDeclaredField sees only fields that cls itself declares, so callers name the
        // declaring class; a null target reads a static field.
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static void setField(Object target, Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    static Object call(Object target, Class<?> cls, String name, Class<?>[] types, Object... args) throws Exception {
        // The parameter types must match the declaration exactly. An exception thrown by the
        // method arrives wrapped in InvocationTargetException.
        Method m = cls.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    static Application application() {
        return RuntimeEnvironment.getApplication();
    }
}
