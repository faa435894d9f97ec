package app.parser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.connection.ConnectionEvent;
import app.connections.ConnectionInfoStore;
import app.packet.ConnectionState;
import app.state.PlayerState;
import ping.PingThread;
import server.DataSet;
import server.StandInServer;
import testsupport.AppProcess;

/**
 * The client's session layer against the stand-in server on a free loopback port: the stored
 * connection is logged in as the app does it (CONNECT), and the authorization answer comes back
 * to the "login_status" handler.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConnectionManagerTest {

    private StandInServer server;
    private final List<ConnectionState> statuses = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(DataSet.load(null));
        server.start(0);
        // a fresh session, started in the order of CASCManager.onCreate
        AppProcess.forget();
        ConnectionManager.initialize();
        PingThread.initialize();
        app.connection.ConnectionManager.getInstance().registerHandler("login_status", new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                statuses.add(ConnectionState.fromOrdinal(msg.what));
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        app.connection.ConnectionManager.getInstance().postEventWithPayload(ConnectionEvent.DISCONNECT_EASILY, new boolean[] {true});
        await(ConnectionState.DISCONNECTED);
        app.connection.ConnectionManager.getInstance().unregisterHandler("login_status");
        server.stop();
    }

    /** Logs in with the stored connection and returns the first answer to "login_status". */
    private ConnectionState login(String login, String password) throws Exception {
        ConnectionInfoStore store = ConnectionInfoStore.getInstance();
        store.getLock().writeLock().lock();
        try {
            store.setCurrentConnection("stand-in", login, password, "localhost", server.getPort());
        } finally {
            store.getLock().writeLock().unlock();
        }
        statuses.clear();
        app.connection.ConnectionManager.getInstance().postEvent(ConnectionEvent.CONNECT);
        return await(null);
    }

    /** Waits up to 15 s for the given status (with null, any status); returns it, else the last one seen. */
    private ConnectionState await(ConnectionState wanted) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ConnectionState s : statuses) {
                if (wanted == null || s == wanted) return s;
            }
            Thread.sleep(20);
        }
        return statuses.isEmpty() ? ConnectionState.NONE : statuses.get(statuses.size() - 1);
    }

    @Test
    public void aWrongPasswordIsDeniedAndTheRightOneLogsIn() throws Exception {
        assertEquals(ConnectionState.ACCESS_DENIED, login("demo", "not-the-password"));
        // a refused login drops the connection
        assertEquals(ConnectionState.DISCONNECTED, await(ConnectionState.DISCONNECTED));

        assertEquals(ConnectionState.AUTHORIZATION_SUCCESS, login("demo", "demo"));
        assertEquals(3077, PlayerState.getInstance().getStatus());
        assertEquals("Demo Operator", PlayerState.getInstance().getArtist());
    }
}
