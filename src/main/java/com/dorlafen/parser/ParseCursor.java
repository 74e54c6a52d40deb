/*
 * Simulates parser moves over the real parse stack without changing it: pushes go to a local
 * IntStack, and whenever pops empty it, advance copies the state of the next lower real entry.
 */
package com.dorlafen.parser;

import com.dorlafen.global.IntStack;
import com.dorlafen.global.ObjectStack;

public final class ParseCursor {
    private ObjectStack stack;

    private IntStack states;

    private int index;

    public ParseCursor(ObjectStack stack) {
        this.stack = stack;
        states = new IntStack();
        // Starts at the top entry, so peek works right after construction.
        index = stack.size() - 1;
        advance();
    }

    // Pulls the next state from the real stack once the simulated states are used up.
    private void advance() {
        if (hasPending() && index >= 0) {
            ParseResult value = (ParseResult) stack.get(index);
            index--;
            push(value.state);
        }
    }

    public void push(int state) {
        states.push(state);
    }

    public boolean hasPending() {
        return states.isEmpty();
    }

    public int peek() {
        return states.peek();
    }

    public void pop() {
        states.pop();
        advance();
    }

}
