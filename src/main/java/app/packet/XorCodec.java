/*
 * Applies a 4-byte int key to byte arrays by XORing every overlapping 4-byte window of the input,
 * padded to a multiple of four. It separately scrambles strings into at least 16 bytes. Running
 * xorDecode twice with the same key restores the input, since each byte gets the same key bytes
 * both times.
 */
package app.packet;

import java.io.UnsupportedEncodingException;

public abstract class XorCodec {

    /**
     * Rounds up to a multiple of size, which must be a power of two: alignUp(5, 4) = 8, alignUp(8,
     * 4) = 8, alignUp(0, 4) = 0.
     */
    private static int alignUp(int value, int size) {
        int mask = size - 1;
        return (value + mask) & ~mask;
    }

    public static byte[] xorDecode(byte[] data, int key) {
        return xorDecodeWithKey(data, data.length, key);
    }

    public static byte[] xorDecodeWithKey(byte[] data, int length, int key) {
        int alignedLength = alignUp(length, 4);
        byte[] temp = new byte[alignedLength];

        if (alignedLength > length) {
            System.arraycopy(data, 0, temp, 0, data.length);

        } else {
            System.arraycopy(data, 0, temp, 0, alignedLength);
        }

        byte[] keyBytes = new byte[]{(byte) key, (byte) (key >>> 8), (byte) (key >>> 16), (byte) (key >>> 24)};

        // Windows start at every offset from alignedLength - 4 down to 0. With 8 bytes, byte 0
        // gets only keyBytes[0], while byte 3 gets keyBytes[3], [2], [1] and [0]. Empty input
        // skips the loop.
        for (int i = alignedLength - 4; i > -1; i--) {
            temp[i] = (byte) (temp[i] ^ keyBytes[0]);
            temp[i + 1] = (byte) (temp[i + 1] ^ keyBytes[1]);
            temp[i + 2] = (byte) (temp[i + 2] ^ keyBytes[2]);
            temp[i + 3] = (byte) (temp[i + 3] ^ keyBytes[3]);
        }

        // The padding bytes are dropped, so the result has the requested length.
        byte[] result = new byte[length];

        if (alignedLength > length) {
            System.arraycopy(temp, 0, result, 0, length);

        } else {
            System.arraycopy(temp, 0, result, 0, alignedLength);
            System.arraycopy(data, alignedLength, result, alignedLength, length - alignedLength);
        }

        return result;
    }

    public static byte[] xorEncode(byte[] data, int key) {
        int alignedLength = alignUp(data.length, 4);
        byte[] temp = new byte[alignedLength];
        byte[] keyBytes = ByteUtils.toLittleEndianBytes(key, 4);
        System.arraycopy(data, 0, temp, 0, data.length);

        // These are the same overlapping windows, visited upward. XOR order does not change the
        // result. If toLittleEndianBytes yields low byte first, this matches xorDecode for the
        // same key.
        for (int i = 0; i < alignedLength - 3; i++) {
            for (int j = 0; j < keyBytes.length; j++) {
                temp[i + j] = (byte) (temp[i + j] ^ keyBytes[j]);
            }
        }

        byte[] result = new byte[data.length];
        System.arraycopy(temp, 0, result, 0, data.length);
        return result;
    }

    //<editor-fold desc="Преобразование названий">
    public static byte[] encodeText(String s) {
        if (ByteUtils.isNullOrEmpty(s)) {
            return new byte[0];
        }

        int len = s.length();
        byte[] res;

        // Short strings are padded to 16 bytes; longer strings keep their length.
        if (len < 16) {
            res = new byte[16];
        } else {
            res = new byte[len];
        }

        byte[] sBuf = s.getBytes();
        int i = 0;

        while (i < len) {
            // Each leading byte takes the absolute difference between the signed source byte and
            // its position plus one, XORed with a fixed mask.
            res[i] = (byte)(0xB1 ^ Math.abs(sBuf[i] - i - 1));
            i++;
        }

        if (len > 0) {
            int j = len; // счетчик от конца до нуля, условие перехода j == 0

            // Padding cycles j from len down to 1 and bumps factor after each pass. For len 3,
            // positions 3, 4 and 5 use j = 3, 2, 1 with factor 0, then positions 6, 7 and 8 repeat
            // with factor 1.
            for (int lastByteIndex = len, factor = 0; lastByteIndex < 16; lastByteIndex++) {
                res[lastByteIndex] = (byte)((factor + 163) ^ ((sBuf[j - 1] + j) % 0xff));

                j = j - 1;

                if (j == 0) {
                    j = len;
                    factor++;
                }
            }
        }

        return res;
    }

    public static String transcodeText(String str) {
        byte[] bytes = encodeText(str);

        try {
            // Reads the encoded bytes back as Windows-1251 text; returns null only if that charset
            // is unsupported.
            return new String(bytes, "Windows-1251");

        } catch (UnsupportedEncodingException ex) {
            return null;
        }
    }
    //</editor-fold>
}
