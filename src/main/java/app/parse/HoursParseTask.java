/*
 * Parses a payload made of a Windows-1251 text header carrying Brigade, DataType and Hours
 * attributes, followed by values read four bytes at a time. It turns them into a LabeledRange for
 * a ParseListener. run reports through onResult unless the task was cancelled by then. A missing
 * payload, unreadable text, a Brigade of zero or less, or any exception gives (null, false).
 * cancel reports onFinished instead, only on its first call.
 */
package app.parse;

import model.LabeledRange;
import app.tasks.Task;
import app.util.ConvertUtils;
import app.util.XmlAttributes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class HoursParseTask extends Task {
    private final byte[] payload;
    private final int payloadOffset;

    public HoursParseTask(byte[] data, int offset) {
        this.payload = data;
        this.payloadOffset = offset;
    }

    public interface ParseListener {
        void onResult(LabeledRange range, boolean success);
        void onFinished();
    }

    @Override
    public final void cancel() {
        // A second cancel returns here, so onFinished is sent only once.
        if (isCancelled()) {
            return;
        }
        super.cancel();
        ((ParseListener) getResult()).onFinished();
    }

    @Override
    public void run() {
        LabeledRange range = null;
        boolean success = true;
        try {
            super.run();
            if (this.payload == null || this.payload.length == 0) {
                success = false;
                return;
            }
            String text = ConvertUtils.decodeString(this.payload, "Windows-1251");
            if (text == null || text.length() == 0) {
                success = false;
                return;
            }

            int brigadeId = 0;
            int dataType = 0;
            int hours = 0;
            int headerEnd = -1;

            try {
                Map<String, String> attrs = XmlAttributes.findAttributes(text, Arrays.asList("Brigade", "DataType", "Hours"));
                if (attrs != null) {
                    String bVal = attrs.get("Brigade");
                    // A missing attribute gives -1. If no attribute map comes back, all three stay
                    // 0, and a Brigade of 0 fails below.
                    brigadeId = bVal != null ? ConvertUtils.parseIntSafe(bVal) : -1;
                    String dtVal = attrs.get("DataType");
                    dataType = dtVal != null ? ConvertUtils.parseIntSafe(dtVal) : -1;
                    String hvVal = attrs.get("Hours");
                    hours = hvVal != null ? ConvertUtils.parseIntSafe(hvVal) : -1;
                }

                if (brigadeId <= 0) {
                    success = false;
                    return;
                }

                // binary data starts right after the closing '>' of the header
                for (int i = 0; i < this.payload.length; i++) {
                    // The first '>' byte anywhere in the raw payload ends the header.
                    if (this.payload[i] == '>') {
                        headerEnd = i + 1;
                        break;
                    }
                }

                range = new LabeledRange(brigadeId, dataType, this.payloadOffset, hours);
                // The title is the MD5 hex of everything after the header, which is empty when the
                // header fills the payload (no '>' at all counts as that too).
                range.title = ConvertUtils.md5Hex(Arrays.copyOfRange(this.payload,
                        headerEnd == -1 ? this.payload.length : headerEnd, this.payload.length));

                // With nothing after the header, the range is reported as a success without
                // segments, labels or limit.
                if (headerEnd == -1 || headerEnd >= this.payload.length) {
                    success = true;
                    return;
                }

                int i = headerEnd;
                List<Integer> segments = new ArrayList<>();
                List<Integer> labels = new ArrayList<>();
                int maxValue = Integer.MIN_VALUE;
                while (i < this.payload.length) {
                    // Integer.MIN_VALUE marks a value to skip, so a stored MIN_VALUE is skipped
                    // too.
                    int v = ConvertUtils.readIntLittleEndianOr(this.payload, i, Integer.MIN_VALUE);

                    if (v != Integer.MIN_VALUE) {
                        // A cancel stops the scan, and the finally block then skips onResult.
                        if (isCancelled()) {
                            break;
                        }
                        // Negative values become 0; Integer.MAX_VALUE is kept as a label but left
                        // out of the maximum.
                        int clamped = v < 0 ? 0 : v;
                        if (clamped != Integer.MAX_VALUE && clamped > maxValue) {
                            maxValue = clamped;
                        }
                        labels.add(clamped);
                        // Each label's own index goes into segments, so it runs 0, 1, 2 and so on.
                        segments.add(labels.size() - 1);
                    }
                    i += 4;
                }
                range.segments = segments;
                range.labels = labels;
                // Example: values -1, 5 and MAX_VALUE give labels 0, 5, MAX_VALUE, segments 0, 1,
                // 2 and limit 5. With no counted value, the limit is MAX_VALUE.
                range.limit = (maxValue == Integer.MIN_VALUE) ? Integer.MAX_VALUE : maxValue;

                success = true;
            } catch (Exception e) {
                range = null;
                success = false;
            }
        } finally {
            // The object from getResult is used as the ParseListener. Every return above passes
            // through here, including early failures with a null range.
            if (!isCancelled()) {
                ((ParseListener) getResult()).onResult(range, success);
            }
        }
    }
}
