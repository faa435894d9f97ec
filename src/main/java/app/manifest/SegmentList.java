package app.manifest;

import app.collections2.FirstLastArrayList;
import app.model.SegmentListInfo;

/**
 * Manifest segment collection.
 * Media data segment descriptor collection.
 */
public final class SegmentList extends FirstLastArrayList implements SegmentListInfo {
}
