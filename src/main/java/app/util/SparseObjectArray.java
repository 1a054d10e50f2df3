/*
 * Maps int keys to objects with two parallel arrays kept in ascending key order, so lookups are
 * binary searches over the first size slots. Removal is lazy: remove marks a slot with the DELETED
 * sentinel and sets needsCompaction, and gc later slides live entries down. put and append reuse
 * or grow the arrays, compacting first when they are full. size, keyAt, valueAt and indexOfValue
 * compact before answering, so their indexes count live entries only, while get and getOrDefault
 * skip compaction and treat a DELETED slot as absent.
 */
package app.util;

public class SparseObjectArray implements Cloneable {
    /**
     * Private sentinel compared by identity; no caller value can be this object, so null stays an
     * ordinary storable value.
     */
    private static final Object DELETED = new Object();
    /**
     * Count of used slots, including DELETED ones until gc runs.
     */
    private int size;
    private boolean needsCompaction = false;
    private int[] keys;
    private Object[] values;

    public SparseObjectArray() {
        this(10);
    }

    /**
     * Packs live entries to the front in place, keeping key order. Example: keys [3,5,8] with
     * values [a,DELETED,c] become keys [3,8] with values [a,c] and size 2; the stale key left past
     * size is ignored because every search is bounded by size.
     */
    private void gc() {
        int n = this.size;
        int o = 0;
        int[] keys = this.keys;
        Object[] values = this.values;

        for(int i = 0; i < n; ++i) {
            Object val = values[i];
            if (val != DELETED) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = val;
                    // Clears the moved-from slot so the array holds no reference beyond size.
                    values[i] = null;
                }

                ++o;
            }
        }

        this.needsCompaction = false;
        this.size = o;
    }

    public void append(int key, Object value) {
        // A key not above the current last key may need insertion or replacement, so it takes the
        // general put path; only strictly increasing keys use this direct append.
        if (this.size != 0 && key <= this.keys[this.size - 1]) {
            this.put(key, value);
        } else {
            // Compacting first can free room and avoid growing the arrays.
            if (this.needsCompaction && this.size >= this.keys.length) {
                this.gc();
            }

            int pos = this.size;
            if (pos >= this.keys.length) {
                // The new length comes from idealIntArraySize, and both arrays get the same length
                // so indexes stay paired.
                int n = ArrayHelpers.idealIntArraySize(pos + 1);
                int[] nkeys = new int[n];
                Object[] nvalues = new Object[n];
                System.arraycopy(this.keys, 0, nkeys, 0, this.keys.length);
                System.arraycopy(this.values, 0, nvalues, 0, this.values.length);
                this.keys = nkeys;
                this.values = nvalues;
            }

            this.keys[pos] = key;
            this.values[pos] = value;
            ++pos;
            this.size = pos;
        }
    }

    public void clear() {
        int n = this.size;
        Object[] values = this.values;

        for(int i = 0; i < n; ++i) {
            values[i] = null;
        }

        // Keys are not zeroed because size bounds every search; values are nulled to release the
        // stored objects.
        this.size = 0;
        this.needsCompaction = false;
    }

    @Override
    public SparseObjectArray clone() {
        SparseObjectArray clone = null;

        try {
            clone = (SparseObjectArray)super.clone();
            // The arrays are cloned so later edits to one map do not change the other, but the
            // stored objects are shared because array clone is shallow; pending DELETED marks stay
            // valid since the sentinel is static.
            clone.keys = (int[])this.keys.clone();
            clone.values = (Object[])this.values.clone();
            return clone;
        } catch (CloneNotSupportedException cnse) {
            throw new AssertionError(cnse);
        }
    }

    public Object get(int key) {
        return this.getOrDefault(key, null);
    }

    public Object getOrDefault(int key, Object valueIfKeyNotFound) {
        // A negative result (key absent) and a found slot marked DELETED both fall through to
        // return the default.
        int i = ArrayHelpers.binarySearch(this.keys, this.size, key);
        if (i >= 0) {
            Object result = this.values[i];
            if (result != DELETED) {
                valueIfKeyNotFound = result;
            }
        }

        return valueIfKeyNotFound;
    }

    public int indexOfValue(Object value) {
        if (this.needsCompaction) {
            this.gc();
        }

        // Matches by identity (==), not equals, and returns the first matching index after
        // compaction, or -1.
        for(int i = 0; i < this.size; ++i) {
            if (this.values[i] == value) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Valid indexes run from 0 to size() - 1 and follow ascending key order, which compaction
     * preserves.
     */
    public int keyAt(int index) {
        if (this.needsCompaction) {
            this.gc();
        }

        return this.keys[index];
    }

    public void put(int key, Object value) {
        int i = ArrayHelpers.binarySearch(this.keys, this.size, key);
        if (i >= 0) {
            this.values[i] = value;
        } else {
            // A negative search result is the complement of the insertion point. Example: keys
            // [2,7] and key 5 give i = 1.
            i = ~i;
            // Reusing a DELETED slot at the insertion point keeps the order, because the key there
            // is above the new key and the one before it is below. Example: keys [2,6] with 6
            // deleted, putting 5 overwrites slot 1 without shifting.
            if (i < this.size && this.values[i] == DELETED) {
                this.keys[i] = key;
                this.values[i] = value;
            } else {
                if (this.needsCompaction && this.size >= this.keys.length) {
                    this.gc();
                    // gc moves entries to lower indexes, so the insertion point is searched again.
                    i = ~ArrayHelpers.binarySearch(this.keys, this.size, key);
                }

                if (this.size >= this.keys.length) {
                    int n = ArrayHelpers.idealIntArraySize(this.size + 1);
                    int[] nkeys = new int[n];
                    Object[] nvalues = new Object[n];
                    System.arraycopy(this.keys, 0, nkeys, 0, this.keys.length);
                    System.arraycopy(this.values, 0, nvalues, 0, this.values.length);
                    this.keys = nkeys;
                    this.values = nvalues;
                }

                // Shifts entries from i upward by one to open slot i; for example [2,7] becomes
                // [2,2,7] before 5 is written at index 1.
                if (this.size - i != 0) {
                    System.arraycopy(this.keys, i, this.keys, i + 1, this.size - i);
                    System.arraycopy(this.values, i, this.values, i + 1, this.size - i);
                }

                this.keys[i] = key;
                this.values[i] = value;
                ++this.size;
            }
        }
    }

    public void remove(int key) {
        int i = ArrayHelpers.binarySearch(this.keys, this.size, key);
        if (i >= 0 && this.values[i] != DELETED) {
            // The key and slot stay in place and only the value is marked, so a later put of the
            // same key reuses the slot without shifting.
            this.values[i] = DELETED;
            this.needsCompaction = true;
        }
    }

    public int size() {
        if (this.needsCompaction) {
            this.gc();
        }

        return this.size;
    }

    public Object valueAt(int index) {
        if (this.needsCompaction) {
            this.gc();
        }

        return this.values[index];
    }

    @Override
    public String toString() {
        // size() compacts first, so the loop below sees only live entries and keyAt and valueAt do
        // not compact again.
        if (this.size() <= 0) {
            return "{}";
        } else {
            // Initial buffer capacity assumes about 28 characters per entry.
            StringBuilder buffer = new StringBuilder(this.size * 28);
            buffer.append('{');

            for(int i = 0; i < this.size; ++i) {
                if (i > 0) {
                    buffer.append(", ");
                }

                int key = this.keyAt(i);
                buffer.append(key);
                buffer.append('=');
                Object value = this.valueAt(i);
                // A map that contains itself prints a placeholder instead of recursing into its
                // own toString.
                if (value != this) {
                    buffer.append(value);
                } else {
                    buffer.append("(this Map)");
                }
            }

            buffer.append('}');
            return buffer.toString();
        }
    }

    public SparseObjectArray(int initialCapacity) {
        // Zero capacity uses the shared empty arrays; the first insert then grows them, since size
        // 0 is already >= length 0.
        if (initialCapacity == 0) {
            this.keys = ArrayHelpers.EMPTY_INTS;
            this.values = ArrayHelpers.EMPTY_OBJECTS;
        } else {
            initialCapacity = ArrayHelpers.idealIntArraySize(initialCapacity);
            this.keys = new int[initialCapacity];
            this.values = new Object[initialCapacity];
        }

    }
}
