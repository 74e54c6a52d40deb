/*
 * Singly linked node holding an int key, an int count and a reference to the next node.
 */
package com.dorlafen.global;

/**
 * int key linked node
 */
class IntNode {

    protected int key;
    protected int count;
    protected IntNode next;

    protected IntNode(int key, int count, IntNode next) {
        this.key = key;
        this.count = count;
        this.next = next;
    }

}
