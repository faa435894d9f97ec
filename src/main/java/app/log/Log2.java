package app.log;

/**
 * Callers still build their message strings even though nothing is written.
 */
public abstract class Log2 {

    // Logging is disabled: both methods do nothing.
    public static void logDebug (Object container, String message) {
    }


    public static void logError (Object container, String message) {
    }
}
