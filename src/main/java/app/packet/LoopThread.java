/*
 * A named worker thread that starts itself on construction and brackets its loop with onStart and
 * onFinish. Until requestStop, the loop calls onPausedTick while paused, otherwise it sleeps
 * interruptibly for the interval. paused is only ever set here, never cleared.
 */
package app.packet;

public abstract class LoopThread extends Thread {

	private volatile boolean stopRequested = false;
	private volatile boolean paused;
	private volatile boolean sleeping = false;
	private String threadName; // нужно, чтобы установить нужное имя
	private int intervalMs;
	
	public void pause() {
		if (!paused) {
			paused = true;
		}
		
		// Wakes a sleeping loop so it switches to onPausedTick without waiting out the interval.
		if (sleeping) {
			interrupt();
		}
	}
	
	public void requestStop() {
		stopRequested = true;
		interrupt();
	}
	
	public boolean isStopRequested() {
		return stopRequested;
	}
	
    protected boolean isPaused() {
        return paused;
    }
    
    protected void sleepInterruptibly(int millis) {
		sleeping = true;
		try {
			sleep(millis);
		} catch (InterruptedException e) {
			// Clears any pending interrupt status before the loop checks its flags again.
			Thread.interrupted();
		}
		sleeping = false;
	}
	
	public LoopThread(String threadName, int interval) {
		this.threadName = threadName;
		this.intervalMs = interval;
		start();
	}

	@Override
    public void run() {
    	setName(threadName);
    	
    	onStart();
    	
        while (!isStopRequested()) {
        	
            if (isPaused()) {
            	onPausedTick();
            } else {
            	sleepInterruptibly(intervalMs);
            }
        }
        
        onFinish();
    }
    
    
    protected abstract void onPausedTick();
    protected abstract void onFinish();
    protected abstract void onStart();
}
