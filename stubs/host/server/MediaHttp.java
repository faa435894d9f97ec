/*
 * Stand-in for the monitoring server, which cannot be had here (test code, not part of the app).
 * The small HTTP endpoint on loopback that the stand-in's media URLs point at:
 *   /snapshot/{rig}/{camera}.jpg       a camera's current snapshot, a plain placeholder JPEG
 *                                      (header X-Nosignal: yes while the camera is offline);
 *   /live/{rig}/{camera}.mjpg          a camera's live MJPEG stream (multipart/x-mixed-replace,
 *                                      one placeholder frame), 404 while the rig or camera is
 *                                      offline;
 *   /archive/{rig}/{camera}/{start}.mp4[?q=2] an archive fragment in full (or half) picture size,
 *                                      placeholder bytes of the fragment's size, with its length
 *                                      in seconds in the header X-Content-Duration, 404 when the
 *                                      data set holds no such fragment.
 * HEAD and GET are answered. Snapshots and live streams of a camera with a login answer 401
 * unless the request carries its Basic authorization.
 */
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

final class MediaHttp {
    private final DataSet data;
    private final HttpServer http;

    MediaHttp(DataSet data, InetAddress address) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(address, 0), 0);
        http.createContext("/snapshot/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                picture(exchange, false);
            }
        });
        http.createContext("/live/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                picture(exchange, true);
            }
        });
        http.createContext("/archive/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                fragment(exchange);
            }
        });
        http.start();
    }

    int getPort() {
        return http.getAddress().getPort();
    }

    void stop() {
        http.stop(0);
    }

    /** The numbers in the path after the context, e.g. /archive/101/1/1700000000.mp4 gives 101, 1, 1700000000. */
    private static long[] numbers(HttpExchange exchange, int count) {
        String[] parts = exchange.getRequestURI().getPath().replaceAll("\\.[a-z0-9]+$", "").split("/");
        if (parts.length != count + 2) return null;
        long[] result = new long[count];
        try {
            for (int i = 0; i < count; i++) result[i] = Long.parseLong(parts[i + 2]);
        } catch (NumberFormatException e) {
            return null;
        }
        return result;
    }

    /**
     * The current snapshot of the camera the path names (X-Nosignal: yes while it is offline), or
     * with live its MJPEG stream: one part holding the current frame, 404 while offline.
     */
    private void picture(HttpExchange exchange, boolean live) throws IOException {
        long[] n = numbers(exchange, 2);
        DataSet.Rig rig = n == null ? null : data.findRig((int) n[0]);
        DataSet.Camera cam = rig == null ? null : data.findCamera(rig, (int) n[1]);
        if (cam == null) {
            send(exchange, 404, "text/plain", null, 0);
            return;
        }
        if (!authorized(exchange, cam)) return;
        boolean online = rig.online && cam.online;
        if (live && !online) {
            send(exchange, 404, "text/plain", null, 0);
            return;
        }
        byte[] jpeg = placeholder(rig, cam, online, System.currentTimeMillis() / 1000L);
        if (!live) {
            if (!online) exchange.getResponseHeaders().add("X-Nosignal", "yes");
            send(exchange, 200, "image/jpeg", jpeg, jpeg.length);
            return;
        }
        ByteArrayOutputStream part = new ByteArrayOutputStream();
        part.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        part.write(jpeg);
        part.write("\r\n--frame--\r\n".getBytes(StandardCharsets.US_ASCII));
        byte[] body = part.toByteArray();
        send(exchange, 200, "multipart/x-mixed-replace; boundary=frame", body, body.length);
    }

    /**
     * True when the camera has no login or the request carries it as Basic authorization; else
     * answers 401 and returns false.
     */
    private static boolean authorized(HttpExchange exchange, DataSet.Camera cam) throws IOException {
        if (cam.login.isEmpty()) return true;
        String expected = "Basic " + Base64.getEncoder().encodeToString(cam.login.getBytes(StandardCharsets.UTF_8));
        if (expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) return true;
        exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"camera\"");
        send(exchange, 401, "text/plain", null, 0);
        return false;
    }

    /**
     * A solid picture in the camera's own colour (grey when offline), with a bar whose place
     * follows the second, so that successive snapshots differ.
     */
    static byte[] placeholder(DataSet.Rig rig, DataSet.Camera cam, boolean online, long now) throws IOException {
        int w = Math.max(16, cam.width / 4), h = Math.max(16, cam.height / 4);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(online ? Color.getHSBColor(((rig.id * 7 + cam.id * 3) % 12) / 12f, 0.5f, 0.7f) : Color.GRAY);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.fillRect((int) (now % 60) * (w - 4) / 60, 0, 4, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private void fragment(HttpExchange exchange) throws IOException {
        long[] n = numbers(exchange, 3);
        DataSet.Rig rig = n == null ? null : data.findRig((int) n[0]);
        DataSet.Camera cam = rig == null ? null : data.findCamera(rig, (int) n[1]);
        String query = exchange.getRequestURI().getQuery();
        int quality = query == null ? 1 : "q=2".equals(query) ? 2 : 0;
        int duration = cam == null || quality == 0 ? 0 : DataSet.fragmentDuration(rig, cam, n[2], System.currentTimeMillis() / 1000L);
        if (duration == 0) {
            send(exchange, 404, "text/plain", null, 0);
            return;
        }
        exchange.getResponseHeaders().add("X-Content-Duration", String.valueOf(duration));
        send(exchange, 200, "video/mp4", null, DataSet.fragmentSize(cam, duration, quality));
    }

    /** Sends the body, or with body null that many placeholder bytes; HEAD gets the headers only. */
    private static void send(HttpExchange exchange, int status, String type, byte[] body, long length) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
        if (head) {
            exchange.getResponseHeaders().add("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
        OutputStream out = exchange.getResponseBody();
        if (body != null) {
            out.write(body);
        } else {
            byte[] chunk = new byte[8192];
            for (int i = 0; i < chunk.length; i++) chunk[i] = (byte) (i * 31);
            for (long left = length; left > 0; left -= chunk.length) out.write(chunk, 0, (int) Math.min(chunk.length, left));
        }
        out.close();
    }
}
