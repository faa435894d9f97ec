/*
 * Keeps three fixed int constants, named first, second and third.
 */
package app.styleids;

public abstract class StringIds {
    public static final int first = 2131689479;
    public static final int second = 2131689796;
    public static final int third = 2131689808;
}
