/*
 * Keeps one fixed int constant in an abstract holder class.
 */
package app.styleids;

public abstract class DimenIds {
    public static final int id = 2130968576;
}
