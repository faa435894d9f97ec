/*
 * Final unchecked exception that is built only from a message string.
 */
package app.core;

public final class AppStateException extends RuntimeException {
    public AppStateException(String message) {
        super(message);
    }
}
