package com.dorlafen.sql;

/**
 * A pair of ints.
 */
public class IntPair {
	/**
	 * Immutable pair; callers pass offset as key and count as value.
	 */
	public final int offset;
	public final int count;

	/**
	 * Create a pair of two values.
	 */
	public IntPair(int key, int value) {
		this.offset = key;
		this.count = value;
	}

}
