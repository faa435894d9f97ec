/*
 * Keeps a row's nonzero coefficients as a singly linked list threaded through three parallel
 * arrays (variable id, next slot, value), with nodes ordered by ascending variable id and head
 * pointing at the smallest. putVariable and addVariable find the insertion point during the same
 * walk that looks for an existing entry, then pick a storage slot using tail, full and freed (-1)
 * slots, doubling the arrays when none is free. Every link or unlink also updates the variable's
 * refCount and its row membership through addToRow or removeFromRow. addRow combines
 * getVariableValue, removeVariable and addVariable to substitute a pivoted row into this one.
 */
package app.math;

import java.util.Arrays;

/**
 * Sparse row of solver variables kept as a linked list over parallel arrays,
 * ordered by variable id.
 */
public class VariableRow
        implements ArrayRow.RowVariables {

    /**
     * Number of live nodes; every walk stops after this many steps as well as at the -1
     * terminator.
     */
    int size;
    private final ArrayRow owner;
    protected final VariablePool pool;
    private int capacity;
    private SolverVariable pivotVariable;
    private int variableIds[];
    private int nextIndices[];
    private float values[];
    /**
     * Slot index of the first node, or -1 when the row is empty.
     */
    private int head;
    /**
     * Highest slot handed out by sequential filling; once it reaches the last array index, full is
     * set and new nodes go into freed slots instead.
     */
    private int tail;
    private boolean full;
    /**
     * Coefficients strictly between -0.001 and 0.001 are treated as zero by addVariable.
     */
    private static float EPSILON = 0.001F;

    VariableRow(ArrayRow arrayRow, VariablePool pool) {
        capacity = 8;
        pivotVariable = null;
        size = 0;
        variableIds = new int[capacity];
        nextIndices = new int[capacity];
        values = new float[capacity];
        head = -1;
        tail = -1;
        full = false;
        owner = arrayRow;
        this.pool = pool;
    }

    @Override
    public float getValueAt(int index) {
        // Positions count in list order, which is ascending id order, so index 0 is the smallest
        // id; past the end the result is 0.
        int currentIndex = head;
        for (int i = 0; currentIndex != -1 && i < size; i++) {
            if (i == index) {
                return values[currentIndex];
            }
            currentIndex = nextIndices[currentIndex];
        }
        return 0.0F;
    }

    @Override
    public float addRow(ArrayRow pivotedRow, boolean removeFromVariables) {
        // Substitutes pivotedRow into this row: if this row holds x with coefficient 2 and
        // pivotedRow defines x as y:3, z:-1, x is dropped and y:6, z:-2 are accumulated here. A
        // result within EPSILON is dropped. The coefficient of x (2) is returned, or 0 when x is
        // absent.
        float constant = getVariableValue(pivotedRow.variable);
        removeVariable(pivotedRow.variable, removeFromVariables);
        ArrayRow.RowVariables rowVariables = pivotedRow.variables;
        int sz = rowVariables.getSize();
        for (int i = 0; i < sz; i++) {
            SolverVariable v = rowVariables.getVariableAt(i);
            float vc = rowVariables.getVariableValue(v);
            addVariable(v, constant * vc, removeFromVariables);
        }
        return constant;
    }

    @Override
    public final float removeVariable(SolverVariable variable, boolean removeFromVariables) {
        // The pivot reference is cleared even when the variable is not found in the list.
        if (pivotVariable == variable) {
            pivotVariable = null;
        }
        if (head == -1) {
            return 0.0F;
        }
        int currentIndex = head;
        int previousIndex = -1;
        for (int i = 0; currentIndex != -1 && i < size; ) {
            if (variableIds[currentIndex] == variable.id) {
                if (currentIndex == head) {
                    // Unlinking the head only moves head forward; any other node is bypassed
                    // through its predecessor's next link.
                    head = nextIndices[currentIndex];
                } else {
                    nextIndices[previousIndex] = nextIndices[currentIndex];
                }
                if (removeFromVariables) {
                    variable.removeFromRow(owner);
                }
                variable.refCount--;
                size--;
                // Marks the slot as free so the scan in putVariable and addVariable can reuse it.
                variableIds[currentIndex] = -1;
                if (full) {
                    // Once sequential filling has ended, tail is pointed at the freed slot so the
                    // next insertion can take it directly.
                    tail = currentIndex;
                }
                // The value still sits in the freed slot, so it can be returned after unlinking.
                return values[currentIndex];
            }
            previousIndex = currentIndex;
            currentIndex = nextIndices[currentIndex];
            i++;
        }

        return 0.0F;
    }

    @Override
    public final void clear() {
        int currentIndex = head;
        for (int i = 0; currentIndex != -1 && i < size; i++) {
            // Ids are mapped back to variables through the pool; slots whose id has no pooled
            // variable are skipped.
            SolverVariable variable = pool.indexedVariables[variableIds[currentIndex]];
            if (variable != null) {
                variable.removeFromRow(owner);
            }
            currentIndex = nextIndices[currentIndex];
        }

        // Only the list bookkeeping is reset; the array contents stay, and the next insertion
        // starts again at slot 0.
        head = -1;
        tail = -1;
        full = false;
        size = 0;
    }

    @Override
    public final void putVariable(SolverVariable variable, float value) {
        // Putting exactly 0 removes the variable, also detaching it from the owner row.
        if (value == 0.0F) {
            removeVariable(variable, true);
            return;
        }
        // An empty row always starts the list in slot 0.
        if (head == -1) {
            head = 0;
            values[head] = value;
            variableIds[head] = variable.id;
            nextIndices[head] = -1;
            variable.refCount++;
            variable.addToRow(owner);
            size++;
            if (!full) {
                tail++;
                if (tail >= variableIds.length) {
                    full = true;
                    tail = variableIds.length - 1;
                }
            }
            return;
        }
        int previousIndex = -1;
        int i = 0;
        for (int currentIndex = head; currentIndex != -1 && i < size; currentIndex = nextIndices[currentIndex]) {
            if (variableIds[currentIndex] == variable.id) {
                // Overwriting an existing entry leaves refCount and row membership unchanged.
                values[currentIndex] = value;
                return;
            }
            // Because the list is sorted, previousIndex ends at the last node with a smaller id;
            // for ids 2, 5, 9 and a new id 7 it is the node holding 5.
            if (variableIds[currentIndex] < variable.id) {
                previousIndex = currentIndex;
            }
            i++;
        }

        // Slot choice: next sequential slot; if full, the freed slot at tail, otherwise past the
        // end; past the end, the first slot marked -1 while size is below capacity; failing that,
        // the arrays grow.
        int targetIndex = tail + 1;
        if (full) {
            targetIndex = variableIds[tail] != -1 ? variableIds.length : tail;
        }
        if (targetIndex >= variableIds.length && size < variableIds.length) {
            for (int j = 0; j < variableIds.length; j++) {
                if (variableIds[j] == -1) {
                    targetIndex = j;
                    break;
                }
            }

        }
        // With 8 slots all live, capacity becomes 16, the new node takes slot 8, and tail is set
        // to 7 so the increment below makes it 8.
        if (targetIndex >= variableIds.length) {
            targetIndex = variableIds.length;
            capacity *= 2;
            full = false;
            tail = targetIndex - 1;
            values = Arrays.copyOf(values, capacity);
            variableIds = Arrays.copyOf(variableIds, capacity);
            nextIndices = Arrays.copyOf(nextIndices, capacity);
        }
        variableIds[targetIndex] = variable.id;
        values[targetIndex] = value;
        // A node with no smaller id becomes the new head.
        if (previousIndex != -1) {
            nextIndices[targetIndex] = nextIndices[previousIndex];
            nextIndices[previousIndex] = targetIndex;
        } else {
            nextIndices[targetIndex] = head;
            head = targetIndex;
        }
        variable.refCount++;
        variable.addToRow(owner);
        size++;
        if (!full) {
            tail++;
        }
        if (size >= variableIds.length) {
            full = true;
        }
        if (tail >= variableIds.length) {
            full = true;
            tail = variableIds.length - 1;
        }
    }

    @Override
    public SolverVariable getVariableAt(int index) {
        int currentIndex = head;
        for (int i = 0; currentIndex != -1 && i < size; i++) {
            if (i == index) {
                return pool.indexedVariables[variableIds[currentIndex]];
            }
            currentIndex = nextIndices[currentIndex];
        }
        return null;
    }

    @Override
    public void addVariable(SolverVariable variable, float value, boolean removeFromVariables) {
        // Additions within ±EPSILON are ignored entirely, so tiny contributions never create
        // entries.
        if (value > -EPSILON && value < EPSILON) {
            return;
        }
        if (head == -1) {
            head = 0;
            values[head] = value;
            variableIds[head] = variable.id;
            nextIndices[head] = -1;
            variable.refCount++;
            variable.addToRow(owner);
            size++;
            if (!full) {
                tail++;
                if (tail >= variableIds.length) {
                    full = true;
                    tail = variableIds.length - 1;
                }
            }
            return;
        }
        int previousIndex = -1;
        int i = 0;
        for (int currentIndex = head; currentIndex != -1 && i < size; currentIndex = nextIndices[currentIndex]) {
            if (variableIds[currentIndex] == variable.id) {
                values[currentIndex] += value;
                // An accumulated value within EPSILON is snapped to 0 and unlinked, so 0.5 plus
                // -0.4995 removes the entry.
                if (values[currentIndex] > -EPSILON && values[currentIndex] < EPSILON) {
                    values[currentIndex] = 0.0F;
                }
                if (values[currentIndex] == 0.0F) {
                    if (currentIndex == head) {
                        head = nextIndices[currentIndex];
                    } else {
                        nextIndices[previousIndex] = nextIndices[currentIndex];
                    }
                    if (removeFromVariables) {
                        variable.removeFromRow(owner);
                    }
                    if (full) {
                        tail = currentIndex;
                    }
                    variable.refCount--;
                    size--;
                }
                return;
            }
            if (variableIds[currentIndex] < variable.id) {
                previousIndex = currentIndex;
            }
            i++;
        }

        // Same slot choice and growth as in putVariable.
        int targetIndex = tail + 1;
        if (full) {
            targetIndex = variableIds[tail] != -1 ? variableIds.length : tail;
        }
        if (targetIndex >= variableIds.length && size < variableIds.length) {
            for (int j = 0; j < variableIds.length; j++) {
                if (variableIds[j] == -1) {
                    targetIndex = j;
                    break;
                }
            }

        }
        if (targetIndex >= variableIds.length) {
            targetIndex = variableIds.length;
            capacity *= 2;
            full = false;
            tail = targetIndex - 1;
            values = Arrays.copyOf(values, capacity);
            variableIds = Arrays.copyOf(variableIds, capacity);
            nextIndices = Arrays.copyOf(nextIndices, capacity);
        }
        variableIds[targetIndex] = variable.id;
        values[targetIndex] = value;
        if (previousIndex != -1) {
            nextIndices[targetIndex] = nextIndices[previousIndex];
            nextIndices[previousIndex] = targetIndex;
        } else {
            nextIndices[targetIndex] = head;
            head = targetIndex;
        }
        variable.refCount++;
        variable.addToRow(owner);
        size++;
        if (!full) {
            tail++;
        }
        if (tail >= variableIds.length) {
            full = true;
            tail = variableIds.length - 1;
        }
    }

    @Override
    public boolean containsVariable(SolverVariable variable) {
        int currentIndex = head;
        for (int i = 0; currentIndex != -1 && i < size; ) {
            if (variableIds[currentIndex] == variable.id) {
                return true;
            }
            currentIndex = nextIndices[currentIndex];
            i++;
        }

        return false;
    }

    @Override
    public final float getVariableValue(SolverVariable variable) {
        // Linear walk; a variable that is not in the row reads as 0.
        for (int currentIndex = head, i = 0; currentIndex != -1 && i < size; currentIndex = nextIndices[currentIndex], i++) {
            if (variableIds[currentIndex] == variable.id) {
                return values[currentIndex];
            }
        }

        return 0.0F;
    }

    @Override
    public void divideAll(float divisor) {
        int currentIndex = head;
        for (int i = 0; currentIndex != -1 && i < size; i++) {
            // Applied in place to every live coefficient; the list order and membership do not
            // change.
            values[currentIndex] = values[currentIndex] / divisor;
            currentIndex = nextIndices[currentIndex];
        }

    }

    @Override
    public void negateAll() {
        int currentIndex = head;
        for (int i = 0; currentIndex != -1 && i < size; i++) {
            values[currentIndex] = -1F * values[currentIndex];
            currentIndex = nextIndices[currentIndex];
        }

    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public String toString() {
        String result = "";
        int currentIndex = head;
        for (int i = 0; currentIndex != -1 && i < size; i++) {
            // Each entry is written as " -> value : variable", in ascending id order.
            result = (new StringBuilder()).append(result).append(" -> ").toString();
            result = (new StringBuilder()).append(result).append(values[currentIndex]).append(" : ").toString();
            result = (new StringBuilder()).append(result).append(pool.indexedVariables[variableIds[currentIndex]]).toString();
            currentIndex = nextIndices[currentIndex];
        }

        return result;
    }

}
