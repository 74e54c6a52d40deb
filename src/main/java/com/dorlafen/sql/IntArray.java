/*
 * Holds integer keys in an int array sized at construction, giving indexed read and write access
 * for the Handle base class.
 */
package com.dorlafen.sql;

public class IntArray extends Handle {

	
	protected int[] values;

	public IntArray(int capacity, int grow) {
		super(capacity, grow);
		values = new int[capacity];
	}

	protected int getKeyAt(int i) {
		return values[i];
	}

	protected void setKeyAt(int i, int v) {
		values[i] = v;
	}

	

}
