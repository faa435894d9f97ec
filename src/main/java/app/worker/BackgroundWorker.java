/*
 * Runs tasks one at a time on a HandlerThread that is started on demand and stopped after it has
 * been idle for the quit delay. enqueue creates the thread and handler under mLock and posts each
 * task as MSG_TASK; the callback runs it through runTask, which re-arms a delayed MSG_QUIT.
 * quitIfIdle tears the thread down only if no task is waiting, and the next enqueue then starts a
 * new one. callAsync hands the result back on the caller's looper, while callSync blocks the
 * caller until the result arrives or the timeout passes.
 */
package app.worker;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings("ALL")
public class BackgroundWorker {

    /**
     * threadQuitDelay is in milliseconds, since it is passed to sendMessageDelayed.
     */
    public BackgroundWorker(String threadName, int threadPriority, int threadQuitDelay) {
        mThreadName = threadName;
        mPriority = threadPriority;
        mThreadQuitDelay = threadQuitDelay;
        mThreadStartCount = 0;
    }

    public interface ResultCallback {
        void onResult(Object result);
    }

    private final String mThreadName;
    private final int mPriority;
    private final int mThreadQuitDelay;
    /**
     * Guards mThread and mHandler, which the caller threads and the worker thread both read and
     * replace.
     */
    private final Object mLock = new Object();

    @SuppressWarnings("FieldCanBeLocal")
    private HandlerThread mThread;
    private Handler mHandler;
    /**
     * Incremented once each time enqueue creates a new worker thread.
     */
    private int mThreadStartCount;

    private static final int MSG_QUIT = 0;
    private static final int MSG_TASK = 1;

    private Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_QUIT:
                    quitIfIdle();
                    return true;
                case MSG_TASK:
                    runTask((Runnable)msg.obj);
                    return true;
            }
            return true;
        }
    };

    /**
     * Cancelling a pending MSG_QUIT here stops the thread from quitting while this task sits in
     * the queue.
     */
    private void enqueue(Runnable task) {
        synchronized (mLock) {
            if (mThread == null) {
                mThread = new HandlerThread(mThreadName, mPriority);
                mThread.start();
                mHandler = new Handler(mThread.getLooper(), mCallback);
                ++mThreadStartCount;
            }
            mHandler.removeMessages(MSG_QUIT);
            mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK, task));
        }
    }

    /**
     * Runs on the worker thread; because enqueue holds the same lock, a task cannot slip in
     * between the check and the quit.
     */
    void quitIfIdle() {
        synchronized (mLock) {
            if (!mHandler.hasMessages(MSG_TASK)) {
                mThread.quit();
                mThread = null;
                mHandler = null;
            }
        }
    }

    // Runs a task, then schedules the worker thread to quit after the idle delay
    void runTask(Runnable runnable) {
        runnable.run();
        synchronized (mLock) {
            // Only the latest delay counts: each finished task pushes the quit back, so with a
            // delay of 5000 the thread stops 5000 ms after the last task ends.
            mHandler.removeMessages(MSG_QUIT);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_QUIT), mThreadQuitDelay);
        }
    }

    @SuppressWarnings("unused")
    public void callAsync(final Callable task, final ResultCallback resultCallback) {
        // The no-argument Handler binds to the calling thread's Looper, so callAsync must be
        // called from a thread that has one, and the callback runs there.
        final Handler mainHandler = new Handler();
        enqueue(new Runnable() {
            public void run() {
                Object result = null;
                try {
                    // Any exception is swallowed and the callback receives null instead.
                    result = task.call();
                } catch (Exception ignored) { }
                final Object finalResult = result;
                mainHandler.post(new Runnable() {
                    public void run() {
                        resultCallback.onResult(finalResult);
                    }
                });
            }
        });
    }

    // Runs the task on the worker thread and waits up to timeout milliseconds for its result
    public Object callSync(final Callable task, int timeout) throws InterruptedException {

        final ReentrantLock lock = new ReentrantLock();
        final Condition completed = lock.newCondition();
        final AtomicReference<Object> resultRef = new AtomicReference<>();
        // Cleared by the task under the lock, so the caller can tell a real completion from a
        // spurious wakeup.
        final AtomicBoolean waiting = new AtomicBoolean(true);

        enqueue(new Runnable() {
            public void run() {
                try {
                    resultRef.set(task.call());
                } catch (Exception ignored) { }
                lock.lock();
                try {
                    waiting.set(false);
                    completed.signal();
                } finally {
                    lock.unlock();
                }
            }
        });

        lock.lock();
        try {
            // The worker may finish and signal before the caller takes the lock; without this
            // check that signal would be lost and the caller would wait out the full timeout.
            if (!waiting.get()) {
                return resultRef.get();
            }
            // For example, a timeout of 500 gives 500,000,000 ns, and each await subtracts the
            // time already spent.
            long remainingNanos = TimeUnit.MILLISECONDS.toNanos(timeout);
            do {
                try {
                    // Interrupts are ignored, so the wait continues until the task completes or
                    // the time runs out.
                    remainingNanos = completed.awaitNanos(remainingNanos);
                } catch (InterruptedException ignored) {
                }
                if (!waiting.get()) {
                    return resultRef.get();
                }
            } while (remainingNanos > 0);
            // A timeout is reported as InterruptedException; the task stays queued and still runs
            // later, but its result is dropped.
            throw new InterruptedException("timeout");
        } finally {
            lock.unlock();
        }
    }

}
