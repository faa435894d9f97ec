/*
 * Static helpers for the packet classes: little-endian integer reads and writes on byte arrays, a
 * one-line description of an exception, and null or emptiness checks. A value written by
 * toLittleEndianBytes is read back by readLittleEndian at the same offset and length.
 */
package app.packet;

import java.util.Collection;

public abstract class ByteUtils {

    /**
     * The byte at position is the least significant, and lengths over 8 are read as 8. For
     * example, bytes 0x34, 0x12 with length 2 give 0x1234.
     */
    public static long readLittleEndian(final byte[] data, final int position, final int length) {
        // Little-endian read; -1 if the range runs past the end of the array
        long result = -1;
        if (position + length <= data.length) {
            final int byteCount = (length > 8) ? 8 : length;
            result = 0;
            for (int idx = 0; idx < byteCount; idx++) {
                result += ((0x00FF & data[position + idx]) << idx * 8);
            }
        }
        return result;
    }

    /**
     * Uses the cause's message when there is a cause, and otherwise the exception's own message. A
     * null or empty message becomes "Unknown exception", giving " <class> CAUSE: <message>".
     */
    public static String describeException(final Exception exception) {
        String result = null;

        if (ByteUtils.isNull(exception)) {
            result = "Exception is null";
        } else {
            final String cause = exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage();
            result = ByteUtils.isNullOrEmpty(cause) ? "Unknown exception" : cause;
            result = " " + exception.getClass().getName() + " CAUSE: " + result;
        }

        return result;
    }

    /**
     * Writes the lowest byte first and shifts without sign extension, so 0x1234 with numBytes 2
     * gives 0x34, 0x12. Any higher bytes are dropped.
     */
    public static byte[] toLittleEndianBytes(long data, final int numBytes) {
        final byte[] result = new byte[numBytes];
        for (int i = 0; i < numBytes; i++) {
            result[i] = (byte) data;
            data >>>= 8;
        }
        return result;
    }

    public static boolean isNullOrEmpty(final String data) {
        return ByteUtils.isNull(data) || data.isEmpty();
    }

    public static boolean isNullOrEmptyArray(final byte[] data) {
        return ByteUtils.isNull(data) || data.length == 0;
    }

    public static boolean hasText(final String text) {
        return ByteUtils.isNotNull(text) && !text.isEmpty();
    }

    public static boolean hasItems(final Collection<?> collection) {
        return ByteUtils.isNotNull(collection) && !collection.isEmpty();
    }

    public static boolean hasBytes(final byte[] data) {
        return ByteUtils.isNotNull(data) && data.length > 0;
    }

    public static boolean isNotNull(final Object object) {
        return object != null;
    }

    public static boolean isNull(final Object object) {
        return object == null;
    }
}
