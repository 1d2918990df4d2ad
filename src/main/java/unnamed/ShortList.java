/*
 * Stores shorts in a fixed array. add ignores values once the array is full, so size never passes
 * the capacity, and get is meant for indexes below size.
 */
package unnamed;

/**
 * Fixed-capacity list of shorts; add past the capacity is dropped.
 */
public final class ShortList {
    private short[] data;
    public int size;

    public ShortList(int capacity) {
        data = new short[capacity];
    }

    public void add(short value) {
        if (size < data.length) {
            data[size++] = value;
        }
    }

    public short get(int index) {
        return data[index];
    }
}
