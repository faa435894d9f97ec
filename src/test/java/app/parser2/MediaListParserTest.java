/*
 * Parses Media XML with MediaListParser into a StreamHolder. The holder has one StreamEntry per
 * rig that keeps at least one stream, and each kept stream carries its label, first url, interval,
 * comment, channel and status.
 */
package app.parser2;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.junit.Test;
import org.xml.sax.InputSource;

import app.media.MediaStream;
import app.media.StreamHolder;
import streams.MediaStreamStatus;
import streams.StreamEntry;

/**
 * Media list (type 13 answer): Media / Rig / Streams / Stream with Source and Description.
 */
public class MediaListParserTest {

    private static StreamHolder parse(String xml) throws Exception {
        MediaListParser parser = new MediaListParser();
        parser.parse(new InputSource(new StringReader(xml)));
        return (StreamHolder) parser.getResult();
    }

    @Test
    public void onlyTypedActiveStreamsAreKeptInNaturalOrder() throws Exception {
        // Rig 4 loses stream 3, which has Type 0, and stream 4, which has Status 1. Rig 5 keeps
        // nothing and is left out entirely, so one entry remains.
        StreamHolder holder = parse("<Media><Rig Id=\"4\"><Streams>"
                + "<Stream Id=\"1\" Type=\"1\" Status=\"4\" Channel=\"2\">cam10<Source Interval=\"0.5\">rtsp://h/a,rtsp://h/b</Source>"
                + "<Description>front</Description></Stream>"
                + "<Stream Id=\"2\" Type=\"2\" Status=\"3\">cam2<Source>rtsp://h/c</Source></Stream>"
                + "<Stream Id=\"3\" Type=\"0\" Status=\"4\">untyped</Stream>"
                + "<Stream Id=\"4\" Type=\"1\" Status=\"1\">inactive</Stream>"
                + "</Streams></Rig>"
                + "<Rig Id=\"5\"><Streams><Stream Id=\"5\" Type=\"1\" Status=\"1\">x</Stream></Streams></Rig></Media>");

        assertEquals(1, holder.getStreams().size());
        StreamEntry rig = (StreamEntry) holder.getStreams().get(0);
        assertEquals(4, rig.getId());
        assertEquals(2, rig.getItems().size());
        // Labels are in natural order, so cam2 comes before cam10, although a plain character
        // comparison would put cam10 first.
        assertEquals("cam2", ((MediaStream) rig.getItems().get(0)).getLabel());
        MediaStream cam10 = (MediaStream) rig.getItems().get(1);
        assertEquals("cam10", cam10.getLabel());
        // The url is the first address of the comma list, the interval comes from Source's
        // Interval attribute, and the comment comes from Description.
        assertEquals("rtsp://h/a", cam10.getUrl());
        assertEquals(0.5f, cam10.getInterval(), 0f);
        assertEquals("front", cam10.getComment());
        assertEquals(2, cam10.getChannel());
        assertEquals(MediaStreamStatus.eMediaStreamStatusOnline, cam10.getStatus());
    }

    @Test
    public void streamOutsideRigIsDropped() throws Exception {
        StreamHolder holder = parse("<Media><Streams><Stream Id=\"1\" Type=\"1\" Status=\"4\">cam</Stream></Streams></Media>");

        // A Stream with no enclosing Rig is dropped, so the holder is empty.
        assertEquals(0, holder.getStreams().size());
    }
}
