/*
 * Read-only view of one channel, with its id, text and representations, plus matchRepresentations
 * against another channel, which returns a SparseArray.
 */
package app.model;

import android.util.SparseArray;

/**
 * Manifest adaptation set: one channel (camera) with its representations (qualities).
 */
public interface NamedValue {
    int getId();
    String getText();
    RepresentationListInfo getRepresentations();
    SparseArray matchRepresentations(NamedValue src);
    StreamInfo getFirstRepresentation();
    SegmentListInfo getFirstSegmentList();
}
