package app.manifest;

import app.model.NamedValueList;
import app.model.PeriodInfo;
import app.util.ConvertUtils;

import java.util.Collections;
import java.util.Comparator;

import org.xml.sax.Attributes;

/**
 * Manifest period.
 * Media data period descriptor.
 */
public final class Period
    implements PeriodInfo {
    //
    // Protected Data Members
    //

    // "Id" attribute value
    private int id;

    // Period adaptation sets collection
    private NamedValueList adaptationSets = new AdaptationSetList();


    //
    // Public Methods
    //

    /**
     * Creates an instance of the class.
     * @param attributes Attributes collection.
     */
    public Period(final Attributes attributes) {
        // Read attributes.
        String id = attributes.getValue("Id");

        // Initialize properties.
        this.id = id != null ? Math.max(ConvertUtils.parseIntSafe(id), 0) : 0;
    }

    /**
     * Gets descriptor adaptation sets collection.
     * @return Adaptation set collection or null if it is empty.
     */
    @Override
    public NamedValueList getAdaptationSets() {
        // An empty collection is reported as null, which includes every period whose identifier is
        // not positive.
        return this.adaptationSets != null && this.adaptationSets.size() > 0 ? this.adaptationSets : null;
    }

    /**
     * Appends a new adaptation set descriptor (only for a period with a positive identifier).
     * NOTE: Designated for XML parsing only.
     * @param adaptationSet Adaptation set object.
     */
    public final void addAdaptationSet(final AdaptationSet adaptationSet) {
        // A period without an Id, or with a non-positive one, never accepts adaptation sets and
        // stays empty.
        if (this.id <= 0) {
            return;
        }
        if (this.adaptationSets != null && adaptationSet != null) this.adaptationSets.add(adaptationSet);
    }

    /**
     * Sorts adaptation sets collection by identifier.
     * NOTE: Designated for XML parsing only.
     */
    public final void sortAdaptationSets() {
        // Fewer than two items need no sorting; the order is by identifier via
        // ConvertUtils.compareInts.
        if (this.adaptationSets != null && this.adaptationSets.size() > 1) {
            Collections.sort(
                this.adaptationSets,
                new Comparator() {
                    private int compareAdaptationSets(final AdaptationSet arg1, final AdaptationSet arg2) {
                        return ConvertUtils.compareInts(arg1.getId(), arg2.getId(), true);
                    }

                    @Override
                    public int compare(Object arg1, Object arg2) {
                        //noinspection unchecked
                        return compareAdaptationSets((AdaptationSet)arg1, (AdaptationSet)arg2);
                    }
                });
        }
    }
}
