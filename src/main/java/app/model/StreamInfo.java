package app.model;

/**
 * Manifest representation: one quality of a channel with its segments.
 */
public interface StreamInfo {
    int getId();
    String getText();
    int getWidth();
    int getHeight();
    StreamFormat mergeSegments(StreamInfo src);
    StreamFormat getSegments();
    int getFrameRate();
}
