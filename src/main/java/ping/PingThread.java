/*
 * A single static entry point that asks ConnectionManager to create its instance; it holds no
 * state of its own.
 */
package ping;

import app.connection.ConnectionManager;

/**
 * Start-up of the connection event manager: CASCManager.onCreate calls initialize once, after the
 * transport manager (app.parser.ConnectionManager) exists, because the event manager reads it when
 * it is constructed.
 */
public abstract class PingThread {

    public static void initialize() {
        // Calling this before the transport manager exists breaks the order that the class comment
        // requires.
        ConnectionManager.createInstance();
    }
}
