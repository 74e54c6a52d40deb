/*
 * Array-backed stack whose get, set and elementAt index from the bottom. pop, peek, get and set
 * answer null instead of throwing when the stack is empty or the index is out of range, so a
 * pushed null cannot be told apart from a miss.
 */
package com.dorlafen.global;

/**
 * object stack
 */
public class ObjectStack {

    private Object[] elements;
    private int size;

    public ObjectStack() {
        this(10);
    }

    public ObjectStack(int size) {
        elements = new Object[size];
    }

    public Object pop() {
        if (size > 0) {
            return elements[--size];
        }
        return null;
    }

    public Object peek() {
        if (size > 0) {
            return elements[size - 1];
        }
        return null;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public Object get(int i) {
        if (i < 0 || i >= size) {
            return null;
        }
        return elements[i];
    }

    /** Same as get(i): the element at index i from the bottom, as TokenHandler reads the parse stack. */
    public Object elementAt(int i) {
        return get(i);
    }

    public Object set(int i, Object obj) {
        if (i < 0 || i >= size) {
            return null;
        }
        Object old = elements[i];
        elements[i] = obj;
        return old;
    }

    public void push(Object obj) {
        ensureCapacity(size + 1);
        elements[size] = obj;
        ++size;
    }

    private void ensureCapacity(int capacity) {
        if (capacity > elements.length) {
            // Grows by half plus one, so capacity 10 becomes 16 and 0 becomes 1; a larger request
            // wins.
            int newCapacity = elements.length * 3 / 2 + 1;
            if (newCapacity < capacity) {
                newCapacity = capacity;
            }
            elements = ArrayUtil.copyOf(elements, 0, size, newCapacity);
        }
    }

    public void clear() {
        // Only resets size; the array keeps its length.
        size = 0;
    }

    public int size() {
        return size;
    }

}
