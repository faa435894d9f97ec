/*
 * Read-only view of a parsed manifest: its start day, its version and its first period.
 */
package app.model;

/**
 * Media data descriptor root (the video fragments answer of one rig).
 */
public interface ManifestInfo {
    int getStartDay();
    PeriodInfo getFirstPeriod();
    int getVersion();
}
