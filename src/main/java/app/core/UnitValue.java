/*
 * Singleton marker value whose private constructor leaves UNIT as its only instance.
 */
package app.core;

public final class UnitValue {
    public static final UnitValue UNIT = new UnitValue();

    private UnitValue() {
    }

    @Override
    public String toString() {
        return "kotlin.Unit";
    }
}
