/*
 * Thread pool that records which Tasks are executing, so TaskExecutor can cancel them.
 */
package app.tasks;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TaskThreadPool extends ThreadPoolExecutor {

	private static int CPU_COUNT = Runtime.getRuntime().availableProcessors();
	private CopyOnWriteArrayList<Task> runningTasks = new CopyOnWriteArrayList();

	public TaskThreadPool (boolean singleThread) {
		// Core and maximum size are equal, either 1 or the processor count, and the queue is
		// unbounded, so extra tasks wait rather than add threads.
		super (
			(singleThread ? 1 : CPU_COUNT),
			(singleThread ? 1 : CPU_COUNT),
			(singleThread ? 0 : 1),
			TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>()
		);
	}

	public final CopyOnWriteArrayList<Task> getRunningTasks() {
		return runningTasks;
	}

	@Override
	protected void afterExecute (Runnable runnable, Throwable throwable) {

		super.afterExecute(runnable, throwable);

		Task task = (Task) runnable;
		runningTasks.remove(task);

	}

	@Override
	protected void beforeExecute (Thread thread, Runnable runnable) {

		super.beforeExecute(thread, runnable);

		Task task = (Task) runnable;
		// Both hooks cast the runnable to Task, so every submitted runnable must be one; it is
		// added here and removed in afterExecute.
		runningTasks.add(task);

	}

}
