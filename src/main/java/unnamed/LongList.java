package unnamed;

import java.util.NoSuchElementException;

public final class LongList {

    private long[] values;
    public int size;

    public LongList() {
        values = new long[16];
    }

    public LongList(int capacity) {
        values = new long[capacity];
    }

    /**
     * Resizes the array to accomodate the minimum size provided.
     */
    private void ensureCapacity(int minCapacity) {
        if (minCapacity > values.length) {
            // Grows by at least 16 slots: with capacity 16 and a need for 17, the new capacity is
            // 32.
            minCapacity = (minCapacity >= values.length + 16) ? minCapacity : values.length + 16;
            long[] newValues = new long[minCapacity];
            System.arraycopy(values, 0, newValues, 0, size);
            values = newValues;
        }
    }

    /**
     * Inserts a new element at the given index, moving the other elements
     * to the right.
     */
    public final void insertAt(long value, int index) {
        if (index >= 0 && index <= size) {
            ensureCapacity(size + 1);
            if (index < size) {
                // Shifts the tail right by one to open a slot at the index.
                System.arraycopy(values, index, values, index + 1, size - index);
            }
            values[index] = value;
            size++;
        } else {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    /**
     * Removes the value at the specified index. Throws
     * {@code ArrayIndexOutOfBoundsException} if the index is out of range.
     *
     * @param index the index
     */
    public final void removeAt(int index) {
        if (index < 0 || index >= size) {
            throw new ArrayIndexOutOfBoundsException();
        }
        // The old last slot keeps its value, but it lies past size and is never read.
        size--;
        System.arraycopy(values, index + 1, values, index, size - index);
    }

    /**
     * Gets the value at the given index. If {@code index >= size} then
     * {@code ArrayIndexOutOfBoundsException} will be thrown.
     *
     * @param index the index
     * @return the value
     */
    public final long getAt(int index) {
        // A negative index is not checked here, so it fails with the array's own exception.
        if (index < size) {
            return values[index];
        }
        throw new ArrayIndexOutOfBoundsException();
    }

    /**
     * Gets the last element (the element at index one less than the
     * size).
     *
     * @return the last element
     * @throws NoSuchElementException if the list is empty
     */
    public final long peekLast() {
        if (size == 0) {
            throw new NoSuchElementException();
        }
        return values[size - 1];
    }

    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append('[');
        for (int i = 0; i < size; i++) {
            buffer.append(values[i]);
            if (i < size - 1) {
                buffer.append(", ");
            }
        }
        buffer.append(']');
        return buffer.toString();
    }

    /**
     * Adds a value to the end of the list. The array grows by at least 16
     * elements when it is full.
     */
    public final void add(long value) {
        ensureCapacity(size + 1);
        values[size++] = value;
    }

    /**
     * Only resets the size; the capacity and old values are kept.
     */
    public final void clear() {
        size = 0;
    }
}
