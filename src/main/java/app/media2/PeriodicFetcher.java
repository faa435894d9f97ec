/*
 * Repeatedly loads one image URL on its own thread and posts each result to the listener on the
 * main looper. run chooses a schedule from the interval: periods up to 1000 ms use a fixed-rate
 * loop. Longer periods, and a zero interval left by an invalid URL or period, use the timed loop.
 * Both loops end once cancel sets the volatile stopped flag and interrupts any sleep.
 */
package app.media2;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.Calendar;
import java.util.Date;

public final class PeriodicFetcher extends Thread {

    public interface BitmapListener {

        void onBitmap(Bitmap bitmap);
    }

    private String url;
    private int interval;
    private volatile boolean stopped;
    public BitmapListener listener;

    public PeriodicFetcher(final String url, final int milliseconds) {
        interval = 0;
        stopped = false;
        if (url != null && !url.isEmpty() && milliseconds > 0) {
            this.url = url;
            interval = milliseconds;
        }
    }

    private void runWithInterval(final int interval) {
        while (!stopped) {
            final long startedAt = System.currentTimeMillis();
            fetchOnce();
            final long elapsed = System.currentTimeMillis() - startedAt;
            // Subtracting the fetch time keeps the rate steady: with a 500 ms interval a 200 ms
            // fetch sleeps 300 ms, while a 700 ms fetch gives -200, clamped to 0 so the next fetch
            // starts at once.
            sleepQuietly(Math.max((int) (interval - elapsed), 0));
        }
    }

    /**
     * Fetches once a second until one succeeds, then fetches again only once the period has passed
     * since the last window began.
     */
    private void runTimed(final int milliseconds) {
        Date lastFetchTime;
        boolean fetched;
        boolean fetchAllowed;

        lastFetchTime = Calendar.getInstance().getTime();
        fetched = false;
        fetchAllowed = true;
        while (!stopped) {
            final Date now = Calendar.getInstance().getTime();
            // Failed fetches don't move lastFetchTime. With milliseconds 0 this test always
            // passes, so the loop fetches once a second.
            if (now.getTime() - lastFetchTime.getTime() >= milliseconds) {
                lastFetchTime = now;
                fetchAllowed = true;
            }
            if (fetched && !fetchAllowed) {
                // Waits until the next fetch is due, at most a second.
                sleepQuietly((int) Math.min(1000,
                        milliseconds - (now.getTime() - lastFetchTime.getTime())));
                continue;
            }
            fetched = fetchOnce();
            fetchAllowed = false;
            sleepQuietly(1000);
        }
    }

    private boolean fetchOnce() {
        final Bitmap bitmap = BitmapFetcher.load(url);
        if (listener != null) {
            // The listener runs on the main looper, so it may touch UI objects; the bitmap is
            // captured in a final local for the posted task.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    listener.onBitmap(bitmap);
                }
            });
        }
        return bitmap != null;
    }

    private void sleepQuietly(final int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (final InterruptedException e) {
            // Clears the interrupt flag so later sleeps are not cut short; the loops end through
            // stopped, not through the flag.
            Thread.interrupted();
        }
    }

    public final void cancel() {
        stopped = true;
        // stopped is set before interrupt so the woken loop sees it on its next check.
        interrupt();
    }

    public void run() {
        // Thread.run does nothing here, since no Runnable was handed to the Thread constructor.
        super.run();
        final int milliseconds = interval;
        if (milliseconds > 0 && milliseconds <= 1000) {
            runWithInterval(milliseconds);
        } else {
            runTimed(milliseconds);
        }
    }
}
