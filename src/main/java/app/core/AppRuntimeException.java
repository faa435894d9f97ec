/*
 * Unchecked exception with only a default constructor, so it carries no message.
 */
package app.core;

public class AppRuntimeException extends RuntimeException {
}
