package com.dalsavio.app.data.download;

import android.content.Context;

/**
 * A queue of download transactions backed by an array.
 * If its capacity is insufficient and the queue is growable, a larger array is allocated.
 *
 * @param <E>
 * Any object that extends {@link DownloadTransaction}.
 */
public class ObjectQueue<E extends DownloadTransaction> {
    /**
     * The elements live in slots 0 to count - 1, and the array length is the capacity.
     */
    private volatile int count;
    private boolean growable = true;
    private E[] elements;
    private E[] overflow;
    private E[] scratch;

    /**
     * Default constructor, initializes capacity to 20.
     *
     * @param context any Context instance
     */
    public ObjectQueue(Context context) {
        this(context, 20);
    }

    /**
     * Constructs a new queue with the given capacity.
     *
     * @param context  any Context instance
     * @param capacity the capacity.
     */
    public ObjectQueue(Context context, int capacity) {
        // The backing array is always a DownloadTransaction[] cast to E[]. A capacity of 0 makes
        // the queue full at once, so the first enqueue grows it or throws.
        elements = (E[]) new DownloadTransaction[capacity];
        count = 0;
    }

    /**
     * Gets the first element and removes it from the queue.
     *
     * @return first element if queue is not empty
     */
    public synchronized E dequeue() {
        if (isEmpty()) {
            throw new RuntimeException("Queue is empty");
        }
        // Copies the rest one slot forward into an array of the same capacity. For example,
        // capacity 20 holding 3 items keeps capacity 20 and holds 2.
        E ret = elements[0];
        int length = elements.length;
        scratch = (E[]) new DownloadTransaction[length];
        for (int i = 0; i < length - 1; i++) {
            scratch[i] = elements[i + 1];

        }
        elements = scratch;
        count--;
        return ret;
    }

    /**
     * Adds new element to the end of the queue.
     *
     * @param element the new element.
     */
    public synchronized void enqueue(E element) {
        int length = elements.length;
        if (isFull()) {
            if (!growable) {
                throw new RuntimeException("Queue is full");
            }
            //resize if possible
            scratch = (E[]) new DownloadTransaction[length + 20];
            for (int i = 0; i < length; i++) {
                scratch[i] = elements[i];
            }
            elements = scratch;
        }
        elements[count] = element;
        count++;
    }

    /**
     * Marks the queue is growable or not.
     *
     * @param growable true, grows when full; false, throws when full.
     */
    public void setGrowable(boolean growable) {
        this.growable = growable;
    }

    /**
     * Resizes to a given size, the elements beyond the new size will be cut off.
     *
     * @param size a new size.
     * @return if new size is smaller, the cut-off ones , if new size is larger or equal to current
     * size, null will be returned.
     */
    public synchronized E[] resize(int size) {
        // Slots past the new size move into overflow. Growing, or resizing to the same size,
        // returns null and discards the earlier overflow. count is then recomputed as the number
        // of non-null slots.
        int currentSize = elements.length;
        overflow = null;
        if (size > currentSize) {
            scratch = (E[]) new DownloadTransaction[size];
            for (int i = 0; i < currentSize; i++) {
                scratch[i] = elements[i];
            }
            elements = scratch;
        } else if (size < currentSize) {
            scratch = (E[]) new DownloadTransaction[size];
            for (int i = 0; i < size; i++) {
                scratch[i] = elements[i];
            }
            overflow = (E[]) new DownloadTransaction[currentSize - size];
            int j = 0;
            // For example, capacity 25 resized to 20 copies slots 20 to 24 into a 5-slot overflow.
            for (int i = size; i < currentSize && j < currentSize - size; i++, j++) {
                overflow[j] = elements[i];
            }
            elements = scratch;
        }
        count = 0;
        if (elements != null && elements.length > 0) {
            for (E e : elements) {
                if (e != null) {
                    count++;
                }
            }
        }
        return overflow;
    }

    /**
     * Gets the first element without removing it.
     *
     * @return first element if queue is not empty.
     */
    public synchronized E peek() {
        if (isEmpty()) throw new RuntimeException("Queue is empty");
        return elements[0];
    }

    /**
     * Removes specified element by task id
     *
     * @param id task id.
     */
    public synchronized E removeById(int id) {
        // Searches elements first and overflow only when the id is not found there. From the match
        // on, later slots shift left by one and the last slot becomes null. Only a match in
        // elements lowers count. Returns null when the id is in neither array.
        DownloadTransaction removed = null;
        boolean findInElements = false;
        boolean findInOverflow = false;
        if (elements != null && elements.length > 0) {
            for (int i = 0; i < elements.length; i++) {
                if (elements[i] != null && elements[i].getId() == id) {
                    removed = elements[i];
                    count--;
                    findInElements = true;
                }
                // once found, shift the following elements one step forward
                if (findInElements) {
                    if (i < elements.length - 1) {
                        elements[i] = elements[i + 1];
                    } else {
                        elements[i] = null;
                    }
                }
            }
        }
        if (removed == null && overflow != null && overflow.length > 0) {
            for (int i = 0; i < overflow.length; i++) {
                if (overflow[i] != null && overflow[i].getId() == id) {
                    removed = overflow[i];
                    findInOverflow = true;
                }
                if (findInOverflow) {
                    if (i < overflow.length - 1) {
                        overflow[i] = overflow[i + 1];
                    } else {
                        overflow[i] = null;
                    }
                }
            }
        }
        return (E) removed;
    }

    /**
     * Checks if the queue is empty
     *
     * @return true, empty; false, not empty
     */
    public boolean isEmpty() {
        return count == 0;
    }

    /**
     * Checks the queue is full or not.
     *
     * @return true, full; false, has capacity.
     */
    public boolean isFull() {
        return count == elements.length;
    }

    /**
     * Gets size of the queue.
     *
     * @return size.
     */
    public int size() {
        return count;
    }

    /**
     * Gets capacity of the queue.
     *
     * @return capacity.
     */
    public int capacity() {
        return elements.length;
    }

    /**
     * Clears the queue.
     */
    public synchronized void clear() {
        // Empties the queue one dequeue at a time; capacity stays.
        if (count > 0) {
            do {
                dequeue();
            } while (count > 0);
        }
    }
}
