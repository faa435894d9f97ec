/*
 * Checks the address rule of the server settings dialog by typing each candidate and seeing
 * whether the dialog closes, then checks how an accepted bare host is stored. setUp gives every
 * test a fresh app process and server through AppHarness, and tearDown logs out and drops the
 * app's singletons.
 */
package ru.jaldarel.ascmanager.vv.views;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.connections.ConnectionInfoStore;
import ru.jaldarel.ascmanager.R;
import ru.jaldarel.ascmanager.core.shared_data.connections.CConnectionInfo;
import testsupport.AppHarness;

/**
 * Address rule of the server settings dialog: host labels of letters, digits and inner hyphens, an
 * optional port of one to five digits; Connect splits host and port at the first colon, a bare
 * host takes port 1336.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerAddressRuleTest {

    private AppHarness h;

    @Before
    public void setUp() throws Exception {
        h = AppHarness.start();
    }

    @After
    public void tearDown() {
        h.stop();
    }

    /**
     * Returns true when the negative button (the one that accepts the address) closes the dialog.
     * A rejected dialog stays open and is dismissed here, so the next call's getLatestDialog finds
     * a new dialog.
     */
    private static boolean accepted(LoginActivity login, String address) {
        login.findViewById(R.id.login_buttonConnectionSettings).performClick();
        AppHarness.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        AppHarness.find(dialog.getWindow().getDecorView(), EditText.class).setText(address);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHarness.idle();
        boolean kept = !dialog.isShowing();
        dialog.dismiss();
        return kept;
    }

    @Test
    public void addressIsCheckedAndSplit() {
        LoginActivity login = h.launchLogin();
        List<String> accepted = new ArrayList<>();
        for (String a : new String[]{"localhost:1336", "10.0.0.12:1336", "rig-server.example", "a.example:65535",
                "bad host:1", "host:", ":1336", "host:123456", "-host.example", "host-.example", "rig_1.example"})
            if (accepted(login, a))
                accepted.add(a);
        // The expected list keeps the input order. "host:123456" fails on its six-digit port, and
        // "rig_1.example" fails on the underscore.
        assertEquals(Arrays.asList("localhost:1336", "10.0.0.12:1336", "rig-server.example", "a.example:65535"), accepted);

        // Leaves the bare "localhost" as the last accepted address, so Connect has to supply the
        // default port.
        accepted(login, "localhost");
        AppHarness.connect(login, "demo", "demo");
        // Only the stored connection info is asserted, not whether a session with localhost opens.
        CConnectionInfo current = ConnectionInfoStore.getInstance().getCurrentConnection();
        assertEquals("localhost", current.getFirstHostName());
        assertEquals(1336, current.getFirstPort());
    }
}
