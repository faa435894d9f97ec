package app.manifest;

import app.model.SegmentInfo;
import app.util.ConvertUtils;

import org.xml.sax.Attributes;

/**
 * Manifest segment.
 * Media data segment descriptor.
 */
public final class Segment implements SegmentInfo {
    //
    // Private Data Members
    //

    // "Time" attribute value
    private int time;

    // "Duration" attribute value
    private int duration;

    // "Size" attribute value
    private int size;


    // Text value
    private String text = "";


    //
    // Public Methods
    //

    /**
     * Creates an instance of the class.
     * @param attributes Attributes collection.
     */
    public Segment(final Attributes attributes) {
        // Read attributes.
        String time = attributes.getValue("Time");
        String duration = attributes.getValue("Duration");
        String size = attributes.getValue("Size");

        // Initialize properties (negative values are clamped to zero).
        this.time = time != null ? Math.max(ConvertUtils.parseIntSafe(time), 0) : 0;
        this.duration = duration != null ? Math.max(ConvertUtils.parseIntSafe(duration), 0) : 0;
        this.size = size != null ? Math.max(ConvertUtils.parseIntSafe(size), 0) : 0;
    }

    /**
     * Gets the starting time of the segment data.
     * @return Integer value.
     */
    @Override
    public final int getTime() {
        return this.time;
    }

    /**
     * Gets the XML element character data.
     * @return String value.
     */
    @Override
    public final String getText() {
        // Never returns null; an empty buffer yields an empty string.
        return this.text != null && this.text.length() > 0 ? this.text : "";
    }

    /**
     * Appends to the XML element character data.
     * NOTE: Designated for XML parsing only.
     * @param text Text to append.
     */
    public final void appendText(final String text) {
        // A null chunk is ignored; character data split across parser callbacks accumulates in
        // arrival order.
        if (this.text != null && text != null) this.text += text;
    }

    /**
     * Gets the duration of the segment data.
     * @return Integer value.
     */
    @Override
    public final int getDuration() {
        return this.duration;
    }
}
