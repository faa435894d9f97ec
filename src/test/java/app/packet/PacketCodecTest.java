/*
 * Each test encodes a Packet with PacketCodec and strips and un-escapes the frame as the receiver
 * would. It then decodes the result and compares the type, the three params, both tag counters and
 * the payload. The first test mixes marker and escape bytes into the header and payload, with
 * flags 0 and 2. The second sends a deflated payload with flags 3 and expects it back inflated.
 * The last shows that a changed payload bit or checksum byte makes decode return null.
 */
package app.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.Deflater;

import org.junit.Test;

import app.net.ByteTransformer;
import app.parser.Packet;

/**
 * The wire rules of a packet as sender and receiver apply them: frame markers and escaping
 * (ByteTransformer), the XOR and compressed flags, and the checksum (PacketCodec).
 */
public class PacketCodecTest {

    private final PacketCodec codec = PacketCodec.getInstance();

    /** What the receiver hands to decode: the frame body between the markers, un-escaped. */
    private static byte[] unframe(byte[] frame) {
        // A frame starts with 0xC0 and ends with 0xC1. Escaping must keep both bytes out of the
        // body, and restore undoes that escaping before decoding.
        assertEquals((byte) 0xC0, frame[0]);
        assertEquals((byte) 0xC1, frame[frame.length - 1]);
        for (int i = 1; i < frame.length - 1; i++) {
            assertTrue("frame marker inside the frame at " + i, frame[i] != (byte) 0xC0 && frame[i] != (byte) 0xC1);
        }
        return ByteTransformer.restore(Arrays.copyOfRange(frame, 1, frame.length - 1));
    }

    private static void assertArrived(Packet sent, Packet got, byte[] payload) {
        assertNotNull(got);
        assertEquals(sent.getType(), got.getType());
        assertEquals(sent.getParam1(), got.getParam1());
        assertEquals(sent.getParam2(), got.getParam2());
        assertEquals(sent.getParam3(), got.getParam3());
        assertEquals(sent.getTag().nibbleCounter.current(), got.getTag().nibbleCounter.current());
        assertEquals(sent.getTag().wordCounter.current(), got.getTag().wordCounter.current());
        assertArrayEquals(payload, got.getPayload());
    }

    @Test
    public void markerBytesInHeaderAndPayloadSurviveThePlainAndScrambledRoundTrip() {
        // 7 and 8 bytes: the XOR windows with and without a tail; 0xC2 is the escape byte itself
        byte[][] payloads = {
                {(byte) 0xC0, 1, (byte) 0xC1, (byte) 0xC2, 0, (byte) 0xFF, (byte) 0xC1},
                {(byte) 0xC1, (byte) 0xC1, (byte) 0xC0, (byte) 0xC0, (byte) 0xC2, (byte) 0xC2, 0x3E, (byte) 0xC2}};
        for (byte[] payload : payloads) {
            for (int flags : new int[] {0, 2}) {
                // Param1 0x00C1C0C2, param2 0xC0 and tag 0xC1 put marker and escape bytes into the
                // header as well. Param3 -1 sets every bit.
                Packet sent = new Packet(7, 0x00C1C0C2, 0xC0, -1, new Packet.TagPair(14, 0xC1), payload.clone());
                byte[] packet = unframe(codec.encode(sent, flags));
                // flags 2 scrambles the payload on the wire, flags 0 leaves it as it is
                assertEquals(flags == 0, Arrays.equals(payload, Arrays.copyOfRange(packet, 32, 32 + payload.length)));
                assertArrived(sent, codec.decode(packet), payload);
            }
        }
    }

    @Test
    public void aCompressedAndScrambledPayloadComesBackInflated() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 50; i++) text.append("<Zone Idx=\"").append(i).append("\" Name=\"\u00C0\u00C1\"/>");
        byte[] plain = text.toString().getBytes(java.nio.charset.Charset.forName("Windows-1251"));
        Deflater deflater = new Deflater();
        deflater.setInput(plain);
        deflater.finish();
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) zipped.write(buffer, 0, deflater.deflate(buffer));

        Packet sent = new Packet(65737, 0, 0, 0, new Packet.TagPair(0, 101), zipped.toByteArray());
        // The packet is sent holding the deflated bytes but is compared with the plain text, so
        // decode must inflate a payload sent with flags 3.
        assertArrived(sent, codec.decode(unframe(codec.encode(sent, 3))), plain);
    }

    @Test
    public void aPacketWithABadChecksumIsRejected() {
        Packet sent = new Packet(0, 1, 5000, 0, new Packet.TagPair(0, 0), "<Authorization Rights=\"3077\"/>".getBytes());
        byte[] packet = unframe(codec.encode(sent, 2));
        // The packet is cloned so that decode cannot alter the bytes the tampered copies are made
        // from.
        assertNotNull(codec.decode(packet.clone()));

        byte[] payloadBitFlipped = packet.clone();
        // Offset 40 lies inside the payload, which follows the 32-byte header. A single flipped
        // bit must make decode return null.
        payloadBitFlipped[40] ^= 1;
        assertNull(codec.decode(payloadBitFlipped));

        byte[] checksumChanged = packet.clone();
        // Changing the last byte, which is part of the checksum, is rejected as well.
        checksumChanged[packet.length - 1] ^= (byte) 0x80;
        assertNull(codec.decode(checksumChanged));
    }
}
