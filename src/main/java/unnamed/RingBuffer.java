/*
 * Fixed-size circular queue of objects. add appends at the tail and does nothing when full,
 * removeHead takes from the head, and peekAt reads by offset from the head. readNext cycles
 * endlessly through the current items with its own cursor.
 */
package unnamed;

public final class RingBuffer {

    private Object[] buffer;
    private int head;
    public int count;
    private int readOffset;
    private int tail;

    public RingBuffer(int capacity) {
        this.buffer= new Object[capacity];
    }

    public RingBuffer(Object[] array) {
        this.buffer = array;
        // An array given here counts as full, with head and tail both at 0.
        this.count = array.length;
    }

    public final Object peekAt(int i) {
        return buffer[(i + head) % buffer.length];
    }

    public final void clear() {
        // Removing every item nulls each used slot before the indices are reset.
        for (; removeHead() != null; )
            ;
        count = head = tail = readOffset = 0;
    }

    // 循环读取下一个元素
    public final Object readNext() {
        Object obj = buffer[(head + readOffset) % buffer.length];
        readOffset = (readOffset + 1) % buffer.length;
        // Keeps the cursor within the current count: with 3 items it reads offsets 0, 1, 2, 0 and
        // so on.
        if (readOffset > count - 1) {
            readOffset = 0;
        }
        return obj;
    }

    public final Object removeHead() {
        int i = (head + 1) % buffer.length;
        if (count > 0) {
            Object obj = buffer[head];
            buffer[head] = null;
            head = i;
            count--;
            return obj;
        } else {
            return null;
        }
    }

    // 在队尾加入
    public final void add(Object obj) {
        int i = (tail + 1) % buffer.length;
        // When the buffer is full the object is dropped without notice.
        if (count < buffer.length) {
            buffer[tail] = obj;
            tail = i;
            count++;
        }
    }
}
