package app.model;

import app.collections2.FirstLastList;

/**
 * Segment collection of one representation.
 */
public interface SegmentListInfo extends FirstLastList {
}
