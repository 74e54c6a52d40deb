package com.dorlafen.global;

/**
 * int stack, the int version of ObjectStack. Not synchronized.
 */
public final class IntStack {

    private int[] elements;
    /**
     * Values above size are left over from pops and are never read.
     */
    private int size;

    public IntStack() {
        elements = new int[10];
    }

    /**
     * Popping an empty stack throws, as there is no int to stand for "nothing".
     */
    public int pop() {
        if (size > 0) {
            return elements[--size];
        }
        throw new ArrayIndexOutOfBoundsException("stack underflow");
    }

    /**
     * Same empty rule as pop, but the value stays on the stack.
     */
    public int peek() {
        if (size > 0) {
            return elements[size - 1];
        }
        throw new ArrayIndexOutOfBoundsException("stack underflow");
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * Grows by half plus one when full, as ObjectStack does.
     */
    public void push(int value) {
        if (size == elements.length) {
            // The default length 10 grows to 16, then 25.
            int[] tmp = new int[elements.length * 3 / 2 + 1];
            System.arraycopy(elements, 0, tmp, 0, size);
            elements = tmp;
        }
        elements[size++] = value;
    }
}
