/*
 * Tracks which rows hold a variable: addToRow and removeFromRow maintain the row list, while
 * refCount is a public counter that these methods never change.
 */
package app.math;

import java.util.ArrayList;

/**
 * Variable of the solver. Its id is its index in {@link VariablePool#indexedVariables}; it keeps
 * the rows that hold it, and refCount counts them.
 */
public class SolverVariable {

    public int id;
    public int refCount;
    private final ArrayList<ArrayRow> rows = new ArrayList<>();

    public final void addToRow(ArrayRow row) {
        // The contains check keeps each row at most once; removing a row that is not in the list
        // does nothing.
        if (!rows.contains(row)) {
            rows.add(row);
        }
    }

    public final void removeFromRow(ArrayRow row) {
        rows.remove(row);
    }
}
