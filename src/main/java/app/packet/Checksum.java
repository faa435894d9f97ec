/*
 * Computes the 2-byte checksum appended to packets, checks it on received packets, and derives the
 * CRC-32 key for the payload XOR. compute and isValid share the private crc16 and its
 * low-byte-first order.
 */
package app.packet;

import java.util.zip.CRC32;

/**
 * Packet checksums. The 2-byte packet checksum is CRC-16/CCITT (polynomial 0x1021, start 0xFFFF),
 * stored low byte first after the payload. The payload XOR key is the CRC-32 of a header range.
 */
public abstract class Checksum {

    private static int crc16(final byte[] data, final int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            // Each byte enters the high half and is shifted out bit by bit. Bits pushed above bit
            // 15 never affect the bit 15 test or the low bits, and the final mask drops them. With
            // length 0 the result is 0xFFFF.
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    /**
     * The checksum of data[0, length) as 2 bytes, low byte first.
     */
    public static byte[] compute(final byte[] data, final int length) {
        // Example: a CRC of 0x1234 gives {0x34, 0x12}.
        return ByteUtils.toLittleEndianBytes(crc16(data, length), 2);
    }

    /**
     * The CRC-32 of data[offset, offset + length) as an int, used as the payload XOR key.
     */
    public static int computeRange(final byte[] data, final int offset, final int length) {
        final CRC32 crc = new CRC32();
        crc.update(data, offset, length);
        // getValue lies between 0 and 2^32-1; the cast keeps the low 32 bits, so keys at or above
        // 2^31 come out negative.
        return (int) crc.getValue();
    }

    /**
     * True when the last 2 bytes of the packet hold the checksum of the bytes before them.
     */
    public static boolean isValid(final byte[] packet) {
        if (ByteUtils.isNull(packet) || packet.length < 2) {
            return false;
        }
        // For a 5-byte packet, the CRC of bytes 0 to 2 is compared with bytes 3 and 4. A 2-byte
        // packet passes only if it holds FF FF, the CRC of no bytes.
        final int length = packet.length - 2;
        return crc16(packet, length) == (int) ByteUtils.readLittleEndian(packet, length, 2);
    }
}
