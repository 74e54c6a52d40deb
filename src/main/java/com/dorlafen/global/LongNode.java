/*
 * Singly linked node holding a long key, an int count and a reference to the next node.
 */
package com.dorlafen.global;

/**
 * long key linked node
 */
class LongNode {

    protected long key;
    protected int count;
    protected LongNode next;

    protected LongNode(long key, int count, LongNode next) {
        this.key = key;
        this.count = count;
        this.next = next;
    }

}
