package app.manifest;

import android.util.SparseArray;

import app.model.NamedValue;
import app.model.RepresentationListInfo;
import app.model.SegmentListInfo;
import app.model.StreamInfo;
import app.util.ConvertUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Manifest adaptation set.
 * Media data set descriptor.
 */
public final class AdaptationSet implements NamedValue {
    //
    // Private Data Members
    //

    // "Id" attribute value
    private int id;

    // Adaptation set representations collection
    private RepresentationListInfo representations = new RepresentationList();


    // Text value
    private String text = "";


    //
    // Private Methods
    //

    /**
     * Finds representation.
     * @param id Representation identifier.
     * @return Representation object or null if not found.
     */
    private Representation findRepresentation(final int id) {
        // Check if the collection has been initialized.
        if (this.representations == null) {
            // A null collection is treated as holding no representations.
            return null;
        }

        // Iterate through the collection to find the item.
        for (Representation item : (List<Representation>) this.representations) {
            // Linear search; with duplicate identifiers the first match in list order wins.
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }


    //
    // Public Methods
    //

    /**
     * Creates an instance of the class.
     * @param attributes Attributes collection.
     */
    public AdaptationSet(final Attributes attributes) {
        // Read attributes.
        String id = attributes.getValue("Id");

        // Initialize properties.
        this.id = id != null ? Math.max(ConvertUtils.parseIntSafe(id), 0) : 0;
    }

    /**
     * Gets adaptation set identifier.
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
     * Gets stream collection.
     * @return Stream collection or null if empty.
     */
    @Override
    public final RepresentationListInfo getRepresentations() {
        // An empty collection is reported as null, so callers must check for null rather than
        // size.
        return this.representations != null && this.representations.size() > 0 ? this.representations : null;
    }

    /**
     * Matches segment descriptor blocks.
     * @param src Source value.
     * @return Segment descriptor collection.
     */
    @Override
    public final SparseArray matchRepresentations(final NamedValue src) {
        // Matching applies only to a source set with the same identifier and at least one
        // representation; otherwise null.
        if (src == null) {
            return null;
        }

        // NOTE: Sanity check.
        if (this.id != src.getId()) {
            return null;
        }
        if (src.getRepresentations() == null) {
            return null;
        }

        // Iterate through the source collection.
        final SparseArray<SegmentListInfo> newSegmentLists = new SparseArray<>();
        for (StreamInfo srcItem : (Iterable<StreamInfo>) src.getRepresentations()) {
            // Find corresponding item to match the streams.
            final Representation item = findRepresentation(srcItem.getId());
            if (item == null) {
                continue;
            }

            // Merge segment collections.
            final SegmentListInfo newSegments = item.mergeSegments(srcItem);
            // Null means the source held no segment newer than the last known one.
            if (newSegments == null) {
                continue;
            }

            // Add item's segment collection to target collection.
            newSegmentLists.put(item.getId(), newSegments);
        }
        // Null, not an empty array, when no representation gained segments.
        if (newSegmentLists.size() > 0) {
            return newSegmentLists;
        }
        return null;
    }

    /**
     * Gets first representation value.
     * @return StreamInfo object.
     */
    @Override
    public final StreamInfo getFirstRepresentation() {
        // Returns the head in current order, which sortRepresentations sets by height.
        return this.representations != null && this.representations.size() > 0 ? (StreamInfo) this.representations.getFirst() : null;
    }

    /**
     * Gets first representation's segment list.
     * @return SegmentListInfo value.
     */
    @Override
    public final SegmentListInfo getFirstSegmentList() {
        return this.representations != null && this.representations.size() > 0 ? ((Representation) this.representations.getFirst()).getSegments() : null;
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
     * Appends a new representation descriptor.
     * NOTE: Designated for XML parsing only.
     * @param representation Representation object.
     */
    public final void addRepresentation(final Representation representation) {
        if (this.representations != null && representation != null) this.representations.add(representation);
    }

    /**
     * Sorts representations collection by height.
     * NOTE: Designated for XML parsing only.
     */
    public final void sortRepresentations() {
        // Fewer than two items need no sorting.
        if (this.representations != null && this.representations.size() > 1) {
            Collections.sort(
                this.representations,
                new Comparator() {
                    private int compareRepresentations(final Representation arg1, final Representation arg2) {
                        return ConvertUtils.compareInts(arg1.getHeight(), arg2.getHeight(), false);
                    }

                    @Override
                    public int compare(Object arg1, Object arg2) {
                        //noinspection unchecked
                        return compareRepresentations((Representation)arg1, (Representation)arg2);
                    }
                });
        }
    }
}
