/*
 * Builds STORAGE_DATA answers byte by byte and checks what ResourceParser reads from them. Each
 * answer is the text query, a 64-byte little-endian binary header, optional deflated XML, and then
 * the record bytes. The header fields come from the query's attributes, channels come from the
 * XML, and records come with their entry values. The tests cover plain records, deflated records
 * with an XORed start, deflated input cut short (which must fail within five seconds rather than
 * block), two forms of repaired markup, and a wrong magic value.
 */
package app.nortadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import xmlparse2.AlarmAttributes;

/**
 * A day's channel data (STORAGE_DATA answer): text header, 64-byte "ASC " header, deflated XML,
 * then 64-byte records.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourceParserTest {

    /**
     * Brigade 5, DataType 3 and Day 4660 come back as rigId, descriptorId and dayKey.
     */
    private static final String QUERY = "<Query Brigade=\"5\" DataType=\"3\" CRC=\"0\" Day=\"4660\" />";

    private static byte[] deflate(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DeflaterOutputStream zip = new DeflaterOutputStream(out, new Deflater());
        zip.write(data);
        zip.close();
        return out.toByteArray();
    }

    /**
     * Header layout: magic at +0, the short 0x0200 at +4, the records length at +6, the flags at
     * +54, the checksum at +56 and the XML length at +60. All other header bytes stay zero, and
     * the records follow the XML directly.
     */
    private static byte[] answer(int magic, int flags, int checksum, int recordsLength, byte[] xml, byte[] records) {
        byte[] query = QUERY.getBytes();
        // The order set here applies to every put below. The query bytes come first, so h is where
        // the binary header begins.
        ByteBuffer b = ByteBuffer.allocate(query.length + 64 + xml.length + records.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put(query);
        int h = query.length;
        b.putInt(h, magic);
        b.putShort(h + 4, (short) 0x0200);
        b.putInt(h + 6, recordsLength);
        b.putShort(h + 54, (short) flags);
        b.putInt(h + 56, checksum);
        b.putInt(h + 60, xml.length);
        // Absolute puts do not move the position, so it is set to h + 64 before the relative puts
        // that append the XML and the records.
        b.position(h + 64);
        b.put(xml).put(records);
        return b.array();
    }

    /** One record: time of day (row) at +6, flags at +30, extra entry count at +28, entries from +32. */
    private static ByteBuffer record(ByteBuffer b, int row, int flags, int extraEntryCount) {
        // Writes at fixed offsets from the current position and leaves the position at +32, so the
        // caller's relative puts write the record's entries.
        int at = b.position();
        b.putInt(at + 6, row);
        b.put(at + 28, (byte) extraEntryCount);
        b.putShort(at + 30, (short) flags);
        b.position(at + 32);
        return b;
    }

    @Test
    public void recordsAndChannelsAreRead() throws Exception {
        // Three 64-byte records plus 8 bytes, which hold the two 4-byte extra entries that follow
        // the third record.
        ByteBuffer recs = ByteBuffer.allocate(64 * 3 + 8).order(ByteOrder.LITTLE_ENDIAN);
        // 2-byte entries; 0xFFFF is "no value"
        record(recs, 100, 0, 0).putShort((short) 7).putShort((short) 0xFFFF).position(64);
        // a deleted record
        record(recs, 150, 0xFFFF, 0).position(128);
        // 4-byte entries with two extra entries after the record
        record(recs, 200, 0x200 | 0x8000, 2).position(192);
        // The values 11 and 12 start at offset 192, right after the third record, whose extra
        // entry count of 2 claims them.
        recs.putInt(11).putInt(12);
        byte[] xml = deflate(("<Extra><Channels><Channel Number=\"1\" Name=\"Depth\"><High Limit=\"9\"/></Channel>"
                + "</Channels></Extra>").getBytes("windows-1251"));

        ResourceParser parser = new ResourceParser(answer(0x20435341, 0, 0, recs.capacity(), xml, recs.array()), true);

        assertTrue(parser.parse());
        assertEquals(5, parser.getHeader().rigId);
        assertEquals(4660, parser.getHeader().dayKey);
        assertEquals(3, parser.getHeader().descriptorId);
        assertEquals(2, parser.getDocument().getAlarms().size());
        AlarmAttributes channel = (AlarmAttributes) parser.getDocument().getAlarms().get(1);
        assertEquals("Depth", channel.getName());
        assertEquals(9, channel.getLimit());
        // The record with flags 0xFFFF is skipped, so 2 of the 3 records remain.
        assertEquals(2, parser.getRecords().size());
        ResourceParser.RecordEntry first = (ResourceParser.RecordEntry) parser.getRecords().get(0);
        assertEquals(100, ((ResourceParser.Record) first.getValue()).row);
        // 32 entry bytes at 2 bytes each give 16 entries, and 0xFFFF reads back as
        // Integer.MAX_VALUE.
        assertEquals(16, first.getIndices().length);
        assertEquals(7, first.getIndices()[0]);
        assertEquals(Integer.MAX_VALUE, first.getIndices()[1]);
        ResourceParser.RecordEntry second = (ResourceParser.RecordEntry) parser.getRecords().get(1);
        assertEquals(200, ((ResourceParser.Record) second.getValue()).row);
        // With flag 0x200 the entries are 4 bytes wide: 32 / 4 = 8, plus the 2 extra entries gives
        // 10, and the last of these is 12.
        assertEquals(10, second.getIndices().length);
        assertEquals(12, second.getIndices()[9]);
    }

    @Test
    public void deflatedRecordsWithXoredStartAreRead() throws Exception {
        ByteBuffer recs = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        record(recs, 300, 0, 0).putShort((short) 42);
        // Only the record bytes are deflated. The length 64 given to answer below is their size
        // after inflating.
        byte[] packed = deflate(recs.array());
        // the first four bytes are XORed with the checksum, high byte first
        byte[] key = {0x01, 0x02, 0x03, 0x04};
        for (int i = 0; i < 4; i++) {
            packed[i] ^= key[i];
        }

        // Flags 0x3 and the checksum 0x01020304 make the parser undo the XOR on the first packed
        // bytes before it inflates them.
        ResourceParser parser = new ResourceParser(answer(0x20435341, 0x3, 0x01020304, 64, new byte[0], packed), true);

        assertTrue(parser.parse());
        ResourceParser.RecordEntry entry = (ResourceParser.RecordEntry) parser.getRecords().get(0);
        assertEquals(300, ((ResourceParser.Record) entry.getValue()).row);
        assertEquals(42, entry.getIndices()[0]);
    }

    /** Deflated records cut short fail the parse instead of waiting for input that never comes. */
    @Test
    public void truncatedDeflatedRecordsAreRejected() throws Exception {
        ByteBuffer recs = ByteBuffer.allocate(64 * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 4; i++)
            record(recs, 100 * i, 0, 0).putShort((short) i).position(64 * (i + 1));
        byte[] packed = deflate(recs.array());

        // The header promises 256 record bytes, but only half of the packed stream follows.
        ResourceParser parser = new ResourceParser(answer(0x20435341, 0x1, 0, 64 * 4, new byte[0],
                java.util.Arrays.copyOf(packed, packed.length / 2)), true);
        // Parsing runs on a daemon thread through a FutureTask. A blocked parse then surfaces as a
        // timeout after five seconds, and the thread cannot keep the JVM alive.
        java.util.concurrent.FutureTask<Boolean> parse = new java.util.concurrent.FutureTask<>(parser::parse);
        Thread thread = new Thread(parse);
        thread.setDaemon(true);
        thread.start();

        assertFalse(parse.get(5, java.util.concurrent.TimeUnit.SECONDS));
    }

    /** Markup repaired for "<Object=": a named closer pops its own tag, and a tag that closes itself stays closed. */
    @Test
    public void repairedMarkupClosesEachTagOnce() throws Exception {
        // The first variant has a quoted Object value with unquoted attributes. The second adds an
        // empty Devices element before it, a self-closing Scale tag and bare closers. Both must
        // still give channel Depth with limit 9.
        for (String xml : new String[] {
                "<Extra><Object=\"<Channels><Channel Number=1 Name=Depth><High Limit=9/></Channel></Channels>\"/></Extra>",
                "<Extra><Devices/><Object=\"<Channels><Channel Number=1 Name=Depth><Scale Min=0/><High Limit=9/></></>\"/></Extra>"}) {
            // A records length of 0 and no record bytes, so only the XML is parsed.
            ResourceParser parser = new ResourceParser(answer(0x20435341, 0, 0, 0, deflate(xml.getBytes("windows-1251")), new byte[0]), true);

            // The XML string is the assertion message, so a failure names the variant that broke.
            assertTrue(xml, parser.parse());
            AlarmAttributes channel = (AlarmAttributes) parser.getDocument().getAlarms().get(1);
            assertEquals(xml, "Depth", channel.getName());
            assertEquals(xml, 9, channel.getLimit());
        }
    }

    @Test
    public void wrongMagicIsRejected() {
        // The magic differs from the value used by every passing case, so parse returns false.
        ResourceParser parser = new ResourceParser(answer(0x12345678, 0, 0, 64, new byte[0], new byte[64]), true);

        assertFalse(parser.parse());
    }
}
