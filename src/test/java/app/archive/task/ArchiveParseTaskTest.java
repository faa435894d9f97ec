/*
 * Drives ArchiveParseTask synchronously through run(), with a listener that records the arguments
 * of onResult. It checks that the archive index, mode and the two positions given to the
 * constructor come back unchanged next to the parsed FileInfo. A well-formed list gives channels
 * holding value lists, and any closing tag after the List makes the parse fail. The last test
 * works on the shared AppState and EventDispatcher singletons. It sets a storage profile and
 * period lists before the run and restores both in finally, so later tests start from the same
 * state.
 */
package app.archive.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.events.EventDispatcher;
import app.state2.AppState;
import app.storage.BrigadeInfo;
import app.storage.ParseResult;
import app.xml2.Channel;
import app.xml2.FileInfo;
import app.xml2.ValueList;

/**
 * Storage lists (STORAGE_LIST answer): attributes read anywhere, then the list from "<List" on,
 * whose numeric tags are prefixed before parsing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ArchiveParseTaskTest {

    /**
     * Keeps only the arguments of the last onResult and ignores progress, so each test sees just
     * the final outcome.
     */
    private static final class Capture implements ArchiveParseListener {
        FileInfo info;
        int index, mode, crc;
        short start, end;
        boolean ok;

        @Override
        public void onProgress(int aMode, short aPos) { }

        @Override
        public void onResult(FileInfo aInfo, int aArchiveIndex, int aMode, short aStartPos, short aEndPos, int aCrc, boolean bParseOk) {
            info = aInfo;
            index = aArchiveIndex;
            mode = aMode;
            start = aStartPos;
            end = aEndPos;
            crc = aCrc;
            ok = bParseOk;
        }
    }

    private static Capture run(String xml) {
        // 2, 1, 14 and 9 are distinct on purpose, so each assertion in the first test shows which
        // argument came back in which slot.
        ArchiveParseTask task = new ArchiveParseTask(xml, 2, 1, (short) 14, (short) 9);
        Capture capture = new Capture();
        // The listener must be set before run, because run reports on the calling thread before it
        // returns.
        task.setResult(capture);
        task.run();
        return capture;
    }

    @Test
    public void listIsGroupedByRigAndDataType() {
        // CRC becomes the reported crc, Day1 and Day2 become startOffset and endOffset, the
        // numeric tags 12 and 13 become channel numbers, and the inner tags 3 and 4 become value
        // list indices.
        Capture c = run("<List CRC=\"77\" IncludeDays=\"true\" Size=\"2\" Day1=\"100\" Day2=\"200\">"
                + "<12><3>30;10;20</3><4>5</4></12><13><3>1</3></13></List>");

        assertTrue(c.ok);
        assertEquals(2, c.index);
        assertEquals(1, c.mode);
        assertEquals(14, c.start);
        assertEquals(9, c.end);
        assertEquals(77, c.crc);
        assertEquals(100, c.info.startOffset);
        assertEquals(200, c.info.endOffset);
        assertTrue(c.info.includeDays);
        assertEquals(2, c.info.group.size());
        Channel rig = (Channel) c.info.group.get(0);
        assertEquals(12, rig.number);
        assertEquals(2, rig.groups.size());
        ValueList days = (ValueList) rig.groups.get(0);
        assertEquals(3, days.index);
        // newest day first, as the preview search reads them
        assertArrayEquals(new String[] {"30", "20", "10"}, days.sortedTokens());
        assertEquals(13, ((Channel) c.info.group.get(1)).number);
    }

    @Test
    public void closingTagAfterListFailsTheParse() {
        // Here the List is wrapped in Answer, so the closing </Answer> follows </List>, and the
        // result is a failed parse with no FileInfo.
        Capture c = run("<Answer><List CRC=\"1\"><12><3>1</3></12></List></Answer>");

        assertFalse(c.ok);
        assertNull(c.info);
    }

    /** A period's storage list (mode 0) answered without a list parses to no result: nothing is stored. */
    @Test
    public void periodAnswerWithoutAListStoresNothing() {
        AppState state = AppState.getInstance();
        ParseResult profile = new ParseResult();
        profile.add(new BrigadeInfo(new org.xml.sax.helpers.AttributesImpl()));
        state.setStorageProfile(profile);
        state.resetPeriodLists(30);
        try {
            ArchiveParseTask task = new ArchiveParseTask("<Answer CRC=\"0\"/>", 0, 0, (short) 0, (short) 0);
            // The dispatcher is the listener, and the assertions below read the outcome from
            // AppState rather than from a capture.
            task.setResult(EventDispatcher.getInstance());
            task.run();

            // One slot exists and it holds null: a mode-0 answer without a List adds no file.
            assertEquals(1, state.getPeriodLists().files.size());
            assertNull(state.getPeriodLists().files.get(0));
        } finally {
            state.clearPeriodLists();
            state.setStorageProfile(null);
        }
    }
}
