/*
 * Node of a singly linked chain keyed by a long, carrying one value and a link to the next node.
 */
package com.dorlafen.global;

class LongKeyNode {

    /**
     * The key.
     */
	protected long key;

    /**
     * The associated value.
     */
    protected Object value;

    /**
     * Next node.
     */
    protected LongKeyNode next;
    
    protected LongKeyNode(long key, Object value, LongKeyNode next)
    {
        this.key = key;
        this.value = value;
        this.next = next;
    }
}
