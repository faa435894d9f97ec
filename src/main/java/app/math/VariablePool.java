/*
 * Stores variables in an array indexed by id.
 */
package app.math;

/**
 * Variables of the solver by id.
 */
public class VariablePool {

    /**
     * Starts with 32 slots.
     */
    SolverVariable[] indexedVariables = new SolverVariable[32];
}
