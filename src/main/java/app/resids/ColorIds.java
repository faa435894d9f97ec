/*
 * Keeps three fixed int constants in an abstract class, read by name.
 */
package app.resids;

public abstract class ColorIds {
    public static final int first = 2131231126;
    public static final int second = 2131231127;
    public static final int third = 2131231128;
}
