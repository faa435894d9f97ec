/*
 * Adapts a PeriodicFetcher to a consumer callback. The constructor builds the fetch thread only
 * for a non-empty URL, replacing a period of zero or less with 1000 ms. start and stop drive that
 * thread, and each fetched bitmap, null on failure, reaches consumer on the main thread.
 */
package app.media2;

import android.graphics.Bitmap;

public final class BitmapLoader implements PeriodicFetcher.BitmapListener {

    public interface BitmapConsumer {

        void accept(Bitmap bitmap);
    }

    private PeriodicFetcher worker;
    public BitmapConsumer consumer;

    public BitmapLoader(final String imageUrl, final int milliseconds) {
        if (imageUrl == null || imageUrl.isEmpty()) {
            return;
        }
        int interval = milliseconds;
        if (milliseconds <= 0) {
            interval = 1000;
        }
        worker = new PeriodicFetcher(imageUrl, interval);
        worker.listener = this;
    }

    public void onBitmap(final Bitmap bitmap) {
        if (consumer != null) {
            consumer.accept(bitmap);
        }
    }

    /**
     * A Thread starts only once, so calling start again, even after stop, throws
     * IllegalThreadStateException.
     */
    public final void start() {
        if (worker != null) {
            worker.start();
        }
    }

    public final void stop() {
        if (worker != null) {
            worker.cancel();
        }
    }
}
