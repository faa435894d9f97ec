/*
 * Wraps one TCP connection to a fixed host and port, and exposes it as whole byte-array sends and
 * reads. open() creates the socket, then the output stream, then the input stream. It marks the
 * object ready only when all three succeed. On any failure it closes whatever was opened and
 * returns that step's ConnectResult. send and readResponse do nothing until isReady() is true.
 * Failures in opening, closing and sending go through logError, which also keeps the message as
 * lastError.
 */
package app.net;

import app.log.Log2;
import app.packet.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

class Connection {
    private final String host;
    private final int port;
    private Socket socket;
    private DataOutputStream outputStream;
    private DataInputStream inputStream;
    private byte[] readBuffer;
    /**
     * Set only by open(), after the socket and both streams succeed; closeSocket clears it, so
     * isReady() turns false after close().
     */
    private boolean opened;
    private String lastError;

    Connection(String host, int port) {
        this.host = host;
        this.port = port;
        // Sets the read chunk size; allocateBuffer raises anything below 100 to 100.
        allocateBuffer(4096);
        this.opened = false;
    }

    private void closeSocket() {
        if (isSocketOpen()) {
            try {
                this.socket.close();
            } catch (Exception ex) {
                logError("Close connection fail", ex);
            } finally {
                // Drops the reference even when close throws, so isSocketOpen() reports false
                // afterwards.
                this.socket = null;
            }
        }
        this.opened = false;
    }

    private void closeInput() {
        if (this.inputStream != null) {
            try {
                this.inputStream.close();
            } catch (Exception ex) {
                logError("Close connection input stream fail", ex);
            }
        }
    }

    private void closeOutput() {
        if (this.outputStream != null) {
            try {
                this.outputStream.close();
            } catch (Exception ex) {
                logError("Close connection output stream fail", ex);
            }
        }
    }

    private void logError(String msg, Exception ex) {
        if (ex != null) {
            // The exception description is appended straight after the message, with no separator.
            msg = msg + ByteUtils.describeException(ex);
        }
        this.lastError = msg;
        Log2.logError(this, msg);
    }

    private boolean isSocketOpen() {
        return ByteUtils.isNotNull(this.socket) && !this.socket.isClosed();
    }

    private ConnectResult openSocket() {
        // Any previous socket is closed first, so a reopen always starts from a fresh socket.
        closeSocket();
        // The no-argument result starts as a success; only a caught exception turns it into a
        // failure.
        ConnectResult result = new ConnectResult();
        try {
            this.socket = new Socket();
            InetSocketAddress socketAddress = new InetSocketAddress(InetAddress.getByName(this.host), this.port);
            // Connect waits up to 5000 ms. Later reads block at most 2000 ms before throwing
            // SocketTimeoutException, which readResponse treats as the end of the data.
            this.socket.connect(socketAddress, 5000);
            this.socket.setSoTimeout(2000);
        } catch (Exception ex) {
            logError("Open connection fail", ex);
            result.success = false;
            result.error = ex;
        }
        return result;
    }

    private ConnectResult openInput() {
        // Starts as a failure, so a socket that is not open yields success=false with no error.
        ConnectResult result = new ConnectResult(false, null);
        if (isSocketOpen()) {
            try {
                this.inputStream = new DataInputStream(this.socket.getInputStream());
                result.success = true;
            } catch (Exception ex) {
                logError("Open connection input stream fail", ex);
                result.success = false;
                result.error = ex;
            }
        }
        return result;
    }

    private ConnectResult openOutput() {
        ConnectResult result = new ConnectResult(false, null);
        if (isSocketOpen()) {
            try {
                this.outputStream = new DataOutputStream(this.socket.getOutputStream());
                result.success = true;
            } catch (Exception ex) {
                logError("Open connection output stream fail", ex);
                result.success = false;
                result.error = ex;
            }
        }
        return result;
    }

    void close() {
        // Streams are closed before the socket; an error in one step is logged and does not stop
        // the next.
        closeOutput();
        closeInput();
        closeSocket();
    }

    boolean isReady() {
        return this.opened && isSocketOpen();
    }

    public ConnectResult open() {
        // Each step runs only if the previous one succeeded, and cr holds the result of the last
        // step tried. For example, if openOutput fails, openInput never runs, close() undoes the
        // socket, and the output failure is returned.
        ConnectResult cr = openSocket();
        if (cr.success) {
            cr = openOutput();
            if (cr.success) {
                cr = openInput();
                if (cr.success) {
                    this.opened = true;
                    return cr;
                }
            }
        }
        close();
        return cr;
    }

    byte[] readResponse() {
        if (!isReady()) {
            logError("Impossible to read by connection not opened", null);
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            // Keeps reading while more bytes are already available and at most 32768 have been
            // collected. One call can therefore return up to 32768 plus one buffer, e.g. 36864
            // bytes with the 4096 default.
            do {
                // Blocks until some bytes arrive, the stream ends or the socket timeout expires.
                int readsize = this.inputStream.read(readBuffer);
                if (readsize > 0) {
                    stream.write(this.readBuffer, 0, readsize);
                }
            } while (this.inputStream.available() > 0 && stream.size() <= 32768);
        } catch (IOException ex) {
        } catch (Exception ex) {
            logError("Read from input stream fail", ex);
            return null;
        }
        // An IOException, including a read timeout, ends the loop silently and keeps any bytes
        // already read. An empty result becomes null, the same value returned when not ready or on
        // other failures.
        return stream.size() > 0 ? stream.toByteArray() : null;
    }

    boolean send(byte[] data) {
        if (!isReady()) {
            logError("Impossible to send by connection not opened", null);
            return false;
        }
        // Null or empty data is rejected without touching the stream.
        if (ByteUtils.hasBytes(data)) {
            try {
                this.outputStream.write(data);
                // A true result means only that the write and the flush did not throw, not that
                // the peer received the bytes.
                this.outputStream.flush();
                return true;
            } catch (Exception ex) {
                logError("Send data fail", ex);
                return false;
            }
        }
        logError("Impossible to send by data is empty", null);
        return false;
    }

    void allocateBuffer(int bufferSize) {
        // Replaces the buffer, so a call between reads changes the chunk size of the next read.
        this.readBuffer = new byte[bufferSize < 100 ? 100 : bufferSize];
    }

    /**
     * Holds the outcome of one open step: a success flag, plus the exception that caused a failure
     * or null.
     */
    public static class ConnectResult {
        public boolean success;
        public Exception error;

        public ConnectResult() {
            this.success = true;
            this.error = null;
        }

        public ConnectResult(boolean success, Exception error) {
            this.success = success;
            this.error = error;
        }
    }
}
