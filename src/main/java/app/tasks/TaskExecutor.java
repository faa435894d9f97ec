/*
 * Wraps a TaskThreadPool so its tasks can be dropped or cancelled as a group, and rebuilds the
 * pool after shutdown; the no-argument constructor uses one thread.
 */
package app.tasks;

import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public final class TaskExecutor {

	private TaskThreadPool executor;
	private boolean singleThread;

	public TaskExecutor() {
		this(true);
	}

	public TaskExecutor (boolean singleThread) {
		this.singleThread = singleThread;
		executor = new TaskThreadPool(singleThread);
	}

	public final void execute (Task task) {
		executor.execute(task);
	}

	public final void cancelAll() {

		BlockingQueue<Runnable> queue = executor.getQueue();
		Iterator<Runnable> iterator = queue.iterator();

		// Queued tasks are removed without cancel(), so they never start and their own cancel
		// logic does not run.
		while (iterator.hasNext()) {

			Runnable runnable = iterator.next();
			executor.remove(runnable);

		}

		CopyOnWriteArrayList<Task> tasks = executor.getRunningTasks();
		Iterator<Task> tasksIterator = tasks.iterator();

		// The list is copy-on-write, so workers adding or removing tasks during this loop do not
		// disturb it.
		while (tasksIterator.hasNext()) {

			Task task = tasksIterator.next();
			task.cancel();

		}

	}

	public final int getTaskCount() {
		return (executor.getActiveCount() + executor.getQueue().size());
	}

	public final void shutdown() {

		executor.shutdown();

		try {
			executor.awaitTermination(1, TimeUnit.MINUTES);
		} catch (Exception e) {
		} finally {
			// A terminated pool cannot be reused, so a fresh one replaces it
			executor = new TaskThreadPool(singleThread);
		}

	}

}
