/*
 * Gives access to the channel list of one period.
 */
package app.model;

/**
 * Manifest period: the adaptation sets (channels) of one rig.
 */
public interface PeriodInfo {
    NamedValueList getAdaptationSets();
}
