/*
 * Follows the connections XML into the rig list: ResponseTask parses the bytes and hands a
 * TargetInfoList to its callback, then TargetInfoTask turns each Device inside a Kernel into an
 * ArchiveRecord, filling its texts from the directories held by the AppState singleton.
 * fillDirectories loads those directories and one device clock before every test, and clearState
 * empties the singleton afterwards. load runs both tasks one after the other on the test thread
 * and keeps what their listeners receive in the fields that the assertions read.
 */
package app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xml.sax.InputSource;

import app.archive.model.ArchiveList;
import app.archive.model.ArchiveRecord;
import app.bridge.PackedDateTime;
import app.media.StreamHolder;
import app.model2.ItemList;
import app.model2.MarkerList;
import app.model2.SourceList;
import app.model2.TrackList;
import app.parser2.MediaListParser;
import app.parsers.ItemListParser;
import app.parsers.MarkerListParser;
import app.parsers.SourceListParser;
import app.parsers.TrackListParser;
import app.state2.AppState;
import xml.model.TargetInfoList;
import xmlparser.XmlParserBase;

/**
 * The rig list: the connections profile (ResponseTask) into one ArchiveRecord per device
 * (TargetInfoTask), named from the directories in AppState.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TargetInfoTaskTest {

    /**
     * Set only by the listeners inside load; the tests read them after load returns.
     */
    private TargetInfoList targets;
    private ArchiveList rigs;
    private boolean success;

    /**
     * Runs any directory parser over an in-memory XML string and returns its untyped result, which
     * the caller casts to the list type it expects.
     */
    private static Object parse(XmlParserBase parser, String xml) throws Exception {
        parser.parse(new InputSource(new StringReader(xml)));
        return parser.getResult();
    }

    @Before
    public void fillDirectories() throws Exception {
        AppState state = AppState.getInstance();
        // Empties whatever an earlier test left in the singleton before this test's directories go
        // in.
        state.clearAll();
        // rig 12 is in division group 5 (Idx 0x8005), a sub-group of 1
        state.setRigs((ItemList) parse(new ItemListParser(),
                "<Rigs><Zone Idx=\"32773\" Name=\"Rig 12\" Code=\"12\"/></Rigs>"));
        // Team 5 nests inside group 1; the rig's Idx points at group 5, which is where the
        // asserted subtitle Team 5 comes from.
        state.setDivisions((SourceList) parse(new SourceListParser(),
                "<Divisions><Group Idx=\"1\" Name=\"North\"><Group Idx=\"5\" Name=\"Team 5\"/></Group></Divisions>"));
        // Work code 3 matches Work="3" in the device's Report and gives the source text Drilling.
        state.setWorks((MarkerList) parse(new MarkerListParser(),
                "<Works><Event Idx=\"0\" Code=\"3\" Name=\"Drilling\"/></Works>"));
        // The Number matches the first device's Number attribute and gives the archive name
        // asserted later.
        state.setMeters((TrackList) parse(new TrackListParser(),
                "<Meters><Incident Number=\"0001000000000E00\" Name=\"IVE-50 no.7\"/></Meters>"));
        // The two streams under Rig Id 12 become the two items of rig 12's record.
        state.setMediaStreams((StreamHolder) parse(new MediaListParser(),
                "<Media><Rig Id=\"12\"><Streams><Stream Id=\"1\" Type=\"1\" Status=\"4\">a</Stream>"
                        + "<Stream Id=\"2\" Type=\"1\" Status=\"3\">b</Stream></Streams></Rig></Media>"));
        // A clock for rig 12, device index 2 matches only the first device of the test XML, so
        // only that record gets a time text; the device with RigId 99 and Idx 1 has none.
        PackedDateTime clock = new PackedDateTime();
        clock.rigId = 12;
        clock.deviceIndex = 2;
        state.addDeviceTime(clock);
    }

    @After
    public void clearState() {
        // AppState is a singleton that other tests in the same sandbox see
        AppState.getInstance().clearAll();
    }

    private void load(String xml) throws Exception {
        // The XML is passed as windows-1251 bytes; the tests use only ASCII characters, so the
        // bytes spell the same text.
        ResponseTask response = new ResponseTask(xml.getBytes("windows-1251"));
        response.setResult(new ViewCallback() {
            @Override
            public void onTargetInfoLoaded(TargetInfoList list, boolean ok) {
                targets = list;
            }

            @Override
            public void onTargetInfoLoadCancelled() { }

            @Override
            public void onUpdated() { }
        });
        // targets is read right after run returns, so the callback must have been called by then;
        // otherwise TargetInfoTask would be built with null.
        response.run();

        TargetInfoTask task = new TargetInfoTask(targets);
        task.setResult(new ViewListener() {
            @Override
            public void onArchiveLoaded(ArchiveList list, boolean ok) {
                rigs = list;
                success = ok;
            }

            @Override
            public void onArchiveLoadCancelled() { }

            @Override
            public void onStopped() { }
        });
        // Likewise rigs and success must be set by the listener before run returns, since the
        // tests read them straight after load.
        task.run();
    }

    @Test
    public void eachDeviceBecomesANamedRig() throws Exception {
        // The first device sits in a Kernel and matches every directory; the second, RigId 99,
        // matches none, so its record shows the fallbacks.
        load("<Targets><Target Idx=\"1\" Name=\"Server A\"><Kernel Idx=\"1\" Name=\"K\">"
                + "<Device RigId=\"12\" Idx=\"2\" Number=\"0001000000000E00\" Firmware=\"fw 3\" State=\"1\">"
                + "<Queue Size=\"200\" Used=\"200\" Unread=\"50\">true</Queue>"
                + "<Report Field=\"F1\" Cluster=\"C2\" Work=\"3\" Text=\"true\"><Well>W7</Well></Report></Device>"
                + "<Device RigId=\"99\" Idx=\"1\"/>"
                + "</Kernel></Target></Targets>");

        assertTrue(success);
        assertEquals(2, rigs.size());
        ArchiveRecord rig = rigs.get(0);
        // The record's bounds carry the RigId as top; Size and Used are both 200, so the right
        // bound of 200 does not show which of the two it comes from.
        assertEquals(12, rig.getBounds().getTop());
        assertEquals(200, rig.getBounds().getRight());
        assertEquals("Rig 12", rig.getTitle());
        assertTrue(rig.isFlagged());
        assertEquals("Team 5", rig.getSubtitle());
        // Details joins Field, Cluster and the Well text with single spaces.
        assertEquals("F1 C2 W7", rig.getDetails());
        assertEquals("Drilling", rig.getSource());
        assertEquals("fw 3", rig.getComment());
        assertEquals("IVE-50 no.7", rig.getArchiveName());
        assertFalse(rig.getTimeText().isEmpty());
        // With Size 200, Used 200 and Unread 50 the expected progress is 75.
        assertEquals(75f, rig.getProgress(), 0f);
        assertEquals(ArchiveRecord.LoadingState.eArchiveLoadingStateOnline, rig.getLoadingState());
        assertTrue(rig.isEnabled());
        assertEquals(2, rig.getItems().size());

        ArchiveRecord unknown = rigs.get(1);
        // Rig 99 is not in the Rigs directory, so the title falls back to the target's Name, and
        // with no clock and no directory match it is offline and disabled.
        assertEquals("Server A", unknown.getTitle());
        assertFalse(unknown.isFlagged());
        assertEquals("", unknown.getTimeText());
        assertEquals(ArchiveRecord.LoadingState.eArchiveLoadingStateOffline, unknown.getLoadingState());
        assertFalse(unknown.isEnabled());
    }

    @Test
    public void deviceOutsideKernelGivesNoRig() throws Exception {
        // The Device is a direct child of Target here, with no Kernel around it.
        load("<Targets><Target Idx=\"2\" Name=\"B\"><Device RigId=\"12\" Idx=\"1\"/></Target></Targets>");

        assertTrue(success);
        // The target itself is still parsed and the run still reports success; only the rig list
        // stays empty.
        assertEquals(1, targets.size());
        assertEquals(0, rigs.size());
    }
}
