/*
 * Holds one row of a linear system as sparse coefficient entries, and keeps each SolverVariable's
 * row registration and usageCount in step as entries appear and disappear. add sums into an
 * existing coefficient and drops the entry once the sum falls within EPSILON of zero; put
 * overwrites a coefficient, remove unlinks it, and substitute replaces one variable by the terms
 * of another row. Freed slots are reused through tail and full, or found by a scan for slots that
 * remove marked free, before the arrays double. Reads by position walk the list from head, so
 * their cost grows with the position.
 */
package solver.linear;

import java.util.Arrays;
import solver.linear.ConstraintRow.RowVariables;

/**
 * Sparse row storage: variables and their coefficients kept in a linked list
 * over arrays, ordered by variable id.
 */
public class SolverRow implements ConstraintRow.RowVariables {
    /**
     * In add, coefficients with magnitude below 0.001 count as zero, both for new values and for
     * sums.
     */
    private static float EPSILON = 0.001f;

    /**
     * Counts the linked entries. Every walk stops after size steps as well as at -1.
     */
    int size = 0;

    private int capacity = 8;
    private SolverVariable cachedVariable = null;
    private int[] variableIds = new int[capacity];
    private int[] nextIndices = new int[capacity];
    private float[] values = new float[capacity];
    /**
     * head is the first slot in list order, or -1 when the row is empty. tail is the highest slot
     * handed out so far; once full is set, tail instead holds the slot most recently freed, and
     * new slots must come from freed ones or from growth.
     */
    private int head = -1;
    private int tail = -1;
    private boolean full = false;
    private final ConstraintRow system;
    protected final VariableTable variablePool;

    SolverRow(ConstraintRow system, VariableTable variablePool) {
        this.system = system;
        this.variablePool = variablePool;
    }

    @Override
    public float getValueAt(int index) {
        int current = head;
        int j = 0;
        while (current != -1 && j < size) {
            if (j == index) {
                return values[current];
            }
            current = nextIndices[current];
            j++;
        }

        return 0;
    }

    /**
     * Walks the list comparing ids, and an absent variable reads as 0.
     */
    @Override
    public final float get(SolverVariable v) {
        int current = head;
        for (int i = 0; current != -1 && i < size; i++) {
            if (variableIds[current] == v.id) {
                return values[current];
            }
            current = nextIndices[current];
        }

        return 0;
    }

    /**
     * Example on an empty row: adding id 5 with 2.0 uses slot 0. Adding id 3 with 1.0 takes slot 1
     * and becomes head, since no entry has a smaller id, giving the order 3 then 5. Adding id 5
     * with -2.0005 leaves -0.0005, which snaps to 0 and unlinks the entry. removeFromDefinition
     * only decides whether the variable is unregistered from the row.
     */
    @Override
    public void add(SolverVariable variable, float value, boolean removeFromDefinition) {
        // values too close to zero are ignored
        if (!(value > -EPSILON && value < EPSILON)) {
            int current = head;
            if (current == -1) {
                head = 0;
                values[head] = value;
                variableIds[head] = variable.id;
                nextIndices[head] = -1;
                variable.usageCount = variable.usageCount + 1;
                variable.addToRow(system);
                size++;
                if (!full) {
                    tail++;
                    if (tail >= variableIds.length) {
                        full = true;
                        tail = variableIds.length - 1;
                    }
                }
            } else {
                int previous = -1;
                for (int i = 0; current != -1 && i < size; i++) {
                    if (variableIds[current] == variable.id) {
                        values[current] = values[current] + value;
                        if (values[current] > -EPSILON && values[current] < EPSILON) {
                            values[current] = 0;
                        }
                        if (values[current] == 0) {
                            if (current == head) {
                                head = nextIndices[current];
                            } else {
                                nextIndices[previous] = nextIndices[current];
                            }
                            if (removeFromDefinition) {
                                variable.removeFromRow(system);
                            }
                            if (full) {
                                tail = current;
                            }
                            variable.usageCount--;
                            size--;
                        }
                        return;
                    }

                    // previous ends as the last entry with a smaller id, so the new entry is
                    // linked after it and id order is kept.
                    if (variableIds[current] < variable.id) {
                        previous = current;
                    }
                    current = nextIndices[current];
                }

                // find a free slot for the new entry
                int index = tail + 1;
                if (full) {
                    if (variableIds[tail] != -1) {
                        index = variableIds.length;
                    } else {
                        index = tail;
                    }
                }
                if (index >= variableIds.length && size < variableIds.length) {
                    for (int i = 0; i < variableIds.length; i++) {
                        if (variableIds[i] == -1) {
                            index = i;
                            break;
                        }
                    }
                }
                // Growth doubles the arrays, for example from 8 to 16, and places the entry at the
                // old length. tail is set one below that index, so the increment after insertion
                // lands on it.
                if (index >= variableIds.length) {
                    index = variableIds.length;
                    capacity = capacity * 2;
                    full = false;
                    tail = index - 1;
                    values = Arrays.copyOf(values, capacity);
                    variableIds = Arrays.copyOf(variableIds, capacity);
                    nextIndices = Arrays.copyOf(nextIndices, capacity);
                }
                variableIds[index] = variable.id;
                values[index] = value;
                if (previous != -1) {
                    nextIndices[index] = nextIndices[previous];
                    nextIndices[previous] = index;
                } else {
                    nextIndices[index] = head;
                    head = index;
                }
                variable.usageCount++;
                variable.addToRow(system);
                size++;
                if (!full) {
                    tail++;
                }
                if (tail >= variableIds.length) {
                    full = true;
                    tail = variableIds.length - 1;
                }
            }
        }
    }

    /**
     * Unregisters each linked variable from the row and resets the indices, so the next insertion
     * starts at slot 0. The arrays keep their capacity and their old contents.
     */
    @Override
    public final void clear() {
        int current = head;
        for (int i = 0; current != -1 && i < size; i++) {
            SolverVariable variable = variablePool.variables[variableIds[current]];
            if (variable != null) {
                variable.removeFromRow(system);
            }
            current = nextIndices[current];
        }
        head = -1;
        tail = -1;
        full = false;
        size = 0;
    }

    /**
     * Example: this row holds 3 for definition.variable, and the definition has terms a 2 and b
     * -1. The variable is removed, and add merges in 6 for a and -3 for b; 3 is returned. When the
     * variable is absent, every scaled term is 0, add skips each one, and 0 is returned.
     */
    @Override
    public float substitute(ConstraintRow definition, boolean removeFromDefinition) {
        float value = get(definition.variable);
        remove(definition.variable, removeFromDefinition);
        RowVariables definitionVariables = definition.variables;
        int definitionSize = definitionVariables.getSize();
        for (int i = 0; i < definitionSize; i++) {
            SolverVariable variable = definitionVariables.getVariableAt(i);
            float variableValue = definitionVariables.get(variable);
            add(variable, variableValue * value, removeFromDefinition);
        }
        return value;
    }

    @Override
    public boolean contains(SolverVariable variable) {
        int current = head;
        if (current == -1) {
            return false;
        }
        int i = 0;
        while (current != -1 && i < size) {
            if (variableIds[current] == variable.id) {
                return true;
            }
            current = nextIndices[current];
            i++;
        }
        return false;
    }

    /**
     * Position counts in list order, and the id is resolved through variablePool.variables.
     * Returns null past the end.
     */
    @Override
    public SolverVariable getVariableAt(int index) {
        int current = head;
        int i = 0;
        while (current != -1 && i < size) {
            if (i == index) {
                return variablePool.variables[variableIds[current]];
            }
            current = nextIndices[current];
            i++;
        }
        return null;
    }

    /**
     * Unlike add, put ignores EPSILON. A zero value removes the entry; any other value replaces an
     * existing coefficient or inserts a new entry using the same slot search as add.
     */
    @Override
    public final void put(SolverVariable v, float value) {
        if (value == 0) {
            remove(v, true);
            return;
        }

        int current = head;
        if (current == -1) {
            head = 0;
            values[head] = value;
            variableIds[head] = v.id;
            nextIndices[head] = -1;
            v.usageCount = v.usageCount + 1;
            v.addToRow(system);
            size++;
            if (!full) {
                tail++;
                if (tail >= variableIds.length) {
                    full = true;
                    tail = variableIds.length - 1;
                }
            }
        } else {
            int previous = -1;
            for (int i = 0; current != -1 && i < size; i++) {
                if (variableIds[current] == v.id) {
                    values[current] = value;
                    return;
                }

                if (variableIds[current] < v.id) {
                    previous = current;
                }
                current = nextIndices[current];
            }

            // find a free slot for the new entry
            int index = tail + 1;
            if (full) {
                if (variableIds[tail] != -1) {
                    index = variableIds.length;
                } else {
                    index = tail;
                }
            }
            if (index >= variableIds.length && size < variableIds.length) {
                for (int i = 0; i < variableIds.length; i++) {
                    if (variableIds[i] == -1) {
                        index = i;
                        break;
                    }
                }
            }
            if (index >= variableIds.length) {
                index = variableIds.length;
                capacity = capacity * 2;
                full = false;
                tail = index - 1;
                values = Arrays.copyOf(values, capacity);
                variableIds = Arrays.copyOf(variableIds, capacity);
                nextIndices = Arrays.copyOf(nextIndices, capacity);
            }
            variableIds[index] = v.id;
            values[index] = value;
            if (previous != -1) {
                nextIndices[index] = nextIndices[previous];
                nextIndices[previous] = index;
            } else {
                nextIndices[index] = head;
                head = index;
            }
            v.usageCount++;
            v.addToRow(system);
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
    }

    @Override
    public void divideBy(float v) {
        int current = head;
        for (int i = 0; current != -1 && i < size; i++) {
            values[current] /= v;
            current = nextIndices[current];
        }
    }

    /**
     * Returns the removed coefficient, or 0 when the variable is absent. The slot's id becomes -1
     * so the slot search can reuse it, and while full is set, tail points to that slot.
     */
    @Override
    public final float remove(SolverVariable v, boolean removeFromDefinition) {
        if (cachedVariable == v) {
            cachedVariable = null;
        }
        int current = head;
        if (current == -1) {
            return 0;
        }
        int i = 0;
        int previous = -1;
        while (current != -1 && i < size) {
            if (variableIds[current] == v.id) {
                if (current == head) {
                    head = nextIndices[current];
                } else {
                    nextIndices[previous] = nextIndices[current];
                }
                if (removeFromDefinition) {
                    v.removeFromRow(system);
                }
                v.usageCount--;
                size--;
                variableIds[current] = -1;
                if (full) {
                    tail = current;
                }
                return values[current];
            }
            previous = current;
            current = nextIndices[current];
            i++;
        }
        return 0;
    }

    @Override
    public void invert() {
        int current = head;
        for (int i = 0; current != -1 && i < size; i++) {
            values[current] *= -1;
            current = nextIndices[current];
        }
    }

    @Override
    public int getSize() {
        return size;
    }

    /**
     * Lists the entries in list order, each as " -> value : variable".
     */
    @Override
    public String toString() {
        String str = "";
        int current = head;
        int i = 0;
        while (current != -1 && i < size) {
            str += " -> ";
            str += values[current] + " : ";
            str += variablePool.variables[variableIds[current]];
            current = nextIndices[current];
            i++;
        }
        return str;
    }
}
