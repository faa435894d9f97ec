/*
 * Escapes packets into marker-delimited frames for sending and reverses the escaping of received
 * frame bodies. transform adds both markers, while restore expects them to be stripped already, so
 * restore undoes transform only on the bytes between the markers.
 */
package app.net;

import java.io.ByteArrayOutputStream;

/**
 * Frame escaping. A frame on the wire is 0xC0 + escaped packet + 0xC1. Inside a frame the bytes
 * 0xC0, 0xC1 and the escape byte 0xC2 itself are each sent as 0xC2 followed by (byte - 0xC0),
 * so every byte value gets through and no marker appears inside a frame.
 */
public abstract class ByteTransformer {
    private static final int FRAME_START = 0xC0;
    private static final int FRAME_END = 0xC1;
    private static final int ESCAPE = 0xC2;

    /**
     * Escapes a packet and wraps it in the frame markers, ready for sending.
     */
    public static byte[] transform(byte[] data) {
        // The capacity is only a starting size; the stream grows as escapes are added.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 8);
        out.write(FRAME_START);
        for (byte b : data) {
            int v = b & 0xFF;
            // Example: packet 01 C1 41 is sent as C0 01 C2 01 41 C1. The escaped second byte is 0,
            // 1 or 2, never a marker.
            if (v >= FRAME_START && v <= ESCAPE) {
                out.write(ESCAPE);
                out.write(v - FRAME_START);
            } else {
                out.write(v);
            }
        }
        out.write(FRAME_END);
        return out.toByteArray();
    }

    /**
     * Un-escapes a received frame body (the bytes between the markers, without them).
     */
    public static byte[] restore(byte[] frame) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(frame.length);
        for (int i = 0; i < frame.length; i++) {
            int v = frame[i] & 0xFF;
            // A 0xC2 that is the very last byte has no partner and is copied as it is.
            if (v == ESCAPE && i + 1 < frame.length) {
                out.write(FRAME_START + (frame[++i] & 0xFF));
            } else {
                out.write(v);
            }
        }
        return out.toByteArray();
    }
}
