/*
 * Builds an AuthResponse from attribute name and value pairs and stores it in the
 * AuthorizationState singleton. It then re-initializes ConnectionManager and reads the connection
 * status code. Every call replaces the stored answer, so each assertion sees only its own
 * attributes.
 */
package app.parser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.xml.sax.helpers.AttributesImpl;

import app.state.AuthorizationState;
import net.brimeza.AuthResponse;

/**
 * Status rule of the authorization answer (login.md §6 step 7): without rights, a Reason comes
 * first, then Unknown, NA, Expired, else access denied (codes 5, 2, 3, 4, 6 = HAS_FAILURE_REASON,
 * UNKNOWN, NA, ACCESS_EXPIRED, ACCESS_DENIED).
 */
public class AuthorizationStatusTest {

    private static int status(String... attrs) {
        AttributesImpl a = new AttributesImpl();
        // The arguments are read as name and value pairs, so their count must be even.
        for (int i = 0; i < attrs.length; i += 2)
            a.addAttribute("", attrs[i], attrs[i], "CDATA", attrs[i + 1]);
        AuthorizationState.getInstance().update(new AuthResponse(a));
        // initialize comes after update, so the status is worked out from the newest answer.
        ConnectionManager.initialize();
        return ConnectionManager.getInstance().getConnectionStatus();
    }

    @Test
    public void answerMapsToStatus() {
        // Reason wins even though Unknown is set as well.
        assertEquals(5, status("Rights", "0", "Reason", "Blocked by the administrator", "Unknown", "true"));
        assertEquals(2, status("Rights", "0", "Unknown", "true", "NA", "true"));
        assertEquals(3, status("Rights", "0", "NA", "true", "Expired", "true"));
        assertEquals(4, status("Rights", "0", "Expired", "true"));
        assertEquals(6, status("Rights", "0"));
        // rights with a failure flag are no success
        assertEquals(2, status("Rights", "3077", "Unknown", "true"));
    }
}
