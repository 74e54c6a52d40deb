/*
 * A node holding one value and links to a left and a right node, all set by its constructor.
 */
package com.dorlafen.global;

class ChainNode {

    /**
     * The associated value.
     */
    Object value;

    ChainNode left;
    ChainNode right;
    
    ChainNode(Object value,ChainNode left,ChainNode right){
    	this.value=value;
    	this.left=left;
    	this.right=right;
    }
}
