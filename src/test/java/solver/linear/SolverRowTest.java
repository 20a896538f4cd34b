/*
 * Unit tests of the variables list inside ConstraintRow, a sparse map from SolverVariable to
 * coefficient kept sorted by variable id. Besides the values, each change keeps two links in step:
 * the variable's usageCount and its rows set, which gain the row when an entry appears and lose it
 * when the entry goes. The add calls pass true as their third argument throughout, and the shared
 * VariableTable gives the i-th created variable id i.
 */
package solver.linear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SolverRowTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own table and ids start
     * afresh.
     */
    private final VariableTable table = new VariableTable();

    private SolverVariable[] variables(int count) {
        SolverVariable[] result = new SolverVariable[count];
        for (int i = 0; i < count; i++) {
            result[i] = table.createVariable();
        }
        return result;
    }

    @Test
    public void rowsOfVariablesAddPutSubstituteDivideAndInvert() {
        SolverVariable[] v = variables(4);
        ConstraintRow row = new ConstraintRow(table);
        // add sums into an existing entry: 2 then 1 on v[2] gives 3, while put sets v[0] to 1.
        row.variables.add(v[2], 2f, true);
        row.variables.put(v[0], 1f);
        row.variables.add(v[2], 1f, true);
        assertEquals(2, row.variables.getSize());
        assertEquals(3f, row.variables.get(v[2]), 0f);
        // v[0] sits at index 0 and v[2] at index 1 because entries are ordered by id, not by
        // insertion.
        assertSame(v[0], row.variables.getVariableAt(0));
        assertEquals(3f, row.variables.getValueAt(1), 0f);

        ConstraintRow definition = new ConstraintRow(table);
        definition.variable = v[2];
        definition.variables.put(v[1], 2f);
        definition.variables.put(v[3], -1f);
        // substitute replaces v[2] by its definition 2·v[1] − v[3] scaled by v[2]'s coefficient 3,
        // giving 6·v[1] − 3·v[3], and returns that 3.
        assertEquals(3f, row.variables.substitute(definition, true), 0f);
        assertFalse(row.variables.contains(v[2]));
        assertEquals(6f, row.variables.get(v[1]), 0f);
        assertEquals(-3f, row.variables.get(v[3]), 0f);
        // Dividing by 3 gives 2 and −1; inverting negates them to −2 and 1.
        row.variables.divideBy(3f);
        row.variables.invert();
        assertEquals(-2f, row.variables.get(v[1]), 0.0001f);
        assertEquals(1f, row.variables.get(v[3]), 0.0001f);
        // v[1] is now counted in both row and definition; v[2] was only ever in row and left it by
        // substitution.
        assertEquals(2, v[1].usageCount);
        assertEquals(0, v[2].usageCount);
        // remove returns the coefficient it took out, 1 for v[3], leaving v[0] and v[1].
        assertEquals(1f, row.variables.remove(v[3], true), 0.0001f);
        assertEquals(2, row.variables.getSize());
        row.variables.clear();
        assertEquals(0, row.variables.getSize());
        assertFalse(v[0].rows.contains(row));
    }

    @Test
    public void entriesStaySortedByIdAndFreedSlotsAreReused() {
        SolverVariable[] v = variables(10);
        ConstraintRow row = new ConstraintRow(table);
        int[] order = {5, 1, 9, 3, 0, 7, 2, 8};
        for (int id : order) {
            // Each value is id + 1, so after any reordering the loop below can check an entry's
            // value from its id.
            row.variables.put(v[id], id + 1);
        }
        row.variables.remove(v[3], true);
        // One removal and one new entry keep the count at 8.
        row.variables.put(v[4], 5f);
        assertEquals(8, row.variables.getSize());
        int previous = -1;
        for (int i = 0; i < row.variables.getSize(); i++) {
            assertTrue(row.variables.getVariableAt(i).id > previous);
            previous = row.variables.getVariableAt(i).id;
            assertEquals(previous + 1f, row.variables.getValueAt(i), 0f);
        }
        // get on an absent variable returns 0.
        assertEquals(0f, row.variables.get(v[3]), 0f);
    }

    @Test
    public void growsPastItsFirstCapacityOfEight() {
        SolverVariable[] v = variables(20);
        ConstraintRow row = new ConstraintRow(table);
        for (int i = 19; i >= 0; i--) {
            // Adding ids 19 down to 0 puts each new entry ahead of all before it; 20 entries go
            // past 8, and the list still reads back in ascending id order.
            row.variables.add(v[i], i + 1, true);
        }
        assertEquals(20, row.variables.getSize());
        for (int i = 0; i < 20; i++) {
            assertSame(v[i], row.variables.getVariableAt(i));
            assertEquals(i + 1f, row.variables.get(v[i]), 0f);
            assertEquals(1, v[i].usageCount);
        }
        // An index past the last entry gives null.
        assertNull(row.variables.getVariableAt(20));
    }

    @Test
    public void sumsWithinEpsilonDropTheEntryAndSmallValuesAreIgnored() {
        SolverVariable[] v = variables(2);
        ConstraintRow row = new ConstraintRow(table);
        // 0.0005 is too small to create an entry.
        row.variables.add(v[0], 0.0005f, true);
        assertEquals(0, row.variables.getSize());
        row.variables.add(v[0], 0.5f, true);
        row.variables.add(v[1], 1f, true);
        // 0.5 − 0.4995 leaves 0.0005, within the epsilon, so v[0]'s entry is removed with its
        // usage and row link, while v[1] keeps its link.
        row.variables.add(v[0], -0.4995f, true);
        assertEquals(1, row.variables.getSize());
        assertFalse(row.variables.contains(v[0]));
        assertEquals(0, v[0].usageCount);
        assertFalse(v[0].rows.contains(row));
        assertTrue(v[1].rows.contains(row));
    }

    @Test
    public void substituteKeepsTheLinksOfTheDefinitionsVariables() {
        SolverVariable[] v = variables(3);
        ConstraintRow row = new ConstraintRow(table);
        row.variables.put(v[0], 2f);
        row.variables.put(v[1], 1f);
        ConstraintRow definition = new ConstraintRow(table);
        definition.variable = v[0];
        definition.variables.put(v[1], -0.5f);
        definition.variables.put(v[2], 4f);
        // Row 2·v[0] + v[1] with v[0] = −0.5·v[1] + 4·v[2] gives v[1]: 1 + 2·(−0.5) = 0, which is
        // dropped, and v[2]: 2·4 = 8.
        row.variables.substitute(definition, true);
        assertFalse(v[0].rows.contains(row));
        assertFalse(row.variables.contains(v[1]));
        // v[1] keeps only its link from definition, which substitute leaves untouched.
        assertEquals(1, v[1].usageCount);
        assertTrue(v[1].rows.contains(definition));
        assertTrue(v[2].rows.contains(row) && v[2].rows.contains(definition));
        assertEquals(8f, row.variables.get(v[2]), 0f);
    }
}
