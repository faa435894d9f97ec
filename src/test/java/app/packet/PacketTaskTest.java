/*
 * Runs PacketTask over the windows-1251 bytes of a Fragments document, with rig id 7 and cause 3.
 * It records each listener call as a string, in order, and keeps the Manifest it receives. The
 * first test checks the order of the callbacks, the version and start day, the order of the
 * adaptation sets, which stream becomes the first representation, and that fragments are sorted by
 * time. The second test checks that a rig with Id 0 adds no sets but is still reported.
 */
package app.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import app.manifest.Manifest;
import app.manifest.Representation;
import app.model.NamedValue;
import app.model.NamedValueList;
import app.model.SegmentInfo;

/**
 * Video fragments (FN_VIDEO_FRAGMENTS answer): Fragments / Rig / Channel / Stream / Fragment into a
 * Manifest, reported with the rig id and cause the packet came with.
 */
public class PacketTaskTest {

    private final List<String> calls = new ArrayList<>();
    private Manifest manifest;

    private void run(String xml) throws Exception {
        // The 7 and 3 given here are passed into every callback, as the recorded strings show.
        PacketTask task = new PacketTask(xml.getBytes("windows-1251"), 7, (short) 3);
        task.setResult(new PacketTask.PacketListener() {
            @Override
            public void onStateChanged(int rigId, short cause) {
                calls.add("state " + rigId + " " + cause);
            }

            @Override
            public void onManifestStateChanged(Manifest m, int rigId, short cause, boolean status) {
                manifest = m;
                calls.add("manifest " + rigId + " " + cause + " " + status);
            }

            @Override
            public void onManifestCancelled() { }
        });
        task.run();
    }

    @Test
    public void fragmentsAreSortedIntoManifest() throws Exception {
        run("<Fragments Version=\"2\" Day1=\"100\" Day2=\"200\"><Rig Id=\"7\">"
                + "<Channel Id=\"2\">Yard<Stream Id=\"1\" Width=\"640\" Height=\"480\"/>"
                + "<Stream Id=\"2\" Width=\"1920\" Height=\"1080\" FrameRate=\"25\">"
                + "<Fragment Time=\"600\" Duration=\"5\"/><Fragment Time=\"0\" Duration=\"6\"/></Stream></Channel>"
                + "<Channel Id=\"1\">Gate</Channel>"
                + "</Rig></Fragments>");

        // The state callback comes before the manifest callback, and the manifest is reported with
        // status true.
        assertEquals("[state 7 3, manifest 7 3 true]", calls.toString());
        assertEquals(2, manifest.getVersion());
        assertEquals(100, manifest.getStartDay());
        NamedValueList sets = manifest.getFirstPeriod().getAdaptationSets();
        assertEquals(2, sets.size());
        // Channel 1 (Gate), listed after channel 2, comes first, so the sets are ordered by
        // channel id.
        assertEquals(1, sets.get(0).getId());
        NamedValue yard = sets.get(1);
        assertEquals("Yard", yard.getText());
        // The 1920x1080 stream is the first representation even though the 640x480 one is listed
        // before it.
        Representation best = (Representation) yard.getFirstRepresentation();
        assertEquals(1080, best.getHeight());
        assertEquals(25, best.getFrameRate());
        assertEquals(6, best.getSelectionState());
        // The fragments are sorted by Time, so 0 comes before 600 although the input gives them
        // the other way round.
        assertEquals(0, ((SegmentInfo) best.getSegments().get(0)).getTime());
        assertEquals(600, ((SegmentInfo) best.getSegments().get(1)).getTime());
    }

    @Test
    public void rigWithoutIdTakesNoChannels() throws Exception {
        run("<Fragments><Rig Id=\"0\"><Channel Id=\"1\"/></Rig></Fragments>");

        assertTrue(calls.contains("manifest 7 3 true"));
        // No sets at all gives null, not an empty list.
        assertNull(manifest.getFirstPeriod().getAdaptationSets());
    }
}
