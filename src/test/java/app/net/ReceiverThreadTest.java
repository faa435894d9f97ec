/*
 * Feeds a ReceiverThread a connection whose first read returns 51 framed packets at once. The test
 * then polls drainPackets every 100 ms for up to two seconds. With a queue of 50 frames, the 51st
 * frame can only be added after a drain, and the test asserts that all 51 arrive in order.
 */
package app.net;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The receiver's frame queue (50 frames) between the socket and the network thread. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReceiverThreadTest {

    /** One read brings 51 frames: the last waits for the drain that makes room, and none is lost. */
    @Test
    public void aFrameArrivingAtAFullQueueWaitsForTheDrain() throws Exception {
        ByteArrayOutputStream burst = new ByteArrayOutputStream();
        for (int i = 0; i < 51; i++)
            burst.write(ByteTransformer.transform(new byte[] {(byte) i}));
        Connection connection = new Connection("localhost", 1336) {
            private boolean read;

            @Override
            boolean isReady() {
                return true;
            }

            @Override
            byte[] readResponse() {
                // Every later read returns null, so exactly one burst is ever delivered.
                if (read)
                    return null;
                read = true;
                return burst.toByteArray();
            }
        };
        ReceiverThread receiver = new ReceiverThread(connection);
        receiver.pause(); // connection mode: the receiver reads
        receiver.start();
        List<byte[]> frames = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 2000;
        // The deadline bounds the wait: a lost frame makes the size assertion fail after two
        // seconds instead of hanging the test.
        while (frames.size() < 51 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            frames.addAll(receiver.drainPackets());
        }
        // Stops the receiver thread so that it does not outlive the test.
        receiver.requestStop();

        assertEquals(51, frames.size());
        // Index 50 is the 51st frame, the one that had to wait for room in the queue.
        assertEquals(50, frames.get(50)[0]);
    }
}
