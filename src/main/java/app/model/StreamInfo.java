/*
 * Read-only view of one quality: its id, text, size, frame rate and segments; mergeSegments takes
 * another representation.
 */
package app.model;

/**
 * Manifest representation: one quality of a channel with its segments.
 */
public interface StreamInfo {
    int getId();
    String getText();
    int getWidth();
    int getHeight();
    SegmentListInfo mergeSegments(StreamInfo src);
    SegmentListInfo getSegments();
    int getFrameRate();
}
