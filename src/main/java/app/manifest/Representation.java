package app.manifest;

import app.model.SegmentInfo;
import app.model.SegmentListInfo;
import app.model.StreamInfo;
import app.util.ConvertUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Manifest representation.
 * Media data stream descriptor.
 */
public final class Representation implements StreamInfo {
    //
    // Private Data Members
    //

    // "Id" attribute value
    private int id;

    // "Width" attribute value
    private int width;

    // "Height" attribute value
    private int height;

    // "FrameRate" attribute value
    private int frameRate;

    // Represented stream segment collection
    private SegmentListInfo segments = new SegmentList();


    // Text value
    private String text = "";


    // Selection state
    private int selectionState = 0;


    //
    // Public Methods
    //

    /**
     * Creates an instance of the class.
     * @param attributes Attributes collection.
     */
    public Representation(final Attributes attributes) {
        // Read attributes.
        String id = attributes.getValue("Id");
        String width = attributes.getValue("Width");
        String height = attributes.getValue("Height");
        String frameRate = attributes.getValue("FrameRate");

        // Initialize properties.
        this.id = id != null ? Math.max(ConvertUtils.parseIntSafe(id), 0) : 0;
        this.width = width != null ? Math.max(ConvertUtils.parseIntSafe(width), 0) : 0;
        this.height = height != null ? Math.max(ConvertUtils.parseIntSafe(height), 0) : 0;
        this.frameRate = frameRate != null ? Math.max(ConvertUtils.parseIntSafe(frameRate), 0) : 0;
    }

    /**
     * Gets representation identifier.
     * @return Integer value.
     */
    @Override
    public final int getId() {
        return this.id;
    }

    /**
     * Gets the XML element character data.
     * @return String value.
     */
    @Override
    public final String getText() {
        return this.text != null && this.text.length() > 0 ? this.text : "";
    }

    /**
     * Gets the picture width.
     * @return Integer value.
     */
    @Override
    public final int getWidth() {
        return this.width;
    }

    /**
     * Gets the picture height.
     * @return Integer value.
     */
    @Override
    public final int getHeight() {
        return this.height;
    }

    /**
     * Merges the source stream segments into this collection.
     * @param src Source value.
     * @return Newly added segments or null if none.
     */
    @Override
    public SegmentListInfo mergeSegments(final StreamInfo src) {
        if (src == null) {
            return null;
        }

        // NOTE: Sanity check.
        if (this.id != src.getId()) {
            return null;
        }

        // Check if segment lists are initialized.
        final List srcSegments = src.getSegments();
        if (srcSegments == null) {
            return null;
        }
        if (srcSegments.size() == 0) {
            return null;
        }

        // Iterate through the source collection.
        final SegmentList newSegments = new SegmentList();
        // Uses the field directly because getSegments returns null when empty. The first merge
        // copies every source segment in source order, with no time filter.
        if (this.segments.size() == 0) {
            // Requires the source list to be a SegmentList; any other List type throws
            // ClassCastException.
            newSegments.addAll((SegmentList)srcSegments);
        } else {
            // Take only the source segments newer than the last known one.
            int lastTime = ((Segment)this.segments.getLast()).getTime();
            for (SegmentInfo item : (List<SegmentInfo>) srcSegments) {
                // Equal times are skipped as already known. Example: last time 400 and source
                // times 200, 400, 600 add only 600.
                if (item.getTime() <= lastTime) {
                    continue;
                }

                // Add item's segment descriptor to target collection.
                newSegments.add((Segment)item);
            }
        }
        if (newSegments.size() > 0) {
            // New segments go after the existing ones, and the same list is returned for
            // AdaptationSet to collect.
            this.segments.addAll(newSegments);
            return newSegments;
        }
        return null;
    }

    /**
     * Gets descriptor represented stream segment collection.
     * @return Represented stream segment collection or null if it is empty.
     */
    @Override
    public SegmentListInfo getSegments() {
        // An empty collection is reported as null.
        return this.segments != null && this.segments.size() > 0? this.segments : null;
    }

    /**
     * Gets the picture frame-rate.
     * @return Integer value.
     */
    @Override
    public final int getFrameRate() {
        return this.frameRate;
    }

    /**
     * Appends a new segment descriptor.
     * NOTE: Designated for XML parsing only.
     * @param segment Segment object.
     */
    public final void addSegment(final Segment segment) {
        if (this.segments != null && segment != null) this.segments.add(segment);
    }

    /**
     * Appends to the XML element character data.
     * NOTE: Designated for XML parsing only.
     * @param text Text to append.
     */
    public final void appendText(final String text) {
        if (this.text != null && text != null) this.text += text;
    }

    /**
     * Gets selection state.
     * @return Selection state value.
     */
    public final int getSelectionState() {
        return this.selectionState;
    }

    /**
     * Sets selection state.
     * @param value Selection state value.
     */
    public final void setSelectionState(final int value) {
        this.selectionState = value;
    }

    /**
     * Sorts segments collection by time.
     * NOTE: Designated for XML parsing only.
     */
    public final void sortSegments() {
        // Ascending by time; Collections.sort is stable, so equal times keep insertion order.
        Collections.sort(
            this.segments,
            new Comparator() {
                private int compareSegments(final Segment arg1, final Segment arg2) {
                    return Integer.compare(arg1.getTime(), arg2.getTime());
                }

                @Override
                public int compare(Object arg1, Object arg2) {
                    //noinspection unchecked
                    return compareSegments((Segment)arg1, (Segment)arg2);
                }
            });
    }
}
