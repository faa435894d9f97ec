/*
 * Connection and authorization states, with a lookup that turns a numeric code into a state by its
 * declaration position.
 */
package app.packet;

public enum ConnectionState {
    NONE,                   // 0
    CONNECT,                // 1
    CONNECTED,              // 2
    DISCONNECT,             // 3
    DISCONNECTED,           // 4
    SERVER_NA,              // 5
    SERVER_UNRESPONSIVE,    // 6
    HAS_FAILURE_REASON,     // 7
    UNKNOWN,                // 8
    NA,                     // 9
    ACCESS_EXPIRED,         // 10
    ACCESS_DENIED,          // 11
    AUTHORIZATION_SUCCESS,  // 12
    REDIRECT,               // 13
    NOT_CORRECT_DATA,       // 14
    ERROR;                  // 15

    /**
     * Searches values() in order. Any code outside 0 to 15, including a negative one, gets the
     * same result as code 0.
     */
    public static ConnectionState fromOrdinal(final int ordinal) {
        ConnectionState result = ConnectionState.NONE;
        final ConnectionState[] values = ConnectionState.values();
        for (final ConnectionState type : values) {
            if (ordinal == type.ordinal()) {
                result = type;
                break;
            }
        }
        return result;
    }

}
