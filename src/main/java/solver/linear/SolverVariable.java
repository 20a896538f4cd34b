package solver.linear;

import java.util.ArrayList;

/**
 * A variable of the solver: its id indexes the VariableTable, usageCount counts the rows holding
 * it, and rows lists the rows it has been added to.
 */
public class SolverVariable {
    public final int id;
    public int usageCount = 0;
    public final ArrayList<ConstraintRow> rows = new ArrayList<>();

    public SolverVariable(int id) {
        this.id = id;
    }

    public void addToRow(ConstraintRow row) {
        // The check keeps each row listed at most once.
        if (!rows.contains(row)) {
            rows.add(row);
        }
    }

    public void removeFromRow(ConstraintRow row) {
        // Removes one entry. A row that is not listed is ignored.
        rows.remove(row);
    }
}
