/*
 * Maps integer stream type codes to constants; unlike MediaStreamStatus, it has no getter that
 * returns the code.
 */
package streams;

/**
 * Kind of a live stream, as the Type attribute of the media list gives it.
 */
public enum MediaStreamType {
    eMediaStreamTypeNone(0),
    eMediaStreamTypeMJPEG(1),
    eMediaStreamTypeRealTimeStreaming(2),
    eMediaStreamTypeImaging(3);

    private final int value;

    MediaStreamType(int value) {
        this.value = value;
    }

    /**
     * An unknown value gives eMediaStreamTypeNone.
     */
    public static MediaStreamType fromValue(int value) {
        // A linear scan over values(); for example, 2 gives RealTimeStreaming and 5 gives None.
        for (MediaStreamType item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return eMediaStreamTypeNone;
    }
}
