package xmlparse2;

import model.measure.Measurement;
import org.xml.sax.Attributes;
import app.util.ConvertUtils;

/**
 * The Alarm attributes class.
 * <p>This contains a Type, plus primary and alternate Alarm and Limit values,<br>
 *          each read as an int.<br>
 */
public final class AlarmAttributes extends Measurement {
    /** The current alarm type. */
                                            private int                         type;
    /** The current alarm alarm limit. */
                                            private Number                      alarm;
    /** The current alarm limit. */
                                            private Number                      limit;
    /** The current alternate alarm limit. */
                                            private Number                      altAlarm;
    /** The current alternate limit. */
                                            private Number                      altLimit;

    /**
     * Get Alarm.
     * @return <b>{@link Number}</b>
     */
    public final Number getAlarm() { return (this.alarm); }
    /**
     * Get Limit.
     * @return <b>{@link Number}</b>
     */
    public final Number getLimit() { return (this.limit); }
    /**
     * Get Type.
     * @return <b>int</b>
     */
    public final int getType() { return (this.type); }

    /**
     * Primary alarm attributes.
     * @param attr   {@link Attributes}
     */
    public final void readPrimary(final Attributes attr) {
        // Get the strings for the Alarm and Limit
        final String        alarmStr = attr.getValue("Alarm");
        final String        limitStr = attr.getValue("Limit");

        // Each read replaces both values. An absent attribute sets the value to null, and a
        // present one is always stored as a boxed Integer.
        this.alarm = (alarmStr != null) ? Integer.valueOf(ConvertUtils.parseIntSafe(alarmStr)) : null;
        this.limit = (limitStr != null) ? Integer.valueOf(ConvertUtils.parseIntSafe(limitStr)) : null;
    }
    /**
     * Alternate alarm attributes.
     * @param attr   {@link Attributes}
     */
    public final void readAlternate(final Attributes attr) {
        // Get the strings for the Alarm and Limit
        final String        alarmStr = attr.getValue("Alarm");
        final String        limitStr = attr.getValue("Limit");

        // Same rules as readPrimary, but only the alternate pair is written, so primary values
        // read earlier are kept.
        this.altAlarm = (alarmStr != null) ? Integer.valueOf(ConvertUtils.parseIntSafe(alarmStr)) : null;
        this.altLimit = (limitStr != null) ? Integer.valueOf(ConvertUtils.parseIntSafe(limitStr)) : null;
    }

    /**
     * Instantiates new, empty alarm attributes.
     */
    public AlarmAttributes() {
        super();

        // All alarm and limit values stay null until readPrimary or readAlternate is called. Null
        // means the attribute was not given.
        this.type = 0;

        // Start all of these at null
        this.alarm = this.limit = this.altAlarm = this.altLimit = null;
    }

    /**
     * Instantiates a new alarm attributes.
     * @param attr   {@link Attributes}
     */
    public AlarmAttributes(final Attributes attr) {
        super(attr);

        final String        typeStr = attr.getValue("Type");
        // A missing Type attribute gives 0, the same as the no-argument constructor.
        this.type = (typeStr != null) ? ConvertUtils.parseIntSafe(typeStr) : 0;

        // Start all of these at null
        this.alarm = this.limit = this.altAlarm = this.altLimit = null;
    }
}
