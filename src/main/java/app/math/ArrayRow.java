/*
 * Pairs the variable a row defines with a store of coefficients for the variables the row holds;
 * the store is created in the constructor and bound to this row and the given pool.
 */
package app.math;

/**
 * Row of the solver: the variable it defines and the coefficients of the variables it holds.
 */
public class ArrayRow {

    /**
     * Coefficients of a row, kept by variable.
     */
    public interface RowVariables {
        int getSize();

        SolverVariable getVariableAt(int index);

        float getValueAt(int index);

        float getVariableValue(SolverVariable variable);

        boolean containsVariable(SolverVariable variable);

        void putVariable(SolverVariable variable, float value);

        void addVariable(SolverVariable variable, float value, boolean removeFromVariables);

        float removeVariable(SolverVariable variable, boolean removeFromVariables);

        /**
         * Substitutes pivotedRow, which defines its variable, into this row.
         */
        float addRow(ArrayRow pivotedRow, boolean removeFromVariables);

        void divideAll(float divisor);

        void negateAll();

        void clear();
    }

    /**
     * Package-private and left null by the constructor, so only code in this package sets it.
     */
    SolverVariable variable;
    public RowVariables variables;

    public ArrayRow(VariablePool pool) {
        // Each row gets its own store, and the store is handed this row as its owner.
        variables = new VariableRow(this, pool);
    }
}
