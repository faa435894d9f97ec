package app.manifest;

import app.model.ManifestInfo;
import app.model.PeriodInfo;
import app.model.PeriodListInfo;
import app.util.ConvertUtils;

import org.xml.sax.Attributes;

/**
 * Manifest.
 * Media data descriptor root.
 */
public final class Manifest
    implements ManifestInfo {
    //
    // Protected Data Members
    //

    // Version attribute value
    private int version;

    // "Day1" attribute value
    private int startDay;

    // "Day2" attribute value
    private int endDay;


    // Period list collection.
    private PeriodListInfo periods = new PeriodList();


    //
    // Public Methods
    //

    /**
     * Creates an instance of the class.
     * @param attributes Attributes collection.
     */
    public Manifest(final Attributes attributes) {
        // Read attributes.
        String version  = attributes.getValue("Version");
        String day1 = attributes.getValue("Day1");
        String day2 = attributes.getValue("Day2");

        // Initialize properties.
        this.version = version != null ? ConvertUtils.parseIntSafe(version) : 0;
        // A missing or negative day value becomes zero.
        this.startDay = day1 != null ? Math.max(ConvertUtils.parseIntSafe(day1), 0) : 0;
        this.endDay = day2 != null ? Math.max(ConvertUtils.parseIntSafe(day2), 0) : 0;
    }

    /**
     * Gets base day.
     * @return Integer value.
     */
    @Override
    public final int getStartDay() {
        return this.startDay;
    }

    /**
     * Gets first period value.
     * @return PeriodInfo object.
     */
    @Override
    public PeriodInfo getFirstPeriod() {
        // Null when no period was added.
        return this.periods != null && this.periods.size() > 0 ? (PeriodInfo) this.periods.getFirst() : null;
    }

    /**
     * Gets manifest version.
     * @return Integer value.
     */
    @Override
    public final int getVersion() {
        return this.version;
    }

    /**
     * Appends a new period descriptor.
     * NOTE: Designated for XML parsing only.
     * @param period Period object.
     */
    public final void addPeriod(final Period period) {
        // Null periods are ignored, so the list holds only parsed objects.
        if (this.periods != null && period != null) this.periods.add(period);
    }
}
