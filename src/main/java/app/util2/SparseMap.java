/*
 * Maps int keys to values with two parallel arrays, keeping keys sorted so lookups use
 * BitmapLoader.binarySearch over the first size slots. Removal does not shift entries: delete puts
 * the shared TOMBSTONE in the value slot and sets garbage, and gc compacts later. keyAt, valueAt,
 * indexOfKey, indexOfValue and size run gc first when garbage is set, so their indexes refer to
 * the compacted layout; get only treats a tombstone as absent. put reuses a tombstone at the
 * insertion point. When garbage is set and the arrays are full, put and append compact before
 * growing to BitmapLoader.idealCapacity.
 */
package app.util2;

public class SparseMap<E> implements Cloneable {
    /**
     * Marker for deleted slots, compared by identity, so even a stored null counts as a live
     * entry.
     */
    private static final Object TOMBSTONE = new Object();

    /**
     * Set by delete and cleared by gc and clear; it can stay set after put reuses a tombstone,
     * which only leads to an extra compaction.
     */
    private boolean garbage = false;
    private int[] keys;
    /**
     * Number of used slots, tombstones included, until gc drops them.
     */
    private int size;
    private Object[] values;

    // Compacts the arrays by dropping the entries marked as deleted.
    private void gc() {
        // Example: keys 1, 3, 5 with the value for 3 deleted become keys 1, 5 with size 2; each
        // value moved down is nulled at its old slot.
        int n = size;
        int[] keys = this.keys;
        Object[] values = this.values;
        int live = 0;
        for (int i = 0; i < n; i++) {
            Object value = values[i];
            if (value != TOMBSTONE) {
                if (i != live) {
                    keys[live] = keys[i];
                    values[live] = value;
                    values[i] = null;
                }
                live++;
            }
        }
        this.garbage = false;
        this.size = live;
    }

    public void append(int key, E value) {
        // Keys not above the current last key go through put to keep the order; larger keys are
        // written at the end without a search.
        if (this.size != 0 && key <= this.keys[this.size - 1]) {
            put(key, value);
            return;
        }
        if (this.garbage && size >= keys.length) {
            gc();
        }
        int pos = size;
        if (pos >= keys.length) {
            int ipow = BitmapLoader.idealCapacity(pos + 1);

            int[] nkeys = new int[ipow];
            Object[] nvalues = new Object[ipow];

            System.arraycopy(keys, 0, nkeys, 0, keys.length);
            System.arraycopy(values, 0, nvalues, 0, values.length);

            keys = nkeys;
            values = nvalues;
        }

        keys[pos] = key;
        values[pos] = value;
        size = pos + 1;
    }

    public void clear() {
        // Only values are nulled, releasing their references; keys and capacity are kept.
        int n = size;
        Object[] values = this.values;

        for (int i = 0; i < n; i++) {
            values[i] = null;
        }

        size = 0;
        garbage = false;
    }

    @Override
    public SparseMap<E> clone() {
        SparseMap<E> clone = null;
        try {
            clone = (SparseMap<E>) super.clone();
            // The arrays are copied, so inserts and deletes on the clone leave this map's arrays
            // alone; the stored values themselves are shared.
            clone.keys = keys.clone();
            clone.values = values.clone();
        } catch (CloneNotSupportedException cnse) {
            throw new AssertionError(cnse);
        }
        return clone;
    }

    public E get(int key) {
        return get(key, null);
    }

    public E get(int key, E valueIfKeyNotFound) {
        // Does not compact; a tombstone found by the search is reported as missing and the default
        // is returned.
        int i = BitmapLoader.binarySearch(keys, size, key);

        if (i < 0 || values[i] == TOMBSTONE) {
            return valueIfKeyNotFound;
        } else {
            return (E) values[i];
        }
    }

    public int indexOfKey(int key) {
        if (garbage) {
            gc();
        }

        return BitmapLoader.binarySearch(keys, size, key);
    }

    public int indexOfValue(E value) {
        if (garbage)
            gc();

        // Compares by identity, not equals, and returns the first matching index after compaction,
        // or -1.
        for (int i = 0; i < size; i++)
            if (values[i] == value)
                return i;

        return -1;
    }

    public int keyAt(int index) {
        if (garbage) {
            gc();
        }

        return keys[index];
    }

    public void put(int key, E value) {
        int i = BitmapLoader.binarySearch(keys, size, key);

        if (i >= 0) {
            values[i] = value;
        } else {
            // A negative search result is taken as the complement of the insertion point. Example:
            // with keys 1, 3, 5 and the slot of 3 deleted, put(2, v) gets insertion point 1, which
            // holds a tombstone, and writes there, giving keys 1, 2, 5 with no shift.
            i = ~i;

            if (i < size && values[i] == TOMBSTONE) {
                keys[i] = key;
                values[i] = value;
                return;
            }

            // Compacting before growth can free enough room to avoid a new allocation.
            if (garbage && size >= keys.length) {
                gc();

                // Search again because indices may have changed.
                i = ~BitmapLoader.binarySearch(keys, size, key);
            }

            if (size >= keys.length) {
                int n = BitmapLoader.idealCapacity(size + 1);

                int[] nkeys = new int[n];
                Object[] nvalues = new Object[n];

                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);

                keys = nkeys;
                values = nvalues;
            }

            // Shifts the tail right by one slot to open position i.
            if (size - i != 0) {
                System.arraycopy(keys, i, keys, i + 1, size - i);
                System.arraycopy(values, i, values, i + 1, size - i);
            }

            keys[i] = key;
            values[i] = value;
            size++;
        }
    }

    /**
     * Marks the mapping at the given index as deleted, if it was not already.
     */
    public void delete(int index) {
        // index is a raw slot index and no gc runs first, so it refers to the current, possibly
        // uncompacted layout.
        Object[] values = this.values;
        Object value = values[index];
        Object tombstone = TOMBSTONE;
        if (value != tombstone) {
            values[index] = tombstone;
            garbage = true;
        }
    }


    /**
     * Returns the number of key-value mappings that this map
     * currently stores.
     */
    public int size() {
        if (garbage) {
            gc();
        }

        return size;
    }

    /**
     * Given an index in the range <code>0...size()-1</code>, returns
     * the value from the <code>index</code>th key-value mapping that this
     * map stores.
     */
    public E valueAt(int index) {
        if (garbage) {
            gc();
        }

        return (E) values[index];
    }

    /**
     * Provides a representation of the content of the map.
     */
    @Override
    public String toString() {
        // size() runs gc, so the loop walks only live entries. A value that is this map prints as
        // a placeholder so toString does not recurse into itself.
        if (size() <= 0) {
            return "{}";
        }

        StringBuilder buffer = new StringBuilder(size * 28);
        buffer.append('{');
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            int key = keyAt(i);
            buffer.append(key);
            buffer.append('=');
            E value = valueAt(i);
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }

    public SparseMap() {
        this(10);
    }

    public SparseMap(int initialCapacity) {
        // Zero capacity shares BitmapLoader's empty arrays, so the first insertion allocates.
        if (initialCapacity == 0) {
            keys = BitmapLoader.EMPTY_INTS;
            values = BitmapLoader.EMPTY_OBJECTS;
        } else {
            initialCapacity = BitmapLoader.idealCapacity(initialCapacity);
            keys = new int[initialCapacity];
            values = new Object[initialCapacity];
        }
    }
}
