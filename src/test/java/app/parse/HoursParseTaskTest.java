/*
 * Builds PREVIEW answers as a text header followed by little-endian int32 values, and runs
 * HoursParseTask with 42. It captures the LabeledRange and the success flag it reports. The tests
 * check how the header fills the range's edges, how values are clamped, that the limit skips the
 * no-value marker, and the digest in the title. A header with Brigade 0 is rejected.
 */
package app.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import model.LabeledRange;

/**
 * Hourly preview (PREVIEW answer): a header with Brigade, DataType and Hours, then int32 LE values.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HoursParseTaskTest {

    private LabeledRange range;
    private boolean success;

    private void run(byte[] data) {
        // The 42 passed here comes back as range.right.
        HoursParseTask task = new HoursParseTask(data, 42);
        task.setResult(new HoursParseTask.ParseListener() {
            @Override
            public void onResult(LabeledRange r, boolean s) {
                range = r;
                success = s;
            }

            @Override
            public void onFinished() { }
        });
        task.run();
    }

    private static byte[] answer(String header, int... values) {
        byte[] head = header.getBytes();
        ByteBuffer b = ByteBuffer.allocate(head.length + 4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put(head);
        for (int v : values) {
            b.putInt(v);
        }
        return b.array();
    }

    @Test
    public void valuesAreClampedAndLimitSkipsNoValue() {
        byte[] data = answer("<Preview Brigade=\"5\" DataType=\"2\" Hours=\"24\">", -5, 7, Integer.MAX_VALUE);
        run(data);

        assertTrue(success);
        // Brigade 5 becomes left, DataType 2 becomes top, the constructor's 42 becomes right and
        // Hours 24 becomes bottom.
        assertEquals(5, range.left);
        assertEquals(2, range.top);
        assertEquals(42, range.right);
        assertEquals(24, range.bottom);
        // -5 is clamped to 0 and Integer.MAX_VALUE is kept as it is. The segments are the value
        // positions 0, 1 and 2.
        assertEquals(Arrays.asList(0, 7, Integer.MAX_VALUE), range.labels);
        assertEquals(Arrays.asList(0, 1, 2), range.segments);
        // The limit is 7, the largest value after Integer.MAX_VALUE is left out.
        assertEquals(7, range.limit);
        // MD5 of the 12 value bytes, two hex digits a byte (its 0x04 and 0x01 bytes included)
        assertEquals("49950490e5ffa81734c3df5c99c201bf", range.title);
    }

    @Test
    public void brigadeZeroIsRejected() {
        run(answer("<Preview Brigade=\"0\" DataType=\"2\" Hours=\"24\">", 1));

        // Brigade 0 gives success false and no range.
        assertFalse(success);
        assertNull(range);
    }
}
