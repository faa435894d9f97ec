/*
 * Gives the network threads a common PausableThread base taking a thread name.
 */
package app.net;

import app.packet.PausableThread;

abstract class WorkerThread extends PausableThread {
    protected WorkerThread(String threadName) {
        super(threadName);
    }
}
