/*
 * Reads from a shared Connection on its own thread and splits the byte stream into frames bounded
 * by start and end markers. Each frame goes through ByteTransformer.restore, and the results are
 * kept in a 50-slot queue. The owner takes them with drainPackets, which empties the queue under
 * the same write lock the reader uses and wakes a reader waiting for room. Reading happens only
 * while isPaused() is true. failCount counts consecutive reads that returned nothing, and the
 * owner reads it to detect a silent link.
 */
package app.net;

import app.packet.ByteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class ReceiverThread extends WorkerThread {
    private final Connection connection;
    private final ArrayBlockingQueue packetQueue = new ArrayBlockingQueue(50);
    /**
     * Holds the bytes of a partial frame between reads, so a frame split across two reads is still
     * found.
     */
    private final FrameBuffer frameBuffer = new FrameBuffer();
    private final ReadWriteLock queueLock = new ReentrantReadWriteLock();
    /**
     * Signalled by drainPackets after it clears the queue.
     */
    private final Condition queueDrained = queueLock.writeLock().newCondition();
    /**
     * Zeroed on any non-empty read, at the start of each outer loop pass and by resetFailCount.
     */
    private int failCount;

    ReceiverThread(Connection conn) {
        super("Receiver");
        this.connection = conn;
    }

    private void enqueueFrames(List<byte[]> frames) {
        if (ByteUtils.hasItems(frames)) {
            for (byte[] f : frames) {
                enqueueFrame(f);
            }
        }
    }

    private void enqueueFrame(byte[] data) {
        byte[] p = ByteTransformer.restore(data);
        // Frames that restore to nothing are not queued.
        if (ByteUtils.hasBytes(p)) {
            this.queueLock.writeLock().lock();
            try {
                // Waits up to 500 ms for room. The wait releases the lock, so drainPackets can make
                // room. The frame is dropped if the queue stays full.
                if (this.packetQueue.remainingCapacity() == 0) this.queueDrained.await(500, TimeUnit.MILLISECONDS);
                this.packetQueue.offer(p);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared when it threw.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
            } finally {
                this.queueLock.writeLock().unlock();
            }
        }
    }

    private static final class FrameBuffer {
        private byte[] buffer = null;

        public void append(byte[] data) {
            if (ByteUtils.isNullOrEmptyArray(data)) return;

            int existingLength = buffer != null ? buffer.length : 0;
            // Each append copies the old and new bytes into a fresh array.
            byte[] newBuffer = new byte[data.length + existingLength];

            if (buffer != null) System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
            System.arraycopy(data, 0, newBuffer, existingLength, data.length);

            this.buffer = newBuffer;
        }

        public byte[] getBuffer() {
            return buffer;
        }

        public void consume(int bytesToConsume) {
            if (ByteUtils.isNullOrEmptyArray(buffer)) return;

            // Consuming the whole buffer resets it to null, which extractFrames reads as nothing
            // left.
            if (bytesToConsume == buffer.length) {
                buffer = null;
                return;
            }

            // Zero, negative or oversized counts leave the buffer unchanged.
            if (bytesToConsume > 0 && bytesToConsume < buffer.length) {
                byte[] remaining = new byte[buffer.length - bytesToConsume];
                System.arraycopy(buffer, bytesToConsume, remaining, 0, remaining.length);
                this.buffer = remaining;
            }
        }
    }

    // frames are enclosed in 0xC0 (start) and 0xC1 (end) markers
    private static List<byte[]> extractFrames(byte[] incomingData, FrameBuffer framebuffer) {
        // Null or empty input returns null and leaves the buffer as it was.
        if (ByteUtils.isNullOrEmptyArray(incomingData))
            return null;

        int startIndex;
        int endIndex;

        framebuffer.append(incomingData);
        List<byte[]> frames = new ArrayList();
        boolean framedataready = true;
        while (framedataready) {
            byte[] currentframedata = framebuffer.getBuffer();
            if (currentframedata == null)
                return frames;

            framedataready = false;
            // Bytes with no start marker at all stay in the buffer untouched.
            for (startIndex = 0; startIndex < currentframedata.length && currentframedata[startIndex] != -64; startIndex++) {
            }
            if (currentframedata.length > startIndex && currentframedata[startIndex] == -64) {
                // drop bytes preceding the start marker
                framebuffer.consume(startIndex);
                currentframedata = framebuffer.getBuffer();
                if (currentframedata != null && currentframedata.length > 1) {
                    // Scans from index 1 up to the last byte for the end marker; the check below
                    // also covers that last byte.
                    for (endIndex = 1; endIndex != currentframedata.length - 1 && currentframedata[endIndex] != -63; endIndex++) {
                    }
                    // Example: buffer 01 C0 0A 0B C1 C0 0C yields frame 0A 0B. The scan then stops
                    // with C0 0C kept for the next call, because no end marker follows.
                    if (currentframedata[0] == -64 && currentframedata[endIndex] == -63) {
                        frames.add(Arrays.copyOfRange(currentframedata, 1, endIndex));
                        framebuffer.consume(endIndex + 1);
                        // Loops again to look for another complete frame in what remains.
                        framedataready = true;
                    }
                }
            }
        }
        return frames;
    }

    int getFailCount() {
        return this.failCount;
    }

    void resetFailCount() {
        this.failCount = 0;
    }

    public void run() {
        receiving:
        while (true) {
            this.failCount = 0;
            while (!isStopRequested()) {
                int delay = 1000;
                if (isPaused()) {
                    // Without a ready connection, the outer loop restarts at once, which zeroes
                    // failCount.
                    if (!ByteUtils.isNotNull(this.connection) || !this.connection.isReady()) continue receiving;
                    long readStartTimestamp = System.currentTimeMillis();
                    byte[] responseData = this.connection.readResponse();
                    long responsetime = System.currentTimeMillis() - readStartTimestamp;
                    if (ByteUtils.hasBytes(responseData)) {
                        List<byte[]> responseframes = extractFrames(responseData, this.frameBuffer);
                        enqueueFrames(responseframes);
                        this.failCount = 0;
                    } else {
                        // A read that returns null, such as one ended by the 2000 ms socket
                        // timeout, counts as a failure.
                        this.failCount++;
                    }
                    // a slow read has already waited long enough
                    if (responsetime >= 100) {
                        continue;
                    }
                    // Fast reads sleep 100 ms before the next one; when not reading, the loop
                    // sleeps 1000 ms.
                    delay = 100;
                }
                sleepInterruptibly(delay);
            }
            return;
        }
    }

    List<byte[]> drainPackets() {
        List<byte[]> result = new ArrayList();
        this.queueLock.writeLock().lock();
        try {
            for (byte[] p : (ArrayBlockingQueue<byte[]>) this.packetQueue) {
                // Each packet is cloned, so the caller's list shares no arrays with the queue.
                result.add(p.clone());
            }
            this.packetQueue.clear();
            // Wakes one enqueueFrame call waiting for room.
            this.queueDrained.signal();
        } catch (Exception e) {
        } finally {
            this.queueLock.writeLock().unlock();
        }
        return result;
    }
}
