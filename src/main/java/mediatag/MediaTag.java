/*
 * A mutable holder that pairs a start offset in seconds with where the media file lives; both
 * fields are public.
 */
package mediatag;

/**
 * Attached to each playlist media: where the file lies and the second to start it from.
 */
public class MediaTag {
    public enum LocationType {
        eVideoFileLocationUnknown,
        eVideoFileLocationOnDevice,
        eVideoFileLocationOnServer
    }

    public int startTimeSecs;
    public LocationType locationType;

    /**
     * Stores both values without checks, so a negative start or a null location is kept as given.
     */
    public MediaTag(int startTimeSecs, LocationType locationType) {
        this.startTimeSecs = startTimeSecs;
        this.locationType = locationType;
    }
}
