/*
 * Builds MediaStream objects from SAX attributes with Type 1 and a url, with or without an Id. It
 * checks that equality ignores the id when only one side has one, and that hashCode agrees, so a
 * hashed set still finds the stream.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A live stream's identity: its type and url, and its id only where both streams have one.
 */
public class MediaStreamTest {

    private static MediaStream stream(String id, String url) {
        AttributesImpl attrs = new AttributesImpl();
        // A null id leaves the Id attribute out entirely, which gives the unnumbered case.
        if (id != null)
            attrs.addAttribute("", "Id", "Id", "CDATA", id);
        attrs.addAttribute("", "Type", "Type", "CDATA", "1");
        MediaStream stream = new MediaStream(attrs);
        stream.setUrl(url);
        return stream;
    }

    @Test
    public void aStreamWithoutIdIsFoundAmongHashedStreams() {
        MediaStream listed = stream("7", "rtsp://h/a"), unnumbered = stream(null, "rtsp://h/a");
        assertEquals(listed, unnumbered);
        // HashSet.contains compares hash codes first, so this passes only if the hash also leaves
        // the id out.
        assertTrue(new HashSet<MediaStream>(Collections.singleton(listed)).contains(unnumbered));
    }
}
