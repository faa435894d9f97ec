/*
 * Holds two fixed integer identifiers, LABEL_FIRST and LABEL_SECOND, for other code.
 */
package resources;

public abstract class StringIds {

    public static final int LABEL_FIRST  = 2131623989;
    public static final int LABEL_SECOND = 2131623990;
}
