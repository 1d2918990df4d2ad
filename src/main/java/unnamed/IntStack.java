/*
 * Keeps ints in an array that push enlarges when it is full. pop and peek need size above zero,
 * and get needs an index below size.
 */
package unnamed;

/**
 * Growable stack of ints, read from the bottom with get.
 */
public final class IntStack {
    private int[] data;
    public int size;

    public IntStack(int capacity) {
        data = new int[capacity];
    }

    public void push(int value) {
        if (size == data.length) {
            // The new capacity is size * 2 + 1, so a stack made with capacity 0 grows to 1, then
            // 3, then 7, and push never meets a zero-length array.
            int[] grown = new int[size * 2 + 1];
            System.arraycopy(data, 0, grown, 0, size);
            data = grown;
        }
        data[size++] = value;
    }

    public int pop() {
        return data[--size];
    }

    public int peek() {
        return data[size - 1];
    }

    public int get(int index) {
        return data[index];
    }

    public void clear() {
        // Only the count is reset; old values stay in the array until pushes overwrite them.
        size = 0;
    }
}
