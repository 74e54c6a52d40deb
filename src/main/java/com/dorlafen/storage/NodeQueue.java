/*
 * Singly linked FIFO of LinkedNode objects threaded through their next fields; both ends are null
 * when empty.
 */
package com.dorlafen.storage;

class NodeQueue {

    protected LinkedNode head = null;

    protected LinkedNode tail = null;

    /**
     * Expects node.next to be null, as dequeue leaves it, or the queue would run on past the new
     * tail.
     */
    protected void enqueue(LinkedNode node) {
        if (tail == null) {
            head = tail = node;
        } else {
            tail.next = node;
            tail = node;
        }
    }

    protected LinkedNode dequeue() {
        if (head == null) return null;
        LinkedNode node = head;
        head = node.next;
        if (head == null) tail = null;
        node.next = null;
        return node;
    }
}
