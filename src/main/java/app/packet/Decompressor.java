/*
 * Inflates zlib-compressed byte arrays through one shared instance, with optional cancellation.
 * inflateChunks reads the stream in 1024-byte pieces into a list and reports their total size.
 * inflateCancellable then joins the pieces into one array of exactly that size. The caller's flag
 * in cancel[0] is read before the loop and after every read, and a cancelled run yields an empty
 * array.
 */
package app.packet;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.InflaterInputStream;

public final class Decompressor {
    private Decompressor() {

    }

    /**
     * A read that throws leaves readSize at 0, so the loop stops and the pieces gathered so far
     * are kept. The stream is closed either way.
     */
    private int inflateChunks(final byte[] data, final List<byte[]> decompressedChunks, final boolean[] cancel) {
        final byte[] buffer = new byte[1024];

        int readSize = 0;
        int totalInflatedDataSize = 0;

        final InflaterInputStream inflaterInputStream = new InflaterInputStream(new ByteArrayInputStream(data, 0, data.length));

        boolean cancelled = cancel[0];
        while (!cancelled) {
            readSize = 0;
            try {
                readSize = inflaterInputStream.read(buffer, 0, 1024);
            } catch (Exception readException) {

            }

            // The flag is checked after the read, so a cancel set during a read discards that
            // chunk too.
            cancelled = cancel[0];
            if (cancelled) {
                break;
            }

            if (readSize > 0) {
                final byte[] chunk = Arrays.copyOf(buffer, readSize);
                decompressedChunks.add(chunk);
                totalInflatedDataSize += chunk.length;
            }

            if (readSize <= 0) {
                break;
            }
        }

        try {
            inflaterInputStream.close();
        } catch (Exception inflaterInputStreamExc) {

        }

        // Returning zero makes inflateCancellable return an empty array even when chunks were
        // collected.
        if (cancel[0]) {
            totalInflatedDataSize = 0;
        }

        return totalInflatedDataSize;
    }

    private static final Decompressor instance = new Decompressor();

    public static Decompressor getInstance() {
        return instance;
    }

    public byte[] passThrough(final byte[] decompressedTCP) {
        return decompressedTCP;
    }

    public byte[] inflate(final byte[] compressedTCP) {
        return inflateCancellable(compressedTCP, new boolean[]{false});
    }

    public byte[] inflateCancellable(final byte[] compressedTCP, final boolean[] cancel) {
        final List<byte[]> chunks = new ArrayList<>();

        final int inflateSize = inflateChunks(compressedTCP, chunks, cancel);
        if (inflateSize > 0 && chunks.size() > 0) {
            final byte[] buffer = new byte[inflateSize];
            int offset = 0;
            int chunkLength = 0;

            for (int i = 0; i < chunks.size(); i++) {
                chunkLength = chunks.get(i).length;
                System.arraycopy(chunks.get(i), 0, buffer, offset, chunkLength);
                offset += chunkLength;
            }

            return buffer;
        }

        return new byte[0];
    }


}
