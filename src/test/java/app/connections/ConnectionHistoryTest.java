/*
 * Exercises the ConnectionInfoStore singleton's rule for saving connections. saveConnection
 * returns the index of the stored entry. A login that is already stored is overwritten in that
 * same object, and any other login is appended at the end. The store is cleared before the test
 * because singleton state outlives a single test. A second test checks that clone gives a copy
 * whose host list is separate from the original's.
 */
package app.connections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import ru.jaldarel.ascmanager.core.shared_data.connections.CConnectionInfo;

/** History rule: a login already in the history is replaced in place, another login is added. */
public class ConnectionHistoryTest {

    @Test
    public void sameLoginReplacesOtherLoginAdds() {
        ConnectionInfoStore store = ConnectionInfoStore.getInstance();
        store.clear();
        assertEquals(0, store.saveConnection(new CConnectionInfo("demo", "demo", "one", "a.example", 1000)));
        CConnectionInfo first = store.getConnection(0);
        assertEquals(1, store.saveConnection(new CConnectionInfo("engineer", "engineer", "two", "b.example", 2000)));

        // Saving "demo" again returns 0 and the count stays 2. The object read earlier is the one
        // that changed, and its hosts are replaced rather than extended, so it holds one host,
        // c.example:3000.
        assertEquals(0, store.saveConnection(new CConnectionInfo("demo", "demo", "three", "c.example", 3000)));
        assertEquals(2, store.getCount());
        assertSame(first, store.getConnection(0));
        assertEquals("three", first.password);
        assertEquals("c.example", first.getFirstHostName());
        assertEquals(3000, first.getFirstPort());
        assertEquals(1, first.hostNamesCount());
        assertEquals("engineer", store.getConnection(1).login);
        store.clear();
    }

    /** A copy of a connection gets hosts of its own: adding one leaves the original as it was. */
    @Test
    public void aCopyKeepsItsOwnHosts() throws Exception {
        CConnectionInfo saved = new CConnectionInfo("demo", "demo", "one", "a.example", 1000);
        // clone is declared to throw, which is why the test method declares throws Exception.
        CConnectionInfo copy = saved.clone();
        copy.addHostNamePort("b.example", 2000);

        assertEquals(1, saved.hostNamesCount());
        assertEquals(2, copy.hostNamesCount());
    }
}
