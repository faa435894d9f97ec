/*
 * Read-only view of one segment: its start time, text and duration.
 */
package app.model;

/**
 * Manifest segment: one recorded fragment.
 */
public interface SegmentInfo {
    int getTime();
    String getText();
    int getDuration();
}
