package app.priority;

import android.util.SparseArray;

import java.util.HashMap;

import app.event.Priority;

/**
 * Maps {@code Priority} values to int values and back.
 */
public final class PriorityMapping {
    private static SparseArray<Priority> priorityByValue;
    private static HashMap<Priority, Integer> valueByPriority;

    static {
        // The reverse map is built from the forward one, so adding a Priority needs just one put.
        // Values must be distinct, or the reverse map keeps only one of them.
        priorityByValue = new SparseArray<>();
        valueByPriority = new HashMap<>();
        valueByPriority.put(Priority.DEFAULT, 0);
        valueByPriority.put(Priority.VERY_LOW, 1);
        valueByPriority.put(Priority.HIGHEST, 2);
        for (Priority priority : valueByPriority.keySet()) {
            // HashMap iteration order is unspecified. SparseArray.append still handles keys that
            // aren't ascending.
            priorityByValue.append(valueByPriority.get(priority), priority);
        }
    }

    /**
     * @return the int value associated with the given {@code priority}.
     *
     * @throws IllegalStateException if {@code priority} has no mapped value.
     */
    public static int toValue(Priority priority) {
        // A null or unmapped priority finds no entry and ends in the exception below.
        Integer value = valueByPriority.get(priority);
        if (value != null) {
            return value.intValue();
        }
        throw new IllegalStateException("PriorityMapping is missing known Priority value "
                + priority);
    }

    /**
     * @return the {@code Priority} which is mapped to the given {@code value}.
     *
     * @throws IllegalArgumentException if {@code value} is not mapped to a {@code Priority}.
     */
    public static Priority toPriority(int value) {
        // Only 0, 1 and 2 are mapped. Any other value throws.
        Priority priority = priorityByValue.get(value);
        if (priority != null) {
            return priority;
        }
        throw new IllegalArgumentException("Unknown Priority for value " + value);
    }
}
