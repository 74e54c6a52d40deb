/*
 * Node holding an int key, its int array of values, and a parent link.
 */
package com.dorlafen.util;

class IndexNode {
	protected int key;
	protected int values[];
	protected IndexNode parent;
	protected IndexNode(int key, int values[], IndexNode parent) {
		this.key = key;
		this.values = values;
		this.parent = parent;
	}
}
