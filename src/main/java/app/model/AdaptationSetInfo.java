package app.model;

import android.util.SparseArray;

/**
 * Manifest adaptation set: one channel (camera) with its representations (qualities).
 */
public interface AdaptationSetInfo {
    int getId();
    String getText();
    RepresentationListInfo getRepresentations();
    SparseArray matchRepresentations(AdaptationSetInfo src);
    StreamInfo getFirstRepresentation();
    SegmentListInfo getFirstSegmentList();
}
