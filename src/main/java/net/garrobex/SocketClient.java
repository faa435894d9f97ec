/*
 * Abstract base for a TCP client. The public connect overloads resolve the host name and fall back
 * to defaultPort when no port is given. They then create a fresh socket from socketFactory, apply
 * any configured buffer sizes and connect with connectTimeout. Last, setupStreams caches the
 * socket's streams in input and output for subclasses. disconnect closes everything and nulls
 * these fields, which returns the client to the state isConnected reports as false. Events go to
 * whatever ListenerHub the subclass supplies, and only when it has at least one listener.
 */
package net.garrobex;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

public abstract class SocketClient {

  /**
   * Platform default factories, shared by all instances; each client starts with them in
   * socketFactory and serverSocketFactory.
   */
  private final static SocketFactory      DEFAULT_SOCKET_FACTORY      = SocketFactory.getDefault();
  private final static ServerSocketFactory DEFAULT_SERVER_SOCKET_FACTORY = ServerSocketFactory.getDefault();

  /**
   * Passed straight to Socket.connect, where 0 means wait with no time limit.
   */
  protected int                           connectTimeout = 0;
  /**
   * -1 means keep the socket's own buffer size; connect applies this value only when it differs
   * from -1.
   */
  private int                           receiveBufferSize = -1;
  private int                           sendBufferSize = -1;
  private Charset                           charset = Charset.defaultCharset();
  protected Socket                            socket = null;
  protected String                           remoteHost = null;
  protected InputStream                     input = null;
  protected OutputStream                    output = null;
  /**
   * Applied as SO_TIMEOUT in setupStreams on every new connection, so a subclass that changes it
   * affects only later connects.
   */
  protected int                           defaultTimeout = 0; // 0 means - eternity
  protected int                         defaultPort = 0;
  protected SocketFactory              socketFactory = DEFAULT_SOCKET_FACTORY;
  protected ServerSocketFactory  serverSocketFactory = DEFAULT_SERVER_SOCKET_FACTORY;

  protected abstract ListenerHub getListenerHub();

  private void connect(InetAddress host, int port, InetAddress localAddr, int localPort) throws IOException {

    socket = socketFactory.createSocket(); // always create a new socket

    // Buffer sizes and the optional bind are set on the still-unconnected socket. Bind must come
    // before connect, because connect binds the socket itself.
    if (receiveBufferSize != -1)
      socket.setReceiveBufferSize(receiveBufferSize);
    if (sendBufferSize != -1)
      socket.setSendBufferSize(sendBufferSize);
    if (localAddr != null)
      socket.bind(new InetSocketAddress(localAddr, localPort));

    socket.connect(new InetSocketAddress(host, port), connectTimeout);

    // Reached only when connect returned normally; if it throws, input and output are not
    // reassigned.
    setupStreams();
  }

  private void closeQuietly(Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (final IOException ignored) {}
    }
  }

  private void closeSocketQuietly(Socket socket) {
    if (socket != null) {
      try {
        socket.close();
      } catch (final IOException ignored) {}
    }
  }

  protected void setupStreams() throws IOException {
    // SO_TIMEOUT is set here, so a blocking read on input throws SocketTimeoutException after
    // defaultTimeout milliseconds unless that value is 0.
    socket.setSoTimeout(defaultTimeout);
    input = socket.getInputStream();
    output = socket.getOutputStream();
  }

  public void connect(final String hostname) throws IOException {
    // Uses defaultPort, which stays 0 until setDefaultPort is called.
    connect(hostname, defaultPort);
  }

  public void connect(final String hostname,
                             final int port) throws IOException {
    // Stored before name resolution, so it stays set even when getByName throws
    // UnknownHostException.
    remoteHost = hostname;
    // The -1 local port is never used, because a null local address skips the bind.
    connect(InetAddress.getByName(hostname), port, null, -1 /* local port */);
  }

  public void disconnect() {
    // Closing the socket also closes its streams, so the two stream closes that follow normally
    // have nothing left to do. Close errors are swallowed, and every field ends up null.
    closeSocketQuietly(socket);
    closeQuietly(input);
    closeQuietly(output);
    socket = null;
    remoteHost = null;
    input = null;
    output = null;
  }

  protected void fireTagEvent(String tag, String message) {
    // The hub is asked only when it has listeners, so with none registered no ClientEvent is
    // built.
    if (getListenerHub().listenerCount() > 0)
       getListenerHub().notifyWithTag(tag, message);
  }

  protected void fireCodeEvent(int code, String message) {
    if (getListenerHub().listenerCount() > 0)
       getListenerHub().notifyWithCode(code, message);
  }

  /**
   * Throws NullPointerException while disconnected, since socket is null then; getRemoteAddress
   * behaves the same way.
   */
  public InetAddress getLocalAddress() {
    return socket.getLocalAddress();
  }

  public InetAddress getRemoteAddress() {
    return socket.getInetAddress();
  }

  public boolean isConnected() {
    if (socket == null)
      return false;
    // Socket.isConnected stays true after a connection was once made, so after disconnect this
    // method returns false only because socket was nulled.
    return socket.isConnected();
  }

  public void setDefaultPort(int value) { defaultPort = value; }

  public boolean isSameHost(Socket socket) {
    // Compares the remote address of the given socket with this client's; both sockets must be
    // non-null.
    return (socket.getInetAddress().equals(getRemoteAddress()));
  }

}
