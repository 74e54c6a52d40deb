/*
 * Node of a singly linked chain keyed by an int, carrying a value and an extra object, with a link
 * to the next node.
 */
package com.dorlafen.global;

class IntKeyNode {

    /**
     * The key.
     */
	protected int key;

    /**
     * The associated value.
     */
    protected Object value;

    protected Object extra;
    /**
     * Next node.
     */
    protected IntKeyNode next;
    
    protected IntKeyNode(int key, Object value, Object extra, IntKeyNode next)
    {
        this.key = key;
        this.value = value;
        this.extra = extra;
        this.next = next;
    }

    /**
     * Recursion copies each following node, using one stack frame per node. The value and extra
     * references are shared, not copied.
     */
    protected Object clone(){
    	return new IntKeyNode(key, value, extra, next==null?null:(IntKeyNode)next.clone());
    }
}
