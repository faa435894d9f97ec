/*
 * Wrapper holding four fixed integer identifiers, ID_FIRST to ID_FOURTH, for other code to
 * reference.
 */
package resources;

/**
 * Класс-обертка для ресурсов.
 */
public abstract class ResourceIds {

    public static final int ID_FIRST  = 2131034177;
    public static final int ID_SECOND = 2131034274;
    public static final int ID_THIRD  = 2131034275;
    public static final int ID_FOURTH = 2131034277;
}
