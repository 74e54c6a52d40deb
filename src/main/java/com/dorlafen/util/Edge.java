/*
 * Holds one graph edge: an attached data object, endpoint point indices, a weight and a directed
 * flag.
 */
package com.dorlafen.util;

public class Edge {

	protected Object data;
	protected int from;
	protected int to;
	protected float weight;
	protected boolean directed;

	public Object getData() {
		return data;
	}

	protected Edge(
		Object data,
		int from,
		int to,
		float weight,
		boolean directed) {
		this.data = data;
		this.from = from;
		this.to = to;
		this.weight = weight;
		this.directed = directed;
	}

}
