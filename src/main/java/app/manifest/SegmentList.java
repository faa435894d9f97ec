package app.manifest;

import app.collections2.FirstLastArrayList;
import app.model.StreamFormat;

/**
 * Manifest segment collection.
 * Media data segment descriptor collection.
 */
public final class SegmentList extends FirstLastArrayList implements StreamFormat {
}
