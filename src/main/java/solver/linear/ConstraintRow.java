package solver.linear;

/**
 * A variable defined by a row of other variables: variable = sum of the row's values times its
 * variables.
 */
public class ConstraintRow {
    /**
     * Stays null until a variable is assigned to this row.
     */
    public SolverVariable variable = null;
    public final RowVariables variables;

    public ConstraintRow(VariableTable variablePool) {
        // The row passes itself and the table to its SolverRow, which holds the row's entries.
        variables = new SolverRow(this, variablePool);
    }

    /**
     * The variables of a row with their values, kept in ascending id order.
     */
    public interface RowVariables {
        int getSize();

        SolverVariable getVariableAt(int index);

        float getValueAt(int index);

        float get(SolverVariable variable);

        boolean contains(SolverVariable variable);

        void put(SolverVariable variable, float value);

        void add(SolverVariable variable, float value, boolean removeFromDefinition);

        float remove(SolverVariable variable, boolean removeFromDefinition);

        float substitute(ConstraintRow definition, boolean removeFromDefinition);

        void divideBy(float value);

        void invert();

        void clear();
    }
}
