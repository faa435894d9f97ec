/*
 * Stand-in for the monitoring server, which cannot be had here (test code, not part of the app).
 * One client connection: frames, checks and un-scrambles requests with the app's own
 * ByteTransformer/PacketCodec, answers them through Answers, and pushes device clocks while the
 * client asks for them.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.Deflater;

import app.net.ByteTransformer;
import app.packet.PacketCodec;
import app.parser.Packet;

final class Session extends Thread {
    private static final int FRAME_START = 0xC0;
    private static final int FRAME_END = 0xC1;
    /** Payloads longer than this go out zlib-compressed (flags 3); shorter ones only scrambled (flags 2). */
    private static final int COMPRESS_FROM = 512;

    private final StandInServer server;
    private final Socket socket;
    private final Answers answers;
    private OutputStream out;
    private Timer clockTimer;

    Session(StandInServer server, Socket socket) {
        super("StandIn-session-" + socket.getPort());
        setDaemon(true);
        this.server = server;
        this.socket = socket;
        this.answers = new Answers(server.getData(), mediaBase(socket, server.getHttpPort()));
    }

    /**
     * http://host:port of the media endpoint, host being the address the client reached us at
     * (named localhost when that is the loopback address).
     */
    private static String mediaBase(Socket socket, int httpPort) {
        InetAddress local = socket.getLocalAddress();
        String host = local.getHostAddress();
        if (local instanceof Inet6Address) host = "[" + host.replaceAll("%.*$", "") + "]";
        if (local.isLoopbackAddress()) host = "localhost";
        return "http://" + host + ":" + httpPort;
    }

    @Override
    public void run() {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        try {
            InputStream in = socket.getInputStream();
            out = socket.getOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                pending.write(buffer, 0, n);
                byte[] rest = handleFrames(pending.toByteArray());
                pending.reset();
                pending.write(rest, 0, rest.length);
            }
        } catch (IOException e) {
            // connection closed
        } finally {
            close();
            server.ended(this);
        }
    }

    /** Handles every whole frame in data and returns what is left for the next read. */
    private byte[] handleFrames(byte[] data) throws IOException {
        int pos = 0;
        while (true) {
            int start = pos;
            while (start < data.length && (data[start] & 0xFF) != FRAME_START) start++;
            if (start >= data.length) return new byte[0];
            int end = start + 1;
            while (end < data.length && (data[end] & 0xFF) != FRAME_END) end++;
            if (end >= data.length) return Arrays.copyOfRange(data, start, data.length);
            byte[] packetBytes = ByteTransformer.restore(Arrays.copyOfRange(data, start + 1, end));
            Packet request = PacketCodec.getInstance().decode(packetBytes);
            if (request != null) handle(request);
            pos = end + 1;
        }
    }

    private void handle(Packet request) throws IOException {
        if (request.getType() == 5 && request.getParam2() == 10) {
            startClocks(request.getParam3());
            return;
        }
        if (request.getType() == 6 && request.getParam2() == 10) {
            stopClocks();
            return;
        }
        List<Packet> replies = answers.answer(request);
        for (Packet reply : replies) {
            send(reply);
        }
    }

    /** Sends with flags 0 when there is no payload, else 2, or 3 (compressed) for long payloads. */
    synchronized void send(Packet packet) throws IOException {
        int flags = 0;
        if (packet.getPayloadLength() > COMPRESS_FROM) {
            packet.setPayload(deflate(packet.getPayload()));
            flags = 3;
        } else if (packet.getPayloadLength() > 0) {
            flags = 2;
        }
        out.write(PacketCodec.getInstance().encode(packet, flags));
        out.flush();
    }

    private static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream result = new ByteArrayOutputStream(data.length / 2 + 16);
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            int n = deflater.deflate(buffer);
            result.write(buffer, 0, n);
        }
        deflater.end();
        return result.toByteArray();
    }

    /**
     * FDV_TIME query: param3 holds the period in seconds (low 16 bits) and 0x10000 for a repeated
     * query. The clocks are sent at once, then every period while repeated.
     */
    private synchronized void startClocks(int mode) {
        stopClocks();
        final int period = mode & 0xFFFF;
        boolean cyclic = (mode & 0x10000) != 0 && period > 0;
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                try {
                    for (Packet p : answers.deviceClocks(System.currentTimeMillis() / 1000L)) send(p);
                } catch (IOException e) {
                    cancel();
                }
            }
        };
        clockTimer = new Timer("StandIn-clocks", true);
        if (cyclic) {
            clockTimer.schedule(task, 0, period * 1000L);
        } else {
            clockTimer.schedule(task, 0);
        }
    }

    private synchronized void stopClocks() {
        if (clockTimer != null) {
            clockTimer.cancel();
            clockTimer = null;
        }
    }

    void close() {
        stopClocks();
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
