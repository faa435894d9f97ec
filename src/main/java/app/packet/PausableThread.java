/*
 * Holds the stop, pause and sleep flags for a thread whose subclass supplies run. It does not
 * start itself, and the given name is only stored. requestStop, and pause during
 * sleepInterruptibly, interrupt the sleep so the loop can react; unpause clears paused.
 */
package app.packet;

/**
 * Поток, обладающий спецификой функционирования: запущен, но не работает.
 */
public abstract class PausableThread extends Thread {
    private volatile boolean stopRequested = false;
    private volatile boolean paused;
    private volatile boolean sleeping = false;
    private String threadName;

    public void requestStop() {
        stopRequested = true;
        interrupt();
    }

    public void pause() {
        if (!paused) {
            paused = true;
        }

        if (sleeping) {
            interrupt();
        }
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    /**
     * True whenever not paused, including before start and after a stop request.
     */
    public boolean isRunning() {
        return !paused;
    }

    protected boolean isPaused() {
        return paused;
    }

    public void unpause() {
        paused = false;
    }

    protected void sleepInterruptibly(int millis) {
        sleeping = true;
        try {
            sleep(millis);
        } catch (InterruptedException e) {
            Thread.interrupted();
        }
        sleeping = false;
    }

    public PausableThread(String threadName) {
        this.threadName = threadName;
    }
}
