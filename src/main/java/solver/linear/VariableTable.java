package solver.linear;

import java.util.Arrays;

/**
 * The solver's variables, indexed by id.
 */
public class VariableTable {
    public SolverVariable[] variables = new SolverVariable[8];
    private int count = 0;

    /**
     * Makes the variable with the next id, growing the table when it is full.
     */
    public SolverVariable createVariable() {
        // Capacity starts at 8 and doubles when full, 8 to 16 to 32, so ids always equal array
        // indexes.
        if (count == variables.length) {
            variables = Arrays.copyOf(variables, count * 2);
        }
        variables[count] = new SolverVariable(count);
        return variables[count++];
    }
}
