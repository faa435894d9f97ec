/*
 * Base Runnable for executor work, with a cancellation flag that subclasses must poll and an
 * untyped result slot that callers set and read; run does nothing, so subclasses may call it
 * first.
 */
package app.tasks;

public abstract class Task implements Runnable {

	private Thread worker = null;
	private Object result = null;
	private String tag = null;
	private boolean cancelled = false;

	public void cancel() {
		cancelled = true;
	}

	public final Object getResult() {
		return result;
	}

	public final boolean isCancelled() {
		return cancelled;
	}

	public final void setResult (Object object) {
		result = object;
	}

	@Override
	public void run() { }

}
