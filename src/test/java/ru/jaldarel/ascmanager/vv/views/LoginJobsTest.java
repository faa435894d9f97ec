/*
 * Runs the app's start and login flows end to end under Robolectric. Each test starts a harness
 * that brings up the app and a server on localhost, drives LoginActivity through its views, menus
 * and dialogs, and stops the harness afterwards. Asynchronous connection work is observed by
 * polling through AppHarness: the status text, the store of saved connections or the data
 * connection manager. Several tests restart the app process to check what survives on disk. The
 * last test writes the connections file itself, with entries of ConnectionV1 and ConnectionV2
 * serialized under other class names.
 */
package ru.jaldarel.ascmanager.vv.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import app.connections.ConnectionInfoStore;
import network.NetworkMonitor;
import ru.jaldarel.ascmanager.R;
import ru.jaldarel.ascmanager.core.shared_data.connections.CConnectionInfo;
import ru.jaldarel.ascmanager.gui.rigs.rigs_list.CRigsListActivity;
import ru.jaldarel.ascmanager.settings.loaders_savers.connections.compatibility.v1.ConnectionV1;
import ru.jaldarel.ascmanager.settings.loaders_savers.connections.compatibility.v2.ConnectionV2;
import testsupport.AppHarness;
import testsupport.AppProcess;

/** Start and login jobs (issue 8, login.md §1), through the app's own classes against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /**
     * Built fresh for each test; it owns the server and the app object the tests read as
     * h.manager.
     */
    private AppHarness h;

    @Before
    public void setUp() throws Exception {
        h = AppHarness.start();
    }

    @After
    public void tearDown() {
        h.stop();
    }

    private static String text(LoginActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void waitForStatus(LoginActivity a, int resId, long ms) {
        // Polls until the status line equals the resolved string resource, giving up after ms
        // milliseconds.
        AppHarness.waitUntil(() -> AppHarness.status(a).equals(a.getString(resId)), ms);
    }

    /** Presses the button while it reads Abort (it is re-enabled 3 s after Connect) and waits for the form. */
    private static void abort(LoginActivity a) {
        Button b = a.findViewById(R.id.login_button);
        AppHarness.waitUntil(b::isEnabled);
        // The text check proves the click lands on Abort rather than starting another Connect.
        assertEquals(a.getString(R.string.button_abort), b.getText().toString());
        b.performClick();
        // The login field becoming enabled again marks the form's return from the connecting
        // state.
        AppHarness.waitUntil(() -> a.findViewById(R.id.login).isEnabled());
        assertEquals(a.getString(R.string.button_connect), b.getText().toString());
    }

    /** Job 1: the start joins the app's parts; the first run shows the demo entry, no history button. */
    @Test
    public void startJoinsManagersAndShowsDemoForm() {
        // Two different ConnectionManager classes, one in app.connection and one in app.parser,
        // must both exist after start; the app.parser one keeps a 30-day period.
        assertNotNull(app.connection.ConnectionManager.getInstance());
        assertEquals(30, app.parser.ConnectionManager.getInstance().periodDays);
        assertSame(h.manager, NetworkMonitor.getInstance().listener);
        // Exactly one observer on the process lifecycle, so a second registration at start would
        // make this 2.
        assertEquals(1, ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).getObserverCount());

        LoginActivity login = h.launchLogin();
        assertEquals(login.getString(R.string.login_title), text(login, R.id.toolbar_textViewTitle));
        assertEquals(login.getString(R.string.demo_login), text(login, R.id.login));
        assertEquals(login.getString(R.string.demo_password), text(login, R.id.password));
        // The history button stays hidden because the store is empty on a first run.
        assertEquals(View.GONE, login.findViewById(R.id.login_buttonShowConnections).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.email_login_form).getVisibility());
    }

    /** Job 2: Connect shows the attempt, opens the rigs list and saves the connection. */
    @Test
    public void logInOpensRigsListAndSavesConnection() {
        LoginActivity login = h.launchLogin();
        h.setServerAddress(login, h.address());
        h.connect(login, "demo", "demo");
        // Checked straight after Connect, before any reply can change the status.
        assertEquals(login.getString(R.string.connect), AppHarness.status(login));

        assertNotNull(h.awaitStarted(login, CRigsListActivity.class));
        assertEquals(login.getString(R.string.authorization_success), AppHarness.status(login));
        ConnectionInfoStore store = ConnectionInfoStore.getInstance();
        assertEquals(1, store.getCount());
        CConnectionInfo saved = store.getConnection(0);
        assertEquals("demo", saved.login);
        // The saved entry keeps the address as host name and port, here localhost and the server's
        // own port, and becomes the selected entry.
        assertEquals("localhost", saved.getFirstHostName());
        assertEquals(h.server.getPort(), saved.getFirstPort());
        assertEquals(0, store.getSelectedIndex());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_buttonShowConnections).getVisibility());
    }

    /** Job 3: empty login, unknown login, wrong password, expired account each give their text. */
    @Test
    public void loginFailuresShowTheirStatus() {
        LoginActivity login = h.launchLogin();
        h.connect(login, "", "x");
        // An empty login is refused before any connection starts: a toast appears, focus moves to
        // the field, and the button still reads Connect.
        assertEquals(login.getString(R.string.error_field_required), ShadowToast.getTextOfLatestToast());
        assertTrue(login.findViewById(R.id.login).isFocused());
        assertEquals(login.getString(R.string.button_connect), ((TextView) login.findViewById(R.id.login_button)).getText().toString());

        h.setServerAddress(login, h.address()); // after emptying the login, which resets the address

        // Each pair lines up by index with a status text: unknown user, wrong password, expired
        // account.
        String[][] cases = {{"nobody", "x"}, {"demo", "wrong"}, {"contractor", "contractor"}};
        int[] texts = {R.string.authorization_unknown, R.string.authorization_access_denied, R.string.authorization_access_expired};
        for (int i = 0; i < cases.length; i++) {
            h.connect(login, cases[i][0], cases[i][1]);
            waitForStatus(login, texts[i], AppHarness.TIMEOUT_MS);
            assertEquals(Color.RED, ((TextView) login.findViewById(R.id.connectInfo)).getCurrentTextColor());
            AppHarness.idleFor(1500); // the server's disconnect (DISCONNECTED) keeps the red text
            assertEquals(login.getString(texts[i]), AppHarness.status(login));
            // The form is usable again after each refusal, so the next pass of the loop can type
            // and connect.
            assertTrue(login.findViewById(R.id.login).isEnabled());
        }
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** Job 3: Abort while connecting disconnects; an unreachable server ends in server_na. */
    @Test
    public void abortWhileConnectingAndServerNotReachable() throws Exception {
        int closedPort;
        // Port 0 takes a free ephemeral port, and closing the socket at once leaves that port with
        // nothing listening.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        LoginActivity login = h.launchLogin();
        h.setServerAddress(login, "localhost:" + closedPort);
        h.connect(login, "demo", "demo");
        // The counter reaching (2) shows a second attempt, so the client is retrying instead of
        // failing at once.
        AppHarness.waitUntil(() -> text(login, R.id.connectAttempt).equals("(2)"));
        abort(login);
        // Aborting leaves the status empty rather than showing an error.
        assertEquals("", AppHarness.status(login));

        h.connect(login, "demo", "demo");
        // This wait is longer than the default because the attempts must run out before server_na
        // appears.
        waitForStatus(login, R.string.server_na, 25000);
        assertTrue(login.findViewById(R.id.login).isEnabled());
    }

    /** Job 4: the server settings dialog refuses a malformed address, keeps a good one, fills the default. */
    @Test
    public void serverSettingsDialog() {
        LoginActivity login = h.launchLogin();
        login.findViewById(R.id.login_buttonConnectionSettings).performClick();
        AppHarness.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's single text field is found by type in its view tree.
        EditText input = AppHarness.find(dialog.getWindow().getDecorView(), EditText.class);
        String prefilled = input.getText().toString();
        input.setText("");
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // the first-run entry goes to the same host the Default address button gives
        assertEquals("connect.maker.example:1336", input.getText().toString());
        assertEquals(prefilled, input.getText().toString());

        input.setText("bad host:1");
        // In this dialog the negative button accepts the address; the space in the host makes this
        // one malformed.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHarness.idle();
        assertEquals(login.getString(R.string.login_error_server_address_has_incorrect_format), ShadowToast.getTextOfLatestToast());
        // A refused address keeps the dialog open for correction.
        assertTrue(dialog.isShowing());

        input.setText("rig-server.example:4000");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHarness.idle();
        assertFalse(dialog.isShowing());
        // Reopening the dialog shows the accepted address was stored, not just left in the closed
        // field.
        login.findViewById(R.id.login_buttonConnectionSettings).performClick();
        AppHarness.idle();
        Dialog again = ShadowDialog.getLatestDialog();
        assertEquals("rig-server.example:4000", AppHarness.find(again.getWindow().getDecorView(), EditText.class).getText().toString());
    }

    /** Job 5: a history entry fills the form; clearing asks first, then empties the history. */
    @Test
    public void savedConnectionsDialog() {
        LoginActivity login = h.launchLogin();
        // Logging in once creates the single history entry the dialog lists, and abort then
        // returns the form.
        h.setServerAddress(login, h.address());
        h.connect(login, "demo", "demo");
        h.awaitStarted(login, CRigsListActivity.class);
        abort(login);

        ((TextView) login.findViewById(R.id.login)).setText("");
        ((TextView) login.findViewById(R.id.password)).setText("");
        // The fields were just emptied, so the refill from the history row is visible.
        login.findViewById(R.id.login_buttonShowConnections).performClick();
        AppHarness.idle();
        AlertDialog history = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = history.getListView();
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("demo", rows.getAdapter().getItem(0).toString());
        // Clicking the row copies both the login and the password back into the form.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        AppHarness.idle();
        assertEquals("demo", text(login, R.id.login));
        assertEquals("demo", text(login, R.id.password));

        // Pressing the history dialog's negative button asks for confirmation instead of clearing
        // at once.
        login.findViewById(R.id.login_buttonShowConnections).performClick();
        AppHarness.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHarness.idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, ConnectionInfoStore.getInstance().getCount());
        // The confirmation's negative button clears the history; afterwards the store is empty and
        // the history button is hidden again.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHarness.idle();
        assertEquals(0, ConnectionInfoStore.getInstance().getCount());
        assertEquals(View.GONE, login.findViewById(R.id.login_buttonShowConnections).getVisibility());
    }

    /** Jobs 6 and 7 (save): going to the background saves the history; the next start logs in by itself. */
    @Test
    public void backgroundSavesAndNextStartLogsInByItself() throws Exception {
        ActivityController<LoginActivity> c = h.launchLoginController();
        h.setServerAddress(c.get(), h.address());
        h.connect(c.get(), "demo", "demo");
        h.awaitStarted(c.get(), CRigsListActivity.class);
        // Only the login activity exists here, so stopping it sends the app to the background.
        c.pause().stop();
        // Process lifecycle stop events are posted with a delay, so the main looper runs a second
        // ahead before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(h.manager.isActive);
        assertTrue(new File(h.manager.getFilesDir(), "connections").length() > 0);

        // After the restart the store is read back from that file, and the login form logs in with
        // the saved entry without a Connect press.
        AppProcess.restart();
        assertEquals(1, ConnectionInfoStore.getInstance().getCount());
        LoginActivity login = h.launchLogin();
        assertEquals("demo", text(login, R.id.login));
        assertNotNull(h.awaitStarted(login, CRigsListActivity.class));
        assertEquals(login.getString(R.string.authorization_success), AppHarness.status(login));
    }

    /**
     * Job 7: with the rigs list in front, the background disconnects after 30 s, the foreground
     * reconnects, and a network loss shows its toast.
     */
    @Test
    public void backgroundDisconnectsAfterDelayAndForegroundReconnects() {
        ActivityController<LoginActivity> c = h.launchLoginController();
        h.setServerAddress(c.get(), h.address());
        h.connect(c.get(), "demo", "demo");
        Intent rigsIntent = h.awaitStarted(c.get(), CRigsListActivity.class);
        // The rigs activity is built from the very intent the login screen sent.
        ActivityController<CRigsListActivity> rigs = Robolectric.buildActivity(CRigsListActivity.class, rigsIntent);
        // Pausing login, then creating the rigs list, then stopping login follows a real screen
        // change, so the app never counts as backgrounded in between.
        c.pause();
        rigs.setup();
        c.stop();
        AppHarness.idle();
        app.parser.ConnectionManager data = app.parser.ConnectionManager.getInstance();
        assertTrue(data.isConnected());

        rigs.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // 1 s plus 25 s is still under the 30 s delay, so the data connection must stay up.
        AppHarness.idleFor(25000);
        assertTrue(data.isConnected());
        // Within another 10 s the delay runs out and the connection drops.
        AppHarness.waitUntil(() -> !data.isConnected(), 10000);

        rigs.start().resume();
        AppHarness.waitUntil(data::isConnected, 10000);

        ConnectivityManager cm = (ConnectivityManager) h.manager.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reporting a disconnected Wi-Fi network and sending the connectivity broadcast makes the
        // app show its not-reachable toast.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        h.manager.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHarness.idle();
        assertEquals(h.manager.getString(R.string.network_reachability_message_not_reachable), ShadowToast.getTextOfLatestToast());
    }

    /** Job 8: the menu sends a feedback mail and shows the about dialog. */
    @Test
    public void menuFeedbackMailAndAboutDialog() {
        LoginActivity login = h.launchLogin();
        shadowOf(login).clickMenuItem(R.id.action_login_feedback);
        // Feedback goes out through a chooser that wraps a send intent.
        Intent chooser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Arrays.asList("dev@maker.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        // The subject holds an issue number, the SDK level, eight hexadecimal digits, and the
        // app's name, version and build.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).matches("Issue #\\d+ SDK35 [0-9A-F]{8} ASC Manager 2\\.2\\.3\\(150\\)"));

        shadowOf(login).clickMenuItem(R.id.action_login_about_application);
        AppHarness.idle();
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals(login.getString(R.string.dialog_about_title),
                ((TextView) about.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // The message text sits in the dialog's custom view and starts with the app name and
        // version on its own line.
        TextView message = AppHarness.find(about.findViewById(android.support.v7.appcompat.R.id.custom), TextView.class);
        assertTrue(message.getText().toString().startsWith("ASC Manager 2.2.3\n"));
        assertEquals(login.getString(R.string.login_dialog_close), about.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    /** Job 9: connection lists saved by the earlier versions (ConnectionV1, ConnectionV2) are read at start. */
    @Test
    public void oldSavedConnectionFormatsAreRead() throws Exception {
        // Each pass writes a connections file holding one entry of the given class, restarts the
        // app and checks that the entry comes back.
        for (Class<?> old : new Class<?>[]{ConnectionV1.class, ConnectionV2.class}) {
            Object entry = old.getDeclaredConstructor().newInstance();
            // name, host and user are public fields; aliases and ports are set through reflection
            // below.
            old.getField("name").set(entry, "Rig office");
            old.getField("host").set(entry, "operator");
            old.getField("user").set(entry, "secret");
            set(entry, "aliases", new ArrayList<>(Arrays.asList("rig-server.example")));
            set(entry, "ports", new ArrayList<>(Arrays.asList(4000)));
            ArrayList<Object> list = new ArrayList<>();
            list.add(entry);
            // This name is written into the stream in place of the class's own name.
            String oldName = old == ConnectionV1.class ? "d.a.a.b.g.b.a" : "ru.jaldarel.ascmanager.b.g.b.a";
            HashMap<String, byte[]> map = new HashMap<>();
            // The file is a serialized map of byte arrays, and its Connections value is itself a
            // serialized one-entry list.
            map.put("Connections", renameClass(serialize(list), old.getName(), oldName));
            map.put("CurrentConnection", new byte[]{0, 0, 0, 0});
            map.put("AreConnectionsEncrypted", new byte[]{0});
            try (FileOutputStream out = new FileOutputStream(new File(h.manager.getFilesDir(), "connections"))) {
                out.write(serialize(map));
            }

            AppProcess.restart();
            ConnectionInfoStore store = ConnectionInfoStore.getInstance();
            assertEquals(old.getSimpleName(), 1, store.getCount());
            CConnectionInfo info = store.getConnection(0);
            assertEquals("Rig office", info.connectionName);
            assertEquals("rig-server.example", info.getFirstHostName());
            assertEquals(4000, info.getFirstPort());
            // The single entry read back is also the current connection.
            assertSame(info, store.getCurrentConnection());
        }
    }

    private static void set(Object o, String field, Object value) throws Exception {
        // getDeclaredField with setAccessible reaches fields that getField cannot, such as
        // non-public ones.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(o, value);
    }

    private static byte[] serialize(Object o) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Closing the stream flushes it before the bytes are taken.
        try (ObjectOutputStream out = new ObjectOutputStream(b)) {
            out.writeObject(o);
        }
        return b.toByteArray();
    }

    /** The stream as the earlier version wrote it: the same class under its earlier name. */
    private static byte[] renameClass(byte[] stream, String from, String to) {
        byte[] f = from.getBytes(), t = to.getBytes();
        // Serialization stores a class name as a two-byte big-endian length followed by its bytes,
        // so a match at i has its length at i-2, which is why i starts at 2. Only the first match
        // is replaced, since later uses of the class refer back to it by handle. For a 30-byte new
        // name, the bytes 0x00 and 0x1E are written.
        for (int i = 2; i + f.length <= stream.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(stream, i, i + f.length), f)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(stream, 0, i - 2);
                out.write(t.length >> 8);
                out.write(t.length);
                out.write(t, 0, t.length);
                // The bytes after the old name are copied unchanged, so only the name and its
                // length differ.
                out.write(stream, i + f.length, stream.length - i - f.length);
                return out.toByteArray();
            }
        }
        // No match means the class was never written into the stream.
        throw new AssertionError("class name not in stream");
    }
}
