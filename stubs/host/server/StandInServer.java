/*
 * Stand-in for the monitoring server, which cannot be had here (test code, not part of the app).
 * It speaks the app's wire protocol on a loopback TCP port and answers from the data set in
 * standin-data.xml; media URLs point at its own small HTTP endpoint (MediaHttp), also on loopback.
 *
 * Start: java -cp <test classes and app classes> server.StandInServer [port [data-file]]
 * (port 0 or none = a free port; the chosen ports are printed). Tests: new StandInServer(DataSet.load(null)).start(0).
 */
package server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public final class StandInServer {
    private final DataSet data;
    private final List<Session> sessions = new ArrayList<Session>();
    private ServerSocket serverSocket;
    private MediaHttp media;
    private Thread acceptor;

    public StandInServer(DataSet data) {
        this.data = data;
    }

    public DataSet getData() {
        return data;
    }

    /** Binds the protocol port (0 = any free one) and the HTTP endpoint on loopback and starts accepting. */
    public synchronized void start(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        media = new MediaHttp(data, loopback);
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(loopback, port));
        acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "StandIn-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public int getHttpPort() {
        return media.getPort();
    }

    MediaHttp getMedia() {
        return media;
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Session session = new Session(this, socket);
                synchronized (sessions) {
                    sessions.add(session);
                }
                session.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    void ended(Session session) {
        synchronized (sessions) {
            sessions.remove(session);
        }
    }

    public synchronized void stop() {
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
        List<Session> open;
        synchronized (sessions) {
            open = new ArrayList<Session>(sessions);
        }
        for (Session s : open) s.close();
        if (media != null) media.stop();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        DataSet data = DataSet.load(args.length > 1 ? args[1] : null);
        StandInServer server = new StandInServer(data);
        server.start(port);
        System.out.println("Stand-in monitoring server on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort()
                + ", media HTTP on port " + server.getHttpPort() + ". Users: " + data.users.size() + ", rigs: " + data.rigs.size() + ".");
        System.out.println("Point the app's server address at localhost:" + server.getPort() + ". Ctrl+C stops.");
        Thread.currentThread().join();
    }
}
