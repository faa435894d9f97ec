/*
 * Maps integer stream status codes to constants and back, with fromValue scanning values()
 * linearly.
 */
package streams;

/**
 * Status of a live stream, as the Status attribute of the media list gives it. A lower value is a
 * worse state.
 */
public enum MediaStreamStatus {
    eMediaStreamStatusNone(0),
    eMediaStreamStatusInactive(1),
    eMediaStreamStatusNotAvail(2),
    eMediaStreamStatusOffline(3),
    eMediaStreamStatusOnline(4);

    /**
     * The code that getValue returns; fromValue performs the reverse lookup.
     */
    private final int value;

    MediaStreamStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown value gives eMediaStreamStatusNone.
     */
    public static MediaStreamStatus fromValue(int value) {
        for (MediaStreamStatus item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        // For example, 7 or -1 gives None, the same result as 0.
        return eMediaStreamStatusNone;
    }
}
