/*
 * Holds one fixed integer identifier, PADDING, for other code.
 */
package resources;

public abstract class DimenIds {

    public static final int PADDING = 2131165313;
}
