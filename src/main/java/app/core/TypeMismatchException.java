/*
 * A ClassCastException that takes a message, so handlers for ClassCastException also catch it.
 */
package app.core;

public class TypeMismatchException extends ClassCastException {
    public TypeMismatchException(String message) {
        super(message);
    }
}
