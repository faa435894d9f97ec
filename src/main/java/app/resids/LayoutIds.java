/*
 * Keeps one fixed int constant in an abstract class, read by name.
 */
package app.resids;

public abstract class LayoutIds {
    public static final int id = 2130903081;
}
