/*
 * Converts Packet objects to and from a frame made of a 32-byte header, the payload and a 2-byte
 * CRC at the end. The header holds two 0xAA start bytes and version 1, then type and three
 * parameters as 4-byte little-endian ints from byte 3. It also holds zeros at 19 to 24, a 16-bit
 * tag at 25, the flags byte at 27 and the payload length at 28. Flag bit 2 XORs the payload with a
 * key computed from the header, and bit 1 routes it through Decompressor. encode builds the header
 * first so the key can be taken from it. decode validates the frame, checks the length, then
 * parses the header and the payload.
 */
package app.packet;

import app.net.ByteTransformer;
import app.parser.Packet;
import java.util.Arrays;

public final class PacketCodec {
    private PacketCodec() {

    }

    /**
     * For example, a 40-byte package must declare 6 (40 - 32 - 2); any other value gives -1, which
     * decode rejects. validatePackage runs first, so bytes 28 to 31 exist.
     */
    private int readPayloadLength(final byte[] packageBytes) {
        final int packageDataSize = packageBytes.length;
        final int payloadLength = (int) ByteUtils.readLittleEndian(packageBytes, 28, 4);

        // The declared payload length must match the bytes between the 32-byte header and the 2-byte CRC
        return (payloadLength != packageDataSize - 32 - 2) ?
                -1 :
                payloadLength;
    }

    /**
     * Returns null when the package passes, otherwise a message; decode only tests whether a
     * message exists. The Checksum.isValid check comes last, after the cheap structural checks.
     */
    private String validatePackage(final byte[] packageBytes) {
        if (ByteUtils.isNullOrEmptyArray(packageBytes)) {
            return "No input data";
        }
        if (packageBytes.length < 32) {
            return "Package length is less than the minimum size";
        }
        if ((byte) 0xAA != packageBytes[0] || (byte) 0xAA !=
                packageBytes[1]) {
            return "Incorrect package ID";
        }
        if ((byte) 1 != packageBytes[2]) {
            return "Incorrect package version";
        }
        return !Checksum.isValid(packageBytes) ? "CRC error" : null;
    }

    /**
     * The Decompressor step for bit 1 runs before XOR for bit 2. decodePayload applies its steps
     * in the opposite order, XOR first.
     */
    private byte[] encodePayload(final byte[] payload, final int flags, final int xorKey) {
        byte[] dataCopy = payload;

        if (ByteUtils.isNullOrEmptyArray(dataCopy)) {
            return new byte[0];
        }

        // Dlina ne menyaetsya
        if (0 == flags) {
            return dataCopy;
        }

        if ((flags & 1) > 0) {
            dataCopy = Decompressor.getInstance().passThrough(dataCopy);
        }

        if (ByteUtils.isNullOrEmptyArray(dataCopy)) {
            return new byte[0];
        }

        if ((flags & 2) > 0) {
            dataCopy = XorCodec.xorEncode(dataCopy, xorKey);
        }

        return dataCopy;
    }

    private byte[] buildHeader(final Packet packet, final int flags) {
        final byte[] header = new byte[32];

        // Start markers and version
        header[0] = (byte) 0xAA;
        header[1] = (byte) 0xAA;
        header[2] = (byte) 1;

        if (ByteUtils.isNotNull(packet)) {
            byte[] fragment = ByteUtils.toLittleEndianBytes(packet.getType(), 4);
            System.arraycopy(fragment, 0, header, 3, 4);

            fragment = ByteUtils.toLittleEndianBytes(packet.getParam1(), 4);
            System.arraycopy(fragment, 0, header, 7, 4);

            fragment = ByteUtils.toLittleEndianBytes(packet.getParam2(), 4);
            System.arraycopy(fragment, 0, header, 11, 4);

            fragment = ByteUtils.toLittleEndianBytes(packet.getParam3(), 4);
            System.arraycopy(fragment, 0, header, 15, 4);

            fragment = ByteUtils.toLittleEndianBytes(packet.getPayloadLength(), 4);
            System.arraycopy(fragment, 0, header, 28, 4);
        }

        // Zero the bytes 19..24 before the tag
        Arrays.fill(header, 19, 19 + 4, (byte) 0);

        Arrays.fill(header, 23, 23 + 2, (byte)
                0);

        // TAG
        if (ByteUtils.isNotNull(packet) && ByteUtils.isNotNull(packet.getTag())) {
            // The nibble counter goes in the low 4 bits and the word counter above it. For
            // example, word 0x123 and nibble 5 give 0x1235, written as bytes 0x35, 0x12.
            short rawTag = packet.getTag().nibbleCounter.current();
            rawTag = (short) ((packet.getTag().wordCounter.current() << 4) | rawTag);
            final byte[] fragment = ByteUtils.toLittleEndianBytes(rawTag, 2);
            System.arraycopy(fragment, 0, header, 25, 2);
        }

        header[27] = (byte) flags;

        return header;
    }

    /**
     * XOR runs first when bit 2 is set, then inflate when bit 1 is set. Without bit 2 the data
     * becomes null, so nonzero flags lacking bit 2 yield an empty array, which readPayload treats
     * as failure.
     */
    private byte[] decodePayload(final byte[] payload, final int flags, final int xorKey) {
        byte[] dataCopy = payload;

        if (ByteUtils.isNullOrEmptyArray(dataCopy)) {
            return new byte[0];
        }

        if (0 == flags) {
            // Dlina ne menyaetsya
            return dataCopy;
        } else {

            if ((flags & 2) > 0) {
                dataCopy = XorCodec.xorDecode(dataCopy, xorKey);
            } else {
                dataCopy = null;
            }

            if (ByteUtils.isNullOrEmptyArray(dataCopy)) {
                return new byte[0];
            }

            if ((flags & 1) > 0) {
                dataCopy = Decompressor.getInstance().inflate(dataCopy);
            }

            if (ByteUtils.isNull(dataCopy)) {
                return new byte[0];
            }

            return dataCopy;
        }
    }

    private boolean readPayload(final Packet packet, final byte[] packageBytes, final int payloadLength) {
        if (packageBytes.length <= 32 || payloadLength <= 0) {
            return false;
        }

        // With no flags, the payload range is handed to the packet as it stands. Otherwise a copy
        // is decoded with a key computed from the received header the same way encode computed it.
        final byte flags = packageBytes[27];
        if (0 == flags) {
            packet.setPayloadRange(packageBytes, 32, payloadLength);
        } else {
            byte[] array = new byte[payloadLength];
            System.arraycopy(packageBytes, 32, array, 0, payloadLength);
            array = decodePayload(array, flags, Checksum.computeRange(packageBytes, 0, 27));
            if (ByteUtils.hasBytes(array)) {
                packet.setPayload(array);
            } else {
                return false;
            }
        }

        return true;
    }

    private Packet parseHeader(final byte[] packageBytes) {
        Packet packet = new Packet();

        // Parse header data
        packet.setType((int) ByteUtils.readLittleEndian(packageBytes, 3, 4));
        packet.setParam1((int) ByteUtils.readLittleEndian(packageBytes, 7, 4));
        packet.setParam2((int) ByteUtils.readLittleEndian(packageBytes, 11, 4));
        packet.setParam3((int) ByteUtils.readLittleEndian(packageBytes, 15, 4));

        // TAG
        short tagBytes = (short) ByteUtils.readLittleEndian(packageBytes, 25, 2);
        // Reverses buildHeader's packing: the low 4 bits are the kind and the next 12 bits the
        // value. For example, 0x1235 gives kind 5 and value 0x123, and the mask drops sign bits
        // from the shift.
        final byte kind = (byte) (tagBytes & 15);
        tagBytes >>= 4;
        final short value = (short) (tagBytes & 4095);
        packet.setTag(kind, value);

        return packet;
    }

    private static PacketCodec instance;

    public static PacketCodec getInstance() {
        if (ByteUtils.isNull(instance)) {
            instance = new PacketCodec();
        }
        return instance;
    }

    public byte[] encodeDefault(final Packet packet) {
        return encode(packet, 2);
    }

    public byte[] encode(final Packet packet, final int flags) {
        if (ByteUtils.isNull(packet)) {
            return new byte[0];
        }

        // Header
        final byte[] header = buildHeader(packet, flags);

        // Payload
        byte[] payload = null;
        if (packet.getPayloadLength() > 0) {
            payload = packet.getPayload();
            if (0 != flags) {
                // Key derived from the header bytes before the flags byte
                final int xorKey = Checksum.computeRange(header, 0, 27);
                payload = encodePayload(payload, flags, xorKey);
            }
            if (ByteUtils.hasBytes(payload)) {
                // Leaves room for the header at the front and the CRC at the end; the header is
                // copied in below.
                final byte[] array = new byte[payload.length + 32 + 2];
                System.arraycopy(payload, 0, array, 32, payload.length);
                payload = array;
            }
        }

        // Reached when there is no payload or encoding produced nothing. The frame is then just
        // header and CRC, 34 bytes.
        if (ByteUtils.isNull(payload) || payload.length == 0) {
            payload = new byte[32 + 2];
        }

        // Header
        System.arraycopy(header, 0, payload, 0, header.length);

        // CRC
        final int positionForCRC = payload.length - 2;
        final byte[] crc = Checksum.compute(payload, positionForCRC);
        System.arraycopy(crc, 0, payload, positionForCRC, 2);

        return ByteTransformer.transform(payload);
    }

    /**
     * Returns null for failed validation, a length mismatch or an undecodable payload. A declared
     * length of 0 gives a header-only packet.
     */
    public Packet decode(final byte[] packageBytes) {
        final String packageError = validatePackage(packageBytes);
        if (ByteUtils.hasText(packageError)) {
            return null;
        }

        int payloadLength = readPayloadLength(packageBytes);

        if (payloadLength < 0) {
            return null;
        }

        final Packet packet = parseHeader(packageBytes);
        if (payloadLength > 0) {
            if (!readPayload(packet, packageBytes, payloadLength)) {
                return null;
            }
        }

        return packet;
    }

}
